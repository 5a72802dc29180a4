/*
 * Decodes and encodes an 85-byte configuration packet with id 197, covering receiver signal
 * selection, DOP, elevation and SNR masks, SBAS, L-band and antenna settings. The constructor
 * taking an ANPacket reads fixed byte offsets into the public fields, and toANPacket writes those
 * fields back to the same offsets. Callers can edit the fields in between. The static LBand tables
 * translate the numeric L-band mode and satellite ids held in the fields into display names.
 */
package com.nordania.anPackets;

public class ANPacket197
{
    /**
     * Pairs a numeric wire id with a display name; toString returns the name alone, so string
     * conversion of an entry shows only the name.
     */
    public static class LBand
    {
        public final int id;
        public final String name;

        LBand(int id, String name)
        {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    /**
     * Payload length in bytes passed to the ANPacket constructor; the fields below use offsets 0
     * through 37, and the remaining bytes are never written here.
     */
    public static final int LENGTH = 85;

    /**
     * Bit 0 of byte 0; the no-argument constructor sets it to true.
     */
    public boolean permanent;

    /**
     * Each flag below is one bit of bytes 1 to 5, taken in declaration order from bit 0 of byte 1
     * upward; for example glonassG1caEnabled is mask 0x80 of byte 1 and glonassG1pEnabled is mask
     * 0x01 of byte 2.
     */
    public boolean gpsL1caEnabled;
    public boolean gpsL1cEnabled;
    public boolean gpsL1pEnabled;
    public boolean gpsL2cEnabled;
    public boolean gpsL2pEnabled;
    public boolean gpsL2mEnabled;
    public boolean gpsL5Enabled;
    public boolean glonassG1caEnabled;
    public boolean glonassG1pEnabled;
    public boolean glonassL1ocEnabled;
    public boolean glonassL1scEnabled;
    public boolean glonassG2caEnabled;
    public boolean glonassG2pEnabled;
    public boolean glonassL2ocEnabled;
    public boolean glonassL2scEnabled;
    public boolean glonassL3ocEnabled;
    public boolean glonassL3scEnabled;
    public boolean beidouB1Enabled;
    public boolean beidouB2Enabled;
    public boolean beidouB3Enabled;
    public boolean galileoE1Enabled;
    public boolean galileoE5aEnabled;
    public boolean galileoE5bEnabled;
    public boolean galileoE5abEnabled;
    public boolean galileoE6Enabled;
    public boolean qzssL1caEnabled;
    public boolean qzssL1saifEnabled;
    public boolean qzssL1cEnabled;
    public boolean qzssL2cEnabled;
    public boolean qzssL5Enabled;
    public boolean qzssLexEnabled;
    public boolean sbasL1caEnabled;
    public boolean sbasL5Enabled;
    public boolean navicL5Enabled;
    public boolean navicS1Enabled;

    /**
     * Read as bytes 1 through 8 taken as one 64-bit value, so it overlaps the signal flag bytes 1
     * to 5.
     */
    public long frequenciesCode;

    public float pdopMask;
    public float tdopMask;
    /**
     * Both are single unsigned bytes (0 to 255) on the wire; on encoding only the low 8 bits are
     * kept, so 300 would be written as 44.
     */
    public int elevationMask;
    public int snrMask;
    public boolean sbasCorrectionsEnabled;

    /**
     * Byte 20 holds the mode id, matched against L_BAND_MODES; frequency and baud are unsigned
     * 32-bit values held in longs so that values above 2147483647 stay positive.
     */
    public int lbandModeId;
    public long lbandFrequency;
    public long lbandBaud;

    public long primaryAntennaType;
    public long secondaryAntennaType;

    /**
     * Ids are not contiguous (1, 6, 7 and 12 are absent), so lookups search the array rather than
     * index into it.
     */
    public static final LBand[] L_BAND_MODES =
            {
                    new LBand(0, "Disabled"),
                    new LBand(2, "Omnistar Auto"),
                    new LBand(3, "Omnistar HP"),
                    new LBand(4, "Omnistar XP"),
                    new LBand(5, "Omnistar VBS"),
                    new LBand(8, "Omnistar G2"),
                    new LBand(9, "Omnistar HP+G2"),
                    new LBand(10, "Omnistar HP+XP"),
                    new LBand(11, "Trimble RTX"),
                    new LBand(13, "Omnistar L1 Only"),
                    new LBand(14, "Omnistar G4 Only"),
                    new LBand(15, "Omnistar G2+ Only"),
                    new LBand(16, "Omnistar G4+ Only")
            };

    /**
     * Linear search over L_BAND_MODES; an id with no entry, such as 6, yields the placeholder
     * "ID_6" instead of null.
     */
    public String lbandModeName()
    {
        for (LBand lbandMode : L_BAND_MODES)
        {
            if (lbandModeId == lbandMode.id)
                return lbandMode.name;
        }

        return String.format("ID_%d", lbandModeId);
    }

    public static final LBand[] L_BAND_SATELLITES =
            {
                    new LBand(110, "Auto"),
                    new LBand(100, "Custom"),
                    new LBand(4, "SASAT"),
                    new LBand(6, "EASAT"),
                    new LBand(7, "IRSAT"),
                    new LBand(13, "ARSAT"),
                    new LBand(18, "OCSAT"),
                    new LBand(19, "RTXAL"),
                    new LBand(20, "ERSAT"),
                    new LBand(21, "RTXEU"),
                    new LBand(23, "RTXNA"),
                    new LBand(24, "RTXAF"),
                    new LBand(25, "RTXIR"),
                    new LBand(26, "RTXME"),
                    new LBand(27, "RTXPA")
            };

    /**
     * Ids kept separately from L_BAND_SATELLITES but still resolved to names; none of these ids
     * appears in the current table.
     */
    public static final LBand[] L_BAND_SATELLITES_DEPRECATED =
            {
                    new LBand(3, "IOR"),
                    new LBand(5, "POR"),
                    new LBand(8, "AORET"),
                    new LBand(9, "ESAT"),
                    new LBand(10, "AORE"),
                    new LBand(11, "AORW"),
                    new LBand(12, "ASAT"),
                    new LBand(14, "AUSAT"),
                    new LBand(22, "RTXEN"),
                    new LBand(28, "RTXAP"),
                    new LBand(30, "RTXSA"),
                    new LBand(31, "RTXCN")
            };

    public int lbandSatelliteId;

    /**
     * Searches the current table first and then the deprecated one, and returns the name of the
     * first match. An id found in neither table, such as 15, gives "ID_15".
     */
    public String lbandSatelliteName()
    {
        for (LBand lbandSatellite : L_BAND_SATELLITES)
        {
            if (lbandSatelliteId == lbandSatellite.id)
                return lbandSatellite.name;
        }

        for (LBand lbandSatellite : L_BAND_SATELLITES_DEPRECATED)
        {
            if (lbandSatelliteId == lbandSatellite.id)
                return lbandSatellite.name;
        }

        return String.format("ID_%d", lbandSatelliteId);
    }

    /**
     * Default custom L-band frequency and baud, kept as text; neither constructor assigns them to
     * lbandFrequency or lbandBaud.
     */
    public static final String DEFAULT_CUSTOM_LBAND_FREQUENCY = "1555.7825";
    public static final String DEFAULT_CUSTOM_LBAND_BAUD = "600";

    /**
     * Only permanent is set; every other field keeps its Java default of false or zero.
     */
    public ANPacket197()
    {
        permanent = true;
    }

    /**
     * Indexes packet.data directly up to offset 37, so a payload shorter than 38 bytes throws
     * ArrayIndexOutOfBoundsException. The mask tests are safe for bit 7: a byte of 0x80 widens to
     * a negative int, but ANDing it with 0x80 leaves 128, which is greater than zero.
     */
    public ANPacket197(ANPacket packet)
    {
        permanent = (packet.data[0] & 0x01) > 0;

        gpsL1caEnabled = (packet.data[1] & 0x01) > 0;
        gpsL1cEnabled = (packet.data[1] & 0x02) > 0;
        gpsL1pEnabled = (packet.data[1] & 0x04) > 0;
        gpsL2cEnabled = (packet.data[1] & 0x08) > 0;
        gpsL2pEnabled = (packet.data[1] & 0x10) > 0;
        gpsL2mEnabled = (packet.data[1] & 0x20) > 0;
        gpsL5Enabled = (packet.data[1] & 0x40) > 0;
        glonassG1caEnabled = (packet.data[1] & 0x80) > 0;
        glonassG1pEnabled = (packet.data[2] & 0x01) > 0;
        glonassL1ocEnabled = (packet.data[2] & 0x02) > 0;
        glonassL1scEnabled = (packet.data[2] & 0x04) > 0;
        glonassG2caEnabled = (packet.data[2] & 0x08) > 0;
        glonassG2pEnabled = (packet.data[2] & 0x10) > 0;
        glonassL2ocEnabled = (packet.data[2] & 0x20) > 0;
        glonassL2scEnabled = (packet.data[2] & 0x40) > 0;
        glonassL3ocEnabled = (packet.data[2] & 0x80) > 0;
        glonassL3scEnabled = (packet.data[3] & 0x01) > 0;
        beidouB1Enabled = (packet.data[3] & 0x02) > 0;
        beidouB2Enabled = (packet.data[3] & 0x04) > 0;
        beidouB3Enabled = (packet.data[3] & 0x08) > 0;
        galileoE1Enabled = (packet.data[3] & 0x10) > 0;
        galileoE5aEnabled = (packet.data[3] & 0x20) > 0;
        galileoE5bEnabled = (packet.data[3] & 0x40) > 0;
        galileoE5abEnabled = (packet.data[3] & 0x80) > 0;
        galileoE6Enabled = (packet.data[4] & 0x01) > 0;
        qzssL1caEnabled = (packet.data[4] & 0x02) > 0;
        qzssL1saifEnabled = (packet.data[4] & 0x04) > 0;
        qzssL1cEnabled = (packet.data[4] & 0x08) > 0;
        qzssL2cEnabled = (packet.data[4] & 0x10) > 0;
        qzssL5Enabled = (packet.data[4] & 0x20) > 0;
        qzssLexEnabled = (packet.data[4] & 0x40) > 0;
        sbasL1caEnabled = (packet.data[4] & 0x80) > 0;
        sbasL5Enabled = (packet.data[5] & 0x01) > 0;
        navicL5Enabled = (packet.data[5] & 0x02) > 0;
        navicS1Enabled = (packet.data[5] & 0x04) > 0;

        frequenciesCode = TypeConversion.bytesToInt64(packet.data, 1);

        pdopMask = TypeConversion.bytesToFloat(packet.data, 9);
        tdopMask = TypeConversion.bytesToFloat(packet.data, 13);
        // The 0xFF mask stops sign extension, so a stored byte of 0xC8 reads as 200 rather than
        // -56.
        elevationMask = packet.data[17] & 0xFF;
        snrMask = packet.data[18] & 0xFF;
        // Any nonzero byte counts as enabled, while encoding writes only 0x01 or 0x00.
        sbasCorrectionsEnabled = packet.data[19] != 0;

        lbandModeId = packet.data[20] & 0xFF;
        // Unsigned reads at offsets 21, 25, 29 and 33, each four bytes wide, so the fields are
        // packed back to back up to byte 36.
        lbandFrequency = TypeConversion.bytesToUInt32(packet.data, 21);
        lbandBaud = TypeConversion.bytesToUInt32(packet.data, 25);

        primaryAntennaType = TypeConversion.bytesToUInt32(packet.data, 29);
        secondaryAntennaType = TypeConversion.bytesToUInt32(packet.data, 33);

        // Byte 37 follows the secondary antenna type and is the last byte decoded.
        lbandSatelliteId = packet.data[37] & 0xFF;
    }

    /**
     * Builds a new packet with id 197 and LENGTH bytes, then writes each field at the offset the
     * decoding constructor reads it from. Decoding the result gives back the same flags and masks,
     * within the byte and 32-bit limits noted on the fields.
     */
    public ANPacket toANPacket()
    {
        ANPacket packet = new ANPacket(LENGTH, 197);

        // Flags are ORed into bytes 0 to 5, so a bit is only ever set here for a true field and is
        // never cleared.
        packet.data[0] |= permanent ? 0x01 : 0;

        packet.data[1] |= gpsL1caEnabled ? 0x01 : 0;
        packet.data[1] |= gpsL1cEnabled ? 0x02 : 0;
        packet.data[1] |= gpsL1pEnabled ? 0x04 : 0;
        packet.data[1] |= gpsL2cEnabled ? 0x08 : 0;
        packet.data[1] |= gpsL2pEnabled ? 0x10 : 0;
        packet.data[1] |= gpsL2mEnabled ? 0x20 : 0;
        packet.data[1] |= gpsL5Enabled ? 0x40 : 0;
        packet.data[1] |= glonassG1caEnabled ? 0x80 : 0;
        packet.data[2] |= glonassG1pEnabled ? 0x01 : 0;
        packet.data[2] |= glonassL1ocEnabled ? 0x02 : 0;
        packet.data[2] |= glonassL1scEnabled ? 0x04 : 0;
        packet.data[2] |= glonassG2caEnabled ? 0x08 : 0;
        packet.data[2] |= glonassG2pEnabled ? 0x10 : 0;
        packet.data[2] |= glonassL2ocEnabled ? 0x20 : 0;
        packet.data[2] |= glonassL2scEnabled ? 0x40 : 0;
        packet.data[2] |= glonassL3ocEnabled ? 0x80 : 0;
        packet.data[3] |= glonassL3scEnabled ? 0x01 : 0;
        packet.data[3] |= beidouB1Enabled ? 0x02 : 0;
        packet.data[3] |= beidouB2Enabled ? 0x04 : 0;
        packet.data[3] |= beidouB3Enabled ? 0x08 : 0;
        packet.data[3] |= galileoE1Enabled ? 0x10 : 0;
        packet.data[3] |= galileoE5aEnabled ? 0x20 : 0;
        packet.data[3] |= galileoE5bEnabled ? 0x40 : 0;
        packet.data[3] |= galileoE5abEnabled ? 0x80 : 0;
        packet.data[4] |= galileoE6Enabled ? 0x01 : 0;
        packet.data[4] |= qzssL1caEnabled ? 0x02 : 0;
        packet.data[4] |= qzssL1saifEnabled ? 0x04 : 0;
        packet.data[4] |= qzssL1cEnabled ? 0x08 : 0;
        packet.data[4] |= qzssL2cEnabled ? 0x10 : 0;
        packet.data[4] |= qzssL5Enabled ? 0x20 : 0;
        packet.data[4] |= qzssLexEnabled ? 0x40 : 0;
        packet.data[4] |= sbasL1caEnabled ? 0x80 : 0;
        packet.data[5] |= sbasL5Enabled ? 0x01 : 0;
        packet.data[5] |= navicL5Enabled ? 0x02 : 0;
        packet.data[5] |= navicS1Enabled ? 0x04 : 0;

        TypeConversion.floatToBytes(packet.data, 9, pdopMask);
        TypeConversion.floatToBytes(packet.data, 13, tdopMask);
        packet.data[17] = (byte) elevationMask;
        packet.data[18] = (byte) snrMask;
        packet.data[19] = (byte) (sbasCorrectionsEnabled ? 0x01 : 0x00);

        packet.data[20] = (byte) lbandModeId;
        // The cast to int keeps the low 32 bits. A value up to 4294967295 therefore decodes
        // unchanged through the unsigned read, while a larger value loses its high bits.
        TypeConversion.int32ToBytes(packet.data, 21, (int) lbandFrequency);
        TypeConversion.int32ToBytes(packet.data, 25, (int) lbandBaud);

        TypeConversion.int32ToBytes(packet.data, 29, (int) primaryAntennaType);
        TypeConversion.int32ToBytes(packet.data, 33, (int) secondaryAntennaType);

        packet.data[37] = (byte) lbandSatelliteId;

        return packet;
    }
}
