package com.nordania.anPackets;

/**
 * Sensor Temperatures, packet 85
 */
public class ANPacket85 {
	// number of bytes in the payload
	public static final int LENGTH = 32;

	// X, Y, Z in deg C
	public float[] accelerometerTemperature = new float[3];
	public float[] gyroscopeTemperature = new float[3];
	// deg C
	public float magnetometersTemperature;
	public float pressureTemperature;

	/**
	 * Construct from an ANPacket. The packet type is not checked
	 * @param packet a packet containing packet 85 data
	 */
	public ANPacket85(ANPacket packet) {
		for (int i = 0; i < 3; i++)
		{
			accelerometerTemperature[i] = TypeConversion.bytesToFloat(packet.data, 4 * i);
			gyroscopeTemperature[i] = TypeConversion.bytesToFloat(packet.data, 12 + 4 * i);
		}
		magnetometersTemperature = TypeConversion.bytesToFloat(packet.data, 24);
		pressureTemperature = TypeConversion.bytesToFloat(packet.data, 28);
	}
}
