package com.nordania.anPackets;

/**
 * Zero current orientation, packet 193: byte 0 permanent flag, then a 32-bit verification
 * sequence at offset 1 that the device checks before it acts. It is only ever sent.
 */
public class ANPacket193
{
    public static final int LENGTH = 5;
    public static final long VERIFICATION_SEQUENCE = 0x9A4E8055L;

    public ANPacket toANPacket()
    {
        ANPacket packet = new ANPacket(LENGTH, 193);
        // The permanent flag stays 0, as the earlier window that built this packet by hand sent it.
        packet.data[0] = 0;
        TypeConversion.int32ToBytes(packet.data, 1, (int) VERIFICATION_SEQUENCE);
        return packet;
    }
}
