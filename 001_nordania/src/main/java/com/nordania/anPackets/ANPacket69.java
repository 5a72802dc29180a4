/*
 * Converts the GNSS receiver information packet, type 69, between its raw payload and typed
 * fields, and turns the stored codes into readable text. The ANPacket constructor accepts a 42- or
 * 48-byte short layout or the 68-byte full layout, while toANPacket always writes the full layout.
 * The software license travels as three 32-bit words and is kept as a 24-digit hex string.
 * getLicense turns that string back into bytes with hexStringToByteArray and tests single bits
 * with isSet, using a bit map chosen by gnssReceiverModel.
 */
package com.nordania.anPackets;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

public class ANPacket69 {
    // GNSS_MANUFACTURER
    public static final int GNSS_MANUFACTURER_UNKNOWN = 0;
    public static final int GNSS_MANUFACTURER_TRIMBLE = 1;
    public static final int GNSS_MANUFACTURER_UBLOX = 2;
    public static final int GNSS_MANUFACTURER_ADNAV = 3;

    // GNSS_RECEIVER_MODEL_TRIMBLE
    public static final int GNSS_RECEIVER_MODEL_UNKNOWN = 0;
    /**
     * Model codes only have meaning together with gnssManufacturerID, because the same number (1,
     * for example) names a different receiver under each manufacturer group below.
     */
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD920 = 1;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD930 = 2;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD982 = 3;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_MBONE = 4;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_MBTWO = 5;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD940 = 6;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD992 = 7;

    // GNSS_RECEIVER_MODEL_UBLOX
    public static final int GNSS_RECEIVER_MODEL_UBLOX_M8 = 1;
    public static final int GNSS_RECEIVER_MODEL_UBLOX_M8T = 2;
    public static final int GNSS_RECEIVER_MODEL_UBLOX_M8P = 3;
    public static final int GNSS_RECEIVER_MODEL_UBLOX_ZEDF9P = 4;
    public static final int GNSS_RECEIVER_MODEL_UBLOX_NEOF9P = 5;

    // GNSS_RECEIVER_MODEL_ADNAV
    public static final int GNSS_RECEIVER_MODEL_ADNAV_ARIES = 1;
    public static final int GNSS_RECEIVER_MODEL_ADNAV_ARIES_GC2 = 2;
    public static final int GNSS_RECEIVER_MODEL_ADNAV_ARIES_X90 = 3;
    public static final int GNSS_RECEIVER_MODEL_ADNAV_ARIES_NGS = 4;
    
    // OMNISTAR_ENGINE_MODE
    public static final int OMNISTAR_ENGINE_MODE_INACTIVE = 0;
    public static final int OMNISTAR_ENGINE_MODE_HP = 1;
    public static final int OMNISTAR_ENGINE_MODE_XP = 2;
    public static final int OMNISTAR_ENGINE_MODE_G2 = 3;
    public static final int OMNISTAR_ENGINE_MODE_HP_G2 = 4;
    public static final int OMNISTAR_ENGINE_MODE_HP_XP = 5;

    // RTK_DITHERING
    public static final int RTK_ACCURACY_UNKNOWN = 0;
    public static final int RTK_ACCURACY_300_300 = 1;
    public static final int RTK_ACCURACY_70_70 = 2;
    public static final int RTK_ACCURACY_70_20 = 3;
    public static final int RTK_ACCURACY_8_70 = 4;
    public static final int RTK_ACCURACY_8_20 = 5;

    /**
     * A 42- or 48-byte payload is decoded with the short layout and a 68-byte payload with the
     * full one; any other length leaves every field at its default.
     */
    public static final int LENGTH_V0 = 42;
    public static final int LENGTH_V1 = 48;
    public static final int LENGTH = 68;

    public int gnssManufacturerID;
    public int gnssReceiverModel;
    public String gnssSerialNumber;

    public float firmwareVersion;
    public float hardwareVersion;
    /**
     * Holds 24 uppercase hex digits, made of three 32-bit words in wire order; toANPacket and
     * getLicense both depend on that length.
     */
    public String softwareLicense;

    public long omnistarSerialNumber;
    /**
     * Both dates travel as whole seconds, so any milliseconds are lost in a round trip through
     * toANPacket.
     */
    public Date omnistarSubscriptionStart;
    public Date omnistarSubscriptionExpiry;
    public int omnistarEngineMode;

