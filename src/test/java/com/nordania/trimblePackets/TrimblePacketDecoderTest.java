/*
 * Unit tests for TrimblePacketDecoder's framing. commPacketEncode wraps a packet's first length
 * data bytes between STX and ETX with a checksum, and packetDecode takes frames back out of the
 * buffer that feed fills. The tests check a request's exact bytes, that noise or a bad checksum
 * doesn't block the next frame, and that a partial frame waits for its rest.
 */
package com.nordania.trimblePackets;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TrimblePacketDecoderTest
{
    private static void feed(TrimblePacketDecoder decoder, byte[] bytes)
    {
        // Appends after any bytes still buffered, as a stream read does; the buffer must have room
        // or arraycopy throws.
        System.arraycopy(bytes, 0, decoder.buffer, decoder.bufferLength, bytes.length);
        decoder.bufferLength += bytes.length;
    }

    @Test
    void installationStatusRequestEncodes()
    {
        byte[] frame = TrimblePacketDecoder.commPacketEncode(TrimbleEfilePacket.getInstallationStatusRequestPacket());
        // STX, status, type 0x9B, length 2, data 07 00, checksum (0x9B + 2 + 7) & 0xff, ETX
        assertArrayEquals(new byte[] {0x02, 0x00, (byte) 0x9B, 0x02, 0x07, 0x00, (byte) 0xA4, 0x03}, frame);
    }

    @Test
    void encodeCarriesOnlyLengthBytesAndOffsetIsBigEndian()
    {
        TrimbleEfilePacket chunk = new TrimbleEfilePacket(246, 0x9B);
        TypeConversion.int32ToBytes(chunk.data, 2, 480);
        assertArrayEquals(new byte[] {0, 0, 0x01, (byte) 0xE0}, Arrays.copyOfRange(chunk.data, 2, 6));
        // 6 header bytes (sub-type and offset) plus 40 data bytes, so only 46 of the 246 data
        // bytes are encoded; 46 + 6 framing bytes gives the 52 checked below.
        chunk.length = 6 + 40;
        byte[] frame = TrimblePacketDecoder.commPacketEncode(chunk);
        assertEquals(52, frame.length);
        TrimblePacketDecoder decoder = new TrimblePacketDecoder();
        feed(decoder, frame);
        TrimblePacket decoded = decoder.packetDecode();
        assertEquals(46, decoded.length);
        assertEquals(480, TypeConversion.bytesToUInt32(decoded.data, 2));
    }

    @Test
    void badChecksumIsDroppedAndNextFrameDecodes()
    {
        TrimblePacket ack = new TrimblePacket(7, 0x9F);
        ack.data[0] = 6;
        byte[] bad = TrimblePacketDecoder.commPacketEncode(ack);
        // Frame index 6 is data byte 2, after STX, status, type and length, so flipping a bit
        // there makes the checksum fail.
        bad[6] ^= 0x01;
        TrimblePacketDecoder decoder = new TrimblePacketDecoder();
        feed(decoder, new byte[] {0x55});
        feed(decoder, bad);
        feed(decoder, TrimblePacketDecoder.commPacketEncode(ack));
        TrimblePacket decoded = decoder.packetDecode();
        assertEquals(0x9F, decoded.id);
        assertEquals(6, decoded.data[0]);
        assertNull(decoder.packetDecode());
        assertEquals(0, decoder.bufferLength);
    }

    @Test
    void frameSplitAcrossTwoFeedsWaitsForTheRest()
    {
        byte[] frame = TrimblePacketDecoder.commPacketEncode(TrimbleEfilePacket.getCancelUploadRequestPacket());
        TrimblePacketDecoder decoder = new TrimblePacketDecoder();
        // Five bytes: STX, status, type, length and one data byte.
        feed(decoder, Arrays.copyOfRange(frame, 0, 5));
        assertNull(decoder.packetDecode());
        assertEquals(5, decoder.bufferLength);
        feed(decoder, Arrays.copyOfRange(frame, 5, frame.length));
        TrimblePacket decoded = decoder.packetDecode();
        assertEquals(TrimblePacket.PACKET_ID_EFILE_WRITE, decoded.id);
        assertArrayEquals(new byte[] {6, 2, 0, 0, 0, 0}, decoded.data);
    }
}
