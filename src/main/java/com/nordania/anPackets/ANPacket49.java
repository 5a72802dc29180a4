package com.nordania.anPackets;

/**
 * Running Time
 */
public class ANPacket49 {
	// number of bytes in the payload
	public static final int LENGTH = 8;

	// Running time
	public long runningTimeSeconds;
	/**
	 * Microseconds are kept separately from the whole seconds.
	 */
	public long microseconds;

	/**
	 * default constructor
	 */
	public ANPacket49() {
		runningTimeSeconds = 0;
		microseconds = 0;
	}

	/**
	 * Construct from an ANPacket. The packet type is not checked
	 * @param packet a packet containing packet 49 data
	 */
	public ANPacket49(ANPacket packet) {
		// Both fields are unsigned 32-bit values at offsets 0 and 4, filling the 8-byte payload.
		runningTimeSeconds = TypeConversion.bytesToUInt32(packet.data, 0);
		microseconds = TypeConversion.bytesToUInt32(packet.data, 4);
	}
}
