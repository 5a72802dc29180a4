package com.nordania.anPackets;

/**
 * Resource Sample
 */
public class ANPacket82 {
	// number of bytes in the payload
	public static int LENGTH = 8;

	// Idle time percent unsigned integer
	public long idleTimePercent;
	// Memory allocated bytes unsigned integer
	public long memoryAllocatedBytes;

	/**
	 * Construct from an ANPacket. The packet type is not checked
	 * @param packet a packet containing packet 82 data
	 */
	public ANPacket82(ANPacket packet) {
		// Both values are unsigned 32-bit fields widened to long, so they are never negative.
		idleTimePercent = TypeConversion.bytesToUInt32(packet.data, 0);
		memoryAllocatedBytes = TypeConversion.bytesToUInt32(packet.data, 4);
	}

	/**
	 * Get the header for the CSV export
	 * @return a string with the header items
	 */
	public static String getCSVHeader() {
		// The column order here must stay the same as in getCSVLine. Both strings end in a
		// newline.
		return "Idle Time %," +
				"Memory Allocated bytes\n";
	}

	/**
	 * Get a CSV line with data from this packet
	 * @return a CSV string of packet items
	 */
	public String getCSVLine() {
		// Values are written in the same order as the header columns.
		return	idleTimePercent + "," +
				memoryAllocatedBytes + "\n";
	}

}
