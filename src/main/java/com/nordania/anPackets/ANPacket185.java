package com.nordania.anPackets;

/**
 * Installation alignment, packet 185: byte 0 permanent flag, the alignment DCM as nine floats row
 * by row from offset 1, then the GNSS antenna, odometer and external data offsets as X, Y, Z
 * floats at 37, 49 and 61.
 */
public class ANPacket185
{
    public static final int LENGTH = 73;

    public boolean permanent;
    /** alignmentDCM[row][column]; eulerToDCM and dcmToEuler convert it to and from angles. */
    public float[][] alignmentDCM;
    public float[] gnssAntennaOffset;
    public float[] odometerOffset;
    public float[] externalDataOffset;

    public ANPacket185()
    {
        alignmentDCM = new float[3][3];
        gnssAntennaOffset = new float[3];
        odometerOffset = new float[3];
        externalDataOffset = new float[3];
    }

    public ANPacket185(ANPacket packet)
    {
        this();
        permanent = packet.data[0] != 0;
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 3; column++)
                alignmentDCM[row][column] = TypeConversion.bytesToFloat(packet.data, 1 + 4 * (3 * row + column));
        for (int i = 0; i < 3; i++)
        {
            gnssAntennaOffset[i] = TypeConversion.bytesToFloat(packet.data, 37 + 4 * i);
            odometerOffset[i] = TypeConversion.bytesToFloat(packet.data, 49 + 4 * i);
            externalDataOffset[i] = TypeConversion.bytesToFloat(packet.data, 61 + 4 * i);
        }
    }

    /**
     * Sets the DCM from roll, pitch and heading in radians, in that order. The rotation is the
     * heading-pitch-roll sequence that LogConversion.EulerToDCM also uses.
     */
    public void eulerToDCM(double[] euler)
    {
        double sinRoll = Math.sin(euler[0]), cosRoll = Math.cos(euler[0]);
        double sinPitch = Math.sin(euler[1]), cosPitch = Math.cos(euler[1]);
        double sinHeading = Math.sin(euler[2]), cosHeading = Math.cos(euler[2]);
        alignmentDCM[0][0] = (float) (cosHeading * cosPitch);
        alignmentDCM[0][1] = (float) (sinHeading * cosPitch);
        alignmentDCM[0][2] = (float) (-sinPitch);
        alignmentDCM[1][0] = (float) (-sinHeading * cosRoll + cosHeading * sinPitch * sinRoll);
        alignmentDCM[1][1] = (float) (cosHeading * cosRoll + sinHeading * sinPitch * sinRoll);
        alignmentDCM[1][2] = (float) (cosPitch * sinRoll);
        alignmentDCM[2][0] = (float) (sinHeading * sinRoll + cosHeading * sinPitch * cosRoll);
        alignmentDCM[2][1] = (float) (-cosHeading * sinRoll + sinHeading * sinPitch * cosRoll);
        alignmentDCM[2][2] = (float) (cosPitch * cosRoll);
    }

    /**
     * The inverse of eulerToDCM: roll, pitch and heading in radians. The pitch sine is clamped to
     * plus or minus 1, since float rounding can push it just past and asin would give NaN.
     */
    public double[] dcmToEuler()
    {
        double sinPitch = Math.max(-1.0, Math.min(1.0, -alignmentDCM[0][2]));
        return new double[] {
                Math.atan2(alignmentDCM[1][2], alignmentDCM[2][2]),
                Math.asin(sinPitch),
                Math.atan2(alignmentDCM[0][1], alignmentDCM[0][0])};
    }

    public ANPacket toANPacket()
    {
        ANPacket packet = new ANPacket(LENGTH, 185);
        packet.data[0] = (byte) (permanent ? 1 : 0);
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 3; column++)
                TypeConversion.floatToBytes(packet.data, 1 + 4 * (3 * row + column), alignmentDCM[row][column]);
        for (int i = 0; i < 3; i++)
        {
            TypeConversion.floatToBytes(packet.data, 37 + 4 * i, gnssAntennaOffset[i]);
            TypeConversion.floatToBytes(packet.data, 49 + 4 * i, odometerOffset[i]);
            TypeConversion.floatToBytes(packet.data, 61 + 4 * i, externalDataOffset[i]);
        }
        return packet;
    }
}
