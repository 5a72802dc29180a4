package com.nordania.anPackets;

import java.nio.charset.StandardCharsets;

/**
 * Device name, packet 204: byte 0 permanent flag, then the name from offset 1, zero-padded to at
 * least 64 bytes. A longer packet may carry a longer name; a zero byte ends it.
 */
public class ANPacket204
{
    public static final int LENGTH = 65;
    public static final int NAME_LENGTH = LENGTH - 1;

    public boolean permanent = true;
    private String deviceName = "";

    public ANPacket204() {}

    public ANPacket204(ANPacket packet)
    {
        permanent = packet.data[0] != 0;
        int end = 1;
        while (end < packet.length && packet.data[end] != 0)
            end++;
        deviceName = new String(packet.data, 1, end - 1, StandardCharsets.UTF_8);
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    /** Names longer than NAME_LENGTH bytes are cut to fit. */
    public ANPacket toANPacket()
    {
        ANPacket packet = new ANPacket(LENGTH, 204);
        packet.data[0] = (byte) (permanent ? 1 : 0);
        byte[] name = deviceName.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(name, 0, packet.data, 1, Math.min(name.length, NAME_LENGTH));
        return packet;
    }
}
