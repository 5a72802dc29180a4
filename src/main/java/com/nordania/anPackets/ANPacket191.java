package com.nordania.anPackets;

/**
 * Magnetic calibration status, packet 191: byte 0 status code, byte 1 progress in percent, byte 2
 * local magnetic error in percent. The status codes are listed in MagneticCalibration (0 not
 * completed, 1-3 completed, 4 stabilising, 5-6 in progress, 7 and up errors).
 */
public class ANPacket191
{
    public static final int LENGTH = 3;

    public int magnetic_calibration_status;
    public int magneticCalibrationProgress;
    public int localMagneticError;

    public ANPacket191(ANPacket packet)
    {
        magnetic_calibration_status = packet.data[0] & 0xff;
        magneticCalibrationProgress = packet.data[1] & 0xff;
        localMagneticError = packet.data[2] & 0xff;
    }
}
