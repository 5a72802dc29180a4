package com.nordania.anPackets;

/**
 * Heave, packet 58
 */
public class ANPacket58 {
	// number of bytes in the payload
	public static final int LENGTH = 16;

	// Heave of points 1-4 in metres
	public float[] heave = new float[4];

	/**
	 * Construct from an ANPacket. The packet type is not checked
	 * @param packet a packet containing packet 58 data
	 */
	public ANPacket58(ANPacket packet) {
		for (int i = 0; i < 4; i++)
			heave[i] = TypeConversion.bytesToFloat(packet.data, 4 * i);
	}
}
