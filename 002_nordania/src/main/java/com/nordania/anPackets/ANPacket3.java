/*
 * Holds the 24-byte device information record as six 32-bit fields: software version, device ID,
 * hardware revision and a three-word serial number, read at fixed 4-byte offsets. An instance is
 * built empty, from raw bytes, or from an ANPacket whose data array goes straight to the byte
 * constructor. The other methods turn the stored numbers into display text or compare two records
 * field by field. They all read the public fields directly, so changes a caller makes to those
 * fields show up in later calls. Every method that reads serialNumber expects it to hold at least
 * three entries.
 */
package com.nordania.anPackets;

import java.util.Locale;

public class ANPacket3 {


    /**
     * Builds an all-zero record. Because every serial word is zero, isPacketInvalid returns true
     * until the fields are filled in.
     */
    public ANPacket3(){
        softwareVersion = 0;
        deviceID = 0;
        hardwareRevision = 0;
        serialNumber = new long[3];
        serialNumber[0] = 0;
        serialNumber[1] = 0;
        serialNumber[2] = 0;
    }

    /************* Device identifiers ***********/
    public static final int DEVICE_ID_SPATIAL = 1;
    public static final int DEVICE_ID_PRODUCTION_PROGRAMMER = 2;
    public static final int DEVICE_ID_ORIENTUS = 3;
    public static final int DEVICE_ID_SPATIAL_FOG = 4;
    public static final int DEVICE_ID_SPATIAL_DUAL = 5;
    public static final int DEVICE_ID_SUBLOCUS = 6;
    public static final int DEVICE_ID_SUBLOCUS_DVL = 7;
    public static final int DEVICE_ID_SPORTS_TRACKER = 8;
    public static final int DEVICE_ID_SUBLOCUS_DVL_RTI = 9;
    public static final int DEVICE_ID_OBDII_ODOMETER = 10;
    public static final int DEVICE_ID_ORIENTUS_V3 = 11;
    public static final int DEVICE_ID_ILU = 12;
    public static final int DEVICE_ID_AIR_DATA_UNIT = 13;
    public static final int DEVICE_ID_SUBSONUS = 14;
    public static final int DEVICE_ID_UWB_ANCHOR = 15;
    public static final int DEVICE_ID_SPATIAL_FOG_DUAL = 16;
    public static final int DEVICE_ID_MOTUS = 17;
    /**
     * No constant uses 18, so a deviceID of 18 falls to the numeric default in deviceIdString.
     */
    public static final int DEVICE_ID_GNSS_COMPASS = 19;
    public static final int DEVICE_ID_SUBSONUS_INS = 20;
    public static final int DEVICE_ID_SUBSONUS_TAG = 21;
    public static final int DEVICE_ID_POSEIDON = 22;
    public static final int DEVICE_ID_NAVIGO = 23;
    public static final int DEVICE_ID_BLE_DONGLE = 24;
    public static final int DEVICE_ID_SUBSONUS_ARRAY = 25;
    public static final int DEVICE_ID_CERTUS = 26;
    public static final int DEVICE_ID_ARIES = 27;
    public static final int DEVICE_ID_BOREAS = 28;
    public static final int DEVICE_ID_SUBSONUS_TAG_INTERFACE = 29;
    public static final int DEVICE_ID_PENGUIN = 30;
    public static final int DEVICE_ID_PENGUIN_VISION = 31;
    public static final int DEVICE_ID_PENGUIN_TAG = 32;
    public static final int DEVICE_ID_PENGUIN_ESC = 33;
    public static final int DEVICE_ID_PENGUIN_AUTOPILOT = 34;

    /**
     * Payload size in bytes: six 4-byte words, 6 × 4 = 24, matching the offsets 0 to 20 read by
     * the byte constructor.
     */
    public static final int LENGTH = 24;

    /**
     * Special softwareVersion values recognised by softwareVersionDescription; any other value has
     * no description.
     */
    public static final int SOFTWARE_VERSION_PRODUCTION = 100;
    public static final int SOFTWARE_VERSION_DEBUG = 500;

    /**
     * Stored as long, which can hold the full unsigned 32-bit range that an int cannot.
     */
    public long softwareVersion;
    public long deviceID;
    public long hardwareRevision;
    /**
     * Three 32-bit words; serialNumberString prints index 0 first.
     */
    public long[] serialNumber;

    /**
     * Expects at least 24 bytes from index 0: the three header fields at offsets 0, 4 and 8, then
     * the serial words at 12, 16 and 20.
     */
    public ANPacket3(byte[] data){
        softwareVersion = TypeConversion.bytesToUInt32(data, 0);
        deviceID = TypeConversion.bytesToUInt32(data, 4);
        hardwareRevision = TypeConversion.bytesToUInt32(data, 8);
        serialNumber = new long[3];
        serialNumber[0] = TypeConversion.bytesToUInt32(data, 12);
        serialNumber[1] = TypeConversion.bytesToUInt32(data, 16);
        serialNumber[2] = TypeConversion.bytesToUInt32(data, 20);
    }

    /**
     * Delegates to the byte constructor, so the packet's data array needs the same 24-byte layout;
     * the packet's length is not checked here.
     */
    public ANPacket3(ANPacket packet){
        this(packet.data);
    }

    /**
     * A record whose three serial words are all zero counts as invalid, which is the state the
     * no-argument constructor leaves. The result is a boxed Boolean built from a comparison, so it
     * is never null.
     */
    public Boolean isPacketInvalid(){
        return serialNumber[0] == 0 && serialNumber[1] == 0 && serialNumber[2] == 0;
    }

