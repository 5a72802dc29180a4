package com.nordania.anPackets;

import java.util.Arrays;
import java.util.Locale;

/**
 * Device Info
 */
public class ANPacket3 {
	/**
	 * Valid device IDs
	 */
	public static final int DEVICE_ID_UNLICENSED = -1;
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
	public static final int DEVICE_ID_GNSS_COMPASS = 19;
	public static final int DEVICE_ID_SUBSONUS_INS = 20;
	public static final int DEVICE_ID_SUBSONUS_TAG = 21;
	public static final int DEVICE_ID_POSEIDON = 22;
	public static final int DEVICE_ID_NAVIGO = 23;
	public static final int DEVICE_ID_BLE_DONGLE = 24;
	public static final int DEVICE_ID_SUBSONUS_ARRAY = 25;
	public static final int DEVICE_ID_CERTUS = 26;
	public static final int DEVICE_ID_ARIES = 27;
	public static final int DEVICE_ID_BOREAS_D90 = 28;
	public static final int DEVICE_ID_SUBSONUS_TAG_INTERFACE = 29;
	public static final int DEVICE_ID_HYDRUS = 30;
	public static final int DEVICE_ID_HYDRUS_VISION = 31;
	public static final int DEVICE_ID_HYDRUS_TAG = 32;
	public static final int DEVICE_ID_HYDRUS_ESC = 33;
	public static final int DEVICE_ID_HYDRUS_AUTOPILOT = 34;
	public static final int DEVICE_ID_BOREAS_90_FPGA = 35;
	public static final int DEVICE_ID_BOREAS_90_COIL = 36;
	public static final int DEVICE_ID_PDR_DAGR = 37;
	public static final int DEVICE_ID_BOREAS_X90 = 38;
	public static final int DEVICE_ID_BOREAS_X90_FPGA = 39;
	public static final int DEVICE_ID_BOREAS_70_COIL = 40;
	public static final int DEVICE_ID_BOREAS_D70 = 41;
	public static final int DEVICE_ID_BOREAS_70_FPGA = 42;
	public static final int DEVICE_ID_BOREAS_A90 = 43;
	public static final int DEVICE_ID_BOREAS_A70 = 44;
	public static final int DEVICE_ID_CGCONNECT = 45;
	public static final int DEVICE_ID_RESERVED1 = 46;
	public static final int DEVICE_ID_RESERVED2 = 47;
	public static final int DEVICE_ID_RESERVED3 = 48;
	public static final int DEVICE_ID_CERTUS_MINI_A = 49;
	public static final int DEVICE_ID_CERTUS_MINI_N = 50;
	public static final int DEVICE_ID_CERTUS_MINI_D = 51;
	public static final int DEVICE_ID_HYDRUS_BATTERY = 52;
	public static final int DEVICE_ID_RESERVED4 = 53;
	public static final int DEVICE_ID_BOREAS_D50 = 54;
	public static final int DEVICE_ID_BOREAS_50_FPGA = 55;
	public static final int DEVICE_ID_BOREAS_A50 = 56;

	// number of bytes in the payload
	public static final int LENGTH = 24;

	//Software version
	public static final int SOFTWARE_VERSION_BOOTLOADER = 0;
	public static final int SOFTWARE_VERSION_PRODUCTION = 100;
	public static final int SOFTWARE_VERSION_DEBUG = 500;

	// Software version
	public long softwareVersion;
	// Device ID. See the constants of this class for valid values
	public long deviceID;
	// Harware revision
	public long hardwareRevision;
	// Serial number (96 bits or 24 hexadecimal characters)
	public long[] serialNumber;

	/**
	 * default constructor
	 */
	public ANPacket3() {
		softwareVersion = 0;
		deviceID = 0;
		hardwareRevision = 0;
		// A new packet has an all-zero serial, so isPacketInvalid reports it as invalid until it
		// is filled in.
		serialNumber = new long[3];
	}

	/**
	 * Construct from byte array (the packet's payload)
	 * @param data byte array containing the payload
	 */
	public ANPacket3(byte[] data) {
		// Six unsigned 32-bit fields are read at offsets 0 to 20, covering bytes 0 to 23. The
		// payload must hold at least LENGTH bytes.
		softwareVersion = TypeConversion.bytesToUInt32(data, 0);
		deviceID = TypeConversion.bytesToUInt32(data, 4);
		hardwareRevision = TypeConversion.bytesToUInt32(data, 8);
		serialNumber = new long[3];
		serialNumber[0] = TypeConversion.bytesToUInt32(data, 12);
		serialNumber[1] = TypeConversion.bytesToUInt32(data, 16);
		serialNumber[2] = TypeConversion.bytesToUInt32(data, 20);
	}

