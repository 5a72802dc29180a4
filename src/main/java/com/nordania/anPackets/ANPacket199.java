package com.nordania.anPackets;

/**
 * Gimbal configuration, packet 199: byte 0 permanent flag, bytes 1-4 the encoder resolution in
 * radians per pulse as a float, bytes 5-64 reserved. GimbalConfiguration builds this layout by
 * hand when it saves.
 */
public class ANPacket199
{
    public static final int LENGTH = 65;

    public boolean permanent;
    public float encoderResolution;

    public ANPacket199(ANPacket packet)
    {
        permanent = packet.data[0] != 0;
        encoderResolution = TypeConversion.bytesToFloat(packet.data, 1);
    }
}
