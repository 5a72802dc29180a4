package com.nordania.trimblePackets;

/**
 * Frames and unframes Trimble binary packets: STX 0x02, status, packet type, data length, the
 * data, a checksum (status + type + length + data bytes, modulo 256) and ETX 0x03. Readers put
 * bytes into {@link #buffer} at {@link #bufferLength}, raise {@code bufferLength}, then call
 * {@link #packetDecode()} until it returns null; a partial frame stays at the front of the buffer.
 */
public class TrimblePacketDecoder
{
    public static final int STX = 0x02;
    public static final int ETX = 0x03;
    /** STX, status, type and length ahead of the data; checksum and ETX after it. */
    public static final int PACKET_OVERHEAD = 6;

    public byte[] buffer = new byte[2 * (PACKET_OVERHEAD + 255)];
    public int bufferLength;

    /**
     * Returns the next whole packet in the buffer, or null when none is complete yet. A byte that
     * does not start a valid frame is dropped.
     */
    public TrimblePacket packetDecode()
    {
        int index = 0;
        TrimblePacket packet = null;
        while (index < bufferLength)
        {
            if (buffer[index] != STX)
            {
                index++;
                continue;
            }
            if (index + 4 > bufferLength)
                break;
            int length = buffer[index + 3] & 0xff;
            if (index + PACKET_OVERHEAD + length > bufferLength)
                break;
            if (checksum(buffer, index + 1, 3 + length) != (buffer[index + 4 + length] & 0xff) || buffer[index + 5 + length] != ETX)
            {
                index++;
                continue;
            }
            packet = new TrimblePacket(length, buffer[index + 2] & 0xff);
            System.arraycopy(buffer, index + 4, packet.data, 0, length);
            index += PACKET_OVERHEAD + length;
            break;
        }
        if (index > 0)
        {
            System.arraycopy(buffer, index, buffer, 0, bufferLength - index);
            bufferLength -= index;
        }
        return packet;
    }

    /** The frame of a packet, carrying its first {@code packet.length} data bytes. */
    public static byte[] commPacketEncode(TrimblePacket packet)
    {
        byte[] frame = new byte[PACKET_OVERHEAD + packet.length];
        frame[0] = STX;
        frame[1] = 0;
        frame[2] = (byte) packet.id;
        frame[3] = (byte) packet.length;
        System.arraycopy(packet.data, 0, frame, 4, packet.length);
        frame[4 + packet.length] = (byte) checksum(frame, 1, 3 + packet.length);
        frame[5 + packet.length] = ETX;
        return frame;
    }

    private static int checksum(byte[] data, int offset, int length)
    {
        int sum = 0;
        for (int i = offset; i < offset + length; i++)
            sum += data[i] & 0xff;
        return sum & 0xff;
    }
}
