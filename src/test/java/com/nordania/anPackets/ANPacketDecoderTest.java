/*
 * Tests the AN framing round trip. Frames made by packetEncode are copied into a decoder's buffer
 * and read back with packetDecode, one packet per call and null once no whole frame remains. Along
 * the way the tests check the decoder's counters of decoded, discarded and failed bytes and the
 * space left in its buffer.
 */
package com.nordania.anPackets;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ANPacketDecoderTest
{
    private static ANPacket packet(int id, int... bytes)
    {
        ANPacket packet = new ANPacket(bytes.length, id);
        for (int i = 0; i < bytes.length; i++)
            packet.data[i] = (byte) bytes[i];
        return packet;
    }

    /**
     * Writes straight into the decoder's buffer after bufferLength, as a read would, so every
     * frame fed must fit in the space left.
     */
    private static void feed(ANPacketDecoder decoder, byte[] bytes)
    {
        System.arraycopy(bytes, 0, decoder.buffer, decoder.bufferLength, bytes.length);
        decoder.bufferLength += bytes.length;
    }

    @Test
    void encodedPacketDecodesBack()
    {
        ANPacketDecoder decoder = new ANPacketDecoder();
        feed(decoder, ANPacketDecoder.packetEncode(packet(186, 1, 2, 3, 200)));
        ANPacket decoded = decoder.packetDecode();
        assertEquals(186, decoded.id);
        assertArrayEquals(new byte[] {1, 2, 3, (byte) 200}, decoded.data);
        assertNull(decoder.packetDecode());
        assertEquals(0, decoder.bufferLength);
        assertEquals(1, decoder.packetsDecoded);
        // Nine bytes are the five header bytes plus the four data bytes.
        assertEquals(9, decoder.bytesDecoded);
    }

    @Test
    void crcAndLrcAreTheProtocols()
    {
        // The nine ASCII digits are the usual check input for CRC-16 variants, and 0x29B1 is the
        // value this CRC must give for them.
        assertEquals(0x29B1, ANPacketDecoder.calculateCRC16("123456789".getBytes(StandardCharsets.US_ASCII), 0, 9));
        ANPacket request = packet(1, 3);
        byte[] frame = ANPacketDecoder.packetEncode(request);
        int crc = ANPacketDecoder.calculateCRC16(request.data, 0, 1);
        assertEquals(crc & 0xff, frame[3] & 0xff);
        assertEquals(crc >> 8, frame[4] & 0xff);
        // The LRC in byte 0 is the two's complement of the sum of ID 1, length 1 and both CRC
        // bytes, so those four values plus the LRC total zero modulo 256.
        assertEquals((((1 + 1 + (crc & 0xff) + (crc >> 8)) ^ 0xff) + 1) & 0xff, frame[0] & 0xff);
    }

    @Test
    void lengthShorterThanDataEncodesOnlyLength()
    {
        ANPacket packet = packet(9, 1, 2, 3, 4);
        packet.length = 2;
        // The length field wins over the array: two data bytes plus the five header bytes give 7,
        // not 9.
        assertEquals(7, ANPacketDecoder.packetEncode(packet).length);
    }

    @Test
    void corruptedHeaderAndBodyAreDroppedAndCounted()
    {
        ANPacketDecoder decoder = new ANPacketDecoder();
        byte[] badHeader = ANPacketDecoder.packetEncode(packet(20, 5, 6));
        badHeader[0] ^= 0x55;
        byte[] badBody = ANPacketDecoder.packetEncode(packet(21, 7, 8));
        // Byte 6 is the second data byte, so the header stays valid and only the CRC check fails.
        badBody[6] ^= 0x01;
        byte[] good = ANPacketDecoder.packetEncode(packet(23, 9, 10));
        feed(decoder, badHeader);
        feed(decoder, badBody);
        feed(decoder, good);
        ANPacket decoded = decoder.packetDecode();
        assertEquals(23, decoded.id);
        assertNull(decoder.packetDecode());
        // Only a lower bound is asserted for LRC errors, while the discarded count must equal both
        // bad frames exactly, 7 + 7 = 14.
        assertTrue(decoder.lrcErrors >= 1);
        assertEquals(1, decoder.crcErrors);
        assertEquals(badHeader.length + badBody.length, decoder.bytesDiscarded);
    }

    @Test
    void frameSplitAcrossReadsWaitsForTheRest()
    {
        ANPacketDecoder decoder = new ANPacketDecoder();
        byte[] frame = ANPacketDecoder.packetEncode(packet(28, 1, 2, 3, 4, 5, 6));
        // Seven of the eleven bytes arrive first: the header is whole but two data bytes are
        // missing, so nothing decodes and nothing is dropped.
        feed(decoder, java.util.Arrays.copyOfRange(frame, 0, 7));
        assertNull(decoder.packetDecode());
        assertEquals(7, decoder.bufferLength);
        feed(decoder, java.util.Arrays.copyOfRange(frame, 7, frame.length));
        assertEquals(28, decoder.packetDecode().id);
        assertEquals(0, decoder.bytesDiscarded);
    }

    @Test
    void twoFramesInOneReadBothDecode()
    {
        ANPacketDecoder decoder = new ANPacketDecoder();
        feed(decoder, ANPacketDecoder.packetEncode(packet(2, 1)));
        // A packet with no data is a header-only frame of five bytes.
        feed(decoder, ANPacketDecoder.packetEncode(packet(3)));
        assertEquals(2, decoder.packetDecode().id);
        assertEquals(3, decoder.packetDecode().id);
        assertNull(decoder.packetDecode());
        // With both frames consumed the buffer is empty, so all of it must count as free space.
        assertEquals(decoder.buffer.length, decoder.bufferSpace());
    }
}
