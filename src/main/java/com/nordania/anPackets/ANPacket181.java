package com.nordania.anPackets;

/**[ANPacket181 - Set packet timer periods.
 * [Packet] ID #181 </br>
 * Configures the periods at which data packets are broadcast. </br>
 *
 * @param permanent        [Permanent - a boolean spec]
 * @param portSpecified    [whether a port is selected]
 * @param port             [Port Selection 0 = {@value #PORT_DATAPORT1_PRIMARY}, 
 *                          1 = {@value #PORT_DATAPORT2_SECONDARY},
 *                          2 = {@value #PORT_DATAPORT3}, 
 *                          3 = {@value #PORT_DATAPORT4}]
 * @param clearExistingPacketPeriods [Existing Packet Configurations are Cleared,<br>
 *                          indicates if previous settings should be kept or cleared]
 * @param packetID [IDs of the packets to set periods for]
 * @param packetPeriod [period for each packet in {@code packetID}]
 */
public class ANPacket181 {
    public boolean permanent;
    public boolean portSpecified;
    public int port;
    public static final int MAXIMUM_PACKET_PERIODS = 50;
    public boolean clearExistingPacketPeriods;
    public int[] packetID;
    public long[] packetPeriod;
    
    /**[constants for port selection values] */
    public static final int PORT_DATAPORT1_PRIMARY = 0;
    /**[constants for port selection values] */
    public static final int PORT_DATAPORT2_SECONDARY = 1;
    /**[constants for port selection values] */
    public static final int PORT_DATAPORT3 = 2;
    /**[constants for port selection values] */
    public static final int PORT_DATAPORT4 = 3;
    
    /**[Initialise from known arguments] */
    public ANPacket181(boolean permanent, boolean clearExistingPacketPeriods, int[] packetID,
            long[] packetPeriod) {
        this.permanent                  = permanent;
        this.clearExistingPacketPeriods = clearExistingPacketPeriods;
        // The arrays are stored as given, not copied; portSpecified stays false and port stays 0.
        this.packetID                   = packetID;
        this.packetPeriod               = packetPeriod;
    }
    
    /**[Create {@link ANPacket181} objects from binary data in an {@link ANPacket}.]
     * @param user [packet to unpack (2 header bytes followed by 5 bytes per packet period)]
     * @throws ArrayIndexOutOfBoundsException [if the packet data is shorter than its length]
     */
    public ANPacket181(ANPacket user) {
        // Byte 0 holds flags: bit 0 is permanent, bit 4 is port specified, and bits 1-3 are the
        // port number (0-7).
        permanent = (user.data[0] & 0x1) > 0;
        portSpecified = (user.data[0] & 0x10) > 0;
        if (portSpecified) {
            // The shift sign-extends the byte, but the 0x7 mask keeps only bits 1-3.
            port = (user.data[0] >> 1) & 0x7;
        } else {
            port = PORT_DATAPORT1_PRIMARY;
        }
        clearExistingPacketPeriods = user.data[1] != 0;
        // Each entry is 5 bytes (1 ID and a 4-byte period) after the 2 header bytes, and a
        // trailing partial entry is dropped. A length of 17 gives 3 entries.
        packetID     = new int[(user.length-2)/5];
        packetPeriod = new long[packetID.length];
        int i = 2;
        for (int j = 0; j < packetID.length; j++) {
            packetID[j] = (user.data[i]) & 0xff;
            packetPeriod[j] = TypeConversion.bytesToUInt32(user.data, i+1);
            i+=5;
        }
    }
    
    /**[Return an {@link com.nordania.anPackets.ANPacket}.]
     */
    public ANPacket toANPacket() 
            throws IndexOutOfBoundsException {
        // packetPeriod must be at least as long as packetID, or the loop throws
        // ArrayIndexOutOfBoundsException.
        ANPacket user = new ANPacket(2 + 5*packetID.length, 181);
        user.data[0] = (byte)(permanent?1:0);
        user.data[0] |= (portSpecified?(1<<4):0);
        if (portSpecified) {
            // Port values above 7 lose their high bits to the 0xe mask.
            user.data[0] |= (port<<1) & 0xe;
        }
        user.data[1] = (byte)(clearExistingPacketPeriods?1:0);
        int i = 2;
        for (int j = 0; j < packetID.length; j++) {
            if (packetID[j] < 0) throw new IndexOutOfBoundsException();
            // IDs above 255 are cut to their low byte.
            user.data[i] = (byte)(packetID[j] & 0xff);
            // The int cast keeps the low 32 bits, so periods up to 0xFFFFFFFF still encode
            // exactly.
            TypeConversion.int32ToBytes(user.data, i+1, (int)packetPeriod[j]);
            i+=5;
        }
        return user;
    }
    
    public String portDescription() {
        String descr = "Unspecified";
        if (portSpecified) {
            switch (port) {
            case PORT_DATAPORT1_PRIMARY:
                descr = "DataPort1/Primary";
                break;
            case PORT_DATAPORT2_SECONDARY:
                descr = "DataPort2/Secondary";
                break;
            case PORT_DATAPORT3:
                descr = "DataPort3";
                break;
            case PORT_DATAPORT4:
                descr = "DataPort4";
                break;
            default:
                descr = "Unknown ("+port+")";
                break;
            }
        }
        return descr;
    }
}
