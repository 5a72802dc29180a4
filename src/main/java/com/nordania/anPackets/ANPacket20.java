package com.nordania.anPackets;

import java.util.Date;

/**
 * System State, packet 20
 */
public class ANPacket20 {
	// number of bytes in the payload
	public static final int LENGTH = 100;

	// Bytes 0-3, laid out as packet 23
	public ANPacket23 status = new ANPacket23();
	public long unixTimeStamp;
	public long microseconds;
	public Date time = new Date(0);
	// Latitude and longitude in radians, height in metres
	public double[] position = new double[3];
	// North, east, down in m/s
	public float[] velocity = new float[3];
	// Body X, Y, Z in m/s/s
	public float[] acceleration = new float[3];
	public float gForce;
	// Roll, pitch, heading in radians
	public float[] orientation = new float[3];
	// Body X, Y, Z in rad/s
	public float[] angularVelocity = new float[3];
	// Latitude, longitude, height in metres
	public float[] positionStandardDeviation = new float[3];
	// Sublocus only: floats after the 100 standard bytes, 0 when the packet has none
	public float depth;
	public float altitude;

	/**
	 * Zeroed state with every array allocated, used until the first packet 20 arrives
	 */
	public ANPacket20() {
	}

	/**
	 * Construct from an ANPacket. The packet type is not checked
	 * @param packet a packet containing at least 100 bytes of packet 20 data
	 */
	public ANPacket20(ANPacket packet) {
		status = new ANPacket23(packet);
		unixTimeStamp = TypeConversion.bytesToUInt32(packet.data, 4);
		microseconds = TypeConversion.bytesToUInt32(packet.data, 8);
		time = new Date(unixTimeStamp * 1000L + microseconds / 1000L);

		for (int i = 0; i < 3; i++)
		{
			position[i] = TypeConversion.bytesToDouble(packet.data, 12 + 8 * i);
			velocity[i] = TypeConversion.bytesToFloat(packet.data, 36 + 4 * i);
			acceleration[i] = TypeConversion.bytesToFloat(packet.data, 48 + 4 * i);
			orientation[i] = TypeConversion.bytesToFloat(packet.data, 64 + 4 * i);
			angularVelocity[i] = TypeConversion.bytesToFloat(packet.data, 76 + 4 * i);
			positionStandardDeviation[i] = TypeConversion.bytesToFloat(packet.data, 88 + 4 * i);
		}
		gForce = TypeConversion.bytesToFloat(packet.data, 60);

		if (packet.length >= LENGTH + 8)
		{
			depth = TypeConversion.bytesToFloat(packet.data, 100);
			altitude = TypeConversion.bytesToFloat(packet.data, 104);
		}
	}
}
