package com.nordania.anPackets;

/**
 * Orientation Standard Deviation, packet 26
 */
public class ANPacket26 {
	// number of bytes in the payload
	public static final int LENGTH = 12;

	// Roll, pitch, heading in radians
	public float[] orientationStandardDeviation = new float[3];

	/**
	 * Construct from an ANPacket. The packet type is not checked
	 * @param packet a packet containing packet 26 data
	 */
	public ANPacket26(ANPacket packet) {
		for (int i = 0; i < 3; i++)
			orientationStandardDeviation[i] = TypeConversion.bytesToFloat(packet.data, 4 * i);
	}
}