    public int rtkAccuracy;

    /**
     * Only the receiver identity is set here, so softwareLicense and both dates stay null;
     * toANPacket and equals throw NullPointerException until a caller assigns them.
     */
    public ANPacket69() {
        this.gnssManufacturerID = 0;
        this.gnssReceiverModel = 0;
        this.gnssSerialNumber = "";
    }

    /**
     * Writes the 68-byte full layout, whichever layout the object was decoded from, so an object
     * read from a short packet comes out with hardwareVersion 0.
     */
    public ANPacket toANPacket() {
        ANPacket packet = new ANPacket(LENGTH, 69);

        packet.data[0] = (byte)gnssManufacturerID;
        packet.data[1] = (byte)gnssReceiverModel;

        // Only the first 24 bytes of the serial are copied; the loop does not write the rest of
        // the 24-byte field.
        byte[] serialNum = this.gnssSerialNumber.getBytes();
        for(int i=0; i < Math.min(24, serialNum.length); i++)
            packet.data[2 + i] = serialNum[i];

        // Versions travel as thousandths and the cast truncates: a version of 1.5 is written as
        // 1500, and 1.2345 as 1234.
        TypeConversion.uint32ToBytes(packet.data, 26, (int)(this.firmwareVersion*1000));
        TypeConversion.uint32ToBytes(packet.data, 30, (int)(this.hardwareVersion*1000));

        // Each group of 8 hex digits becomes one 32-bit word. A license shorter than 24 characters
        // throws StringIndexOutOfBoundsException, and a character that is not hex throws
        // NumberFormatException.
        TypeConversion.uint32ToBytes(packet.data, 34, Long.parseLong(this.softwareLicense.substring(0, 8), 16));
        TypeConversion.uint32ToBytes(packet.data, 38, Long.parseLong(this.softwareLicense.substring(8, 16), 16));
        TypeConversion.uint32ToBytes(packet.data, 42, Long.parseLong(this.softwareLicense.substring(16, 24), 16));

        TypeConversion.uint32ToBytes(packet.data, 46, this.omnistarSerialNumber);

        // Milliseconds are divided down to whole seconds, and any fraction is truncated.
        TypeConversion.uint32ToBytes(packet.data, 50, this.omnistarSubscriptionStart.getTime()/1000);
        TypeConversion.uint32ToBytes(packet.data, 54, this.omnistarSubscriptionExpiry.getTime()/1000);

        // Only the low 8 bits are kept, so a code of 256 is written as 0.
        packet.data[58] = (byte)(this.omnistarEngineMode & 0xff);
        packet.data[59] = (byte)(this.rtkAccuracy & 0xff);
        
        return packet;
    }

