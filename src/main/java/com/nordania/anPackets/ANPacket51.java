package com.nordania.anPackets;

/**
 * Odometer State, packet 51. Slip at bytes 12-15 and the active byte at 16 are not read.
 */
public class ANPacket51 {
	// number of bytes in the payload
	public static final int LENGTH = 20;

	public int pulseCount;
	// Metres
	public float distance;
	// m/s
	public float speed;

	/**
	 * Construct from an ANPacket. The packet type is not checked
	 * @param packet a packet containing packet 51 data
	 */
	public ANPacket51(ANPacket packet) {
		pulseCount = TypeConversion.bytesToInt32(packet.data, 0);
		distance = TypeConversion.bytesToFloat(packet.data, 4);
		speed = TypeConversion.bytesToFloat(packet.data, 8);
	}
}
