/*
 * Tests configuration packets 180-204 in both directions. Some tests write fields at fixed data
 * offsets and check the fields the packet classes decode from them. Others build packets from
 * objects and check lengths, bytes and round trips. In several layouts byte 0 is the permanent
 * flag. The offsets noted here are the layouts the tests pin down, so a packet class change must
 * keep them.
 */
package com.nordania.anPackets;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/**
 * Configuration packets 180-204. Where a window fills the bytes by hand, the packets here are
 * built at the window's offsets.
 */
class ConfigurationPacketsTest
{
    private static ANPacket packet(int id, int length)
    {
        return new ANPacket(length, id);
    }

    @Test
    void decodesTheLayoutsTheWindowsWrite()
    {
        // PacketRates: period as two unsigned bytes at 2.
        ANPacket p180 = packet(180, 4);
        p180.data[0] = 1;
        p180.data[1] = 1;
        // 65000 is above the signed 16-bit maximum, so the period must be read as unsigned.
        TypeConversion.int16ToBytes(p180.data, 2, 65000);
        ANPacket180 a180 = new ANPacket180(p180);
        assertTrue(a180.permanent);
        assertTrue(a180.utcSynchronisation);
        assertEquals(65000, a180.packetTimerPeriod);

        ANPacket p184 = packet(184, 4);
        // The array is replaced whole; byte 0 is 0, so permanent must read false, and the three
        // range bytes follow it.
        p184.data = new byte[] {0, 2, 3, 1};
        ANPacket184 a184 = new ANPacket184(p184);
        assertFalse(a184.permanent);
        assertEquals(2, a184.accelerometersRange);
        assertEquals(3, a184.gyroscopesRange);
        assertEquals(1, a184.magnetometersRange);

        // MagneticCalibration: hard iron at 1, 5, 9; soft iron row by row from 13.
        ANPacket p189 = packet(189, 49);
        p189.data[0] = 1;
        // Hard iron z is at 9. Soft iron [r][c] sits at 13 + 4 * (3 * r + c), so [0][1] is at 17,
        // [2][0] at 37 and [2][2] at 45. The 49 bytes are 1 + 12 + 36.
        TypeConversion.floatToBytes(p189.data, 9, 3.5f);
        TypeConversion.floatToBytes(p189.data, 17, 0.25f);
        TypeConversion.floatToBytes(p189.data, 37, -0.5f);
        TypeConversion.floatToBytes(p189.data, 45, 1.25f);
        ANPacket189 a189 = new ANPacket189(p189);
        assertTrue(a189.permanent);
        assertEquals(3.5f, a189.hardIron[2]);
        assertEquals(0.25f, a189.softIron[0][1]);
        assertEquals(-0.5f, a189.softIron[2][0]);
        assertEquals(1.25f, a189.softIron[2][2]);

        ANPacket p191 = packet(191, 3);
        // (byte) 200 is negative as a Java byte, but the local error must still come back as 200.
        p191.data = new byte[] {6, 45, (byte) 200};
        ANPacket191 a191 = new ANPacket191(p191);
        assertEquals(6, a191.magnetic_calibration_status);
        assertEquals(45, a191.magneticCalibrationProgress);
        assertEquals(200, a191.localMagneticError);

        // OdometerConfiguration: flag at 1, pulse length float at 4.
        ANPacket p192 = packet(192, 8);
        p192.data[1] = 1;
        TypeConversion.floatToBytes(p192.data, 4, 0.012345f);
        ANPacket192 a192 = new ANPacket192(p192);
        assertTrue(a192.automaticPulseMeasurementActive);
        assertEquals(0.012345f, a192.pulseLength);

        // ReferencePositionOffset: point i axis a at 1 + 4 * (3 * i + a).
        ANPacket p194 = packet(194, 49);
        // 29 = 1 + 4 * 7 gives point 2 axis 1, and 45 = 1 + 4 * 11 gives point 3 axis 2; the 49
        // bytes hold four points.
        TypeConversion.floatToBytes(p194.data, 29, 7.5f);
        TypeConversion.floatToBytes(p194.data, 45, -2f);
        ANPacket194 a194 = new ANPacket194(p194);
        assertEquals(7.5f, a194.referencePointOffsets[2][1]);
        assertEquals(-2f, a194.referencePointOffsets[3][2]);

        // DualAntennaConfiguration: type at 1, orientation at 3, offsets at 5, 9, 13.
        ANPacket p196 = packet(196, 17);
        p196.data[1] = 1;
        // The 9s fill the bytes between the fields read at 1, 3 and 5, so a decoder reading one
        // byte off would fail these checks.
        p196.data[2] = 9;
        p196.data[3] = 2;
        p196.data[4] = 9;
        TypeConversion.floatToBytes(p196.data, 13, 0.75f);
        ANPacket196 a196 = new ANPacket196(p196);
        assertEquals(1, a196.offsetType);
        assertEquals(2, a196.automaticOffsetOrientation);
        assertEquals(0.75f, a196.manualOffset[2]);

        // GimbalConfiguration: radians per pulse at 1.
        ANPacket p199 = packet(199, 65);
        // Only the flag and the first float of the 65-byte packet are checked.
        p199.data[0] = 1;
        TypeConversion.floatToBytes(p199.data, 1, 0.001f);
        ANPacket199 a199 = new ANPacket199(p199);
        assertTrue(a199.permanent);
        assertEquals(0.001f, a199.encoderResolution);
    }

