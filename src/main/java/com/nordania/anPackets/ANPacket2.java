package com.nordania.anPackets;

/**
 * Boot mode, packet 2. One byte: 0 and 3 are bootloader modes, 1 is the application and 2 means
 * an update is being written.
 */
public class ANPacket2
{
    public static final int LENGTH = 1;

    public int bootMode;

    public ANPacket2() {}

    public ANPacket2(ANPacket packet)
    {
        bootMode = packet.data[0] & 0xff;
    }

    public ANPacket toANPacket()
    {
        ANPacket packet = new ANPacket(LENGTH, 2);
        packet.data[0] = (byte) bootMode;
        return packet;
    }
}
