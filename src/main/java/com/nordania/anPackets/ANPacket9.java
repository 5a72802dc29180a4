package com.nordania.anPackets;

/**
 * Ongoing file transfer data, packet 9: unique ID at 0-3, the file offset of the data at 4-7,
 * then the data.
 */
public class ANPacket9
{
    public static final int HEADER_LENGTH = 8;

    public int uniqueId;
    public long dataIndex;
    public byte[] packetData;

    public ANPacket toANPacket()
    {
        ANPacket packet = new ANPacket(HEADER_LENGTH + packetData.length, 9);
        TypeConversion.int32ToBytes(packet.data, 0, uniqueId);
        TypeConversion.uint32ToBytes(packet.data, 4, dataIndex);
        System.arraycopy(packetData, 0, packet.data, HEADER_LENGTH, packetData.length);
        return packet;
    }
}
