package com.nordania.anPackets;

/**
 * Geoid Height, packet 54
 */
public class ANPacket54 {
	// number of bytes in the payload
	public static final int LENGTH = 4;

	// Metres
	public float geoidHeight;

	/**
	 * Construct from an ANPacket. The packet type is not checked
	 * @param packet a packet containing packet 54 data
	 */
	public ANPacket54(ANPacket packet) {
		geoidHeight = TypeConversion.bytesToFloat(packet.data, 0);
	}
}