	/**
	 * Construct from an ANPacket. The packet type is not checked
	 * @param packet a packet containing packet 3 data
	 */
	public ANPacket3(ANPacket packet) { this(packet.data); }

	/**
	 * Check if packet is invalid
	 * @return true if the serial number is 0
	 */
	public Boolean isPacketInvalid() {
		// A serial of zero in all three words marks the packet as invalid.
		return (serialNumber[0] == 0 && serialNumber[1] == 0 && serialNumber[2] == 0);
	}

	/**
	 * Convert serial number to hex string
	 * @return the serial number as an 24 character hex string
	 */
	public String serialNumberString() {
		// Each 32-bit word is zero-padded to 8 hex digits, so the result is always 24 characters.
		// For example {1, 0xAB, 0} gives "00000001000000AB00000000". The English locale keeps the
		// output in ASCII hex digits.
		return String.format(Locale.ENGLISH, "%08X%08X%08X", serialNumber[0], serialNumber[1], serialNumber[2]);
	}

	/**
	 * Get device ID string
	 * @return a name for the device ID
	 */
	public String deviceIdString() {
		// The cast turns unsigned 32-bit values back into int, so 0xFFFFFFFF read from the payload
		// becomes -1 and matches DEVICE_ID_UNLICENSED. IDs with no case here fall through to the
		// decimal number below.
		switch ((int)deviceID) {
			case ANPacket3.DEVICE_ID_UNLICENSED: return "Unlicensed";
			case ANPacket3.DEVICE_ID_SPATIAL: return "Spatial";
			case ANPacket3.DEVICE_ID_SPATIAL_FOG: return "Spatial FOG";
			case ANPacket3.DEVICE_ID_PRODUCTION_PROGRAMMER: return "Production System";
			case ANPacket3.DEVICE_ID_ORIENTUS: return "Orientus";
			// Both Orientus IDs map to the same name.
			case ANPacket3.DEVICE_ID_ORIENTUS_V3: return "Orientus";
			case ANPacket3.DEVICE_ID_SUBLOCUS: return "Sublocus";
			case ANPacket3.DEVICE_ID_SUBLOCUS_DVL: return "Sublocus DVL";
			case ANPacket3.DEVICE_ID_SPATIAL_DUAL: return "Spatial Dual";
			case ANPacket3.DEVICE_ID_SPATIAL_FOG_DUAL: return "Spatial FOG Dual";
			case ANPacket3.DEVICE_ID_SPORTS_TRACKER: return "Sports Tracker";
			case ANPacket3.DEVICE_ID_SUBLOCUS_DVL_RTI: return "Sublocus DVL RTI";
			case ANPacket3.DEVICE_ID_OBDII_ODOMETER: return "OBDII Odometer";
			case ANPacket3.DEVICE_ID_ILU: return "Interface & Logging Unit";
			case ANPacket3.DEVICE_ID_AIR_DATA_UNIT: return "Air Data Unit";
			case ANPacket3.DEVICE_ID_SUBSONUS: return "Subsonus";
			case ANPacket3.DEVICE_ID_UWB_ANCHOR: return "UWB Anchor";
			case ANPacket3.DEVICE_ID_MOTUS: return "Motus";
			case ANPacket3.DEVICE_ID_GNSS_COMPASS: return "GNSS Compass";
			case ANPacket3.DEVICE_ID_SUBSONUS_INS: return "Subsonus INS";
			case ANPacket3.DEVICE_ID_SUBSONUS_ARRAY: return "Subsonus Array";
			case ANPacket3.DEVICE_ID_SUBSONUS_TAG: return "Subsonus Tag";
			case ANPacket3.DEVICE_ID_POSEIDON: return "Poseidon";
			case ANPacket3.DEVICE_ID_NAVIGO: return "Navigo";
			case ANPacket3.DEVICE_ID_BLE_DONGLE: return "BLE Dongle";
			case ANPacket3.DEVICE_ID_CERTUS: return "Certus";
			case ANPacket3.DEVICE_ID_ARIES: return "Aries";
			case ANPacket3.DEVICE_ID_BOREAS_D90: return "Boreas D90";
			case ANPacket3.DEVICE_ID_BOREAS_X90: return "Boreas X90";
			case ANPacket3.DEVICE_ID_BOREAS_X90_FPGA: return "Boreas X90 FPGA";
			case ANPacket3.DEVICE_ID_BOREAS_A90: return "Boreas A90";
			case ANPacket3.DEVICE_ID_BOREAS_A70: return "Boreas A70";
			case ANPacket3.DEVICE_ID_BOREAS_D70: return "Boreas D70";
			case ANPacket3.DEVICE_ID_BOREAS_90_FPGA: return "Boreas 90 FPGA";
			case ANPacket3.DEVICE_ID_BOREAS_70_FPGA: return "Boreas 70 FPGA";
			case ANPacket3.DEVICE_ID_BOREAS_A50: return "Boreas A50";
			case ANPacket3.DEVICE_ID_BOREAS_D50: return "Boreas D50";
			case ANPacket3.DEVICE_ID_BOREAS_50_FPGA: return "Boreas 50 FPGA";
			case ANPacket3.DEVICE_ID_HYDRUS: return "Hydrus";
			case ANPacket3.DEVICE_ID_HYDRUS_VISION: return "Hydrus Vision";
			case ANPacket3.DEVICE_ID_HYDRUS_TAG: return "Hydrus Tag";
			case ANPacket3.DEVICE_ID_HYDRUS_ESC: return "Hydrus ESC";
			case ANPacket3.DEVICE_ID_HYDRUS_AUTOPILOT: return "Hydrus Autopilot";
			case ANPacket3.DEVICE_ID_SUBSONUS_TAG_INTERFACE: return "Subsonus Tag Interface";
			case ANPacket3.DEVICE_ID_CGCONNECT: return "CGConnect";
			case ANPacket3.DEVICE_ID_CERTUS_MINI_A: return "Certus Mini A";
			case ANPacket3.DEVICE_ID_CERTUS_MINI_N: return "Certus Mini N";
			case ANPacket3.DEVICE_ID_CERTUS_MINI_D: return "Certus Mini D";
			default: break;
		}
		return Long.toString(deviceID);
	}

