/*
 * Holds the vehicle type and the sensor and feature switches of packet 186, decoding them from an
 * ANPacket payload and encoding them back with toANPacket. Each setting occupies one byte at a
 * fixed offset from 0 to 10 in both directions, so the constructor and toANPacket must keep the
 * same order. vehicleTypeText maps the stored type code to a display label.
 */
package com.nordania.anPackets;

public class ANPacket186
{
    public static final int LENGTH = 17;
    public static final int VEHICLE_TYPE_UNCONSTRAINED = 0;
    public static final int VEHICLE_TYPE_BICYCLE_OR_MOTORCYCLE = 1;
    public static final int VEHICLE_TYPE_CAR = 2;
    public static final int VEHICLE_TYPE_HOVERCRAFT = 3;
    public static final int VEHICLE_TYPE_SUBMARINE = 4;
    public static final int VEHICLE_TYPE_3D_UNDERWATER_VEHICLE = 5;
    public static final int VEHICLE_TYPE_FIXED_WING_PLANE = 6;
    public static final int VEHICLE_TYPE_3D_AIRCRAFT = 7;
    public static final int VEHICLE_TYPE_HUMAN = 8;
    public static final int VEHICLE_TYPE_BOAT = 9;
    public static final int VEHICLE_TYPE_LARGE_SHIP = 10;
    public static final int VEHICLE_TYPE_STATIONARY = 11;
    public static final int VEHICLE_TYPE_STUNT_PLANE = 12;
    public static final int VEHICLE_TYPE_RACE_CAR = 13;
    public static final int VEHICLE_TYPE_TRAIN = 14;
    /**
     * Upper bound checked by toANPacket. It equals the last defined code, so adding a type means
     * raising it too.
     */
    public static final int VEHICLE_TYPE_MAXIMUM = 14;

    public boolean permanent;
    /**
     * One of the VEHICLE_TYPE_ codes. Decoding can yield any value from 0 to 255, and
     * vehicleTypeText reports anything above 14 as Unknown.
     */
    public int vehicleType;
    public boolean internalGNSSEnabled;
    public boolean magnetometersEnabled;
    public boolean atmosphericAltitudeEnabled;
    public boolean velocityHeadingEnabled;
    public boolean reversingDetectionEnabled;
    public boolean motionAnalysisEnabled;
    public boolean automaticMagneticCalibrationEnabled;
    public boolean disableDualAntennaHeading;
    public boolean disableNavigation;

    public ANPacket186() {}

    public ANPacket186(ANPacket packet)
    {
        // Each flag byte counts as true when nonzero, so 0x02 decodes the same as 0x01, while
        // encoding writes only 0 or 1.
        permanent = packet.data[0] != 0;
        // Masked with 0xff so that a byte such as 0xC8 reads as 200 rather than -56.
        vehicleType = packet.data[1] & 0xff;
        internalGNSSEnabled = packet.data[2] != 0;
        magnetometersEnabled = packet.data[3] != 0;
        atmosphericAltitudeEnabled = packet.data[4] != 0;
        velocityHeadingEnabled = packet.data[5] != 0;
        reversingDetectionEnabled = packet.data[6] != 0;
        motionAnalysisEnabled = packet.data[7] != 0;
        automaticMagneticCalibrationEnabled = packet.data[8] != 0;
        disableDualAntennaHeading = packet.data[9] != 0;
        disableNavigation = packet.data[10] != 0;
    }

    public ANPacket toANPacket() throws IndexOutOfBoundsException
    {
        ANPacket packet = new ANPacket(LENGTH, 186);
        packet.data[0] = (byte)(permanent ? 1 : 0);
        // Rejects codes outside 0 to 14 before anything is written to byte 1, because the byte
        // cast would otherwise wrap them silently; for example, 256 would become 0.
        if (vehicleType < 0 || vehicleType > VEHICLE_TYPE_MAXIMUM)
            throw new IndexOutOfBoundsException();
        packet.data[1] = (byte)vehicleType;
        packet.data[2] = (byte)(internalGNSSEnabled ? 1 : 0);
        packet.data[3] = (byte)(magnetometersEnabled ? 1 : 0);
        packet.data[4] = (byte)(atmosphericAltitudeEnabled ? 1 : 0);
        packet.data[5] = (byte)(velocityHeadingEnabled ? 1 : 0);
        packet.data[6] = (byte)(reversingDetectionEnabled ? 1 : 0);
        packet.data[7] = (byte)(motionAnalysisEnabled ? 1 : 0);
        packet.data[8] = (byte)(automaticMagneticCalibrationEnabled ? 1 : 0);
        packet.data[9] = (byte)(disableDualAntennaHeading ? 1 : 0);
        packet.data[10] = (byte)(disableNavigation ? 1 : 0);
        // Bytes 11 to 16 carry no fields and are written as zero.
        for (int i = 11; i < LENGTH; i++)
            packet.data[i] = 0;

        return packet;
    }

    public String vehicleTypeText()
    {
        // Some labels differ from the constant names; for example, UNCONSTRAINED shows as
        // Unlimited and BICYCLE_OR_MOTORCYCLE shows as Bicycle.
        switch (vehicleType)
        {
            case VEHICLE_TYPE_UNCONSTRAINED:
                return "Unlimited";
            case VEHICLE_TYPE_BICYCLE_OR_MOTORCYCLE:
                return "Bicycle";
            case VEHICLE_TYPE_CAR:
                return "Car";
            case VEHICLE_TYPE_HOVERCRAFT:
                return "Hovercraft";
            case VEHICLE_TYPE_SUBMARINE:
                return "Submarine";
            case VEHICLE_TYPE_3D_UNDERWATER_VEHICLE:
                return "3D Underwater Vehicle";
            case VEHICLE_TYPE_FIXED_WING_PLANE:
                return "Fixed Wing Plane";
            case VEHICLE_TYPE_3D_AIRCRAFT:
                return "3D Aircraft";
            case VEHICLE_TYPE_HUMAN:
                return "Human";
            case VEHICLE_TYPE_BOAT:
                return "Boat";
            case VEHICLE_TYPE_LARGE_SHIP:
                return "Large Ship";
            case VEHICLE_TYPE_STATIONARY:
                return "Stationary";
            case VEHICLE_TYPE_STUNT_PLANE:
                return "Stunt Plane";
            case VEHICLE_TYPE_RACE_CAR:
                return "Race Car";
            case VEHICLE_TYPE_TRAIN:
                return "Train";
            default:
                return "Unknown";
        }
    }
}
