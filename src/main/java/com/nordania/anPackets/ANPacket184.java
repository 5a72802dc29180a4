package com.nordania.anPackets;

/**
 * Sensor ranges, packet 184: byte 0 permanent flag, then one range code each for the
 * accelerometers, gyroscopes and magnetometers. The codes are the indices of the range combos in
 * SensorConfiguration, which builds this layout by hand when it saves.
 */
public class ANPacket184
{
    public static final int LENGTH = 4;

    public boolean permanent;
    public int accelerometersRange;
    public int gyroscopesRange;
    public int magnetometersRange;

    public ANPacket184(ANPacket packet)
    {
        permanent = packet.data[0] != 0;
        accelerometersRange = packet.data[1] & 0xff;
        gyroscopesRange = packet.data[2] & 0xff;
        magnetometersRange = packet.data[3] & 0xff;
    }
}
