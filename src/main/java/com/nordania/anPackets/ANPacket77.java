package com.nordania.anPackets;

/**
 * Raw sensors v2 of a development build: the sensor heading (float at 0) and its residual in
 * radians (float at 4).
 */
public class ANPacket77
{
    public float heading;
    public float residual;

    public ANPacket77(ANPacket packet)
    {
        heading = TypeConversion.bytesToFloat(packet.data, 0);
        residual = TypeConversion.bytesToFloat(packet.data, 4);
    }
}
