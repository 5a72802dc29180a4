/*
 * Converts a receiver-information packet between a byte payload and typed fields: manufacturer and
 * model codes, serial number, firmware and hardware versions, a 96-bit licence, subscription
 * dates, an engine mode and an accuracy code. The parsing constructor picks a byte layout from the
 * payload length. It accepts two older lengths that share one layout and a newer 68-byte layout,
 * while toANPacket writes only the newer layout. Helper methods turn the numeric codes into text.
 * getLicense decodes licence bits by receiver model, through a hex-to-bytes step that puts the
 * least significant byte first.
 */
package com.nordania.anPackets;

import java.nio.charset.StandardCharsets;
import java.util.Date;

@SuppressWarnings("WeakerAccess")
public class ANPacket69 {

    public static final int GNSS_MANUFACTURER_UNKNOWN = 0;
    public static final int GNSS_MANUFACTURER_TRIMBLE = 1;
    public static final int GNSS_MANUFACTURER_UBLOX = 2;
    public static final int GNSS_MANUFACTURER_ADNAV = 3;

    public static final int GNSS_RECEIVER_MODEL_UNKNOWN = 0;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD920 = 1;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD930 = 2;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD982 = 3;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_MBONE = 4;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_MBTWO = 5;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD940 = 6;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD992 = 7;

    /**
     * Model codes restart at 1 for each manufacturer, so a model value is only meaningful together
     * with gnssManufacturerID.
     */
    public static final int GNSS_RECEIVER_MODEL_UBLOX_M8   = 1;
    public static final int GNSS_RECEIVER_MODEL_UBLOX_M8T  = 2;
    public static final int GNSS_RECEIVER_MODEL_UBLOX_M8P  = 3;
    public static final int GNSS_RECEIVER_MODEL_UBLOX_F9P  = 4;

    public static final int GNSS_RECEIVER_MODEL_ADNAV_ARIES        = 1;
    public static final int GNSS_RECEIVER_MODEL_ADNAV_ARIES_GC2    = 2;
    public static final int GNSS_RECEIVER_MODEL_ADNAV_ARIES_X90    = 3;
    public static final int GNSS_RECEIVER_MODEL_ADNAV_ARIES_NGS    = 4;

    public static final int OMNISTAR_ENGINE_MODE_INACTIVE   = 0;
    public static final int OMNISTAR_ENGINE_MODE_HP         = 1;
    public static final int OMNISTAR_ENGINE_MODE_XP         = 2;
    public static final int OMNISTAR_ENGINE_MODE_G2         = 3;
    public static final int OMNISTAR_ENGINE_MODE_HP_G2      = 4;
    public static final int OMNISTAR_ENGINE_MODE_HP_XP      = 5;

    public static final int RTK_ACCURACY_UNKNOWN  = 0;
    public static final int RTK_ACCURACY_300_300  = 1;
    public static final int RTK_ACCURACY_70_70    = 2;
    public static final int RTK_ACCURACY_70_20    = 3;
    public static final int RTK_ACCURACY_8_70     = 4;
    public static final int RTK_ACCURACY_8_20     = 5;

    /**
     * The parsing constructor picks its layout from these lengths: 42 and 48 are read with the
     * same older offsets, and 68 with the newer ones.
     */
    public static final int LENGTH_V0 = 42;
    public static final int LENGTH_V1 = 48;
    public static final int LENGTH = 68;

    public int gnssManufacturerID;

    // Use gnssManufacturerID to see the fields which could apply
    public int gnssReceiverModel;
    public String gnssSerialNumber;
    /**
     * Both versions travel as unsigned 32-bit counts of thousandths.
     */
    public float firmwareVersion;
    public float hardwareVersion;
    /**
     * When parsed, this holds 24 uppercase hex digits built from three 32-bit words, most
     * significant word first.
     */
    public String softwareLicense;

    public long omnistarSerialNumber;
    /**
     * Both dates travel as whole seconds since the Unix epoch and are stored here as millisecond
     * Dates.
     */
    public Date omnistarSubscriptionStart;
    public Date omnistarSubscriptionExpiry;
    public int omnistarEngineMode;
    public int rtkAccuracy;

