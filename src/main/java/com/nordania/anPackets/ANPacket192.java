package com.nordania.anPackets;

/**
 * Odometer configuration, packet 192: byte 0 permanent flag, byte 1 automatic pulse measurement,
 * bytes 2-3 reserved, bytes 4-7 the pulse length in metres per pulse as a float.
 * OdometerConfiguration builds this layout by hand when it saves.
 */
public class ANPacket192
{
    public static final int LENGTH = 8;

    public boolean permanent;
    public boolean automaticPulseMeasurementActive;
    public float pulseLength;

    public ANPacket192(ANPacket packet)
    {
        permanent = packet.data[0] != 0;
        automaticPulseMeasurementActive = packet.data[1] != 0;
        pulseLength = TypeConversion.bytesToFloat(packet.data, 4);
    }
}
