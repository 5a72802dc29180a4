/*
 * Tests decoding of state and status packets by writing values at fixed data offsets and checking
 * the fields built from them. Status words are packed with int16ToBytes, and the flags and fix
 * types are expected to come back from their bits. The floats helper lays float values end to end,
 * and some tests then overwrite its first bytes with integer fields.
 */
package com.nordania.anPackets;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LiveStatePacketsTest
{
    /** A packet whose data is the given floats, 4 bytes each from offset 0. */
    private static ANPacket floats(int id, float... values)
    {
        // Value i goes to bytes 4 * i to 4 * i + 3, so n floats make a packet of 4 * n bytes.
        ANPacket packet = new ANPacket(4 * values.length, id);
        for (int i = 0; i < values.length; i++)
            TypeConversion.floatToBytes(packet.data, 4 * i, values[i]);
        return packet;
    }

    @Test
    void statusBitsFollowTheSystemAndFilterWords()
    {
        ANPacket packet = new ANPacket(4, 23);
        // Only two bits are set in the system word 0x8001. The test expects systemFailure,
        // dataOverflowAlarm and statusAlert true and the other checked alarms false.
        TypeConversion.int16ToBytes(packet.data, 0, 0x8001);
        // orientation initialised, fix type 6 (RTK float), event 2, external heading
        TypeConversion.int16ToBytes(packet.data, 2, 0x0001 | (6 << 4) | 0x0100 | 0x8000);
        ANPacket23 status = new ANPacket23(packet);
        assertTrue(status.systemFailure && status.dataOverflowAlarm && status.statusAlert);
        assertFalse(status.gnssAntennaAlarm || status.accelerometerSensorFailure);
        assertTrue(status.orientationFilterInitialised && status.event2Flag && status.externalHeadingActive);
        assertFalse(status.insFilterInitialised || status.event1Flag || status.externalVelocityActive);
        assertEquals(6, status.gnssFixType);
        assertTrue(status.gnssFix);

        // A status built from untouched data must show no alert and no fix, while fix type 6 above
        // counted as a fix.
        ANPacket23 clear = new ANPacket23(new ANPacket(4, 23));
        assertFalse(clear.statusAlert || clear.gnssFix);
        assertEquals("RTK Float Fix", ANPacket23.gnssFixString(6));
    }

    @Test
    void systemStateDecodesAndDefaultsAreAllocated()
    {
        // The no-argument constructor must allocate the status and every array, since the sum
        // reads index 2 of each.
        ANPacket20 empty = new ANPacket20();
        assertFalse(empty.status.gnssFix);
        assertEquals(0.0, empty.position[2] + empty.velocity[2] + empty.orientation[2] + empty.acceleration[2]
                + empty.angularVelocity[2] + empty.positionStandardDeviation[2]);

        ANPacket packet = new ANPacket(108, 20);
        // The filter word is at 2, Unix seconds at 4 and microseconds at 8. 1700000000 s plus
        // 250000 µs is 1700000000250 ms in the Date.
        TypeConversion.int16ToBytes(packet.data, 2, 0x0002);
        TypeConversion.uint32ToBytes(packet.data, 4, 1700000000L);
        TypeConversion.uint32ToBytes(packet.data, 8, 250000);
        // Positions are doubles at 12, 20 and 28, then floats: velocity 36-47, acceleration 48-59,
        // g force 60, orientation 64-75, angular velocity 76-87, position deviation 88-99, then
        // 100 and 104.
        TypeConversion.doubleToBytes(packet.data, 12, 0.5);
        TypeConversion.doubleToBytes(packet.data, 28, 42.0);
        TypeConversion.floatToBytes(packet.data, 40, 3f);
        TypeConversion.floatToBytes(packet.data, 56, -9.8f);
        TypeConversion.floatToBytes(packet.data, 60, 1.5f);
        TypeConversion.floatToBytes(packet.data, 72, 2f);
        TypeConversion.floatToBytes(packet.data, 76, 0.1f);
        TypeConversion.floatToBytes(packet.data, 96, 0.7f);
        TypeConversion.floatToBytes(packet.data, 100, 12f);
        TypeConversion.floatToBytes(packet.data, 104, 3.5f);
        ANPacket20 state = new ANPacket20(packet);
        assertTrue(state.status.insFilterInitialised);
        assertEquals(1700000000250L, state.time.getTime());
        assertEquals(0.5, state.position[0]);
        assertEquals(42.0, state.position[2]);
        assertEquals(3f, state.velocity[1]);
        assertEquals(-9.8f, state.acceleration[2]);
        assertEquals(1.5f, state.gForce);
        assertEquals(2f, state.orientation[2]);
        assertEquals(0.1f, state.angularVelocity[0]);
        assertEquals(0.7f, state.positionStandardDeviation[2]);
        assertEquals(12f, state.depth);
        assertEquals(3.5f, state.altitude);
    }

    @Test
    void rawGnssFlagsAndFields()
    {
        ANPacket packet = new ANPacket(ANPacket29.LENGTH, 29);
        // Microseconds are at 4 and position doubles from 8, [1] at 16. Velocity floats start at
        // 32, [2] at 40, and position deviation at 44, [2] at 52. Heading is at 60, heading
        // deviation at 68 and the status word at 72.
        TypeConversion.uint32ToBytes(packet.data, 4, 999999);
        TypeConversion.doubleToBytes(packet.data, 16, -1.25);
        TypeConversion.floatToBytes(packet.data, 40, 0.5f);
        TypeConversion.floatToBytes(packet.data, 52, 2f);
        TypeConversion.floatToBytes(packet.data, 60, 1f);
        TypeConversion.floatToBytes(packet.data, 68, 0.01f);
        // fix type 7, heading valid, floating heading, antenna 2 short
        TypeConversion.int16ToBytes(packet.data, 72, 7 | 0x0080 | 0x0100 | 0x2000);
        ANPacket29 gnss = new ANPacket29(packet);
        assertEquals(999999, gnss.microseconds);
        assertEquals(-1.25, gnss.position[1]);
        assertEquals(0.5f, gnss.velocity[2]);
        assertEquals(2f, gnss.positionStandardDeviation[2]);
        assertEquals(1f, gnss.heading);
        assertEquals(0.01f, gnss.headingStandardDeviation);
        // The flag bits sit above the fix type, so fixType must still read 7 alone.
        assertEquals(7, gnss.fixType);
        assertTrue(gnss.headingValid && gnss.floatingHeading && gnss.antenna2Short);
        assertFalse(gnss.tiltValid || gnss.antenna1Short || gnss.gnss2Failure || gnss.dopplerVelocityValid);
    }

    @Test
    void satelliteCountsAndRecords()
    {
        // Counts are one byte each at 8 to 12, GPS first at 8 and SBAS last at 12.
        ANPacket counts = new ANPacket(13, 30);
        for (int i = 0; i < 5; i++)
            counts.data[8 + i] = (byte) (10 + i);
        ANPacket30 anPacket30 = new ANPacket30(counts);
        assertEquals(10, anPacket30.gpsSatellites);
        assertEquals(14, anPacket30.sbasSatellites);

        // 14 bytes hold two 7-byte records. The second starts at 7 with system, PRN, frequency
        // bits, elevation, a 16-bit azimuth at 11 and SNR at 13.
        ANPacket records = new ANPacket(14, 31);
        records.data[7] = 4;
        // (byte) 200 checks that the PRN is read unsigned.
        records.data[8] = (byte) 200;
        // 0x81 sets the lowest and highest bits, which the test expects as l1_ca and l5, with l1_c
        // and l2_m clear.
        records.data[9] = (byte) 0x81;
        records.data[10] = 45;
        TypeConversion.int16ToBytes(records.data, 11, 300);
        records.data[13] = 42;
        ANPacket31.Satellite satellite = new ANPacket31(records).satellites[1];
        assertEquals(2, new ANPacket31(records).satellites.length);
        assertEquals(4, satellite.navigationSystem);
        assertEquals(200, satellite.prn);
        assertTrue(satellite.l1_ca && satellite.l5);
        assertFalse(satellite.l1_c || satellite.l2_m);
        assertEquals(45, satellite.elevation);
        assertEquals(300, satellite.azimuth);
        assertEquals(42, satellite.snr);
    }

    @Test
    void northSeekingStatus()
    {
        // The floats at 0 and 4 are placeholders for the flags and counts written next. -0.1 lands
        // at 8 as the angle the quadrant comes from, the bias estimate at 12-23 and its error at
        // 24.
        ANPacket packet = floats(71, 0, 0, -0.1f, 1e-5f, 2e-5f, 3e-5f, 12.5f);
        // initialised, excessive movement, change of latitude
        TypeConversion.int16ToBytes(packet.data, 0, 0x01 | 0x10 | 0x80);
        packet.data[4] = 100;
        // Quadrant counts are one byte each at 4 to 7, and (byte) 150 must read back as 150.
        packet.data[7] = (byte) 150;
        ANPacket71 status = new ANPacket71(packet);
        assertTrue(status.northSeekingInitialised && status.excessiveMovement && status.changeLatitude);
        assertFalse(status.positionNotReady || status.invalidLatitude || status.changeLeverArm);
        assertArrayEquals(new int[] {100, 0, 0, 150}, status.quadrantCount);
        // -0.1 rad lies just before a full turn
        assertEquals(3, status.currentQuadrant);
        // 2 rad lies between pi / 2 and pi, so the quadrant is 1, while -0.1 rad wraps to about
        // 6.18 rad, quadrant 3.
        assertEquals(1, new ANPacket71(floats(71, 0, 0, 2f, 0, 0, 0, 0)).currentQuadrant);
        assertArrayEquals(new float[] {1e-5f, 2e-5f, 3e-5f}, status.biasEstimate);
        assertEquals(12.5f, status.biasEstimateError);
    }

    @Test
    void floatPackets()
    {
        // intBitsToFloat writes the raw integers 8 and 9 through the float writer, and the
        // timestamp must read the first four bytes as the integer 8.
        assertEquals(8L, new ANPacket21(floats(21, Float.intBitsToFloat(8), Float.intBitsToFloat(9))).unixTimeStamp);
        assertArrayEquals(new float[] {1, 2, 3}, new ANPacket26(floats(26, 1, 2, 3)).orientationStandardDeviation);
        // Accelerometers take floats 0-2, gyroscopes 3-5 and magnetometers 6-8, then IMU
        // temperature, pressure and pressure temperature.
        ANPacket28 raw = new ANPacket28(floats(28, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12));
        assertArrayEquals(new float[] {4, 5, 6}, raw.gyroscopes);
        assertArrayEquals(new float[] {7, 8, 9}, raw.magnetometers);
        assertEquals(10f, raw.imuTemperature);
        assertEquals(11f, raw.pressure);
        assertEquals(12f, raw.pressureTemperature);
        assertArrayEquals(new float[] {1, 2, 3}, new ANPacket50(floats(50, 1, 2, 3)).localMagneticField);
        ANPacket odometerPacket = floats(51, 0, 2.5f, 1.5f, 0, 0);
        // The first float slot is overwritten with a signed pulse count, and -3 checks that it
        // reads signed.
        TypeConversion.int32ToBytes(odometerPacket.data, 0, -3);
        ANPacket51 odometer = new ANPacket51(odometerPacket);
        assertEquals(-3, odometer.pulseCount);
        assertEquals(2.5f, odometer.distance);
        assertEquals(1.5f, odometer.speed);
        assertEquals(-20f, new ANPacket54(floats(54, -20f)).geoidHeight);
        assertArrayEquals(new float[] {1, 2, 3, 4}, new ANPacket58(floats(58, 1, 2, 3, 4)).heave);
        // Gyroscope temperatures are floats 3-5, the magnetometer temperature is float 6 and the
        // pressure temperature is float 7.
        ANPacket85 temperatures = new ANPacket85(floats(85, 1, 2, 3, 4, 5, 6, 7, 8));
        assertArrayEquals(new float[] {4, 5, 6}, temperatures.gyroscopeTemperature);
        assertEquals(7f, temperatures.magnetometersTemperature);
        assertEquals(8f, temperatures.pressureTemperature);
        // Surge, sway and heave each take four consecutive floats.
        ANPacket89 motion = new ANPacket89(floats(89, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12));
        assertArrayEquals(new float[] {1, 2, 3, 4}, motion.surgePoints);
        assertArrayEquals(new float[] {5, 6, 7, 8}, motion.swayPoints);
        assertArrayEquals(new float[] {9, 10, 11, 12}, motion.heavePoints);
    }
}
