package com.nordania.anPackets;

import java.util.Arrays;

/**
 * Extended device information packet.
 * Data in the first 28 bytes of packet
 * @param softwareVersion [     Software Version     ]
 * @param deviceID [         Device ID     ]
 * @param hardwareRevision [      Hardware Revision     ]
 * @param serialNumber<br>[serial number] represented as array {@link Long}{@code [3]} <br>
 * <pre>{@code
 *  serialNumber[0] = Serial Number[0] 
 *  serialNumber[1] = Serial Number[1] 
 *  serialNumber[2] = Serial Number[2] 
 * }</pre>
 *     
 * @param deviceSubType [     Device Subtype     <br>
                 See {@link #DEVICE_SUBTYPE_ID_UNKNOWN},
				              {@link #DEVICE_SUBTYPE_ID_CERTUS},
				              {@link #DEVICE_SUBTYPE_ID_CERTUS_EVO},
				              {@link #DEVICE_SUBTYPE_ID_CERTUS_OEM},
				              {@link #DEVICE_SUBTYPE_ID_CERTUS_EVO_OEM},
				              {@link #DEVICE_SUBTYPE_ID_CERTUS_MINI},
				              {@link #DEVICE_SUBTYPE_ID_CERTUS_MINI_OEM},
				              {@link #DEVICE_SUBTYPE_ID_BOREAS_ACC_15G_V1},
				              {@link #DEVICE_SUBTYPE_ID_BOREAS_ACC_15G_V2},
				              {@link #DEVICE_SUBTYPE_ID_BOREAS_ACC_30G} <br>
 */

public class ANPacket13 extends ANPacket3 {
    public long deviceSubType;
    /** [{@link #deviceSubType} values for unknown device subtype] */
    public static final int DEVICE_SUBTYPE_ID_UNKNOWN = 255;
    /** [{@link #deviceSubType} values for Certus devices No subtype] */
    public static final int DEVICE_SUBTYPE_ID_CERTUS = 0;
    /** [{@link #deviceSubType} values for Certus devices Evolution subtype] */
    public static final int DEVICE_SUBTYPE_ID_CERTUS_EVO = 1;
    /** [{@link #deviceSubType} values for Certus devices OEM subtype] */
    public static final int DEVICE_SUBTYPE_ID_CERTUS_OEM = 2;
    /** [{@link #deviceSubType} values for Certus devices Evolution OEM subtype] */
    public static final int DEVICE_SUBTYPE_ID_CERTUS_EVO_OEM = 3;
    /** [{@link #deviceSubType} values for Certus Mini devices No subtype] */
    public static final int DEVICE_SUBTYPE_ID_CERTUS_MINI = 0;
    /** [{@link #deviceSubType} values for Certus Mini devices OEM subtype] */
    public static final int DEVICE_SUBTYPE_ID_CERTUS_MINI_OEM = 2;
    /** [{@link #deviceSubType} values for Boreas accelerometers 15G v1] */
    public static final int DEVICE_SUBTYPE_ID_BOREAS_ACC_15G_V1 = 0;
    /** [{@link #deviceSubType} values for Boreas accelerometers 15G v2] */
    public static final int DEVICE_SUBTYPE_ID_BOREAS_ACC_15G_V2 = 1;
    /** [{@link #deviceSubType} values for Boreas accelerometers 30G ] */
    public static final int DEVICE_SUBTYPE_ID_BOREAS_ACC_30G    = 2;
    
    /**[size of {@link ANPacket13} instances] */
    public static final int LENGTH = 36;
    
    /**[constructor for defaults.] */
    public ANPacket13() {
        softwareVersion = 0;
        deviceID = 0;
        hardwareRevision = 0;
        serialNumber = new long[3];
        serialNumber[0] = 0;
        serialNumber[1] = 0;
        serialNumber[2] = 0;
        
        // 0xFF equals DEVICE_SUBTYPE_ID_UNKNOWN, so a default object reports an unknown subtype
        // rather than subtype 0.
        deviceSubType = 0xFF;
    }
    
