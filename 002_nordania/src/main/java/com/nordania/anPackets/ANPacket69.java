/*
 * Decodes, and partly encodes, a GNSS receiver information record that comes in three payload
 * sizes. The 42- and 48-byte sizes share one layout with a 10-byte serial. The 68-byte size holds
 * a 24-byte serial plus a hardware version. The ANPacket constructor picks the layout from
 * packet.length and fills the public fields. toANPacket writes back only the identifiers, serial
 * and the two versions, in the 68-byte layout. The description methods map stored numeric codes
 * and the license hex string to readable text. receiverModelDescription needs gnssManufacturerID
 * set, because model numbers repeat between manufacturers.
 */
package com.nordania.anPackets;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;

public class ANPacket69 {

    /**
     * Manufacturer codes stored in gnssManufacturerID; they choose which model table
     * receiverModelDescription uses.
     */
    public static final int GNSS_MANUFACTURER_UNKNOWN = 0;
    public static final int GNSS_MANUFACTURER_TRIMBLE = 1;
    public static final int GNSS_MANUFACTURER_UBLOX = 2;
    public static final int GNSS_MANUFACTURER_ADNAV = 3;
    public static final int GNSS_MANUFACTURER_SKYTRAQ = 4;

    public static final int GNSS_RECEIVER_MODEL_UNKNOWN = 0;

    /**
     * Model codes are numbered per manufacturer starting at 1, so one number names different
     * receivers: model 2 under manufacturer 1 is not the same receiver as model 2 under
     * manufacturer 2.
     */
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD920 = 1;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD930 = 2;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD982 = 3;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_MBONE = 4;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_MBTWO = 5;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD940 = 6;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD992 = 7;

    public static final int GNSS_RECEIVER_MODEL_UBLOX_M8 = 1;
    public static final int GNSS_RECEIVER_MODEL_UBLOX_M8T = 2;
    public static final int GNSS_RECEIVER_MODEL_UBLOX_M8P = 3;
    public static final int GNSS_RECEIVER_MODEL_UBLOX_F9P = 4;

    public static final int GNSS_RECEIVER_MODEL_ADNAV_ARIES = 1;
    public static final int GNSS_RECEIVER_MODEL_ADNAV_ARIES_GC2 = 2;

    public static final int GNSS_RECEIVER_MODEL_SKYTRAQ_PX1172RH = 1;

    /**
     * Engine mode codes, read from a single byte of the payload and turned into text by the engine
     * mode description method.
     */
    public static final int OMNISTAR_ENGINE_MODE_INACTIVE = 0;
    public static final int OMNISTAR_ENGINE_MODE_HP = 1;
    public static final int OMNISTAR_ENGINE_MODE_XP = 2;
    public static final int OMNISTAR_ENGINE_MODE_G2 = 3;
    public static final int OMNISTAR_ENGINE_MODE_HP_G2 = 4;
    public static final int OMNISTAR_ENGINE_MODE_HP_XP = 5;

    /**
     * RTK accuracy codes decoded by rtkDitheringDescription; any other value reads as Unknown.
     */
    public static final int RTK_ACCURACY_UNKNOWN = 0;
    public static final int RTK_ACCURACY_300_300 = 1;
    public static final int RTK_ACCURACY_70_70 = 2;
    public static final int RTK_ACCURACY_70_20 = 3;
    public static final int RTK_ACCURACY_8_70 = 4;
    public static final int RTK_ACCURACY_8_20 = 5;

    /**
     * Accepted payload lengths: 42 and 48 use the shorter layout, 68 the longer one. Any other
     * length leaves every field at its Java default, so strings and dates are null and numbers are
     * zero.
     */
    public static final int LENGTH_V0 = 42;
    public static final int LENGTH_V1 = 48;
    public static final int LENGTH = 68;

