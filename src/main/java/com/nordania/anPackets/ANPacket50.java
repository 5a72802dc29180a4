package com.nordania.anPackets;

/**
 * Local Magnetic Field, packet 50
 */
public class ANPacket50 {
	// number of bytes in the payload
	public static final int LENGTH = 12;

	// X, Y, Z in mG
	public float[] localMagneticField = new float[3];

	/**
	 * Construct from an ANPacket. The packet type is not checked
	 * @param packet a packet containing packet 50 data
	 */
	public ANPacket50(ANPacket packet) {
		for (int i = 0; i < 3; i++)
			localMagneticField[i] = TypeConversion.bytesToFloat(packet.data, 4 * i);
	}
}
