package com.nordania.anPackets;

/**
 * Sensor biases of a development build: the gyroscope bias X, Y and Z in rad/s as floats at the
 * start of the packet.
 */
public class ANPacket74
{
    public float[] gyroscopeBias = new float[3];

    public ANPacket74(ANPacket packet)
    {
        for (int i = 0; i < 3; i++)
        {
            gyroscopeBias[i] = TypeConversion.bytesToFloat(packet.data, 4 * i);
        }
    }
}
