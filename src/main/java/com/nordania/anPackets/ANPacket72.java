/*
 * Decodes an 8-byte payload into two floats: azimuth from bytes 0 to 3 and elevation from bytes 4
 * to 7.
 */
package com.nordania.anPackets;

public class ANPacket72 {

    public static final int LENGTH = 8;

    public float azimuthAngle;
    public float elevationAngle;

    public ANPacket72(ANPacket packet) {
        azimuthAngle = TypeConversion.bytesToFloat(packet.data, 0);
        elevationAngle = TypeConversion.bytesToFloat(packet.data, 4);
    }
}
