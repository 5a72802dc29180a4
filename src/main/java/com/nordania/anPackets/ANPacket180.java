package com.nordania.anPackets;

/**
 * Packet timer period, packet 180: byte 0 permanent flag, byte 1 UTC synchronisation, bytes 2-3
 * the period in microseconds as an unsigned 16-bit value. PacketRates builds this layout by hand
 * when it saves.
 */
public class ANPacket180
{
    public static final int LENGTH = 4;

    public boolean permanent;
    public boolean utcSynchronisation;
    public int packetTimerPeriod;

    public ANPacket180(ANPacket packet)
    {
        permanent = packet.data[0] != 0;
        utcSynchronisation = packet.data[1] != 0;
        // Unsigned, because the window accepts periods up to 65535.
        packetTimerPeriod = TypeConversion.bytesToUInt16(packet.data, 2);
    }
}
