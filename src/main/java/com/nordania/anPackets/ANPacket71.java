package com.nordania.anPackets;

/**
 * North Seeking Status, packet 71, also read as the coarse alignment status. Bytes 0-1 are flags,
 * 2-3 reserved, 4-7 the data collected in quadrants 1-4, 8-11 the current rotation angle in
 * radians, 12-23 the gyroscope bias X, Y, Z in rad/s and 24-27 the bias error in %.
 */
public class ANPacket71 {
	// number of bytes in the payload
	public static final int LENGTH = 28;

	// Flag bits 0-7
	public boolean northSeekingInitialised;
	public boolean positionNotReady;
	public boolean excessiveRoll;
	public boolean excessivePitch;
	public boolean excessiveMovement;
	public boolean invalidLatitude;
	public boolean changeLeverArm;
	public boolean changeLatitude;

	// Quadrant 0-3 that the rotation angle lies in, each 90 degrees wide
	public int currentQuadrant;
	// Data collected per quadrant, complete at 100
	public int[] quadrantCount = new int[4];
	public float[] biasEstimate = new float[3];
	public float biasEstimateError;

	/**
	 * Construct from an ANPacket. The packet type is not checked
	 * @param packet a packet containing packet 71 data
	 */
	public ANPacket71(ANPacket packet) {
		int flags = TypeConversion.bytesToUInt16(packet.data, 0);
		northSeekingInitialised = (flags & 0x01) != 0;
		positionNotReady = (flags & 0x02) != 0;
		excessiveRoll = (flags & 0x04) != 0;
		excessivePitch = (flags & 0x08) != 0;
		excessiveMovement = (flags & 0x10) != 0;
		invalidLatitude = (flags & 0x20) != 0;
		changeLeverArm = (flags & 0x40) != 0;
		changeLatitude = (flags & 0x80) != 0;

		for (int i = 0; i < 4; i++)
			quadrantCount[i] = packet.data[4 + i] & 0xff;

		// floorMod keeps negative angles in 0-3, e.g. -10 degrees lies in quadrant 3
		float rotationAngle = TypeConversion.bytesToFloat(packet.data, 8);
		currentQuadrant = Math.floorMod((int) Math.floor(rotationAngle / (Math.PI / 2)), 4);

		for (int i = 0; i < 3; i++)
			biasEstimate[i] = TypeConversion.bytesToFloat(packet.data, 12 + 4 * i);
		biasEstimateError = TypeConversion.bytesToFloat(packet.data, 24);
	}
}
