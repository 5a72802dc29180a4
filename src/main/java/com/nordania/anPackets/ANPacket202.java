package com.nordania.anPackets;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IP data ports, packet 202, 30 bytes: bytes 0-1 reserved, then four ports of 7 bytes at 2, 9, 16
 * and 23, each an IPv4 address, a 16-bit TCP/UDP port and a mode byte. The address byte order
 * follows the device, as in ANPacket11.
 */
public class ANPacket202
{
    public static final int LENGTH = 30;
    public static final int PORT_COUNT = 4;
    /** The port a default configuration gives data port 1, which the program connects to. */
    public static final int DEFAULT_TCP_UDP_PORT = 16718;

    /** Indexed by mode code; codes past the end read as "Unknown". */
    public static final String[] MODE_STRINGS = {"None", "TCP Client", "TCP Server", "UDP Client", "UDP Server"};
    public static final int MODE_NONE = 0;
    public static final int MODE_TCP_SERVER = 2;

    public static class Ports
    {
        public InetAddress ipAddress;
        public int tcpUdpPort;
        public int mode;
    }

    private int deviceId;
    public Ports[] dataPorts = new Ports[PORT_COUNT];

    /** A default configuration: data port 1 a TCP server on DEFAULT_TCP_UDP_PORT, the others off. */
    public ANPacket202(int deviceId)
    {
        this.deviceId = deviceId;
        for (int i = 0; i < PORT_COUNT; i++)
        {
            dataPorts[i] = new Ports();
            try
            {
                dataPorts[i].ipAddress = InetAddress.getByName("0.0.0.0");
            }
            catch (UnknownHostException e)
            {
                e.printStackTrace();
            }
            dataPorts[i].mode = MODE_NONE;
        }
        dataPorts[0].tcpUdpPort = DEFAULT_TCP_UDP_PORT;
        dataPorts[0].mode = MODE_TCP_SERVER;
    }

    public ANPacket202(ANPacket packet, int deviceId)
    {
        this.deviceId = deviceId;
        for (int i = 0; i < PORT_COUNT; i++)
        {
            int offset = 2 + 7 * i;
            dataPorts[i] = new Ports();
            try
            {
                dataPorts[i].ipAddress = ANPacket11.bytestoInetAddress(packet.data, offset, deviceId);
            }
            catch (UnknownHostException e)
            {
                e.printStackTrace();
            }
            dataPorts[i].tcpUdpPort = TypeConversion.bytesToUInt16(packet.data, offset + 4);
            dataPorts[i].mode = packet.data[offset + 6] & 0xff;
        }
    }

    public ANPacket toANPacket()
    {
        ANPacket packet = new ANPacket(LENGTH, 202);
        for (int i = 0; i < PORT_COUNT; i++)
        {
            int offset = 2 + 7 * i;
            ANPacket11.iNetAddresstoBytes(dataPorts[i].ipAddress, packet.data, offset, deviceId);
            TypeConversion.int16ToBytes(packet.data, offset + 4, dataPorts[i].tcpUdpPort);
            packet.data[offset + 6] = (byte) dataPorts[i].mode;
        }
        return packet;
    }

    public static String modeToString(int mode)
    {
        if (mode >= 0 && mode < MODE_STRINGS.length)
            return MODE_STRINGS[mode];
        return "Unknown";
    }
}