	/**
	 * get hardwareRevision as double
	 * @return hardwareRevision
	 */
	public double hardwareRevisionDouble() {
		// The revision is stored in thousandths, so 1200 gives 1.2.
		return (hardwareRevision == 0xFFFFFFFF) ? 0 : (double) hardwareRevision / 1000;
	}

	/**
	 * Get softwareVersion as a double
	 * @return softwareVersion
	 */
	public double softwareVersionDouble() {
		// The version is stored in thousandths, so 7500 gives 7.5.
		return (double)softwareVersion / 1000;
	}

	/**
	 * Check the serial numbers of two packets
	 * @param other the other packet to compare to
	 * @return true if both serial numbers match
	 */
	public boolean equalsSerial(ANPacket3 other) { return Arrays.equals(serialNumber, other.serialNumber); }

	/**
	 * Check equality
	 * @param other the other packet to compare to
	 * @return true if other is a packet 3 object and all fields are identical
	 */
	@Override
	public boolean equals(Object other) {
		if (other == this) // self check
			return true;
		if (other == null) // null check
			return false;
		if (!(other instanceof ANPacket3)) // type check and cast
			return false;

		ANPacket3 otherPacket =  ((ANPacket3)other);
		if (softwareVersion != otherPacket.softwareVersion)
			return false;
		if (deviceID != otherPacket.deviceID)
			return false;
		if (hardwareRevision != otherPacket.hardwareRevision)
			return false;
		// Arrays.equals compares the serial words element by element, not the array references.
		if (!Arrays.equals(serialNumber, otherPacket.serialNumber))
			return false;

		return true;
	}

	/**
	 * Get a short description of what the softwareVersion value indicates
	 * @return a description
	 */
	public String softwareVersionDescription() {
		String desc = null;

		// Only the exact codes 0, 100 and 500 get a description. Every other version returns null,
		// so callers must handle null.
		switch ((int)softwareVersion) {
			case ANPacket3.SOFTWARE_VERSION_BOOTLOADER:	{ desc = "Bootloader"; } break;
			case ANPacket3.SOFTWARE_VERSION_PRODUCTION:	{ desc = "Production"; } break;
			case ANPacket3.SOFTWARE_VERSION_DEBUG:		{ desc = "Debug"; } break;
			default: break;
		}

		return desc;
	}

}
