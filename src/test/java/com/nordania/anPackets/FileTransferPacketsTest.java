/*
 * Tests the boot mode, file transfer, acknowledge and passthrough packets. Most cases send the
 * packet through packetEncode and a fresh decoder's packetDecode before checking its bytes, so
 * both the packet layout and the framing are covered.
 */
package com.nordania.anPackets;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FileTransferPacketsTest
{
    private static ANPacket sentAndReceived(ANPacket packet)
    {
        ANPacketDecoder decoder = new ANPacketDecoder();
        byte[] frame = ANPacketDecoder.packetEncode(packet);
        // Copies the frame in at offset 0 and sets bufferLength by hand, which assumes the frame
        // fits the decoder's buffer.
        System.arraycopy(frame, 0, decoder.buffer, 0, frame.length);
        decoder.bufferLength = frame.length;
        return decoder.packetDecode();
    }

    @Test
    void bootModeRequestAndReport()
    {
        ANPacket2 request = new ANPacket2();
        request.bootMode = 3;
        ANPacket packet = sentAndReceived(request.toANPacket());
        assertEquals(2, packet.id);
        assertArrayEquals(new byte[] {3}, packet.data);
        assertEquals(3, new ANPacket2(packet).bootMode);
    }

    @Test
    void firstTransferPacketCarriesHeaderMetadataThenData()
    {
        ANPacket7 first = new ANPacket7();
        first.uniqueId = 0x12345678;
        first.dataIndex = 0;
        first.totalSize = 0x89ABCDEFL;
        first.dataEncoding = 1;
        first.metadataType = 3;
        first.metadata = new byte[48];
        first.metadata[0] = 0x11;
        first.packetData = new byte[176];
        first.packetData[175] = 0x22;
        ANPacket packet = sentAndReceived(first.toANPacket());
        assertEquals(7, packet.id);
        // 240 bytes are 16 header bytes + 48 metadata bytes + 176 data bytes. The metadata starts
        // at 16 and the data at 64, so data index 175 lands on byte 239.
        assertEquals(240, packet.length);
        assertEquals(0x12345678, TypeConversion.bytesToInt32(packet.data, 0));
        assertEquals(0, TypeConversion.bytesToUInt32(packet.data, 4));
        // 0x89ABCDEF is above the int maximum and must survive as an unsigned 32-bit value.
        assertEquals(0x89ABCDEFL, TypeConversion.bytesToUInt32(packet.data, 8));
        assertEquals(1, packet.data[12]);
        assertEquals(3, packet.data[13]);
        assertEquals(48, TypeConversion.bytesToUInt16(packet.data, 14));
        assertEquals(0x11, packet.data[16]);
        assertEquals(0x22, packet.data[239]);
    }

    @Test
    void ongoingTransferPacketCarriesIdIndexThenData()
    {
        ANPacket9 ongoing = new ANPacket9();
        ongoing.uniqueId = 77;
        ongoing.dataIndex = 448;
        ongoing.packetData = new byte[224];
        ongoing.packetData[0] = 0x33;
        ANPacket packet = ongoing.toANPacket();
        // The length is cut to the 8 header bytes plus 104 data bytes before framing, so only the
        // first 104 of the 224 data bytes are sent.
        packet.length = 8 + 104;
        packet = sentAndReceived(packet);
        assertEquals(9, packet.id);
        assertEquals(112, packet.length);
        assertEquals(77, TypeConversion.bytesToInt32(packet.data, 0));
        assertEquals(448, TypeConversion.bytesToUInt32(packet.data, 4));
        assertEquals(0x33, packet.data[8]);
    }

    @Test
    void acknowledgeReadsIdUnsignedIndexAndCode()
    {
        ANPacket packet = new ANPacket(ANPacket8.LENGTH, 8);
        TypeConversion.int32ToBytes(packet.data, 0, -5);
        // 0xF0000000 has the top bit set: the ID must read back signed as -5 while the index must
        // read unsigned.
        TypeConversion.uint32ToBytes(packet.data, 4, 0xF0000000L);
        packet.data[8] = 0x4b;
        ANPacket8 ack = new ANPacket8(packet);
        assertEquals(-5, ack.uniqueId);
        assertEquals(0xF0000000L, ack.dataIndex);
        assertEquals(0x4b, ack.responseCode);
        assertEquals("Incorrect Device", ack.getResponseString());
        ack.responseCode = 0x99;
        // A code with no name falls back to its decimal value, 0x99 = 153.
        assertEquals("153", ack.getResponseString());
    }

    @Test
    void passthroughCarriesRouteThenBytes()
    {
        ANPacket packet = sentAndReceived(new ANPacket10(6, new byte[] {(byte) 0xA0, (byte) 0xA1, 0x0D}).toANPacket());
        assertEquals(10, packet.id);
        assertArrayEquals(new byte[] {6, (byte) 0xA0, (byte) 0xA1, 0x0D}, packet.data);
        ANPacket10 received = new ANPacket10(packet);
        assertEquals(6, received.passThroughRoute);
        assertArrayEquals(new byte[] {(byte) 0xA0, (byte) 0xA1, 0x0D}, received.passThroughData);
        // With no data, the packet is only the route byte.
        assertEquals(1, new ANPacket10(5, new byte[0]).toANPacket().length);
    }
}
