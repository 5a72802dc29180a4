package com.nordania.anPackets;

/**
 * Reference point offsets, packet 194: byte 0 permanent flag, then four points of X, Y, Z floats,
 * point i axis a at offset 1 + 4 * (3 * i + a). ReferencePositionOffset builds this layout by hand
 * when it saves.
 */
public class ANPacket194
{
    public static final int LENGTH = 49;

    public boolean permanent;
    /** referencePointOffsets[point][axis], point 0-3, axis 0-2 for X, Y, Z. */
    public float[][] referencePointOffsets = new float[4][3];

    public ANPacket194(ANPacket packet)
    {
        permanent = packet.data[0] != 0;
        for (int point = 0; point < 4; point++)
            for (int axis = 0; axis < 3; axis++)
                referencePointOffsets[point][axis] = TypeConversion.bytesToFloat(packet.data, 1 + 4 * (3 * point + axis));
    }
}
