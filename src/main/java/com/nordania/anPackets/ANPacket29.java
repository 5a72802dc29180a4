package com.nordania.anPackets;

/**
 * Raw GNSS, packet 29
 */
public class ANPacket29 {
	// number of bytes in the payload
	public static final int LENGTH = 74;

	public long unixTimeStamp;
	public long microseconds;
	// Latitude and longitude in radians, height in metres
	public double[] position = new double[3];
	// North, east, down in m/s
	public float[] velocity = new float[3];
	// Latitude, longitude, height in metres
	public float[] positionStandardDeviation = new float[3];
	// Radians
	public float tilt;
	public float heading;
	public float tiltStandardDeviation;
	public float headingStandardDeviation;

	// Flags at bytes 72-73. The fix type uses the packet 23 numbering
	public int fixType;
	public boolean dopplerVelocityValid;
	public boolean timeValid;
	public boolean externalGNSS;
	public boolean tiltValid;
	public boolean headingValid;
	public boolean floatingHeading;
	public boolean antenna1Disconnected;
	public boolean antenna2Disconnected;
	public boolean antenna1Short;
	public boolean antenna2Short;
	public boolean gnss1Failure;
	public boolean gnss2Failure;

	/**
	 * No fix and all flags clear, used until the first packet 29 arrives
	 */
	public ANPacket29() {
	}

	/**
	 * Construct from an ANPacket. The packet type is not checked
	 * @param packet a packet containing packet 29 data
	 */
	public ANPacket29(ANPacket packet) {
		unixTimeStamp = TypeConversion.bytesToUInt32(packet.data, 0);
		microseconds = TypeConversion.bytesToUInt32(packet.data, 4);
		for (int i = 0; i < 3; i++)
		{
			position[i] = TypeConversion.bytesToDouble(packet.data, 8 + 8 * i);
			velocity[i] = TypeConversion.bytesToFloat(packet.data, 32 + 4 * i);
			positionStandardDeviation[i] = TypeConversion.bytesToFloat(packet.data, 44 + 4 * i);
		}
		tilt = TypeConversion.bytesToFloat(packet.data, 56);
		heading = TypeConversion.bytesToFloat(packet.data, 60);
		tiltStandardDeviation = TypeConversion.bytesToFloat(packet.data, 64);
		headingStandardDeviation = TypeConversion.bytesToFloat(packet.data, 68);

		// Bit 9 is reserved
		int flags = TypeConversion.bytesToUInt16(packet.data, 72);
		fixType = flags & 0x07;
		dopplerVelocityValid = (flags & 0x0008) != 0;
		timeValid = (flags & 0x0010) != 0;
		externalGNSS = (flags & 0x0020) != 0;
		tiltValid = (flags & 0x0040) != 0;
		headingValid = (flags & 0x0080) != 0;
		floatingHeading = (flags & 0x0100) != 0;
		antenna1Disconnected = (flags & 0x0400) != 0;
		antenna2Disconnected = (flags & 0x0800) != 0;
		antenna1Short = (flags & 0x1000) != 0;
		antenna2Short = (flags & 0x2000) != 0;
		gnss1Failure = (flags & 0x4000) != 0;
		gnss2Failure = (flags & 0x8000) != 0;
	}
}