    public int gnssManufacturerID;
    public int gnssReceiverModel;
    /**
     * Serial text decoded as ASCII from a fixed-width field. No trimming is done, so any trailing
     * zero bytes stay in the string.
     */
    public String gnssSerialNumber;
    /**
     * Versions travel as integers in thousandths and are kept here as floats, so a raw 1234
     * becomes 1.234.
     */
    public float firmwareVersion;
    public float hardwareVersion;
    /**
     * Upper-case hex built from three 32-bit words; getLicense compares it against known strings.
     */
    public String softwareLicense;
    public String partNumber;
    public long omnistarSerialNumber;
    /**
     * Built from a 32-bit seconds count multiplied by 1000, because Date takes milliseconds since
     * the Unix epoch.
     */
    public Date omnistarSubscriptionStart;
    public Date omnistarSubscriptionExpiry;
    public int omnistarEngineMode;
    public int rtkAccuracy;

    /**
     * With an empty serial, toANPacket copies no serial bytes. softwareLicense and the remaining
     * reference fields start as null.
     */
    public ANPacket69(){
        gnssManufacturerID = 0;
        gnssReceiverModel = 0;
        gnssSerialNumber = "";
    }

    /**
     * Writes the 68-byte layout: manufacturer at byte 0, model at byte 1, serial at bytes 2 to 25,
     * then firmware and hardware versions as 32-bit least-significant-first integers at 26 and 30.
     * Bytes from 34 onward are not written here.
     */
    public ANPacket toANPacket(){
        ANPacket packet = new ANPacket(LENGTH, 69);

        // Masking keeps the low 8 bits, so codes above 255 wrap; for example, 257 becomes 1.
        packet.data[0] = (byte)(gnssManufacturerID & 0xff);
        packet.data[1] = (byte)(gnssReceiverModel & 0xff);

        // getBytes uses the platform default charset. At most 24 bytes are copied, and a shorter
        // serial leaves the rest of the field untouched.
        byte[] serialNum = gnssSerialNumber.getBytes();

        for (int i = 0; i < Math.min(24, serialNum.length); i++){
            packet.data[2 + i] = serialNum[i];
        }

        int tmp;
        // Scales to thousandths and truncates toward zero, so 1.2345 becomes 1234. The shifts then
        // emit the least significant byte first.
        tmp = (int)(firmwareVersion * 1000);
        packet.data[26] = (byte) ((tmp >> 0) & 0xFF);
        packet.data[27] = (byte) ((tmp >> 8) & 0xFF);
        packet.data[28] = (byte) ((tmp >> 16) & 0xFF);
        packet.data[29] = (byte) ((tmp >> 24) & 0xFF);

        tmp = (int)(hardwareVersion * 1000);
        packet.data[30] = (byte) ((tmp >> 0) & 0xFF);
        packet.data[31] = (byte) ((tmp >> 8) & 0xFF);
        packet.data[32] = (byte) ((tmp >> 16) & 0xFF);
        packet.data[33] = (byte) ((tmp >> 24) & 0xFF);

        return packet;
    }

