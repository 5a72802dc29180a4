/*
 * ANPacket carries one protocol packet as an ID plus a zero-filled data buffer whose encoded size
 * is given by a separate length. The typed packet classes read their fields out of data by byte
 * offset and build fresh instances through this constructor when they encode. getName turns an ID
 * into the protocol's name and falls back to "Packet ID n" for IDs it does not name. The static
 * initializer uses that fallback text to derive configPacketDesciptorsMap from the switch, so
 * naming a new configuration ID in getName also adds it to the map.
 */
package com.nordania.anPackets;

/**
 * One packet of the device protocol: its ID and its data. The data is allocated zero-filled at the
 * given length; {@link #length} may later be set shorter than {@code data.length}, and only
 * {@code length} bytes are then encoded.
 */
public class ANPacket
{
    public int id;
    /**
     * The decoders treat this as the end of the payload. ANPacket10 copies only up to length, and
     * ANPacket20 reads depth and altitude only when length is at least 108.
     */
    public int length;
    public byte[] data;

    /**
     * Length comes first and the ID second, as in new ANPacket(LENGTH, 185).
     */
    public ANPacket(int length, int id)
    {
        this.id = id;
        this.length = length;
        // The buffer starts zero-filled, so any reserved byte an encoder leaves unwritten goes out
        // as 0.
        data = new byte[length];
    }

    /**
     * The name of a packet ID as the protocol gives it. IDs with no name here read as
     * "Packet ID n".
     */
    public static String getName(int id)
    {
        // IDs with no case, such as 12, 56 or 183, fall through to the default.
        switch (id)
        {
            case 0: return "Acknowledge";
            case 1: return "Request";
            case 2: return "Boot Mode";
            case 3: return "Device Information";
            case 4: return "Restore Factory Settings";
            case 5: return "Reset";
            case 6: return "Print";
            case 7: return "File Transfer Request";
            case 8: return "File Transfer Acknowledge";
            case 9: return "File Transfer";
            case 10: return "Serial Port Passthrough";
            case 11: return "IP Configuration";
            case 13: return "Extended Device Information";
            case 14: return "Subcomponent Information";
            case 20: return "System State";
            case 21: return "Unix Time";
            case 22: return "Formatted Time";
            case 23: return "Status";
            case 24: return "Position Standard Deviation";
            case 25: return "Velocity Standard Deviation";
            case 26: return "Euler Orientation Standard Deviation";
            case 27: return "Quaternion Orientation Standard Deviation";
            case 28: return "Raw Sensors";
            case 29: return "Raw GNSS";
            case 30: return "Satellites";
            case 31: return "Detailed Satellites";
            case 32: return "Geodetic Position";
            case 33: return "ECEF Position";
            case 34: return "UTM Position";
            case 35: return "NED Velocity";
            case 36: return "Body Velocity";
            case 37: return "Acceleration";
            case 38: return "Body Acceleration";
            case 39: return "Euler Orientation";
            case 40: return "Quaternion Orientation";
            case 41: return "DCM Orientation";
            case 42: return "Angular Velocity";
            case 43: return "Angular Acceleration";
            case 44: return "External Position & Velocity";
            case 45: return "External Position";
            case 46: return "External Velocity";
            case 47: return "External Body Velocity";
            case 48: return "External Heading";
            case 49: return "Running Time";
            case 50: return "Local Magnetic Field";
            case 51: return "Odometer State";
            case 52: return "External Time";
            case 53: return "External Depth";
            case 54: return "Geoid Height";
            case 55: return "RTCM Corrections";
            case 57: return "Wind";
            case 58: return "Heave";
            case 60: return "Raw Satellite Data";
            case 61: return "Raw Satellite Ephemeris";
            case 67: return "External Odometer";
            case 68: return "External Air Data";
            case 69: return "GNSS Receiver Information";
            case 70: return "Raw DVL Data";
            case 71: return "North Seeking Status";
            case 72: return "Gimbal State";
            case 73: return "Automotive";
            case 74: return "Raw FOG";
            case 75: return "External Magnetometers";
            case 77: return "Basestation";
            case 79: return "Debug";
            case 80: return "Zero Angular Velocity";
            case 82: return "Resource Sample";
            case 83: return "Extended Satellites Summary";
            case 84: return "Extended Satellites";
            case 85: return "Sensor Temperatures";
            case 86: return "Dynamic Information";
            case 89: return "Vessel Motion";
            case 90: return "Aiding Status";
            case 178: return "FOG Status";
            case 180: return "Packet Timer Period";
            case 181: return "Packet Periods";
            case 182: return "Baud Rates";
            case 184: return "Sensor Ranges";
            case 185: return "Installation Alignment";
            case 186: return "Filter Options";
            case 188: return "GPIO Configuration";
            case 189: return "Magnetic Calibration Values";
            case 190: return "Magnetic Calibration Configuration";
            case 191: return "Magnetic Calibration Status";
            case 192: return "Odometer Configuration";
            case 193: return "Set Zero Orientation Alignment";
            case 194: return "Reference Point Offsets";
            case 195: return "GPIO Output Configuration";
            case 196: return "Dual Antenna Configuration";
            case 197: return "GNSS Configuration";
            case 199: return "Gimbal Configuration";
            case 202: return "IP Dataports Configuration";
            case 203: return "CAN Configuration";
            case 204: return "Device Name";
            // The static block below compares against this exact text to tell named IDs from
            // unnamed ones.
            default: return "Packet ID " + id;
        }
    }

    /**
     * The named configuration packets (IDs 180 and up) in ID order, ID to name.
     */
    public static final java.util.Map<Integer, String> configPacketDesciptorsMap = new java.util.TreeMap<>();
    /**
     * Field and static initializers run in textual order, so the map declared above already exists
     * when this block fills it. If the block came before that declaration, the put calls would hit
     * null.
     */
    static
    {
        // The scan covers 180 to 255, the configuration range up to the largest value an unsigned
        // byte can hold. Names below 180 never reach the map.
        for (int id = 180; id < 256; id++)
        {
            // For example, getName(183) returns "Packet ID 183" and is skipped. getName(185)
            // returns "Installation Alignment", which is stored under 185, and the TreeMap keeps
            // the entries sorted by ID.
            if (!getName(id).equals("Packet ID " + id)) configPacketDesciptorsMap.put(id, getName(id));
        }
    }
}
