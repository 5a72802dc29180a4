package com.nordania.ubxPackets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Unframes the UBX stream of one GNSS receiver, which the device carries in packets 108 (receiver
 * 1) and 109 (receiver 2). A frame is 0xB5 0x62, class, ID, the payload length (16 bits, low byte
 * first), the payload, then CK_A and CK_B, the 8-bit Fletcher sums over class, ID, length and
 * payload. Bytes that do not start a valid frame are dropped; a partial frame waits for the next
 * {@link #stokeBuffer}.
 */
public class UBXPacketDecoder
{
    private static final int HEADER_LENGTH = 6;
    private static final int PACKET_OVERHEAD = 8;

    public final int receiver;
    public byte[] buffer = new byte[1024];
    public int bufferLength;
    public int packetsDecoded;
    public int checksumErrors;

    public UBXPacketDecoder(int receiver)
    {
        this.receiver = receiver;
    }

    /** Appends bytes of the stream; the buffer grows to hold a whole frame. */
    public void stokeBuffer(byte[] data, int offset, int length)
    {
        if (bufferLength + length > buffer.length)
            buffer = Arrays.copyOf(buffer, Math.max(2 * buffer.length, bufferLength + length));
        System.arraycopy(data, offset, buffer, bufferLength, length);
        bufferLength += length;
    }

    /** Takes every whole frame out of the buffer and returns them, each from 0xB5 to CK_B. */
    public List<byte[]> packetDecode()
    {
        List<byte[]> frames = new ArrayList<>();
        int index = 0;
        while (index < bufferLength)
        {
            if ((buffer[index] & 0xff) != 0xB5 || (index + 1 < bufferLength && (buffer[index + 1] & 0xff) != 0x62))
            {
                index++;
                continue;
            }
            if (index + HEADER_LENGTH > bufferLength)
                break;
            int length = (buffer[index + 4] & 0xff) | ((buffer[index + 5] & 0xff) << 8);
            if (index + PACKET_OVERHEAD + length > bufferLength)
                break;
            int a = 0, b = 0;
            for (int i = index + 2; i < index + HEADER_LENGTH + length; i++)
            {
                a = (a + (buffer[i] & 0xff)) & 0xff;
                b = (b + a) & 0xff;
            }
            if (a != (buffer[index + HEADER_LENGTH + length] & 0xff) || b != (buffer[index + HEADER_LENGTH + length + 1] & 0xff))
            {
                checksumErrors++;
                index++;
                continue;
            }
            frames.add(Arrays.copyOfRange(buffer, index, index + PACKET_OVERHEAD + length));
            packetsDecoded++;
            index += PACKET_OVERHEAD + length;
        }
        System.arraycopy(buffer, index, buffer, 0, bufferLength - index);
        bufferLength -= index;
        return frames;
    }
}
