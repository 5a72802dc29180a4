package com.nordania.anPackets;

/**
 * CAN settings, packet 203, 11 bytes: byte 0 permanent flag, byte 1 enabled, bytes 2-5 the baud
 * rate, byte 6 the protocol (an index into CAN_PROTOCOL_STRINGS), bytes 7-10 reserved.
 */
public class ANPacket203
{
    public static final int LENGTH = 11;

    public static final String[] CAN_PROTOCOL_STRINGS = {"CANopen", "J1939", "NMEA 2000"};
    /** Decimal strings, parsed back with Long.parseLong when saving. */
    public static final String[] CAN_BAUD_RATES = {"10000", "20000", "50000", "100000", "125000", "250000", "500000", "1000000"};

    public byte permanent;
    public boolean enabled;
    public long baudrate;
    public int canProtocol;

    public ANPacket203() {}

    public ANPacket203(ANPacket packet)
    {
        permanent = packet.data[0];
        enabled = packet.data[1] != 0;
        baudrate = TypeConversion.bytesToUInt32(packet.data, 2);
        canProtocol = packet.data[6] & 0xff;
    }

    public ANPacket toANPacket()
    {
        ANPacket packet = new ANPacket(LENGTH, 203);
        packet.data[0] = permanent;
        packet.data[1] = (byte) (enabled ? 1 : 0);
        TypeConversion.uint32ToBytes(packet.data, 2, baudrate);
        packet.data[6] = (byte) canProtocol;
        return packet;
    }
}
