package com.nordania.anPackets;

public class ANPacket4 {
	public static final long FACTORY_RESTORE_SEQUENCE = 0x85429E1C;

	public long verificationSequence;

	/**
	 * Convert to ANPacket for sending
	 * @return the packet
	 */
	public ANPacket toANPacket() {
		ANPacket packet = new ANPacket(4, 4);

		// The cast keeps the low 32 bits, which is exactly what the 4-byte payload carries.
		TypeConversion.int32ToBytes(packet.data, 0, (int)verificationSequence);

		return packet;
	}

}
