package com.nordania.anPackets;

/**
 * Dual antenna offset, packet 196: byte 0 permanent flag, byte 1 offset type, byte 2 reserved,
 * byte 3 automatic offset orientation, byte 4 reserved, then the manual offset X, Y, Z as floats
 * at 5, 9 and 13. DualAntennaConfiguration builds this layout by hand when it saves, sending the
 * combo indices into the two string tables below as the codes.
 */
public class ANPacket196
{
    public static final int LENGTH = 17;

    public static final String[] offsetTypeStrings = {"Manual Offset", "Automatic Offset"};
    public static final String[] automaticOffsetOrientationStrings = {
            "Primary Front, Secondary Rear",
            "Primary Rear, Secondary Front",
            "Primary Right, Secondary Left",
            "Primary Left, Secondary Right"};

    public boolean permanent;
    public int offsetType;
    public int automaticOffsetOrientation;
    public float[] manualOffset = new float[3];

    public ANPacket196(ANPacket packet)
    {
        permanent = packet.data[0] != 0;
        offsetType = packet.data[1] & 0xff;
        automaticOffsetOrientation = packet.data[3] & 0xff;
        for (int i = 0; i < 3; i++)
            manualOffset[i] = TypeConversion.bytesToFloat(packet.data, 5 + 4 * i);
    }
}
