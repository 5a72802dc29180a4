/*
 * Wraps a 32-bit verification sequence, such as one of the constants above, into a new ANPacket
 * for sending, written at payload offset 0.
 */
package com.nordania.anPackets;

public class ANPacket5 {
	public static final long RESET_SEQUENCE = 0x21057A7E;
	public static final long COLD_START_SEQUENCE = 0x9A5D38B7;
	
	public long verificationSequence;
	
	/**
	 * Convert to ANPacket for sending
	 * @return the packet
	 */
	public ANPacket toANPacket() {
		ANPacket packet = new ANPacket(4, 5);
		
		TypeConversion.int32ToBytes(packet.data, 0, (int)verificationSequence);
		
		return packet;
	}

}
