package com.nordania.anPackets;

/**
 * File transfer acknowledge, packet 8: unique ID at 0-3, the file offset the device wants next at
 * 4-7 and the response code at 8.
 */
public class ANPacket8
{
    public static final int LENGTH = 9;

    public int uniqueId;
    public long dataIndex;
    public int responseCode;

    public ANPacket8(ANPacket packet)
    {
        uniqueId = TypeConversion.bytesToInt32(packet.data, 0);
        dataIndex = TypeConversion.bytesToUInt32(packet.data, 4);
        responseCode = packet.data[8] & 0xff;
    }

    /** The name of the response code; a code with no name reads as its number. */
    public String getResponseString()
    {
        switch (responseCode)
        {
            case 0x00: return "Completed Successfully";
            case 0x01: return "Ready";
            case 0x02: return "Index Mismatch";
            case 0x40: return "Refused";
            case 0x41: return "Bad Metadata";
            case 0x42: return "Timeout";
            case 0x43: return "Retry Error";
            case 0x44: return "Storage Error";
            case 0x45: return "Data Invalid";
            case 0x46: return "Packet Length Invalid";
            case 0x47: return "Total Size Invalid";
            case 0x48: return "Overflow Error";
            case 0x49: return "Busy";
            case 0x4a: return "Cancelled";
            case 0x4b: return "Incorrect Device";
            case 0x80: return "File Not Found";
            case 0x81: return "Access Denied";
            default: return String.valueOf(responseCode);
        }
    }
}
