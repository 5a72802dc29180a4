package com.nordania.anPackets;

/**
 * External position and its standard deviation: latitude and longitude in radians, height in
 * metres, each as a double, then the three standard deviations in metres as floats.
 */
public class ANPacket45
{
    public static final int LENGTH = 36;
    public double[] position = new double[3];
    public float[] positionStandardDeviation = new float[3];

    public ANPacket45()
    {
    }

    public ANPacket toANPacket()
    {
        ANPacket packet = new ANPacket(LENGTH, 45);
        for (int i = 0; i < 3; i++)
        {
            TypeConversion.doubleToBytes(packet.data, 8 * i, position[i]);
            TypeConversion.floatToBytes(packet.data, 24 + 4 * i, positionStandardDeviation[i]);
        }
        return packet;
    }
}
