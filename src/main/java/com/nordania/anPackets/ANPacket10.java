package com.nordania.anPackets;

import java.util.Arrays;

/**
 * Serial port passthrough, packet 10: the route at 0, then the bytes carried. Routes 1-4 are the
 * GPIO and auxiliary port passthrough and emulation routes; 5 and 6 reach the two GNSS receivers.
 */
public class ANPacket10
{
    public int passThroughRoute;
    public byte[] passThroughData;

    public ANPacket10(ANPacket packet)
    {
        passThroughRoute = packet.data[0] & 0xff;
        passThroughData = Arrays.copyOfRange(packet.data, 1, packet.length);
    }

    public ANPacket10(int route, byte[] data)
    {
        passThroughRoute = route;
        passThroughData = data;
    }

    public ANPacket toANPacket()
    {
        ANPacket packet = new ANPacket(1 + passThroughData.length, 10);
        packet.data[0] = (byte) passThroughRoute;
        System.arraycopy(passThroughData, 0, packet.data, 1, passThroughData.length);
        return packet;
    }
}