    @Test
    void alignmentRoundTripsThroughTheDcm()
    {
        ANPacket185 sent = new ANPacket185();
        sent.permanent = true;
        // Index 1 is the pitch, -0.2 rad; toANPacket writes the DCM built from these angles.
        sent.eulerToDCM(new double[] {0.1, -0.2, 2.5});
        sent.gnssAntennaOffset[0] = 1.5f;
        sent.odometerOffset[1] = -0.25f;
        sent.externalDataOffset[2] = 3f;
        ANPacket packet = sent.toANPacket();

        // 73 bytes are 1 flag byte, 9 DCM floats (36 bytes) and three 12-byte offset vectors; the
        // DCM starts at 1 and the offsets at 37, 49 and 61.
        assertEquals(73, packet.length);
        assertEquals(1, packet.data[0]);
        // Row 0 column 2 of the DCM is minus the pitch sine.
        assertEquals((float) Math.sin(0.2), TypeConversion.bytesToFloat(packet.data, 9), 1e-6);
        assertEquals(1.5f, TypeConversion.bytesToFloat(packet.data, 37));
        // Odometer offset y is at 49 + 4 = 53, and external data z is at 61 + 8 = 69.
        assertEquals(-0.25f, TypeConversion.bytesToFloat(packet.data, 53));
        assertEquals(3f, TypeConversion.bytesToFloat(packet.data, 69));

        double[] euler = new ANPacket185(packet).dcmToEuler();
        // The angles need only match within 1e-5 because the DCM crossed the packet as floats.
        assertArrayEquals(new double[] {0.1, -0.2, 2.5}, euler, 1e-5);

        // At 90 degrees of pitch float rounding must not turn the pitch into NaN.
        sent.eulerToDCM(new double[] {0, -Math.PI / 2, 0});
        assertEquals(Math.PI / 2, Math.abs(sent.dcmToEuler()[1]), 1e-3);
    }

    @Test
    void zeroOrientationCarriesTheVerificationSequence()
    {
        ANPacket packet = new ANPacket193().toANPacket();
        // A fresh ANPacket193 must send flag 0 followed by this fixed four-byte sequence; the
        // whole 5-byte data is compared.
        assertArrayEquals(new byte[] {0, 0x55, (byte) 0x80, 0x4E, (byte) 0x9A}, packet.data);
    }

    @Test
    void nmeaRatesEditAndSendBackBothLengths()
    {
        // The 33 bytes are the flag, then a 16-byte record for GPIO1 at 1 and one for Aux Tx at
        // 17; field k of a record is at its start + k.
        ANPacket p33 = packet(195, 33);
        p33.data[1] = 1;            // GPIO1 fix behaviour
        p33.data[2] = 4;            // GPIO1 GPZDA
        p33.data[17 + 15] = 9;      // Aux Tx GPGST
        ANPacket195 a33 = new ANPacket195(p33);
        assertEquals(1, a33.gpio1.nmeaFixBehaviour);
        assertEquals(4, a33.gpio1.gpzda);
        assertEquals(9, a33.gpio3.gpgst);
        a33.permanent = true;
        // Rates are set as table values. The test expects byte 7 at record offset 8, and byte 32
        // must still hold the 9 that was read.
        a33.gpio3.tss1 = ANPacket195.OUTPUT_RATE_INDEXES[7];
        ANPacket out33 = a33.toANPacket();
        assertEquals(33, out33.length);
        assertEquals(1, out33.data[0]);
        assertEquals(7, out33.data[17 + 8]);
        assertEquals(9, out33.data[32]);

        // 183 bytes: 18-byte records per pin with the modes first; the other records go back
        // untouched.
        ANPacket p183 = packet(195, 183);
        p183.data[1] = 12;          // pin 1 input mode
        p183.data[37 + 1] = 7;      // pin 3 output mode
        p183.data[19 + 5] = 3;      // pin 2, not exposed
        ANPacket195 a183 = new ANPacket195(p183);
        assertEquals(12, a183.gpio1.inputMode);
        assertEquals(7, a183.gpio3.outputMode);
        // GPGGA is offset 4 of pin 3's record, so it comes out at 37 + 4.
        a183.gpio3.gpgga = 5;
        ANPacket out183 = a183.toANPacket();
        assertEquals(183, out183.length);
        assertEquals(5, out183.data[37 + 4]);
        assertEquals(3, out183.data[19 + 5]);
    }