    /**
     * softwareLicense and both dates stay null here, so toANPacket and equals throw
     * NullPointerException until they are set.
     */
    public ANPacket69() {
        gnssManufacturerID = GNSS_MANUFACTURER_UNKNOWN;
        gnssReceiverModel = 0;
        gnssSerialNumber = "";
    }

    /**
     * Always produces the 68-byte layout with id 69; bytes 60 to 67 are not written here.
     */
    public ANPacket toANPacket()
    {
        ANPacket packet = new ANPacket(LENGTH, 69);
        packet.data[0] = (byte)gnssManufacturerID;
        packet.data[1] = (byte)gnssReceiverModel;

        // getBytes() uses the platform default charset, and bytes past 24 are dropped. A 24-byte
        // serial leaves no zero terminator, and the parser then reads all 24 bytes.
        byte[] serialNum = gnssSerialNumber.getBytes();
        for (int i = 0; i < Math.min(24, serialNum.length); i++) {
            packet.data[2+i] = serialNum[i];
        }

        // The value is scaled by 1000 and truncated toward zero, so 2.5f becomes 2500 and 1.2345f
        // becomes 1234.
        TypeConversion.uint32ToBytes(packet.data, 26, (int)(firmwareVersion * 1000));
        TypeConversion.uint32ToBytes(packet.data, 30, (int)(hardwareVersion * 1000));

        // softwareLicense must have at least 24 hex digits, each 8-digit slice becoming one word;
        // a shorter string throws StringIndexOutOfBoundsException and a non-hex slice throws
        // NumberFormatException.
        TypeConversion.uint32ToBytes(packet.data, 34, Long.parseLong(softwareLicense.substring(0,8),16));
        TypeConversion.uint32ToBytes(packet.data, 38, Long.parseLong(softwareLicense.substring(8,16),16));
        TypeConversion.uint32ToBytes(packet.data, 42, Long.parseLong(softwareLicense.substring(16,24),16));

        TypeConversion.uint32ToBytes(packet.data, 46, omnistarSerialNumber);

        // Milliseconds are divided by 1000, so fractional seconds are lost when the packet is
        // round-tripped.
        TypeConversion.uint32ToBytes(packet.data, 50, omnistarSubscriptionStart.getTime()/1000);
        TypeConversion.uint32ToBytes(packet.data, 54, omnistarSubscriptionExpiry.getTime()/1000);

        packet.data[58] = (byte)(omnistarEngineMode & 0xff);
        packet.data[59] = (byte)(rtkAccuracy & 0xff);

        return packet;
    }

