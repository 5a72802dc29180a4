/*
 * Converts between a 30-byte network settings packet and editable fields: a permanent flag, a DHCP
 * flag, an automatic DNS flag and four IPv4 addresses. The decoding constructors read these fields
 * from an ANPacket's data, and the other constructors fill in defaults. toANPacket writes the
 * fields back at the same offsets. The optional targetDevice is fixed at construction and passed
 * to every address conversion, where it picks the byte order. A packet must therefore be encoded
 * with the same target it was decoded with for its addresses to round-trip.
 */
package com.nordania.anPackets;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ANPacket11 {
    public static final int LENGTH = 30;

    /**
     * Null means no specific device. Only the value 19 changes behaviour, both for the address
     * byte order and for the automaticDns default.
     */
    private Integer                 targetDevice;
    public boolean                  permanent;
    public boolean                  dhcpMode;
    public boolean                  automaticDns;
    public InetAddress              ipAddress;
    public InetAddress              netmask;
    public InetAddress              gateway;
    public InetAddress              dnsServer;

    /** Default Constructor for decoded packet */
    public ANPacket11(ANPacket packet) {
        this(packet, null);
    }

    /** Default Constructor for decoded packet */
    public ANPacket11(ANPacket packet, Integer targetDevice) {
        this.targetDevice = targetDevice;

        permanent = packet.data[0] != 0;
        // Byte 1 is a bit field: bit 0 is DHCP and bit 1 is automatic DNS. Other bits are ignored
        // here and are written as zero by toANPacket.
        dhcpMode = (packet.data[1] & 0x01) != 0;
        automaticDns = (packet.data[1] & 0x02) != 0;

        // Each address is four bytes, starting at offset 2 and spaced four apart. If one
        // conversion throws, that address and any later ones stay null.
        try {
            ipAddress =     bytestoInetAddress(packet.data, 2, targetDevice);
            netmask =       bytestoInetAddress(packet.data, 6, targetDevice);
            gateway =       bytestoInetAddress(packet.data, 10, targetDevice);
            dnsServer =     bytestoInetAddress(packet.data, 14, targetDevice);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /** Default Constructor for new packet */
    public ANPacket11() {
        // The cast selects the Integer constructor. A bare null would match both single-argument
        // constructors and would not compile.
        this((Integer) null);
    }

    /** Default Constructor for new packet */
    public ANPacket11(Integer targetDevice) {
        this.targetDevice = targetDevice;
        permanent = true;
        dhcpMode = true;
        automaticDns = targetDevice == null || targetDevice != 19; // Disabled on device 19, enabled on all others

        //All addresses default to 0.0.0.0
        try {
            ipAddress =     InetAddress.getByName("0.0.0.0");
            netmask =       InetAddress.getByName("0.0.0.0");
            gateway =       InetAddress.getByName("0.0.0.0");
            dnsServer =     InetAddress.getByName("0.0.0.0");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    public ANPacket toANPacket() {
        ANPacket packet = new ANPacket(LENGTH, 11);

        packet.data[0] = (byte)(permanent ? 1 : 0);
        packet.data[1] = (byte)(dhcpMode ? 1 : 0);
        packet.data[1] |= (byte)(automaticDns ? 2 : 0);
        iNetAddresstoBytes(ipAddress, packet.data, 2, targetDevice);
        iNetAddresstoBytes(netmask, packet.data, 6, targetDevice);
        iNetAddresstoBytes(gateway, packet.data, 10, targetDevice);
        iNetAddresstoBytes(dnsServer, packet.data, 14, targetDevice);

        //Reserved bytes
        for (int i = 18; i < LENGTH; i++) { packet.data[i] = 0; }

        return packet;
    }

    public static InetAddress bytestoInetAddress(byte[] data, int offset) throws UnknownHostException {
        return bytestoInetAddress(data, offset, null);
    }

    /**
     * For any target other than 19, including null, the four bytes are reversed. For example, data
     * bytes {1, 0, 168, 192} at the offset give 192.168.0.1.
     */
    public static InetAddress bytestoInetAddress(byte[] data, int offset, Integer targetDevice) throws UnknownHostException {
        byte[] address;

        // Device 19 stores addresses in network order, all others in reverse order
        if (targetDevice != null && targetDevice == 19) {
            address = new byte[]{ data[offset], data[offset + 1], data[offset + 2], data[offset + 3] };
        } else {
            address = new byte[]{ data[offset + 3], data[offset + 2], data[offset + 1], data[offset] };
        }

        return InetAddress.getByAddress(address);
    }

    public static void iNetAddresstoBytes(InetAddress address, byte[] data, int offset) {
        iNetAddresstoBytes(address, data, offset, null);
    }

    public static void iNetAddresstoBytes(InetAddress address, byte[] data, int offset, Integer targetDevice) {
        if (targetDevice != null && targetDevice == 19) {
            // Copies the address bytes unchanged, which is the inverse of the matching branch in
            // bytestoInetAddress.
            System.arraycopy(address.getAddress(), 0, data, offset, 4);
        } else {
            byte[] inverseOrder = address.getAddress();
            for (int i = 0; i < 4; ++i) {
                data[offset + i] = inverseOrder[3 - i];
            }
        }
    }
}