    public String serialNumberString() {
        // Each word is printed as eight upper-case hex digits with leading zeros; for example,
        // words 1, 0x2A and 0 give 000000010000002A00000000. Locale.ENGLISH keeps the output
        // independent of the default locale.
        return String.format(Locale.ENGLISH, "%08X%08X%08X", serialNumber[0], serialNumber[1], serialNumber[2]);
    }

    public String deviceIdString(){
        // The cast keeps the low 32 bits, so values above Integer.MAX_VALUE become negative and
        // match no case. Unmatched IDs fall to the default, which prints the original long in
        // decimal, e.g. 18 gives "18".
        switch((int) deviceID){
            case DEVICE_ID_ARIES: return "Aries";
            case DEVICE_ID_BOREAS: return "Boreas D90";
            case DEVICE_ID_UWB_ANCHOR: return "UWB Anchor";
            case DEVICE_ID_ILU: return "Interface & Logging Unit";
            case DEVICE_ID_BLE_DONGLE: return "BLE Dongle";
            case DEVICE_ID_GNSS_COMPASS: return "GNSS Compass";
            case DEVICE_ID_MOTUS: return "Motus";
            case DEVICE_ID_NAVIGO: return "Navigo";
            case DEVICE_ID_AIR_DATA_UNIT: return "Air Data Unit";
            case DEVICE_ID_OBDII_ODOMETER: return "OBDII Odometer";

            // Codes 11 and 3 share one label.
            case DEVICE_ID_ORIENTUS_V3:
            case DEVICE_ID_ORIENTUS: return "Orientus";

            case DEVICE_ID_POSEIDON: return "Poseidon";
            case DEVICE_ID_SPATIAL: return "Spatial";
            case DEVICE_ID_SPATIAL_DUAL: return "Spatial Dual";
            case DEVICE_ID_SPATIAL_FOG: return "Spatial FOG";
            case DEVICE_ID_SPATIAL_FOG_DUAL: return "Spatial FOG Dual";

            case DEVICE_ID_PRODUCTION_PROGRAMMER: return "Production System";
            case DEVICE_ID_SPORTS_TRACKER: return "Sports Tracker";

            case DEVICE_ID_SUBLOCUS: return "Sublocus";
            case DEVICE_ID_SUBLOCUS_DVL: return "Sublocus DVL";
            case DEVICE_ID_SUBLOCUS_DVL_RTI: return "Sublocus DVL RTI";
            case DEVICE_ID_SUBSONUS_ARRAY: return "Subsonus Array";
            case DEVICE_ID_SUBSONUS: return "Subsonus";
            case DEVICE_ID_SUBSONUS_INS: return "Subsonus INS";
            case DEVICE_ID_SUBSONUS_TAG: return "Subsonus Tag";
            case DEVICE_ID_SUBSONUS_TAG_INTERFACE: return "Subsonus Tag Interface";

            case DEVICE_ID_PENGUIN: return "Penguin";
            case DEVICE_ID_PENGUIN_AUTOPILOT: return "Penguin Autopilot";
            case DEVICE_ID_PENGUIN_ESC: return "Penguin ESC";
            case DEVICE_ID_PENGUIN_TAG: return "Penguin Tag";
            case DEVICE_ID_PENGUIN_VISION: return "Penguin Vision";

            case DEVICE_ID_CERTUS: return "Certus";
            default: return Long.toString(deviceID);
        }
    }

    /**
     * The revision is treated as thousandths, so a raw 1200 reads as 1.2.
     */
    public double hardwareRevisionDouble(){
        return hardwareRevision/1000.0;
    }

    /**
     * Same thousandths scaling: a raw 1050 gives 1.05, and the special values 100 and 500 become
     * 0.1 and 0.5.
     */
    public double softwareVersionDouble(){
        return softwareVersion/1000.0;
    }

    /**
     * Returns 0 when all three serial words match and 1 otherwise. It never returns a negative
     * value, so it tests equality of serials rather than giving an order.
     */
    public int compareSerial(ANPacket3 other){
        if( serialNumber[0] == other.serialNumber[0] &&
                serialNumber[1] == other.serialNumber[1] &&
                serialNumber[2] == other.serialNumber[2] ){
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Checks software version, device ID, hardware revision and then the serial, returning 1 at
     * the first difference and 0 only when all six values match. The class does not implement
     * Comparable, so this method is only reached by calling it by name.
     */
    public int compareTo(ANPacket3 other){

        if ( softwareVersion != other.softwareVersion)
            return 1;
        if ( deviceID != other.deviceID)
            return 1;
        if ( hardwareRevision != other.hardwareRevision)
            return 1;
        if ( serialNumber[0] != other.serialNumber[0] ||
                serialNumber[1] != other.serialNumber[1] ||
                serialNumber[2] != other.serialNumber[2] )
            return 1;
        return 0;
    }

    /**
     * Returns null for any version other than the two special values, so callers must handle null
     * before using the text.
     */
    public String softwareVersionDescription(){
        String desc = null;

        // The cast to int is needed to switch on the long; only the low 32 bits take part in the
        // match.
        switch ((int) softwareVersion){
            case SOFTWARE_VERSION_DEBUG:
                desc = "DEBUG";
                break;
            case SOFTWARE_VERSION_PRODUCTION:
                desc = "PRODUCTION";
                break;
            default:
                desc = null;
                break;
        }

        return desc;
    }
}
