package com.nordania.anPackets;

/**
 * Raw Sensors, packet 28
 */
public class ANPacket28 {
	// number of bytes in the payload
	public static final int LENGTH = 48;

	// m/s/s
	public float[] accelerometers = new float[3];
	// rad/s
	public float[] gyroscopes = new float[3];
	// mG
	public float[] magnetometers = new float[3];
	// deg C
	public float imuTemperature;
	// Pa
	public float pressure;
	// deg C
	public float pressureTemperature;

	public ANPacket28() {
	}

	/**
	 * Construct from an ANPacket. The packet type is not checked
	 * @param packet a packet containing packet 28 data
	 */
	public ANPacket28(ANPacket packet) {
		for (int i = 0; i < 3; i++)
		{
			accelerometers[i] = TypeConversion.bytesToFloat(packet.data, 4 * i);
			gyroscopes[i] = TypeConversion.bytesToFloat(packet.data, 12 + 4 * i);
			magnetometers[i] = TypeConversion.bytesToFloat(packet.data, 24 + 4 * i);
		}
		imuTemperature = TypeConversion.bytesToFloat(packet.data, 36);
		pressure = TypeConversion.bytesToFloat(packet.data, 40);
		pressureTemperature = TypeConversion.bytesToFloat(packet.data, 44);
	}
}
