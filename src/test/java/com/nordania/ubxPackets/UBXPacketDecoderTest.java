/*
 * Unit tests for UBXPacketDecoder, which takes checksummed UBX frames out of bytes given to
 * stokeBuffer and returns each whole frame from packetDecode. They cover noise ahead of frames, a
 * checksum error being counted and skipped, and a large frame split over two feeds.
 */
package com.nordania.ubxPackets;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class UBXPacketDecoderTest
{
    /** UBX-ACK-ACK acknowledging CFG-MSG, with its published checksum 0F 38. */
    private static final byte[] ACK = {(byte) 0xB5, 0x62, 0x05, 0x01, 0x02, 0x00, 0x06, 0x01, 0x0F, 0x38};

    @Test
    void wholeFramesAmongNoiseAreTakenOut()
    {
        UBXPacketDecoder decoder = new UBXPacketDecoder(1);
        byte[] stream = new byte[3 + 2 * ACK.length];
        // Noise ahead of the frames: a '$', then a first sync byte 0xB5 that is not followed by
        // 0x62.
        stream[0] = '$';
        stream[1] = (byte) 0xB5;
        stream[2] = 0x00;
        System.arraycopy(ACK, 0, stream, 3, ACK.length);
        System.arraycopy(ACK, 0, stream, 3 + ACK.length, ACK.length);
        decoder.stokeBuffer(stream, 0, stream.length);
        List<byte[]> frames = decoder.packetDecode();
        assertEquals(2, frames.size());
        assertArrayEquals(ACK, frames.get(1));
        assertEquals(0, decoder.bufferLength);
    }

    @Test
    void badChecksumIsRejected()
    {
        UBXPacketDecoder decoder = new UBXPacketDecoder(2);
        byte[] bad = ACK.clone();
        // Breaks the second checksum byte, 0x38 becoming 0x39.
        bad[9] = 0x39;
        decoder.stokeBuffer(bad, 0, bad.length);
        assertTrue(decoder.packetDecode().isEmpty());
        assertEquals(1, decoder.checksumErrors);
        decoder.stokeBuffer(ACK, 0, ACK.length);
        assertEquals(1, decoder.packetDecode().size());
    }

    @Test
    void frameSplitAcrossTwoFeedsWaitsForTheRest()
    {
        UBXPacketDecoder decoder = new UBXPacketDecoder(1);
        byte[] large = new byte[8 + 1500];
        large[0] = (byte) 0xB5;
        large[1] = 0x62;
        large[2] = 0x02;
        large[3] = 0x15;
        // Payload length 1500 little-endian (0xDC, 0x05), far longer than the first 255-byte feed;
        // the payload stays all zero.
        large[4] = (byte) (1500 & 0xff);
        large[5] = (byte) (1500 >> 8);
        int a = 0, b = 0;
        // Checksum over class, id, length and payload (indices 2 to 1505): a adds each byte and b
        // adds each new a, both mod 256.
        for (int i = 2; i < 6 + 1500; i++)
        {
            a = (a + (large[i] & 0xff)) & 0xff;
            b = (b + a) & 0xff;
        }
        large[1506] = (byte) a;
        large[1507] = (byte) b;
        decoder.stokeBuffer(large, 0, 255);
        assertTrue(decoder.packetDecode().isEmpty());
        decoder.stokeBuffer(large, 255, large.length - 255);
        List<byte[]> frames = decoder.packetDecode();
        assertEquals(1, frames.size());
        assertTrue(Arrays.equals(large, frames.get(0)));
    }
}