    public ANPacket69(ANPacket packet) {
        // The 6 extra bytes of the 48-byte form are not read. A length other than 42, 48 or 68
        // matches no branch, so every field keeps its Java default, strings and dates included as
        // null.
        if (packet.length == LENGTH_V1 || packet.length == LENGTH_V0) {
            gnssManufacturerID = ((int) packet.data[0]) & 0xff;
            gnssReceiverModel = ((int) packet.data[1]) & 0xff;

            // Extract the null-terminated serial number string
            int i = 2;
            // The older serial field spans bytes 2 to 11; the scan stops at the first zero byte or
            // after 10 characters, so a full-width serial without a terminator is still decoded.
            while (i < 12 && packet.data[i] != 0) {
                i++;
            }
            gnssSerialNumber = new String(packet.data, 2, i - 2, StandardCharsets.US_ASCII);

            // The stored thousandths are divided back, so 1234 becomes 1.234f.
            firmwareVersion = TypeConversion.bytesToUInt32(packet.data, 12) / 1000.0f;

            // The older layout carries no hardware version, so it is reported as 0.
            hardwareVersion = 0;

            long i1 = TypeConversion.bytesToUInt32(packet.data, 16);
            long i2 = TypeConversion.bytesToUInt32(packet.data, 20);
            long i3 = TypeConversion.bytesToUInt32(packet.data, 24);
            // Each word is zero-padded to 8 digits, so words 1, 0xAB and 0 give
            // "00000001000000AB00000000", the form getLicense and toANPacket expect.
            softwareLicense = String.format("%08X%08X%08X", i1, i2, i3);

            omnistarSerialNumber = TypeConversion.bytesToUInt32(packet.data, 28);

            // The unsigned seconds are read as a long before multiplying by 1000, so the product
            // does not overflow.
            omnistarSubscriptionStart = new Date(TypeConversion.bytesToUInt32(packet.data, 32) * 1000);
            omnistarSubscriptionExpiry = new Date(TypeConversion.bytesToUInt32(packet.data, 36) * 1000);

            omnistarEngineMode = ((int) packet.data[40]) & 0xff;
            rtkAccuracy = ((int) packet.data[41]) & 0xff;

        } else if (packet.length == LENGTH) {
            gnssManufacturerID = ((int) packet.data[0]) & 0xff;
            gnssReceiverModel = ((int) packet.data[1]) & 0xff;

            // Extract the null-terminated serial number string
            int i = 2;
            // In the 68-byte layout the serial field spans bytes 2 to 25, allowing up to 24
            // characters.
            while (i < 26 && packet.data[i] != 0) {
                i++;
            }
            gnssSerialNumber = new String(packet.data, 2, i - 2, StandardCharsets.US_ASCII);

            firmwareVersion = TypeConversion.bytesToUInt32(packet.data, 26) / 1000.0f;
            hardwareVersion = TypeConversion.bytesToUInt32(packet.data, 30) / 1000.0f;

            long i1 = TypeConversion.bytesToUInt32(packet.data, 34);
            long i2 = TypeConversion.bytesToUInt32(packet.data, 38);
            long i3 = TypeConversion.bytesToUInt32(packet.data, 42);
            softwareLicense = String.format("%08X%08X%08X", i1, i2, i3);

            omnistarSerialNumber = TypeConversion.bytesToUInt32(packet.data, 46);
            omnistarSubscriptionStart = new Date(TypeConversion.bytesToUInt32(packet.data, 50) * 1000);
            omnistarSubscriptionExpiry = new Date(TypeConversion.bytesToUInt32(packet.data, 54) * 1000);
            omnistarEngineMode = ((int) packet.data[58]) & 0xff;
            rtkAccuracy = ((int) packet.data[59]) & 0xff;
        }
    }

    /**
     * The manufacturer is checked first because model codes overlap: model 1 is a different
     * receiver for each manufacturer.
     */
    public String receiverModelDescription() {
        if (gnssManufacturerID == GNSS_MANUFACTURER_TRIMBLE) {
            switch (gnssReceiverModel) {
                case GNSS_RECEIVER_MODEL_TRIMBLE_BD920: return "Trimble BD920";
                case GNSS_RECEIVER_MODEL_TRIMBLE_BD930: return "Trimble BD930";
                case GNSS_RECEIVER_MODEL_TRIMBLE_BD982: return "Trimble BD982";
                case GNSS_RECEIVER_MODEL_TRIMBLE_MBONE: return "Trimble MB-One";
                case GNSS_RECEIVER_MODEL_TRIMBLE_MBTWO: return "Trimble MB-Two";
                case GNSS_RECEIVER_MODEL_TRIMBLE_BD940: return "Trimble BD940";
                case GNSS_RECEIVER_MODEL_TRIMBLE_BD992: return "Trimble BD992";
                default:                                return "Trimble Unknown";
            }
        } else if (gnssManufacturerID == GNSS_MANUFACTURER_UBLOX) {
            switch (gnssReceiverModel) {
                case GNSS_RECEIVER_MODEL_UBLOX_M8:  return "Ublox ZED-M8";
                case GNSS_RECEIVER_MODEL_UBLOX_M8T: return "Ublox ZED-M8T";
                case GNSS_RECEIVER_MODEL_UBLOX_M8P: return "Ublox ZED-M8P";
                case GNSS_RECEIVER_MODEL_UBLOX_F9P: return "Ublox ZED-F9P";
                default:                            return "Ublox Unknown";
            }
        } else if( gnssManufacturerID == GNSS_MANUFACTURER_ADNAV) {
            switch( gnssReceiverModel )
            {
                case GNSS_RECEIVER_MODEL_ADNAV_ARIES:           return "Advanced Navigation Aries";
                case GNSS_RECEIVER_MODEL_ADNAV_ARIES_GC2:       return "Advanced Navigation Aries GC2";
                case GNSS_RECEIVER_MODEL_ADNAV_ARIES_X90:       return "Advanced Navigation Aries X90";
                case GNSS_RECEIVER_MODEL_ADNAV_ARIES_NGS:       return "Advanced Navigation Aries NGS";
                default:                                        return "Advanced Navigation Unknown";
            }
        } else {
            return "Unknown";
        }
    }