    public ANPacket69(ANPacket packet){
        // Both shorter lengths share one decoding, which reads bytes 0 to 41 only.
        if(packet.length == LENGTH_V1 || packet.length == LENGTH_V0){
            // The & 0xff mask turns the signed Java byte into the range 0 to 255, so a raw 0xFF
            // reads as 255 rather than -1.
            gnssManufacturerID = packet.data[0] & 0xff;
            gnssReceiverModel = packet.data[1] & 0xff;

            try {
                // Reads ten bytes from offset 2 in this layout. Java guarantees the US-ASCII
                // charset, so the catch is not expected to run, but it falls back to an empty
                // serial.
                gnssSerialNumber = new String(packet.data, 2, 10, "US-ASCII");
            } catch (UnsupportedEncodingException e) {
                gnssSerialNumber = "";
            }

            // Converts raw thousandths to a decimal: 2050 gives 2.05.
            firmwareVersion = TypeConversion.bytesToUInt32(packet.data, 12) / 1000.0F;
            long a = TypeConversion.bytesToUInt32(packet.data, 16);
            long b = TypeConversion.bytesToUInt32(packet.data, 20);
            long c = TypeConversion.bytesToUInt32(packet.data, 24);
            // Each word is zero-padded to eight hex digits and the three are joined; a = 4, b =
            // 0x1801, c = 0 gives 000000040000180100000000.
            softwareLicense = String.format(Locale.ENGLISH, "%08X%08X%08X", a, b, c);
            omnistarSerialNumber = TypeConversion.bytesToUInt32(packet.data, 28);
            // The cast and multiply happen in long arithmetic, so any 32-bit seconds count turns
            // into milliseconds without int overflow.
            omnistarSubscriptionStart = new Date(((long)TypeConversion.bytesToUInt32(packet.data, 32))*1000);
            omnistarSubscriptionExpiry = new Date(((long)TypeConversion.bytesToUInt32(packet.data, 36))*1000);
            omnistarEngineMode = packet.data[40] & 0xff;
            rtkAccuracy = packet.data[41] & 0xff;
            // This layout carries no hardware version, so it is set to 0.
            hardwareVersion = 0;
        }
        else if(packet.length == LENGTH){
            gnssManufacturerID = packet.data[0] & 0xff;
            gnssReceiverModel = packet.data[1] & 0xff;

            try {
                // The longer layout has a 24-byte serial at offsets 2 to 25, which moves the
                // firmware version 14 bytes later than in the shorter layout. Together with the
                // added hardware version at 30, every field after that sits 18 bytes later.
                gnssSerialNumber = new String(packet.data, 2, 24, "US-ASCII");
            } catch (UnsupportedEncodingException e) {
                gnssSerialNumber = "";
            }

            firmwareVersion = TypeConversion.bytesToUInt32(packet.data, 26) / 1000.0F;
            hardwareVersion = TypeConversion.bytesToUInt32(packet.data, 30) / 1000.0F;
            long a = TypeConversion.bytesToUInt32(packet.data, 34);
            long b = TypeConversion.bytesToUInt32(packet.data, 38);
            long c = TypeConversion.bytesToUInt32(packet.data, 42);
            softwareLicense = String.format(Locale.ENGLISH, "%08X%08X%08X", a, b, c);
            omnistarSerialNumber = TypeConversion.bytesToUInt32(packet.data, 46);
            omnistarSubscriptionStart = new Date(((long)TypeConversion.bytesToUInt32(packet.data, 50))*1000);
            omnistarSubscriptionExpiry = new Date(((long)TypeConversion.bytesToUInt32(packet.data, 54))*1000);
            omnistarEngineMode = packet.data[58] & 0xff;
            rtkAccuracy = packet.data[59] & 0xff;
        }
    }


