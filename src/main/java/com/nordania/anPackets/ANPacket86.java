package com.nordania.anPackets;

/**
 * Dynamic Information
 */
public class ANPacket86 {
	// number of bytes in the payload
	public static final int LENGTH = 64;

	// System temperature
	public float systemTemperature;

	/**
	 * Construct from an ANPacket. The packet type is not checked
	 * @param packet a packet containing packet 86 data
	 */
	public ANPacket86(ANPacket packet) {
		// Only the first 4 bytes of the 64-byte payload are decoded. The rest is ignored.
		systemTemperature = TypeConversion.bytesToFloat(packet.data, 0);
	}

}