    @Test
    void rateTablesMapBothWays()
    {
        assertEquals(ANPacket195.OUTPUT_RATE_STRINGS.length, ANPacket195.OUTPUT_RATE_INDEXES.length);
        for (int i = 0; i < ANPacket195.OUTPUT_RATE_INDEXES.length; i++)
        {
            // Every table entry must map to its own index and string, while 200 and 255 lie
            // outside the tables and give -1 or "Unknown".
            assertEquals(i, ANPacket195.rateToIndex(ANPacket195.OUTPUT_RATE_INDEXES[i]));
            assertEquals(ANPacket195.OUTPUT_RATE_STRINGS[i], ANPacket195.rateToString(ANPacket195.OUTPUT_RATE_INDEXES[i]));
        }
        assertEquals(-1, ANPacket195.rateToIndex(200));
        assertEquals("Unknown", ANPacket195.rateToString(200));
        assertEquals("NMEA Output", ANPacket195.portModeToString(7));
        assertEquals("Unknown", ANPacket195.portModeToString(255));
        assertEquals("Always 3D Fix", ANPacket195.nmeaFixBehaviourString(1));
    }

    @Test
    void dataPortsDefaultAndAddressOrder() throws Exception
    {
        // 30 bytes are 2 + four 7-byte port records. Each record has the address at +0, the port
        // low byte first at +4 and the mode at +6; port 1 starts at 2 and port 2 at 9.
        ANPacket packet = new ANPacket202(19).toANPacket();
        assertEquals(30, packet.length);
        // Port 1 at offset 2: address, port 16718 = 0x414E, mode TCP server.
        assertEquals(0x4E, packet.data[6]);
        assertEquals(0x41, packet.data[7]);
        assertEquals(2, packet.data[8]);
        ANPacket202 decoded = new ANPacket202(packet, 19);
        // 16718 = 0x414E, so byte 6 holds 0x4E and byte 7 holds 0x41.
        assertEquals(16718, decoded.dataPorts[0].tcpUdpPort);
        assertEquals("TCP Server", ANPacket202.modeToString(decoded.dataPorts[0].mode));
        assertEquals("None", ANPacket202.modeToString(decoded.dataPorts[3].mode));

        // Device 19 keeps network order, other devices reverse it, as in packet 11.
        decoded.dataPorts[1].ipAddress = InetAddress.getByName("192.168.1.20");
        // 50000 is above the signed 16-bit maximum, which checks that the port reads back
        // unsigned.
        decoded.dataPorts[1].tcpUdpPort = 50000;
        ANPacket sent = decoded.toANPacket();
        assertEquals((byte) 192, sent.data[9]);
        assertEquals("192.168.1.20", new ANPacket202(sent, 19).dataPorts[1].ipAddress.getHostAddress());
        assertEquals("20.1.168.192", new ANPacket202(sent, 26).dataPorts[1].ipAddress.getHostAddress());
        assertEquals(50000, new ANPacket202(sent, 19).dataPorts[1].tcpUdpPort);
    }

    @Test
    void canSettingsEncodeAndDecode()
    {
        ANPacket203 sent = new ANPacket203();
        sent.permanent = 1;
        sent.enabled = true;
        // The last baud rate in the table is used, and the decode check below expects it to be
        // 1000000.
        sent.baudrate = Long.parseLong(ANPacket203.CAN_BAUD_RATES[ANPacket203.CAN_BAUD_RATES.length - 1]);
        sent.canProtocol = 2;
        ANPacket packet = sent.toANPacket();
        assertEquals(11, packet.length);
        // 1000000 = 0x000F4240 goes out low byte first as 40 42 0F 00 at offsets 2-5. The protocol
        // goes at 6, and the last four bytes stay zero.
        assertArrayEquals(new byte[] {1, 1, 0x40, 0x42, 0x0F, 0, 2, 0, 0, 0, 0}, packet.data);

        ANPacket203 decoded = new ANPacket203(packet);
        assertEquals(1, decoded.permanent);
        assertTrue(decoded.enabled);
        assertEquals(1000000L, decoded.baudrate);
        assertEquals(2, decoded.canProtocol);
    }

    @Test
    void deviceNameEncodesZeroPaddedAndTruncated()
    {
        ANPacket204 sent = new ANPacket204();
        sent.setDeviceName("Bow sensor");
        ANPacket packet = sent.toANPacket();
        // 65 bytes are the flag plus 64 name bytes. "Bow sensor" fills bytes 1-10, so byte 11 must
        // be zero padding.
        assertEquals(65, packet.length);
        assertEquals(1, packet.data[0]);
        assertEquals('B', packet.data[1]);
        assertEquals(0, packet.data[11]);
        assertEquals("Bow sensor", new ANPacket204(packet).getDeviceName());

        // Seventy characters are cut to the 64 name bytes.
        sent.setDeviceName("x".repeat(70));
        assertEquals("x".repeat(64), new ANPacket204(sent.toANPacket()).getDeviceName());

        // A longer reply with no terminator reads to its end.
        ANPacket longer = new ANPacket(70, 204);
        java.util.Arrays.fill(longer.data, 1, 70, (byte) 'y');
        // 69 is the 70 bytes minus the flag byte.
        assertEquals("y".repeat(69), new ANPacket204(longer).getDeviceName());
    }
}
