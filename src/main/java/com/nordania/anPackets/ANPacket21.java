package com.nordania.anPackets;

/**
 * Unix Time, packet 21
 */
public class ANPacket21 {
	// number of bytes in the payload
	public static final int LENGTH = 8;

	public long unixTimeStamp;
	public long microseconds;

	/**
	 * Construct from an ANPacket. The packet type is not checked
	 * @param packet a packet containing packet 21 data
	 */
	public ANPacket21(ANPacket packet) {
		unixTimeStamp = TypeConversion.bytesToUInt32(packet.data, 0);
		microseconds = TypeConversion.bytesToUInt32(packet.data, 4);
	}
}
