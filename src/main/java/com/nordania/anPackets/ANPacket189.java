package com.nordania.anPackets;

/**
 * Magnetic calibration values, packet 189: byte 0 permanent flag, hard iron X, Y, Z as floats at
 * 1, 5 and 9, then the soft iron matrix row by row as floats from 13 to 45 (XX, XY, XZ, YX .. ZZ).
 * MagneticCalibration builds this layout by hand when it saves.
 */
public class ANPacket189
{
    public static final int LENGTH = 49;

    public boolean permanent;
    public float[] hardIron = new float[3];
    /** softIron[row][column], so [0][1] is XY. */
    public float[][] softIron = new float[3][3];

    public ANPacket189(ANPacket packet)
    {
        permanent = packet.data[0] != 0;
        for (int i = 0; i < 3; i++)
            hardIron[i] = TypeConversion.bytesToFloat(packet.data, 1 + 4 * i);
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 3; column++)
                softIron[row][column] = TypeConversion.bytesToFloat(packet.data, 13 + 4 * (3 * row + column));
    }
}