    public ANPacket69(ANPacket packet) {
        if(packet.length == LENGTH_V1 || packet.length == LENGTH_V0) {
            this.gnssManufacturerID = packet.data[0] & 0xff;
            this.gnssReceiverModel = packet.data[1] & 0xff;

            int i=2;
            // The empty loop moves i to the first zero byte, or stops after the 10-byte serial
            // field, which makes i-2 the serial length.
            for(i=2; (packet.data[i] != 0) && (i < 2 + 10); i++);

            this.gnssSerialNumber = new String(packet.data, 2, i-2, StandardCharsets.US_ASCII);

            // Reverses the scaling done in toANPacket: a raw 1500 becomes 1.5f.
            this.firmwareVersion = TypeConversion.bytesToUInt32(packet.data, 12) / 1000.0f;

            long license_0 = TypeConversion.bytesToUInt32(packet.data, 16);
            long license_1 = TypeConversion.bytesToUInt32(packet.data, 20);
            long license_2 = TypeConversion.bytesToUInt32(packet.data, 24);

            // Each word is padded to 8 uppercase hex digits (0x1A gives "0000001A"), so the result
            // is always 24 characters, the form that toANPacket and getLicense expect.
            this.softwareLicense = String.format("%08X%08X%08X", license_0, license_1, license_2);

            this.omnistarSerialNumber = TypeConversion.bytesToUInt32(packet.data, 28);

            // The raw value is in seconds and Date expects milliseconds, hence the multiplication
            // by 1000; a raw 0 gives the epoch.
            this.omnistarSubscriptionStart = new Date(TypeConversion.bytesToUInt32(packet.data, 32)*1000);
            this.omnistarSubscriptionExpiry = new Date(TypeConversion.bytesToUInt32(packet.data, 36)*1000);

            this.omnistarEngineMode = packet.data[40] & 0xff;
            this.rtkAccuracy = packet.data[41] & 0xff;
            // The short layout has no hardware version field, so 0 is stored.
            this.hardwareVersion = 0;
        }

        else if(packet.length == LENGTH) {
            // Same fields as the short layout, but the serial field is 24 bytes wide, which moves
            // every later offset by 14 bytes and makes room for the hardware version at offset 30.
            this.gnssManufacturerID = packet.data[0] & 0xff;
            this.gnssReceiverModel = packet.data[1] & 0xff;

            int i=2;
            for(i=2; (packet.data[i] != 0) && (i < 24 + 2); i++);

            this.gnssSerialNumber = new String(packet.data, 2, i-2, StandardCharsets.US_ASCII);

            this.firmwareVersion = TypeConversion.bytesToUInt32(packet.data, 26) / 1000.0f;
            this.hardwareVersion = TypeConversion.bytesToUInt32(packet.data, 30) / 1000.0f;

            long license_0 = TypeConversion.bytesToUInt32(packet.data, 34);
            long license_1 = TypeConversion.bytesToUInt32(packet.data, 38);
            long license_2 = TypeConversion.bytesToUInt32(packet.data, 42);

            this.softwareLicense = String.format("%08X%08X%08X", license_0, license_1, license_2);

            this.omnistarSerialNumber = TypeConversion.bytesToUInt32(packet.data, 46);

            this.omnistarSubscriptionStart = new Date(TypeConversion.bytesToUInt32(packet.data, 50)*1000);
            this.omnistarSubscriptionExpiry = new Date(TypeConversion.bytesToUInt32(packet.data, 54)*1000);

            this.omnistarEngineMode = packet.data[58] & 0xff;
            this.rtkAccuracy = packet.data[59] & 0xff;
        }
    }

    /**
     * Checks the manufacturer first because model numbers overlap between manufacturers; a model
     * code that is not known under its manufacturer gives that manufacturer's "Unknown" label.
     */
    public String receiverModelDescription() {
        if(this.gnssManufacturerID == GNSS_MANUFACTURER_TRIMBLE) {
            switch(this.gnssReceiverModel) {
                case GNSS_RECEIVER_MODEL_TRIMBLE_BD920: return "Trimble BD920";
                case GNSS_RECEIVER_MODEL_TRIMBLE_BD930: return "Trimble BD930";
                case GNSS_RECEIVER_MODEL_TRIMBLE_BD982: return "Trimble BD982";
                case GNSS_RECEIVER_MODEL_TRIMBLE_MBONE: return "Trimble MB-One";
                case GNSS_RECEIVER_MODEL_TRIMBLE_MBTWO: return "Trimble MB-Two";
                case GNSS_RECEIVER_MODEL_TRIMBLE_BD940: return "Trimble BD940";
                case GNSS_RECEIVER_MODEL_TRIMBLE_BD992: return "Trimble BD992";
                default: return "Trimble Unknown";
            }
        }
        else if(this.gnssManufacturerID == GNSS_MANUFACTURER_UBLOX) {
            switch(this.gnssReceiverModel) {
                case GNSS_RECEIVER_MODEL_UBLOX_M8: return "Ublox ZED-M8";
                case GNSS_RECEIVER_MODEL_UBLOX_M8T: return "Ublox ZED-M8T";
                case GNSS_RECEIVER_MODEL_UBLOX_M8P: return "Ublox ZED-M8P";
                case GNSS_RECEIVER_MODEL_UBLOX_ZEDF9P: return "Ublox ZED-F9P";
                case GNSS_RECEIVER_MODEL_UBLOX_NEOF9P: return "Ublox NEO-F9P";
                default: return "Ublox Unknown";
            }
        }
        else if(this.gnssManufacturerID == GNSS_MANUFACTURER_ADNAV) {
            switch(this.gnssReceiverModel) {
                case GNSS_RECEIVER_MODEL_ADNAV_ARIES: return "Advanced Navigation Aries";
                case GNSS_RECEIVER_MODEL_ADNAV_ARIES_GC2: return "Advanced Navigation Aries GC2";
                case GNSS_RECEIVER_MODEL_ADNAV_ARIES_X90: return "Advanced Navigation Aries X90";
                case GNSS_RECEIVER_MODEL_ADNAV_ARIES_NGS: return "Advanced Navigation Aries NGS";
                default: return "Advanced Navigation Unknown";
            }
        }
        else
            return "Unknown";
    }

