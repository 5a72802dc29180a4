package com.nordania.anPackets;

/**
 * Vessel Motion, packet 89: surge, sway and heave of points 1-4, each a block of 4 floats in
 * that order, the heave block laid out as packet 58.
 */
public class ANPacket89 {
	// number of bytes in the payload
	public static final int LENGTH = 48;

	// Metres, points 1-4
	public float[] surgePoints = new float[4];
	public float[] swayPoints = new float[4];
	public float[] heavePoints = new float[4];

	/**
	 * Construct from an ANPacket. The packet type is not checked
	 * @param packet a packet containing packet 89 data
	 */
	public ANPacket89(ANPacket packet) {
		for (int i = 0; i < 4; i++)
		{
			surgePoints[i] = TypeConversion.bytesToFloat(packet.data, 4 * i);
			swayPoints[i] = TypeConversion.bytesToFloat(packet.data, 16 + 4 * i);
			heavePoints[i] = TypeConversion.bytesToFloat(packet.data, 32 + 4 * i);
		}
	}
}
