package com.nordania.anPackets;

/**
 * First packet of a file transfer, packet 7. A 16-byte header (unique ID at 0, data index at 4,
 * total file size at 8, encoding at 12, metadata type at 13, metadata size at 14-15) is followed
 * by the metadata and then the first file data.
 */
public class ANPacket7
{
    public static final int HEADER_LENGTH = 16;

    public int uniqueId;
    public long dataIndex;
    public long totalSize;
    public int dataEncoding;
    public int metadataType;
    public byte[] metadata;
    public byte[] packetData;

    public ANPacket toANPacket()
    {
        ANPacket packet = new ANPacket(HEADER_LENGTH + metadata.length + packetData.length, 7);
        TypeConversion.int32ToBytes(packet.data, 0, uniqueId);
        TypeConversion.uint32ToBytes(packet.data, 4, dataIndex);
        TypeConversion.uint32ToBytes(packet.data, 8, totalSize);
        packet.data[12] = (byte) dataEncoding;
        packet.data[13] = (byte) metadataType;
        TypeConversion.int16ToBytes(packet.data, 14, metadata.length);
        System.arraycopy(metadata, 0, packet.data, HEADER_LENGTH, metadata.length);
        System.arraycopy(packetData, 0, packet.data, HEADER_LENGTH + metadata.length, packetData.length);
        return packet;
    }
}