    public String receiverManufDescription() {
        switch(this.gnssManufacturerID) {
            case GNSS_MANUFACTURER_TRIMBLE: return "Trimble";
            case GNSS_MANUFACTURER_UBLOX: return "UBlox";
            case GNSS_MANUFACTURER_ADNAV: return "Advanced Navigation";
            default: return "Unknown";
        }
    }

    /**
     * An unknown code is returned with its number appended, for example "Unknown Mode 9", rather
     * than as plain "Unknown".
     */
    public String omnistarEngineModeDescription() {
        switch(this.omnistarEngineMode) {
            case OMNISTAR_ENGINE_MODE_INACTIVE: return "Not Active";
            case OMNISTAR_ENGINE_MODE_HP: return "HP";
            case OMNISTAR_ENGINE_MODE_XP: return "XP";
            case OMNISTAR_ENGINE_MODE_G2: return "G2";
            case OMNISTAR_ENGINE_MODE_HP_G2: return "HP+G2";
            case OMNISTAR_ENGINE_MODE_HP_XP: return "HP+XP";
            default: return "Unknown Mode " + this.omnistarEngineMode;
        }
    }

    /**
     * Builds a summary such as "GPS + GLONASS, L1 + L2, 20Hz, COCOM off" from license bits, using
     * one bit map for the first group of model codes and another for the second group. Any other
     * model, or a license in which no constellation bit is found, returns the raw hex string
     * instead.
     */
    public String getLicense() {
        // Byte 0 of the result comes from the last two hex digits, so bit numbers count up from
        // the least significant end of the 24-digit string.
        byte[] license = hexStringToByteArray(this.softwareLicense);
        String result = "";

        boolean gps = false;
        boolean glonass = false;
        boolean beidou = false;
        boolean galileo = false;
        boolean qzss = false;
        boolean navic = false;

        boolean l2 = false;
        boolean l3 = false;
        boolean l5 = false;
        boolean e6 = false;

        boolean hz10 = false;
        boolean hz20 = false;
        boolean hz50 = false;

        boolean cocom_disabled = false;
        boolean propoint_enabled = false;

        if(this.gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_BD920
         || this.gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_BD930
         || this.gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_BD982
         || this.gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_BD940
         || this.gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_BD992) {
            // Bit 81 is set when GPS is off.
            gps = !this.isSet(license, 81);
            glonass = this.isSet(license, 32);
            beidou = this.isSet(license, 52);
            galileo = this.isSet(license, 55);
            qzss = this.isSet(license, 66);
            navic = this.isSet(license, 77);

            l2 = this.isSet(license, 21);
            l5 = this.isSet(license, 29);
            e6 = this.isSet(license, 67) || this.isSet(license, 76) || this.isSet(license, 78);

            hz10 = this.isSet(license, 9);
            hz20 = this.isSet(license, 10);
            // In this bit map, 50Hz means that neither the 10Hz bit nor the 20Hz bit is set, so
            // this branch never reaches the 5Hz fallback further down.
            hz50 = !this.isSet(license, 9) && !this.isSet(license, 10);

            cocom_disabled = this.isSet(license, 59);
            propoint_enabled = this.isSet(license, 64);
        }
        else if(this.gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_MBONE
         || this.gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_MBTWO) {
            
            gps = this.isSet(license, 21);
            glonass = this.isSet(license, 20);
            beidou = this.isSet(license, 18);
            galileo = this.isSet(license, 19);
            qzss = this.isSet(license, 21);
            
            l2 = this.isSet(license, 16);
            l3 = this.isSet(license, 24);

            hz10 = this.isSet(license, 2);
            hz20 = this.isSet(license, 14);
            hz50 = this.isSet(license, 1);
        }
        else
        {
            // The raw hex license is returned for models that have no known bit map.
            return this.softwareLicense;
        }

        ArrayList<String> constellations = new ArrayList<String>();
        if(gps) constellations.add("GPS");
        if(glonass) constellations.add("GLONASS");
        if(beidou) constellations.add("BEIDOU");
        if(galileo) constellations.add("GALILEO");
        if(qzss) constellations.add("QZSS");
        if(navic) constellations.add("NAVIC");

        if(constellations.size() == 0)
            return this.softwareLicense;

        // ArrayList.toString gives "[GPS, GLONASS]", which these replacements turn into "GPS +
        // GLONASS".
        result += constellations.toString().replace(", ", " + ").replace("[", "").replace("]", "");

        // L1 is always listed; the other bands are appended only when their flags are set.
        result += ", L1";
        if(l2) result += " + L2";
        if(l3) result += " + L3";
        if(l5) result += " + L5";
        if(e6) result += " + E6";

        // When several rate flags are set, the highest rate is reported; with no flag set the text
        // says 5Hz.
        if(hz50) result += ", 50Hz";
        else if(hz20) result += ", 20Hz";
        else if(hz10) result += ", 10Hz";
        else result += ", 5Hz";

        if(cocom_disabled) result += ", COCOM off";
        if(propoint_enabled) result += ", ProPoint";

        return result;
    }

