package com.nordania.anPackets;

/**
 * Frames and unframes packets. A frame is a 5-byte header (header LRC, packet ID, data length,
 * CRC16 of the data low byte first) followed by the data. Readers put bytes into {@link #buffer}
 * at {@link #bufferLength}, raise {@code bufferLength}, then call {@link #packetDecode()} until it
 * returns null; the bytes of a partial frame stay at the front of the buffer for the next read.
 */
public class ANPacketDecoder
{
    public static final int HEADER_LENGTH = 5;
    private static final int BUFFER_SIZE = 2 * (HEADER_LENGTH + 255);

    public byte[] buffer = new byte[BUFFER_SIZE];
    public int bufferLength;

    public int packetsDecoded;
    public int bytesDecoded;
    public int bytesDiscarded;
    public int lrcErrors;
    public int crcErrors;

    public int bufferSpace()
    {
        return buffer.length - bufferLength;
    }

    /**
     * Returns the next whole packet in the buffer, or null when none is complete yet. Bytes that
     * fail the header LRC or the data CRC are dropped one at a time and counted.
     */
    public ANPacket packetDecode()
    {
        int index = 0;
        ANPacket packet = null;
        while (index + HEADER_LENGTH <= bufferLength)
        {
            int lrc = buffer[index] & 0xff;
            int id = buffer[index + 1] & 0xff;
            int length = buffer[index + 2] & 0xff;
            int crc = (buffer[index + 3] & 0xff) | ((buffer[index + 4] & 0xff) << 8);
            if (calculateHeaderLRC(buffer, index + 1) != lrc)
            {
                lrcErrors++;
                bytesDiscarded++;
                index++;
                continue;
            }
            if (index + HEADER_LENGTH + length > bufferLength)
                break;
            if (calculateCRC16(buffer, index + HEADER_LENGTH, length) != crc)
            {
                crcErrors++;
                bytesDiscarded++;
                index++;
                continue;
            }
            packet = new ANPacket(length, id);
            System.arraycopy(buffer, index + HEADER_LENGTH, packet.data, 0, length);
            packetsDecoded++;
            bytesDecoded += HEADER_LENGTH + length;
            index += HEADER_LENGTH + length;
            break;
        }
        if (index > 0)
        {
            System.arraycopy(buffer, index, buffer, 0, bufferLength - index);
            bufferLength -= index;
        }
        return packet;
    }

    /** The frame of a packet: its header and its first {@code packet.length} data bytes. */
    public static byte[] packetEncode(ANPacket packet)
    {
        byte[] frame = new byte[HEADER_LENGTH + packet.length];
        int crc = calculateCRC16(packet.data, 0, packet.length);
        frame[1] = (byte) packet.id;
        frame[2] = (byte) packet.length;
        frame[3] = (byte) crc;
        frame[4] = (byte) (crc >> 8);
        frame[0] = (byte) calculateHeaderLRC(frame, 1);
        System.arraycopy(packet.data, 0, frame, HEADER_LENGTH, packet.length);
        return frame;
    }

    /** LRC over the four header bytes that follow it (ID, length, CRC low, CRC high). */
    private static int calculateHeaderLRC(byte[] data, int offset)
    {
        int sum = (data[offset] & 0xff) + (data[offset + 1] & 0xff) + (data[offset + 2] & 0xff) + (data[offset + 3] & 0xff);
        return ((sum ^ 0xff) + 1) & 0xff;
    }

    /** CRC16-CCITT, polynomial 0x1021, starting at 0xFFFF. */
    public static int calculateCRC16(byte[] data, int offset, int length)
    {
        int crc = 0xffff;
        for (int i = offset; i < offset + length; i++)
        {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
        }
        return crc;
    }
}