    public String receiverManufDescription() {
        switch( gnssManufacturerID ) {
            case GNSS_MANUFACTURER_TRIMBLE: return "Trimble";
            case GNSS_MANUFACTURER_UBLOX:   return "UBlox";
            case GNSS_MANUFACTURER_ADNAV:   return "Advanced Navigation";
            default:                        return "Unknown";
        }
    }

    /**
     * Unlisted codes keep their number in the text, so 9 gives "Unknown Mode 9".
     */
    public String omnistarEngineModeDescription() {
        switch(omnistarEngineMode) {
            case OMNISTAR_ENGINE_MODE_INACTIVE:   return "Not Active";
            case OMNISTAR_ENGINE_MODE_HP:         return "HP";
            case OMNISTAR_ENGINE_MODE_XP:         return "XP";
            case OMNISTAR_ENGINE_MODE_G2:         return "G2";
            case OMNISTAR_ENGINE_MODE_HP_G2:      return "HP+G2";
            case OMNISTAR_ENGINE_MODE_HP_XP:      return "HP+XP";
            default:                              return "Unknown Mode " + omnistarEngineMode;
        }
    }

    /**
     * The bit layout is chosen from gnssReceiverModel alone, compared with the model constants of
     * the first manufacturer. Models outside both groups get the raw hex licence back unchanged.
     */
    public String getLicense() {
        final byte[] license = hexStringToByteArray(softwareLicense);
        boolean glonass = false, beidou = false, galileo = false, l2 = false, l3 = false, l5 = false, tenHz = false;
        boolean twentyHz = false, fiftyHz = false, rtk8mm = false, rtk10cm = false, rtk30cm = false;
        boolean cocom_disabled = false;
        String result = "";

        if( gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_BD920 || gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_BD930 ||
                gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_BD982 || gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_BD940 ||
                gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_BD992 ) {
            glonass = isSet(license, 32);
            beidou = isSet(license, 52);
            galileo = isSet(license, 55);

            l2 = isSet(license, 21);
            l5 = isSet(license, 29);

            tenHz = isSet(license, 9);
            twentyHz = isSet(license, 10);
            // In this group 50Hz means neither bit 9 nor bit 10 is set. rtk30cm is forced true, so
            // this group never reports "No RTK".
            fiftyHz = !isSet(license, 9) && !isSet(license, 10);

            rtk8mm = isSet(license, 1) && isSet(license, 3);
            rtk30cm = true;

            cocom_disabled = isSet(license, 59);
        } else if (gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_MBONE || gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_MBTWO) {
            glonass = isSet(license, 20);
            beidou = isSet(license, 18);
            galileo = isSet(license, 19);

            l2 = isSet(license, 16);
            l3 = isSet(license, 24);

            tenHz = isSet(license, 2);
            twentyHz = isSet(license, 14);
            fiftyHz = isSet(license, 1);

            rtk8mm = isSet(license, 13);
            rtk10cm = isSet(license, 23);
            rtk30cm = isSet(license, 22);
        }
        else
        {
            return softwareLicense;
        }

        // The summary is built in a fixed order: systems, bands, rate, RTK, then the optional
        // COCOM note. For example, glonass, l2, twentyHz and rtk8mm give "GPS + GLONASS, L1 + L2,
        // 20Hz, 8mm RTK".
        result += "GPS";
        if (glonass) {
            result += " + GLONASS";
        }
        if (beidou) {
            result += " + BEIDOU";
        }
        if (galileo) {
            result += " + GALILEO";
        }

        result += ", L1";
        if (l2) {
            result += " + L2";
        }
        if (l3) {
            result += " + L3";
        }
        if (l5) {
            result += " + L5";
        }

        // Only the highest rate whose flag is set is reported; with no rate flag the text falls
        // back to 5Hz.
        if (fiftyHz ) {
            result += ", 50Hz";
        } else if (twentyHz) {
            result += ", 20Hz";
        } else if (tenHz) {
            result += ", 10Hz";
        } else {
            result += ", 5Hz";
        }

        if (rtk8mm) {
            result += ", 8mm";
        } else if (rtk10cm) {
            result += ", 10cm";
        } else if (rtk30cm) {
            result += ", 30cm";
        } else {
            result += ", No";
        }
        result += " RTK";

        if (cocom_disabled) {
            result += ", COCOM off";
        }

        return result;
    }

