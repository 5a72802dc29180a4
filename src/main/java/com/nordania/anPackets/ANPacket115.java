package com.nordania.anPackets;

/**
 * Raw FOG debugging values: five groups of three floats.
 */
public class ANPacket115
{
    public float[] values = new float[15];

    public ANPacket115()
    {
    }

    public ANPacket115(ANPacket packet)
    {
        for (int i = 0; i < values.length; i++)
        {
            values[i] = TypeConversion.bytesToFloat(packet.data, 4 * i);
        }
    }
}
