/*
 * Decodes a 24-byte status packet into sled health flags, a FOG streamer error count and last
 * status, and an error count and last status for each of three axes. It also turns those status
 * codes into readable text. The constructor fills every field once. The two string methods only
 * read the stored codes and map them through the constants declared here, so a new code needs both
 * a constant and a switch case.
 */
package com.nordania.anPackets;

public class ANPacket178 {
    /** LENGTH (24) Bytes */
    public static final int LENGTH = 24;

    public boolean sledTempGood;
    public boolean sledMPDGood;
    public boolean sledITECGood;

    public long streamerErrorCount;
    public int streamerLastStatus;

    /**
     * Each array has three entries, indexed 0 to 2 by axis and filled in the constructor.
     */
    public long axisErrorCount[];
    public int axisLastStatus[];
    
    /** No failure */
    public static final int FOG_STREAMER_STATUS_NO_FAILURE       = 0;

    /** SPI Overrun */
    public static final int FOG_STREAMER_STATUS_SPI_OVERRUN      = 1;

    /** DMA Underrun */
    public static final int FOG_STREAMER_STATUS_DMA_UNDERRUN     = 2;

    /** Checksum failed to match */
    public static final int FOG_STREAMER_STATUS_CHECKSUM_MISMATCH= 3;

    /** Version mismatch */
    public static final int FOG_STREAMER_STATUS_VERSION_MISMATCH = 4;

    /** SYNC Word invalid */
    public static final int FOG_STREAMER_STATUS_SYNC_WORD_WRONG  = 5;

    /** Sequence error */
    public static final int FOG_STREAMER_STATUS_SEQUENCE_ERROR   = 6;

    /** No failure */
    public static final int FOG_AXIS_STATUS_NO_FAILURE           = 0;

    /** Sync error */
    public static final int FOG_AXIS_STATUS_SYNC_ERROR           = 1;
    public static final int FOG_AXIS_STATUS_POSITIVE_OVERRANGE   = 2;
    public static final int FOG_AXIS_STATUS_NEGATIVE_OVERRANGE   = 3;

    /** Range fault */
    public static final int FOG_AXIS_STATUS_RANGE_FAULT          = 4;

    /** Hard fault */
    public static final int FOG_AXIS_STATUS_HARD_FAULT           = 5;

    /** No samples */
    public static final int FOG_AXIS_STATUS_NO_SAMPLES           = 6;

    /** Unspecified failure */
    public static final int FOG_AXIS_STATUS_UNSPECIFIED          = 7;

    public ANPacket178(ANPacket packet) {
        long flags = TypeConversion.bytesToUInt32(packet.data, 0);

        // A set bit marks a fault, so each flag is good when its bit is clear. For example, flags
        // 0x5 makes sledTempGood and sledITECGood false and sledMPDGood true.
        this.sledTempGood = ((flags & 1) == 0);
        this.sledMPDGood = ((flags & 2) == 0);
        this.sledITECGood = ((flags & 4) == 0);
        this.streamerErrorCount = TypeConversion.bytesToUInt32(packet.data, 4);
        // The byte is sign-extended, so a raw status above 127 becomes negative and maps to
        // UNKNOWN in streamerFailureString.
        this.streamerLastStatus = packet.data[8];
        
        this.axisErrorCount = new long[3];
        this.axisLastStatus = new int[3];
        
        // Each axis takes five bytes starting at offset 9: a four-byte count, then one status
        // byte. Axis 2 therefore uses bytes 19-23, and the record ends exactly at LENGTH.
        for (int i = 0; i < 3; i++) {
            this.axisErrorCount[i] = TypeConversion.bytesToUInt32(packet.data, 9 + 5 * i);
            this.axisLastStatus[i] = packet.data[13 + 5 * i];
        }
    }
    
    /**
     * Codes 0 to 6 have text; any other value gives UNKNOWN.
     */
    public String streamerFailureString() {
        switch (streamerLastStatus) {
            case FOG_STREAMER_STATUS_NO_FAILURE:
                return "No Failure";
            case FOG_STREAMER_STATUS_SPI_OVERRUN:
                return "SPI Overrun";
            case FOG_STREAMER_STATUS_DMA_UNDERRUN:
                return "DMA Underrun";
            case FOG_STREAMER_STATUS_CHECKSUM_MISMATCH:
                return "Checksum Mismatch";
            case FOG_STREAMER_STATUS_VERSION_MISMATCH:
                return "Version Mismatch";
            case FOG_STREAMER_STATUS_SYNC_WORD_WRONG:
                return "Sync Word Wrong";
            case FOG_STREAMER_STATUS_SEQUENCE_ERROR:
                return "Sequence Error";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * An axis outside 0-2 returns an empty string instead of indexing past the three-entry array.
     */
    public String axisFailureString(int axis) {
        if ((axis < 0) || (axis > 2)) { return ""; }
        
        switch (axisLastStatus[axis]) {
            case FOG_AXIS_STATUS_NO_FAILURE:
                return "No Failure";
            case FOG_AXIS_STATUS_SYNC_ERROR:
                return "Sync Error";
            case FOG_AXIS_STATUS_POSITIVE_OVERRANGE:
                return "Positive Overrange";
            case FOG_AXIS_STATUS_NEGATIVE_OVERRANGE:
                return "Negative Overrange";
            case FOG_AXIS_STATUS_RANGE_FAULT:
                return "Range Fault";
            case FOG_AXIS_STATUS_HARD_FAULT:
                return "Hard Fault";
            case FOG_AXIS_STATUS_NO_SAMPLES:
                return "No Samples";
            case FOG_AXIS_STATUS_UNSPECIFIED:
                return "Unspecified failure";
            default:
                return "UNKNOWN";
        }
    }
}