    /**
     * Codes 1 to 5 map to fixed accuracy texts, 0 maps to "None", and any other value maps to
     * "Unknown".
     */
    public String rtkDitheringDescription() {
        switch(this.rtkAccuracy) {
            case RTK_ACCURACY_300_300: return "0.3m Horizontal, 0.3m Vertical";
            case RTK_ACCURACY_70_70: return "0.1m Horizontal, 0.1m Vertical";
            case RTK_ACCURACY_70_20: return "0.1m Horizontal, 0.02m Vertical";
            case RTK_ACCURACY_8_70: return "0.008m Horizontal, 0.1m Vertical";
            case RTK_ACCURACY_8_20: return "0.008m Horizontal, 0.02m Vertical";
            case RTK_ACCURACY_UNKNOWN: return "None";
            default: return "Unknown";
        }
    }

    /**
     * Pads an odd-length string with a leading zero, then stores the digit pairs in reverse: "1A2"
     * becomes "01A2", giving data[0] = 0xA2 and data[1] = 0x01.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();

        if(len % 2 != 0) {
            s = "0" + s;
            len++;
        }

        byte[] data = new byte[len / 2];

        for(int i = 0, j = len / 2 - 1; i < len; i += 2, j--) {
            data[j] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }

        return data;
    }

    /**
     * Bit numbers count across the whole array: bit 81 is bit 1 of byte 10, because 81/8 = 10 and
     * 81%8 = 1. A bit at or beyond arr.length*8 throws ArrayIndexOutOfBoundsException.
     */
    private static boolean isSet(byte[] arr, int bit)
    {
        int index = bit/8;
        int bitPosition = bit%8;
        return ((arr[index] >> bitPosition) & 1) == 1;
    }

    /**
     * Compares every decoded field, the dates through compareTo. This object's strings and dates
     * must be non-null, and the other object's dates must be non-null too, or a
     * NullPointerException is thrown.
     */
    @Override
    public boolean equals(Object o) { 
        if (o == this) 
            return true; 
  
        if (!(o instanceof ANPacket69)) 
            return false; 
          
        ANPacket69 packet = (ANPacket69)o; 
  
        if(
            this.gnssManufacturerID != packet.gnssManufacturerID ||
            this.gnssReceiverModel != packet.gnssReceiverModel ||
            this.firmwareVersion != packet.firmwareVersion ||
            this.hardwareVersion != packet.hardwareVersion ||
            this.omnistarSerialNumber != packet.omnistarSerialNumber ||
            this.omnistarEngineMode != packet.omnistarEngineMode ||
            this.rtkAccuracy != packet.rtkAccuracy ||
            !this.gnssSerialNumber.equals(packet.gnssSerialNumber) ||
            !this.softwareLicense.equals(packet.softwareLicense) ||
            this.omnistarSubscriptionStart.compareTo(packet.omnistarSubscriptionStart) != 0 ||
            this.omnistarSubscriptionExpiry.compareTo(packet.omnistarSubscriptionExpiry) != 0
        ) {
            return false;
        }
        else {     
            return true; 
        }
    }
}