    /**[Create {@link ANPacket13} objects from binary data in an {@link ANPacket}.]
     * @param user [packet to unpack (length {@value #LENGTH})]
     * @throws ArrayIndexOutOfBoundsException [if the packet data is too short to hold the fields read]
     */
    public ANPacket13(ANPacket user) {
        // Seven unsigned 32-bit fields at offsets 0, 4, ..., 24 fill bytes 0-27; anything from
        // byte 28 up to LENGTH is not read.
        softwareVersion  = TypeConversion.bytesToUInt32(user.data,  0);
        deviceID         = TypeConversion.bytesToUInt32(user.data,  4);
        hardwareRevision = TypeConversion.bytesToUInt32(user.data,  8);
        serialNumber    = new long[3];
        serialNumber[0] = TypeConversion.bytesToUInt32(user.data, 12);
        serialNumber[1] = TypeConversion.bytesToUInt32(user.data, 16);
        serialNumber[2] = TypeConversion.bytesToUInt32(user.data, 20);

        // Held as a long so the full unsigned 32-bit range fits.
        deviceSubType    = TypeConversion.bytesToUInt32(user.data, 24);
    }
    
    /**[Device ID description, with the subtype appended for some devices.]
     */
    @Override
    public String deviceIdString() {
        String dStr = super.deviceIdString();
        String stStr = subTypeString();
        // An empty subtype string means no suffix, so the description stays unchanged.
        if (!stStr.isEmpty()) {
            // device IDs whose description includes the subtype
            switch ((int)this.deviceID) {
            case 26:
            case 49:
            case 50:
            case 51:
                dStr += " " + stStr;
                break;
            }
        }
        return dStr;
    }

    /**[Details of device SubType.]
     */
    public String subTypeString() {
        // Casting to int keeps the low 32 bits; a subtype above Integer.MAX_VALUE turns negative,
        // matches no case and yields an empty string.
        return subTypeString((int)this.deviceID, (int)this.deviceSubType);
    }
    /**
     * Subtype numbers are reused across device families (0 and 2 each stand for several subtypes),
     * so the device ID is switched on first and the subtype is only read within it. Unlisted IDs
     * or subtypes return an empty string, as does subtype 0 for ID 26.
     */
    public static String subTypeString(int dID, int subType) {
        String desc = "";
        switch (dID) {
            case 26:
                switch (subType) {
                case ANPacket13.DEVICE_SUBTYPE_ID_CERTUS_EVO:
                    desc = "Evo";
                    break;
                case ANPacket13.DEVICE_SUBTYPE_ID_CERTUS_OEM:
                    desc = "OEM";
                    break;
                case ANPacket13.DEVICE_SUBTYPE_ID_CERTUS_EVO_OEM:
                    desc = "Evo OEM";
                    break;
                }
                break;
            case 28:
            case 41:
            case 43:
            case 44:
                switch (subType) {
                case ANPacket13.DEVICE_SUBTYPE_ID_BOREAS_ACC_15G_V1:
                    desc = "15G v1 Accelerometer";
                    break;
                case ANPacket13.DEVICE_SUBTYPE_ID_BOREAS_ACC_15G_V2:
                    desc = "15G v2 Accelerometer";
                    break;
                case ANPacket13.DEVICE_SUBTYPE_ID_BOREAS_ACC_30G:
                    desc = "30G Accelerometer";
                    break;
                }
                break;
            case 49:
            case 50:
            case 51:
                switch (subType) {
                case ANPacket13.DEVICE_SUBTYPE_ID_CERTUS_MINI_OEM:
                    desc = "OEM";
                    break;
                }
                break;
        }
        return desc;
    }

    /**[check equality of device information.] */
    @Override
    public boolean equals(Object rhs) {
        // Two packets are equal only if every field matches; serial numbers are compared element
        // by element, not by array identity.
        if (rhs == this) return true;
		if (!(rhs instanceof ANPacket13)) return false;
        final ANPacket13 o = (ANPacket13) rhs;
        if (softwareVersion                != o.softwareVersion                ) return false;
        if (deviceID                       != o.deviceID                       ) return false;
        if (hardwareRevision               != o.hardwareRevision               ) return false;
        if (deviceSubType                  != o.deviceSubType                  ) return false;
        return Arrays.equals( this.serialNumber, o.serialNumber);
    }
}