    /**
     * Codes outside the listed constants return "Unknown".
     */
    public String rtkDitheringDescription() {
        switch(rtkAccuracy) {
            case RTK_ACCURACY_UNKNOWN:  return "None";
            case RTK_ACCURACY_300_300:  return "0.3m Horizontal, 0.3m Vertical";
            case RTK_ACCURACY_70_70:    return "0.1m Horizontal, 0.1m Vertical";
            case RTK_ACCURACY_70_20:    return "0.1m Horizontal, 0.02m Vertical";
            case RTK_ACCURACY_8_70:     return "0.008m Horizontal, 0.1m Vertical";
            case RTK_ACCURACY_8_20:     return "0.008m Horizontal, 0.02m Vertical";
            default:                    return "Unknown";
        }
    }

    /**
     * The byte order is reversed: the last two hex digits land at index 0, so bit numbers used by
     * isSet count from the least significant end. For example, "0200" gives bytes {0x00, 0x02},
     * and an odd-length "A00" is first padded to "0A00".
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        if (len % 2 != 0) {
            s = "0" + s;
            len = s.length();
        }
        byte[] data = new byte[len / 2];
        for (int i = 0, j = len / 2 - 1; i < len; i += 2, j--) {
            data[j] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Bit 9 maps to index 1, position 1. A bit beyond the array throws
     * ArrayIndexOutOfBoundsException; the highest bit read is 59, which needs 8 bytes, and a
     * 24-digit licence gives 12. Masking with 1 after the shift keeps the result right even though
     * bytes are signed.
     */
    private static boolean isSet(byte[] arr, int bit) {
        int index = bit / 8;
        int bitPosition = bit % 8;
        return (arr[index] >> bitPosition & 1) == 1;
    }

    /**
     * The serial, the licence and both dates must be non-null on this object, or the comparison
     * throws NullPointerException. Versions are compared exactly with !=.
     */
    @Override
    public boolean equals(Object o) {
        if( o == this )
            return true;
        if (!(o instanceof ANPacket69 ))
            return false;
        ANPacket69 packet = (ANPacket69)o;

        if (this.gnssManufacturerID != packet.gnssManufacturerID ||
                this.gnssReceiverModel != packet.gnssReceiverModel ||
                this.firmwareVersion != packet.firmwareVersion ||
                this.hardwareVersion != packet.hardwareVersion ||
                this.omnistarSerialNumber != packet.omnistarSerialNumber ||
                this.omnistarEngineMode != packet.omnistarEngineMode ||
                this.rtkAccuracy != packet.rtkAccuracy ||
                !this.gnssSerialNumber.equals(packet.gnssSerialNumber) ||
                !this.softwareLicense.equals(packet.softwareLicense) ||
                this.omnistarSubscriptionStart.compareTo(packet.omnistarSubscriptionStart) != 0 ||
                this.omnistarSubscriptionExpiry.compareTo(packet.omnistarSubscriptionExpiry) != 0 )
            return false;

        return true;
    }
}
