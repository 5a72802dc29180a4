package com.nordania.anPackets;

/**
 * [ANPacket0 - data in an ACKNOWLEDGE packet.]
 * @param packetIdBeingAcknowledged [Packet ID being Acknowledged]
 * @param CRCofPacketBeingAcknowledged [CRC of Packet being Acknowledged]
 * @param acknowledgeResult [Acknowledge Result]
 */
public class ANPacket0 {
    public int packetIdBeingAcknowledged;
    public int CRCofPacketBeingAcknowledged;
    public int acknowledgeResult;
    
    //ack result constants
    
    /**[packet was successfully received, CRC is correct] */
    public static final int ACKNOWLEDGE_SUCCESS                                =  0;
    /**[CRC does not match] */
    public static final int ACKNOWLEDGE_FAILURE_CRC_ERROR                      =  1;
    /**[packet size is incorrect] */
    public static final int ACKNOWLEDGE_FAILURE_PACKET_SIZE_INCORRECT          =  2;
    /**[one or more of the values that has been set is invalid] */
    public static final int ACKNOWLEDGE_FAILURE_VALUES_OUTSIDE_OF_VALID_RANGES =  3;
    /**[the flash memory reported an error operation] */
    public static final int ACKNOWLEDGE_FAILURE_SYSTEM_FLASH_MEMORY_FAILURE    =  4;
    /**[the system was not ready to receive the packet] */
    public static final int ACKNOWLEDGE_FAILURE_SYSTEM_NOT_READY               =  5;
    /**[unknown packet] */
    public static final int ACKNOWLEDGE_FAILURE_UNKNOWN_PACKET                 =  6;
    /**[packet cannot be used in current operating mode] */
    public static final int ACKNOWLEDGE_FAILURE_MODE                           =  7;
    
    /**[size of {@link ANPacket0} instances] */
    public static final int LENGTH = 4;
    
    /**[Create {@link ANPacket0} objects from binary data in an {@link ANPacket}.]
     * @param user [packet to unpack (length {@value #LENGTH})]
     * @throws ArrayIndexOutOfBoundsException [if the packet data is shorter than {@link ANPacket0#LENGTH}]
     */
    public ANPacket0 (ANPacket user) {
        // Layout is ID (1 byte), CRC (2 bytes), result (1 byte), giving LENGTH 4. The 0xff mask
        // turns the signed Java byte into 0..255, so an ID of 200 is not read as -56.
        packetIdBeingAcknowledged          = user.data[    0] & 0xff;
        // The CRC occupies bytes 1 and 2 and is read as an unsigned 16-bit value.
        CRCofPacketBeingAcknowledged       = TypeConversion.bytesToUInt16(user.data, 1);
        // Compare against the ACKNOWLEDGE_ constants; 0 means success.
        acknowledgeResult                  = user.data[    3] & 0xff;
    }
}
