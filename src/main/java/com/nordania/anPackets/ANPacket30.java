package com.nordania.anPackets;

/**
 * Satellites, packet 30. Bytes 0-7 hold HDOP and VDOP, which nothing reads, then one count byte
 * per system.
 */
public class ANPacket30 {
	// number of bytes in the payload
	public static final int LENGTH = 13;

	public int gpsSatellites;
	public int glonassSatellites;
	public int beidouSatellites;
	public int galileoSatellites;
	public int sbasSatellites;

	/**
	 * All counts 0, used until the first packet 30 arrives
	 */
	public ANPacket30() {
	}

	/**
	 * Construct from an ANPacket. The packet type is not checked
	 * @param packet a packet containing packet 30 data
	 */
	public ANPacket30(ANPacket packet) {
		gpsSatellites = packet.data[8] & 0xff;
		glonassSatellites = packet.data[9] & 0xff;
		beidouSatellites = packet.data[10] & 0xff;
		galileoSatellites = packet.data[11] & 0xff;
		sbasSatellites = packet.data[12] & 0xff;
	}
}