    /**
     * Checks the manufacturer first because model numbers repeat per manufacturer. Each known
     * manufacturer has its own Unknown fallback, and an unrecognised manufacturer gives plain
     * Unknown whatever the model.
     */
    public String receiverModelDescription(){
        if(gnssManufacturerID == GNSS_MANUFACTURER_TRIMBLE){
            switch(gnssReceiverModel){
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
        else if(gnssManufacturerID == GNSS_MANUFACTURER_UBLOX){
            switch(gnssReceiverModel){
                case GNSS_RECEIVER_MODEL_UBLOX_M8: return "Ublox ZED-M8";
                case GNSS_RECEIVER_MODEL_UBLOX_M8T: return "Ublox ZED-M8T";
                case GNSS_RECEIVER_MODEL_UBLOX_M8P: return "Ublox ZED-M8P";
                case GNSS_RECEIVER_MODEL_UBLOX_F9P: return "Ublox ZED-F9P";
                default: return "Ublox Unknown";
            }
        }
        else if(gnssManufacturerID == GNSS_MANUFACTURER_ADNAV){
            switch(gnssReceiverModel){
                case GNSS_RECEIVER_MODEL_ADNAV_ARIES: return "Advanced Navigation Aries";
                case GNSS_RECEIVER_MODEL_ADNAV_ARIES_GC2: return "Advanced Navigation Aries GC2";
                default: return "Advanced Navigation Unknown";
            }
        }
        else if(gnssManufacturerID == GNSS_MANUFACTURER_SKYTRAQ){
            switch(gnssReceiverModel) {
                case GNSS_RECEIVER_MODEL_SKYTRAQ_PX1172RH:
                    return "Skytraq PX1172RH";
                default:
                    return "Skytraq Unknown";
            }
        }
        else
            return "Unknown";
    }

    /**
     * Uses only the manufacturer code; code 0 and any unlisted value give Unknown.
     */
    public String receiverManufDescription(){
        switch(gnssManufacturerID){
            case GNSS_MANUFACTURER_TRIMBLE: return "Trimble";
            case GNSS_MANUFACTURER_UBLOX: return "UBlox";
            case GNSS_MANUFACTURER_ADNAV: return "Advanced Navigation";
            case GNSS_MANUFACTURER_SKYTRAQ: return "Skytraq";
            default: return "Unknown";
        }
    }

    /**
     * Unknown codes keep their number in the text, e.g. 9 gives "Unknown Mode 9".
     */
    public String omnistarEngineModeDescription(){
        switch(omnistarEngineMode){
            case OMNISTAR_ENGINE_MODE_INACTIVE: return "Not Active";
            case OMNISTAR_ENGINE_MODE_HP: return "HP";
            case OMNISTAR_ENGINE_MODE_HP_G2: return "HP+G2";
            case OMNISTAR_ENGINE_MODE_HP_XP: return "HP+XP";
            case OMNISTAR_ENGINE_MODE_XP: return "XP";
            case OMNISTAR_ENGINE_MODE_G2: return "G2";
            default: return "Unknown Mode " + omnistarEngineMode;
        }
    }

    /**
     * Maps the license hex string to a description using a per-model table of known values, and
     * the branches test gnssReceiverModel only. Several values can map to the same text. Any
     * unmatched string, and any model without a table, is returned unchanged.
     */
    public String getLicense(){

        if (gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_BD920){
            // Matches are exact, case-sensitive string comparisons, which works because
            // softwareLicense is built with upper-case %X.
            if (softwareLicense.equals("000000040001800005082000"))
                return "Unlicensed";
            else if (softwareLicense.equals("000000040001800300086680"))
                return "Standard (L1 Only, No RTK)";
            else if (softwareLicense.equals("00000004120180020008608F"))
                return "60920-04";
            else
                return softwareLicense;

        } else if (gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_BD930){
            if (softwareLicense.equals("000000040001800005082000"))
                return "Unlicensed";
            else if (softwareLicense.equals("00000004121180032020678F"))
                return "SF-LIC-8MM (RTK)";
            else if (softwareLicense.equals("00000004129980032020678F"))
                return "SF-LIC-8MM (RTK) + Galileo";
            else
                return softwareLicense;

        } else if (gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_BD940) {
            if (softwareLicense.equals("00042004129180036020478F"))
                return "GPS + GLONASS + BEIDOU + GALILEO, L1 + L2 + L5, 8MM RTK";
            else
                return softwareLicense;

        } else if (gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_BD982) {

            // Alternatives joined by || all give the same text.
            if (softwareLicense.equals("000000040001804370206785")
            || softwareLicense.equals("000000000001804370206785"))
                return "GPS + GLONASS, L1 + L2 + L5, 30cm RTK or 10cm RTK)";

            else if (softwareLicense.equals("000000040009804370206785"))
                return "GPS + GLONASS + BEIDOU, L1 + L2 + L5, 30cm RTK or 10cm RTK)";

            else if (softwareLicense.equals("000000040011804370206785")
            || softwareLicense.equals("000000040041804370206785"))
                return "GPS + GLONASS + GALILEO, L1 + L2 + L5, 30cm RTK or 10cm RTK)";

            else if (softwareLicense.equals("000000040091804370206785")
            || softwareLicense.equals("000000040049804370206785"))
                return "GPS + GLONASS + BEIDOU + GALILEO, L1 + L2 + L5, 30cm RTK or 10cm RTK)";

            else if (softwareLicense.equals("00000000120180036020678F")
            || softwareLicense.equals("00000004120180036020678F"))
                return "GPS + GLONASS, L1 + L2 + L5, 8mm RTK";

            else if (softwareLicense.equals("00000004120180036020418F"))
                return "GPS + GLONASS, L1 + L2 + L5, 50Hz, 8mm RTK";

            else if (softwareLicense.equals("00000000121180036020678F")
                    || softwareLicense.equals("00000004121180036020678F")
                    || softwareLicense.equals("00000004120980036020678F"))
                return "GPS + GLONASS + BEIDOU, L1 + L2 + L5, 8mm RTK";

            else if (softwareLicense.equals("00000004128180036020678F")
                    || softwareLicense.equals("00000004124180036020678F"))
                return "GPS + GLONASS + GALILEO, L1 + L2 + L5, 8mm RTK";

            else if (softwareLicense.equals("00000004129180036020678F")
                    || softwareLicense.equals("00000004124980036020678F"))
                return "GPS + GLONASS + BEIDOU + GALILEO, L1 + L2 + L5, 8mm RTK";

            else if (softwareLicense.equals("00000000400180C200096280"))
                return "Unlicensed";

            else
                return softwareLicense;

        } else if (gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_MBONE) {

            if (softwareLicense.equals("00000000000000000032C400"))
                return "Standard (No RTK)";

            else if (softwareLicense.equals("0000000000000000003FE400"))
                return "SFD-LIC-8MM (RTK)";

            else
                return softwareLicense;

        } else if (gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_MBTWO) {
            if (softwareLicense.equals("00000000000000000032C400")
            || softwareLicense.equals("000000000000000000324400"))
                return "Standard (No RTK)";


            else if (softwareLicense.equals("0000000000000000003FE400")
                    || softwareLicense.equals("0000000000000000013F6400"))
                return "SFD-LIC-8MM (RTK)";

            else
                return softwareLicense;

        } else if (gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_BD992) {

            if (     softwareLicense.equals("0004F00C0201800360204785")
                  || softwareLicense.equals("000420040201800360204785") )
                return "GPS + GLONASS, L1 + L2 + L5, 30cm RTK or 10cm RTK";

            else if (  softwareLicense.equals("0004F00C0211800360204785")
                    || softwareLicense.equals("0004F00C0209800360204785")
                    || softwareLicense.equals("000420040211800360204785")  )
                return "GPS + GLONASS + BEIDOU, L1 + L2 + L5, 30cm RTK or 10cm RTK";

            else if (softwareLicense.equals("0004F00C0281800360204785")
                  || softwareLicense.equals("0004F00C0241800360204785") )
                return "GPS + GLONASS + GALILEO, L1 + L2 + L5, 30cm RTK or 10cm RTK";

            else if (softwareLicense.equals("0004F00C0291800360204785")
                    || softwareLicense.equals("0004F00C0249800360204785") )
                return "GPS + GLONASS + BEIDOU + GALILEO, L1 + L2 + L5, 30cm RTK or 10cm RTK";

            else if (softwareLicense.equals("0004F00C120180036020478F"))
                return "GPS + GLONASS, L1 + L2 + L5, 8mm RTK";

            else if (softwareLicense.equals("0004F00C121180036020478F")
                    || softwareLicense.equals("0004F00C120980036020478F"))
                return "GPS + GLONASS + BEIDOU, L1 + L2 + L5, 8mm RTK";

            else if (softwareLicense.equals("0004F00C128180036020478F")
                    || softwareLicense.equals("0004F00C124180036020478F"))
                        return "GPS + GLONASS + GALILEO, L1 + L2 + L5, 8mm RTK";

            else if (softwareLicense.equals("0004700C129180036020478F")
                     || softwareLicense.equals("00042004120180036020418F")
                     || softwareLicense.equals("0004F00C129180036020478F") )
                return "GPS + GLONASS + BeiDou + GALILEO, L1 + L2 + L5, 8mm RTK";

            else
                return softwareLicense;

        } else
            return softwareLicense;
    }

    /**
     * Turns the accuracy code into horizontal and vertical figures in metres; code 0 and any value
     * above 5 give Unknown.
     */
    public String rtkDitheringDescription(){

        switch(rtkAccuracy){
            case RTK_ACCURACY_8_20: return "0.008m Horizontal, 0.02m Vertical";
            case RTK_ACCURACY_8_70: return "0.008m Horizontal, 0.1m Vertical";
            case RTK_ACCURACY_70_20: return "0.1m Horizontal, 0.02m Vertical";
            case RTK_ACCURACY_70_70: return "0.1m Horizontal, 0.1m Vertical";
            case RTK_ACCURACY_300_300: return "0.3m Horizontal, 0.3m Vertical";
            default: return "Unknown";
        }
    }

}
