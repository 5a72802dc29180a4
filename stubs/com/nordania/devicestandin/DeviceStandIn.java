/*
 * STAND-IN, not part of the program: a plain stand-in for the inertial navigation device that Spatial
 * Manager manages, for running and testing the program without the hardware. It speaks the device's
 * packet protocol through the program's own framing (ANPacket, ANPacketDecoder, TypeConversion) over TCP
 * (server), UDP and the Device Discovery multicast group. It keeps each configuration packet it is sent
 * as its state (reading back returns what was written), answers requests, streams the state packets at
 * the periods of packets 180/181 from a slow circle of its own, and follows boot mode, reset, factory
 * restore, zero orientation, magnetic calibration, file transfer and the GNSS receiver updaters far
 * enough for them to run. See README "Stand-ins".
 *
 * java -cp target/classes com.nordania.devicestandin.DeviceStandIn [deviceId] [--port=16718]
 *      [--bind=127.0.0.1] [--udp-peer=host] [--serial=24 hex digits] [--gnss=bd|mb|skytraq]
 *      [--discovery-if=name] [--no-udp] [--no-discovery]
 */
package com.nordania.devicestandin;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

public class DeviceStandIn
{
    /** Where packets go back to: one TCP client, the UDP peer or the discovery group. */
    interface Link { void send(byte[] frame); }

    static final String DISCOVERY_GROUP = "239.48.81.7";
    static final int DISCOVERY_PORT = 48817;

    static final long RESET_SEQUENCE = 0x21057A7EL;
    static final long COLD_START_SEQUENCE = 0x9A5D38B7L;
    static final long FACTORY_RESTORE_SEQUENCE = 0x85429E1CL;
    static final long ZERO_ORIENTATION_SEQUENCE = 0x9A4E8055L;

    static final int ACK_SUCCESS = 0, ACK_SIZE = 2, ACK_RANGE = 3, ACK_UNKNOWN = 6;

    /** Configuration packets kept as state, with their default lengths (Main.update's length checks). */
    static final int[][] CONFIGURATION_LENGTHS = {{180, 4}, {181, 7}, {182, 17}, {184, 4}, {185, 73}, {186, 17},
            {188, 13}, {189, 49}, {192, 8}, {194, 49}, {195, 33}, {196, 17}, {197, 85}, {199, 65}, {203, 11}, {204, 65}};

    // identity
    final long deviceId;
    final long[] serial;
    final long softwareVersion = 2300, hardwareRevision = 1200;
    final String gnss;

    // configuration: current and as kept over a reset (the permanent flag writes both)
    final Map<Integer, byte[]> configuration = new HashMap<>();
    final Map<Integer, byte[]> saved = new HashMap<>();

    // state
    final List<Link> streams = new CopyOnWriteArrayList<>();
    long startNanos = System.nanoTime();
    long clockOffsetMillis;
    long coldStartUntil;
    long lastCorrectionsMillis;
    volatile int bootMode = 1;
    long correctionBytes, passthroughBytes, aidingPackets;

    int magneticStatus, magneticProgress, magneticAction;
    long magneticStart;

    int transferId;
    long transferSize, transferReceived;

    int trimbleStatus; // 0 idle, 2 uploading, 3 copying, 6 done, 7 failed
    long trimbleExpectedOffset, trimbleLastMillis;
    String trimbleText = "Idle";

    final Map<Integer, Skytraq> skytraq = new HashMap<>();

    public DeviceStandIn(long deviceId, long[] serial, String gnss)
    {
        this.deviceId = deviceId;
        this.serial = serial;
        this.gnss = gnss;
        factoryDefaults();
    }

    // ------------------------------------------------------------------ configuration

    synchronized void factoryDefaults()
    {
        configuration.clear();
        for (int[] c : CONFIGURATION_LENGTHS)
        {
            byte[] d = new byte[c[1]];
            d[0] = 1; // permanent
            configuration.put(c[0], d);
        }
        TypeConversion.int16ToBytes(configuration.get(180), 2, 1000);          // packet timer period 1000 µs
        byte[] periods = configuration.get(181);                               // packet 20 every 100 ticks
        periods[2] = 20;
        TypeConversion.int32ToBytes(periods, 3, 100);
        for (int port = 0; port < 3; port++)                                    // baud rates
            TypeConversion.int32ToBytes(configuration.get(182), 1 + 4 * port, 115200);
        setIdentity(configuration.get(185), 1);                                 // alignment DCM
        setIdentity(configuration.get(189), 13);                                // soft iron matrix
        configuration.get(186)[1] = 2;                                          // vehicle type car
        TypeConversion.int32ToBytes(configuration.get(203), 2, 500000);         // CAN baud rate
        byte[] name = "Device Stand-in".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(name, 0, configuration.get(204), 1, name.length);
        saved.clear();
        configuration.forEach((id, d) -> saved.put(id, d.clone()));
    }

    static void setIdentity(byte[] d, int offset)
    {
        for (int i = 0; i < 9; i++)
            TypeConversion.floatToBytes(d, offset + 4 * i, i % 4 == 0 ? 1f : 0f);
    }

    static boolean lengthAccepted(int id, int length, int defaultLength)
    {
        switch (id)
        {
            case 181: return length >= 2 && (length - 2) % 5 == 0;
            case 195: return length == 33 || length == 183;
            case 204: return length >= 65;
            default: return length == defaultLength;
        }
    }

    /** Packet 181 adds to (or, with its clear flag, replaces) the periods; a period of 0 drops one. */
    static byte[] mergePeriods(byte[] old, byte[] written)
    {
        LinkedHashMap<Integer, Long> list = new LinkedHashMap<>();
        if (written[1] == 0)
            for (int i = 2; i + 5 <= old.length; i += 5)
                list.put(old[i] & 0xff, TypeConversion.bytesToUInt32(old, i + 1));
        for (int i = 2; i + 5 <= written.length; i += 5)
        {
            long period = TypeConversion.bytesToUInt32(written, i + 1);
            if (period == 0)
                list.remove(written[i] & 0xff);
            else
                list.put(written[i] & 0xff, period);
        }
        byte[] d = new byte[2 + 5 * list.size()];
        d[0] = written[0];
        d[1] = written[1];
        int i = 2;
        for (Map.Entry<Integer, Long> e : list.entrySet())
        {
            d[i] = (byte) (int) e.getKey();
            TypeConversion.uint32ToBytes(d, i + 1, e.getValue());
            i += 5;
        }
        return d;
    }

    /** Roll and pitch of the installation alignment (packet 185 DCM, row by row from offset 1). */
    synchronized double[] alignment()
    {
        byte[] d = configuration.get(185);
        float c20 = TypeConversion.bytesToFloat(d, 1 + 4 * 6), c21 = TypeConversion.bytesToFloat(d, 1 + 4 * 7),
                c22 = TypeConversion.bytesToFloat(d, 1 + 4 * 8);
        return new double[] {Math.atan2(c21, c22), -Math.asin(Math.max(-1, Math.min(1, c20)))};
    }

    // ------------------------------------------------------------------ packets in

    synchronized void handle(ANPacket p, Link from)
    {
        int crc = ANPacketDecoder.calculateCRC16(p.data, 0, p.length);
        Integer defaultLength = null;
        for (int[] c : CONFIGURATION_LENGTHS)
            if (c[0] == p.id)
                defaultLength = c[1];
        if (defaultLength != null)
        {
            if (!lengthAccepted(p.id, p.length, defaultLength))
            {
                ack(from, p.id, crc, ACK_SIZE);
                return;
            }
            byte[] d = java.util.Arrays.copyOf(p.data, p.length);
            if (p.id == 180 && TypeConversion.bytesToUInt16(d, 2) == 0)
            {
                ack(from, p.id, crc, ACK_RANGE);
                return;
            }
            if (p.id == 181)
                d = mergePeriods(configuration.get(181), d);
            configuration.put(p.id, d);
            if ((d[0] & 1) != 0)
                saved.put(p.id, d.clone());
            ack(from, p.id, crc, ACK_SUCCESS);
            return;
        }
        switch (p.id)
        {
            case 1:
                for (int i = 0; i < p.length; i++)
                    answer(p.data[i] & 0xff, from);
                break;
            case 12: // request for one port's settings: requested id, port
                if (p.length >= 1)
                    answer(p.data[0] & 0xff, from);
                break;
            case 2:
                int mode = p.length == 1 ? p.data[0] & 0xff : -1;
                if (mode != 0 && mode != 1 && mode != 3)
                {
                    ack(from, 2, crc, p.length == 1 ? ACK_RANGE : ACK_SIZE);
                    break;
                }
                ack(from, 2, crc, ACK_SUCCESS);
                bootMode = mode;
                answer(2, from);
                break;
            case 4:
                if (sequence(p) != FACTORY_RESTORE_SEQUENCE)
                {
                    ack(from, 4, crc, ACK_RANGE);
                    break;
                }
                ack(from, 4, crc, ACK_SUCCESS);
                factoryDefaults();
                restart();
                break;
            case 5:
                long s = sequence(p);
                if (s == RESET_SEQUENCE)
                {
                    ack(from, 5, crc, ACK_SUCCESS);
                    configuration.clear();
                    saved.forEach((id, d) -> configuration.put(id, d.clone()));
                    restart();
                }
                else if (s == COLD_START_SEQUENCE)
                {
                    ack(from, 5, crc, ACK_SUCCESS);
                    coldStartUntil = System.currentTimeMillis() + 10000;
                }
                else
                    ack(from, 5, crc, ACK_RANGE);
                break;
            case 6: // print
                System.out.println("print: " + new String(p.data, 0, p.length, StandardCharsets.US_ASCII));
                break;
            case 7: // file transfer, first packet: id, index, total size, encoding, metadata type, metadata size, data
                if (p.length < 16)
                {
                    ack(from, 7, crc, ACK_SIZE);
                    break;
                }
                transferId = TypeConversion.bytesToInt32(p.data, 0);
                transferSize = TypeConversion.bytesToUInt32(p.data, 8);
                transferReceived = p.length - 16;
                fileTransferAcknowledge(from);
                break;
            case 9: // file transfer, further packet: id, index, data
                if (p.length < 8 || TypeConversion.bytesToInt32(p.data, 0) != transferId)
                {
                    send(from, fileTransferAcknowledgePacket(TypeConversion.bytesToInt32(p.data, 0), 0, 0x40));
                    break;
                }
                if (TypeConversion.bytesToUInt32(p.data, 4) == transferReceived)
                    transferReceived += p.length - 8;
                fileTransferAcknowledge(from);
                break;
            case 10:
                passthrough(p, from);
                break;
            case 21: // set time
                if (p.length == 8)
                {
                    long deviceMillis = TypeConversion.bytesToUInt32(p.data, 0) * 1000 + TypeConversion.bytesToUInt32(p.data, 4) / 1000;
                    clockOffsetMillis = deviceMillis - System.currentTimeMillis();
                    ack(from, 21, crc, ACK_SUCCESS);
                }
                else
                    ack(from, 21, crc, ACK_SIZE);
                break;
            case 44: case 45: case 46: case 47: case 48: case 52: case 72: // external aiding, gimbal
                aidingPackets++;
                ack(from, p.id, crc, ACK_SUCCESS);
                break;
            case 55:
                gnssData(p, from);
                break;
            case 190:
                if (p.length != 1)
                {
                    ack(from, 190, crc, ACK_SIZE);
                    break;
                }
                ack(from, 190, crc, ACK_SUCCESS);
                magneticCalibration(p.data[0] & 0xff);
                break;
            case 193:
                if (p.length != 5)
                    ack(from, 193, crc, ACK_SIZE);
                else if (TypeConversion.bytesToUInt32(p.data, 1) != ZERO_ORIENTATION_SEQUENCE)
                    ack(from, 193, crc, ACK_RANGE);
                else
                {
                    zeroOrientation(p.data[0] != 0);
                    ack(from, 193, crc, ACK_SUCCESS);
                }
                break;
            default:
                ack(from, p.id, crc, ACK_UNKNOWN);
        }
    }

    static long sequence(ANPacket p)
    {
        return p.length == 4 ? TypeConversion.bytesToUInt32(p.data, 0) : -1;
    }

    void restart()
    {
        startNanos = System.nanoTime();
        bootMode = 1;
        magneticStatus = 0;
        magneticProgress = 0;
    }

    void ack(Link to, int id, int crc, int result)
    {
        ANPacket a = new ANPacket(4, 0);
        a.data[0] = (byte) id;
        TypeConversion.int16ToBytes(a.data, 1, crc);
        a.data[3] = (byte) result;
        send(to, a);
    }

    static void send(Link to, ANPacket p)
    {
        if (to != null && p != null)
            to.send(ANPacketDecoder.packetEncode(p));
    }

    void answer(int id, Link to)
    {
        send(to, build(id));
    }

    ANPacket fileTransferAcknowledgePacket(int id, long index, int code)
    {
        ANPacket a = new ANPacket(9, 8);
        TypeConversion.int32ToBytes(a.data, 0, id);
        TypeConversion.uint32ToBytes(a.data, 4, index);
        a.data[8] = (byte) code;
        return a;
    }

    /** 1 (ready) with the index of the next byte wanted, or 0 once the whole file is in. */
    void fileTransferAcknowledge(Link to)
    {
        boolean complete = transferReceived >= transferSize;
        send(to, fileTransferAcknowledgePacket(transferId, transferReceived, complete ? 0 : 1));
        System.out.println("file transfer " + transferId + ": " + transferReceived + " of " + transferSize + " bytes");
        if (complete && bootMode != 1)
        {
            bootMode = 1;
            answer(2, to);
        }
    }

    void magneticCalibration(int action)
    {
        switch (action)
        {
            case 0: magneticStatus = 0; magneticProgress = 0; break;      // cancel
            case 1: case 2: case 3:                                        // stabilise, 2D, 3D
                magneticAction = action;
                magneticStatus = action == 1 ? 4 : action + 3;
                magneticProgress = 0;
                magneticStart = System.currentTimeMillis();
                break;
            case 4:                                                        // reset calibration values
                byte[] d = new byte[49];
                d[0] = 1;
                setIdentity(d, 13);
                configuration.put(189, d);
                saved.put(189, d.clone());
                magneticStatus = 0;
                magneticProgress = 0;
                break;
            default: break;                                                // reinitialise, automatic reset
        }
    }

    /** Progress of a running calibration: 10 s to complete, 3 s to stabilise. */
    synchronized void magneticCalibrationStep()
    {
        if (magneticStatus < 4 || magneticStatus > 6)
            return;
        long elapsed = System.currentTimeMillis() - magneticStart;
        long duration = magneticAction == 1 ? 3000 : 10000;
        magneticProgress = (int) Math.min(100, 100 * elapsed / duration);
        if (elapsed >= duration)
        {
            // the simulated magnetometer has no hard or soft iron, so the result is the identity
            magneticCalibration(4);
            magneticStatus = magneticAction == 1 ? 0 : magneticAction - 1;
            magneticProgress = 100;
        }
    }

    /** Sets the alignment so that the present roll and pitch read zero. */
    void zeroOrientation(boolean permanent)
    {
        double[] motion = motion(seconds());
        double roll = motion[6], pitch = motion[7];
        double cr = Math.cos(roll), sr = Math.sin(roll), cp = Math.cos(pitch), sp = Math.sin(pitch);
        double[] dcm = {cp, sr * sp, cr * sp, 0, cr, -sr, -sp, sr * cp, cr * cp};
        byte[] d = configuration.get(185).clone();
        d[0] = (byte) (permanent ? 1 : 0);
        for (int i = 0; i < 9; i++)
            TypeConversion.floatToBytes(d, 1 + 4 * i, (float) dcm[i]);
        configuration.put(185, d);
        if (permanent)
            saved.put(185, d.clone());
    }

    // ------------------------------------------------------------------ GNSS receiver data (55, 10)

    /**
     * Packet 55 carries corrections (RTCM, UBX) to the receiver, and the receiver protocols of the GNSS
     * updaters: a Trimble binary frame (02 status type length data checksum 03) or an Ashtech sentence ($...).
     */
    void gnssData(ANPacket p, Link from)
    {
        if (p.length >= 6 && p.data[0] == 0x02 && (p.data[3] & 0xff) + 6 == p.length && p.data[p.length - 1] == 0x03
                && trimbleChecksum(p.data, p.length - 2) == (p.data[p.length - 2] & 0xff))
        {
            trimble(p.data[2] & 0xff, java.util.Arrays.copyOfRange(p.data, 4, p.length - 2), from);
            return;
        }
        if (p.length > 0 && p.data[0] == '$')
        {
            ashtech(p, from);
            return;
        }
        correctionBytes += p.length;
        lastCorrectionsMillis = System.currentTimeMillis();
    }

    static int trimbleChecksum(byte[] frame, int end)
    {
        int sum = 0;
        for (int i = 1; i < end; i++)
            sum += frame[i] & 0xff;
        return sum & 0xff;
    }

    static ANPacket trimbleFrame(int type, byte[] data)
    {
        ANPacket p = new ANPacket(data.length + 6, 55);
        p.data[0] = 0x02;
        p.data[2] = (byte) type;
        p.data[3] = (byte) data.length;
        System.arraycopy(data, 0, p.data, 4, data.length);
        p.data[data.length + 4] = (byte) trimbleChecksum(p.data, data.length + 4);
        p.data[data.length + 5] = 0x03;
        return p;
    }

    /** EFILE write (0x9B): installation status (7) and firmware upload (6), answered with EFILE result (0x9F). */
    void trimble(int type, byte[] data, Link from)
    {
        if (type != 0x9B || data.length < 2)
        {
            System.out.println("Trimble packet 0x" + Integer.toHexString(type) + ", " + data.length + " bytes");
            return;
        }
        trimbleStep();
        if (data[0] == 7)
        {
            byte[] text = trimbleText.getBytes(StandardCharsets.US_ASCII);
            byte[] r = new byte[4 + text.length];
            r[0] = 7;
            r[2] = (byte) (trimbleStatus == 2 || trimbleStatus == 3 ? 1 : 0);
            r[3] = (byte) trimbleStatus;
            System.arraycopy(text, 0, r, 4, text.length);
            send(from, trimbleFrame(0x9F, r));
        }
        else if (data[0] == 6 && data[1] == 2)
        {
            trimbleStatus = 0;
            trimbleText = "Idle";
            send(from, trimbleFrame(0x9F, new byte[] {6, 2, 0}));
        }
        else if (data[0] == 6 && data.length >= 6)
        {
            long offset = ((data[2] & 0xffL) << 24) | ((data[3] & 0xff) << 16) | ((data[4] & 0xff) << 8) | (data[5] & 0xff);
            if (offset == 0)
                trimbleExpectedOffset = 0;
            byte[] r = new byte[7];
            r[0] = 6;
            if (offset == trimbleExpectedOffset)
            {
                trimbleExpectedOffset += data.length - 6;
                trimbleStatus = data.length - 6 < 240 ? 3 : 2;
                trimbleText = trimbleStatus == 3 ? "Copying" : "Uploading";
            }
            else
            {
                r[2] = 1; // out of sequence
                offset = trimbleExpectedOffset;
            }
            trimbleLastMillis = System.currentTimeMillis();
            System.arraycopy(new byte[] {(byte) (offset >> 24), (byte) (offset >> 16), (byte) (offset >> 8), (byte) offset}, 0, r, 3, 4);
            send(from, trimbleFrame(0x9F, r));
        }
    }

    /** Copying ends in done after 2 s; an upload with no data for 10 s fails with a data time-out. */
    void trimbleStep()
    {
        long quiet = System.currentTimeMillis() - trimbleLastMillis;
        if (trimbleStatus == 3 && quiet > 2000)
        {
            trimbleStatus = 6;
            trimbleText = "Done";
        }
        else if (trimbleStatus == 2 && quiet > 10000)
        {
            trimbleStatus = 7;
            trimbleText = "Error 3";
        }
    }

    /** Ashtech file write: each "$PASHS,FIL,WRT,DAT," packet is acknowledged "PASHR,FIL,WRT,0" when its sum checks. */
    void ashtech(ANPacket p, Link from)
    {
        String text = new String(p.data, 0, p.length, StandardCharsets.US_ASCII);
        if (text.startsWith("$PASHS,FIL,WRT,DAT,") && p.length >= 29)
        {
            int length = p.length - 29;
            int sum = 0;
            for (int i = 19; i < 26 + length; i++)
                sum = (sum + p.data[i]) & 0xff;
            if (sum != (p.data[26 + length] & 0xff))
                return; // the updater sends again
            passthroughBytes += length;
            byte[] reply = nmea("PASHR,FIL,WRT,0");
            ANPacket r = new ANPacket(reply.length, 55);
            r.data = reply;
            send(from, r);
        }
        else
            System.out.println("Ashtech: " + text.trim());
    }

    static byte[] nmea(String sentence)
    {
        int sum = 0;
        for (byte b : sentence.getBytes(StandardCharsets.US_ASCII))
            sum ^= b;
        return String.format("%s*%02X\r\n", sentence, sum).getBytes(StandardCharsets.US_ASCII);
    }

    /** Packet 10: routes 1-4 are the serial ports (counted); 5 and 6 the GNSS receivers (Skytraq updater). */
    void passthrough(ANPacket p, Link from)
    {
        if (p.length < 1)
            return;
        int route = p.data[0] & 0xff;
        byte[] data = java.util.Arrays.copyOfRange(p.data, 1, p.length);
        passthroughBytes += data.length;
        if (route == 5 || route == 6)
            skytraq.computeIfAbsent(route, r -> new Skytraq(r)).receive(data, from);
    }

    /**
     * A Skytraq receiver's updater side: binary messages (A0 A1 length payload checksum 0D 0A) are acknowledged
     * (83 id ...), boot status (64 01) answers 64 80 with mode 0, image download (64 4F / 64 1B) starts the
     * loader, whose end is taken when the stream pauses ("END"); then "BINSIZE = n Checksum = c k" ("OK") and
     * the image in 8192-byte blocks ("OK" each, "END" after the last when the byte sum matches); the replies are zero-terminated strings.
     */
    class Skytraq
    {
        final int route;
        final java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        String state = "command";
        long lastMillis, size, received;
        int sum, check;
        Link link;

        Skytraq(int route) { this.route = route; }

        void reply(byte[] data)
        {
            ANPacket p = new ANPacket(data.length + 1, 10);
            p.data[0] = (byte) route;
            System.arraycopy(data, 0, p.data, 1, data.length);
            send(link, p);
        }

        void message(byte... payload)
        {
            byte[] m = new byte[payload.length + 7];
            m[0] = (byte) 0xA0;
            m[1] = (byte) 0xA1;
            m[3] = (byte) payload.length;
            byte cs = 0;
            for (int i = 0; i < payload.length; i++)
            {
                m[4 + i] = payload[i];
                cs ^= payload[i];
            }
            m[4 + payload.length] = cs;
            m[5 + payload.length] = 0x0D;
            m[6 + payload.length] = 0x0A;
            reply(m);
        }

        void receive(byte[] data, Link from)
        {
            if (data.length == 0)
                return; // the updater's heartbeat, no loader or image bytes
            link = from;
            lastMillis = System.currentTimeMillis();
            if (state.equals("image"))
            {
                for (byte b : data)
                {
                    sum = (sum + (b & 0xff)) & 0xff;
                    received++;
                    if (received % 8192 == 0 || received == size)
                        reply("OK\0".getBytes(StandardCharsets.US_ASCII));
                    if (received == size)
                    {
                        state = "command";
                        if (sum == check)
                            reply("END\0".getBytes(StandardCharsets.US_ASCII));
                        System.out.println("Skytraq " + route + ": image of " + size + " bytes, sum " + (sum == check ? "matches" : "differs"));
                    }
                }
                return;
            }
            if (state.equals("loader"))
                return;
            buffer.write(data, 0, data.length);
            byte[] b = buffer.toByteArray();
            if (state.equals("binsize"))
            {
                String text = new String(b, StandardCharsets.US_ASCII);
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("BINSIZE = (\\d+) Checksum = (\\d+) (\\d+)").matcher(text);
                if (text.indexOf('\0') >= 0 && m.find())
                {
                    size = Long.parseLong(m.group(1));
                    check = Integer.parseInt(m.group(2));
                    sum = 0;
                    received = 0;
                    buffer.reset();
                    state = "image";
                    reply("OK\0".getBytes(StandardCharsets.US_ASCII));
                }
                return;
            }
            int i = 0;
            while (b.length - i >= 7)
            {
                int length = ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
                if ((b[i] & 0xff) != 0xA0 || (b[i + 1] & 0xff) != 0xA1)
                {
                    i++;
                    continue;
                }
                if (b.length - i < length + 7)
                    break;
                byte[] payload = java.util.Arrays.copyOfRange(b, i + 4, i + 4 + length);
                i += length + 7;
                command(payload);
            }
            byte[] rest = java.util.Arrays.copyOfRange(b, i, b.length);
            buffer.reset();
            buffer.write(rest, 0, rest.length);
        }

        void command(byte[] payload)
        {
            if (payload.length == 0)
                return;
            boolean sub = (payload[0] & 0xff) == 0x64 && payload.length > 1;
            message(sub ? new byte[] {(byte) 0x83, payload[0], payload[1]} : new byte[] {(byte) 0x83, payload[0]});
            if (sub && payload[1] == 0x01)
                message((byte) 0x64, (byte) 0x80, (byte) 0, (byte) 0);
            else if (sub && (payload[1] == 0x4F || payload[1] == 0x1B))
                state = "loader";
        }

        /** The loader is taken as complete once it has paused for half a second. */
        void step()
        {
            if (state.equals("loader") && System.currentTimeMillis() - lastMillis > 500)
            {
                state = "binsize";
                buffer.reset();
                reply("END\0".getBytes(StandardCharsets.US_ASCII));
            }
        }
    }

    // ------------------------------------------------------------------ state packets

    double seconds()
    {
        return (System.nanoTime() - startNanos) / 1e9;
    }

    static final double LATITUDE = Math.toRadians(55.6761), LONGITUDE = Math.toRadians(12.5683), HEIGHT = 40;
    static final double RADIUS = 50, OMEGA = 2 * Math.PI / 120, G = 9.80665;
    static final double MOUNT_ROLL = Math.toRadians(2), MOUNT_PITCH = Math.toRadians(-1);

    /**
     * A slow clockwise circle (50 m radius, 2 minutes a turn) on a device mounted slightly tilted:
     * latitude, longitude, height, velocity N/E/D, roll, pitch, heading (raw, before alignment).
     */
    static double[] motion(double t)
    {
        double a = OMEGA * t;
        double north = RADIUS * Math.cos(a), east = RADIUS * Math.sin(a);
        double vn = -RADIUS * OMEGA * Math.sin(a), ve = RADIUS * OMEGA * Math.cos(a);
        return new double[] {LATITUDE + north / 6378137.0, LONGITUDE + east / (6378137.0 * Math.cos(LATITUDE)), HEIGHT,
                vn, ve, 0, MOUNT_ROLL, MOUNT_PITCH, Math.atan2(ve, vn)};
    }

    boolean initialised()
    {
        return seconds() >= 3;
    }

    int fixType()
    {
        if (!initialised() || System.currentTimeMillis() < coldStartUntil)
            return 0;
        return System.currentTimeMillis() - lastCorrectionsMillis < 5000 ? 7 : 2;
    }

    int filterStatus()
    {
        int status = (1 << 9) | (1 << 11);
        if (initialised())
            status |= 0xF;
        return status | (fixType() << 4);
    }

    /** The packet of that ID as the device would send it now, or null for IDs it doesn't serve. */
    synchronized ANPacket build(int id)
    {
        magneticCalibrationStep();
        double t = seconds();
        double[] m = motion(t);
        double[] zero = alignment();
        float roll = (float) (m[6] - zero[0]), pitch = (float) (m[7] - zero[1]), heading = (float) m[8];
        float lateral = (float) (RADIUS * OMEGA * OMEGA);
        long now = System.currentTimeMillis() + clockOffsetMillis;
        int fix = fixType();
        float horizontalDeviation = fix == 7 ? 0.02f : fix == 2 ? 1.2f : 50f;
        byte[] configured = configuration.get(id);
        if (configured != null)
            return packet(id, configured.clone());
        ANPacket p;
        byte[] d;
        switch (id)
        {
            case 2:
                p = new ANPacket(1, 2);
                p.data[0] = (byte) bootMode;
                return p;
            case 3:
            case 13:
                p = new ANPacket(id == 3 ? 24 : 36, id);
                TypeConversion.uint32ToBytes(p.data, 0, softwareVersion);
                TypeConversion.uint32ToBytes(p.data, 4, deviceId);
                TypeConversion.uint32ToBytes(p.data, 8, hardwareRevision);
                for (int i = 0; i < 3; i++)
                    TypeConversion.uint32ToBytes(p.data, 12 + 4 * i, serial[i]);
                return p; // packet 13: sub-type 0 at offset 24
            case 20:
                p = new ANPacket(100, 20);
                d = p.data;
                TypeConversion.int16ToBytes(d, 0, 0);
                TypeConversion.int16ToBytes(d, 2, filterStatus());
                TypeConversion.uint32ToBytes(d, 4, now / 1000);
                TypeConversion.uint32ToBytes(d, 8, (now % 1000) * 1000);
                TypeConversion.doubleToBytes(d, 12, m[0]);
                TypeConversion.doubleToBytes(d, 20, m[1]);
                TypeConversion.doubleToBytes(d, 28, m[2]);
                floats(d, 36, m[3], m[4], m[5], 0, lateral, 0, Math.hypot(G, lateral) / G, roll, pitch, heading, 0, 0, OMEGA,
                        horizontalDeviation, horizontalDeviation, horizontalDeviation * 1.6);
                return p;
            case 21:
            case 49:
                p = new ANPacket(8, id);
                long time = id == 21 ? now * 1000 : (System.nanoTime() - startNanos) / 1000;
                TypeConversion.uint32ToBytes(p.data, 0, time / 1000000);
                TypeConversion.uint32ToBytes(p.data, 4, time % 1000000);
                return p;
            case 23:
                p = new ANPacket(4, 23);
                TypeConversion.int16ToBytes(p.data, 2, filterStatus());
                return p;
            case 24: return floats(24, horizontalDeviation, horizontalDeviation, horizontalDeviation * 1.6);
            case 25: return floats(25, 0.05, 0.05, 0.08);
            case 26: return floats(26, 0.005, 0.005, 0.01);
            case 28:
                double sr = Math.sin(roll), cr = Math.cos(roll), sp = Math.sin(pitch), cp = Math.cos(pitch);
                return floats(28, G * sp, -G * cp * sr + lateral, -G * cp * cr, 0, 0, OMEGA,
                        170 * Math.cos(heading), -170 * Math.sin(heading), 480, 30, 101325 - 12 * HEIGHT, 31);
            case 29:
                p = new ANPacket(74, 29);
                d = p.data;
                TypeConversion.uint32ToBytes(d, 0, now / 1000);
                TypeConversion.uint32ToBytes(d, 4, (now % 1000) * 1000);
                TypeConversion.doubleToBytes(d, 8, m[0]);
                TypeConversion.doubleToBytes(d, 16, m[1]);
                TypeConversion.doubleToBytes(d, 24, m[2]);
                floats(d, 32, m[3], m[4], m[5], horizontalDeviation, horizontalDeviation, horizontalDeviation * 1.6,
                        0, heading, 0, 0.01);
                TypeConversion.int16ToBytes(d, 72, fix == 0 ? 0 : fix | (1 << 3) | (1 << 4));
                return p;
            case 30:
                p = new ANPacket(13, 30);
                floats(p.data, 0, 0.9, 1.3);
                if (fix != 0)
                    System.arraycopy(new byte[] {10, 7, 8, 6, 2}, 0, p.data, 8, 5);
                return p;
            case 31:
                return satellites(fix == 0 ? new int[5] : new int[] {10, 7, 8, 6, 2}, t);
            case 32:
                p = new ANPacket(24, 32);
                for (int i = 0; i < 3; i++)
                    TypeConversion.doubleToBytes(p.data, 8 * i, m[i]);
                return p;
            case 35: return floats(35, m[3], m[4], m[5]);
            case 39: return floats(39, roll, pitch, heading);
            case 42: return floats(42, 0, 0, OMEGA);
            case 50: return floats(50, 170 * Math.cos(heading), -170 * Math.sin(heading), 480);
            case 54: return floats(54, 40.5);
            case 69: return gnssInformation();
            case 85: return floats(85, 30, 30.2, 30.1, 30.4, 30.3, 30.5, 29.8, 31);
            case 191:
                p = new ANPacket(3, 191);
                p.data[0] = (byte) magneticStatus;
                p.data[1] = (byte) magneticProgress;
                p.data[2] = (byte) (magneticStatus == 1 || magneticStatus == 2 ? 2 : 0);
                return p;
            default:
                return null;
        }
    }

    static ANPacket packet(int id, byte[] data)
    {
        ANPacket p = new ANPacket(data.length, id);
        p.data = data;
        return p;
    }

    static ANPacket floats(int id, double... values)
    {
        ANPacket p = new ANPacket(4 * values.length, id);
        floats(p.data, 0, values);
        return p;
    }

    static void floats(byte[] d, int offset, double... values)
    {
        for (int i = 0; i < values.length; i++)
            TypeConversion.floatToBytes(d, offset + 4 * i, (float) values[i]);
    }

    /** Packet 31, 7 bytes a satellite: system (1 GPS .. 5 SBAS, the order of packet 30), PRN, frequencies, elevation, azimuth, SNR. */
    static ANPacket satellites(int[] counts, double t)
    {
        List<byte[]> list = new ArrayList<>();
        int[] frequencies = {0x11, 0x11, 0x01, 0x81, 0x01};
        for (int system = 0; system < 5; system++)
            for (int i = 0; i < counts[system]; i++)
            {
                byte[] s = new byte[7];
                s[0] = (byte) (system + 1);
                s[1] = (byte) (i * 3 + 1 + (system == 4 ? 119 : 0));
                s[2] = (byte) frequencies[system];
                s[3] = (byte) (10 + (i * 23 + system * 7) % 75);
                TypeConversion.int16ToBytes(s, 4, (int) ((i * 47 + system * 13 + t * 0.004) % 360));
                s[6] = (byte) (35 + (i * 5) % 15);
                list.add(s);
            }
        ANPacket p = new ANPacket(7 * list.size(), 31);
        for (int i = 0; i < list.size(); i++)
            System.arraycopy(list.get(i), 0, p.data, 7 * i, 7);
        return p;
    }

    /** Packet 69 (68 bytes): manufacturer, model, serial, firmware and hardware versions, licence. */
    ANPacket gnssInformation()
    {
        int manufacturer = gnss.equals("skytraq") ? 3 : 1;
        int model = gnss.equals("skytraq") ? 4 : gnss.equals("mb") ? 5 : 3;
        ANPacket p = new ANPacket(68, 69);
        p.data[0] = (byte) manufacturer;
        p.data[1] = (byte) model;
        byte[] gnssSerial = String.format("%08X", serial[2]).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(gnssSerial, 0, p.data, 2, gnssSerial.length);
        TypeConversion.uint32ToBytes(p.data, 26, 5500);
        TypeConversion.uint32ToBytes(p.data, 30, 1000);
        TypeConversion.uint32ToBytes(p.data, 34, 0xFFFFFFFFL);
        p.data[59] = 1;
        return p;
    }

    // ------------------------------------------------------------------ streaming

    /** Sends the packets of packet 181 at their periods (in ticks of the packet 180 timer period). */
    void stream()
    {
        long tick = 0;
        long next = System.nanoTime();
        while (true)
        {
            long periodMicros;
            byte[] periods;
            synchronized (this)
            {
                periodMicros = TypeConversion.bytesToUInt16(configuration.get(180), 2);
                periods = configuration.get(181);
                for (Skytraq s : skytraq.values())
                    s.step();
                trimbleStep();
            }
            if (bootMode == 1 && !streams.isEmpty())
                for (int i = 2; i + 5 <= periods.length; i += 5)
                {
                    long period = TypeConversion.bytesToUInt32(periods, i + 1);
                    if (period > 0 && tick % period == 0)
                    {
                        ANPacket p = build(periods[i] & 0xff);
                        if (p != null)
                            for (Link l : streams)
                                send(l, p);
                    }
                }
            tick++;
            next += periodMicros * 1000;
            long wait = next - System.nanoTime();
            if (wait > 0)
                LockSupport.parkNanos(wait);
            else if (wait < -1000000000L)
                next = System.nanoTime(); // fell behind by a second: don't try to catch up
        }
    }

    /** Feeds bytes read from a link through the program's decoder and handles each packet. */
    void receive(ANPacketDecoder decoder, Link from)
    {
        ANPacket p;
        while ((p = decoder.packetDecode()) != null)
            handle(p, from);
    }

    void serveTcp(InetAddress bind, int port) throws IOException
    {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(bind, port));
        System.out.println("device stand-in: TCP " + bind.getHostAddress() + ":" + port);
        while (true)
        {
            Socket socket = server.accept();
            new Thread(() -> {
                OutputStream out;
                Link link;
                try
                {
                    out = socket.getOutputStream();
                }
                catch (IOException e)
                {
                    return;
                }
                link = frame -> {
                    synchronized (out)
                    {
                        try
                        {
                            out.write(frame);
                        }
                        catch (IOException e)
                        {
                            try { socket.close(); } catch (IOException ignored) {}
                        }
                    }
                };
                streams.add(link);
                System.out.println("TCP client " + socket.getRemoteSocketAddress());
                ANPacketDecoder decoder = new ANPacketDecoder();
                try (InputStream in = socket.getInputStream())
                {
                    int n;
                    while ((n = in.read(decoder.buffer, decoder.bufferLength, decoder.bufferSpace())) > 0)
                    {
                        decoder.bufferLength += n;
                        receive(decoder, link);
                    }
                }
                catch (IOException ignored)
                {
                }
                streams.remove(link);
                System.out.println("TCP client gone " + socket.getRemoteSocketAddress());
            }).start();
        }
    }

    /**
     * UDP on the same port number at both ends, as NetworkConnection does: a datagram's sender becomes the
     * peer; with --udp-peer the stand-in sends first (for the program's UDP server mode).
     */
    void serveUdp(InetAddress bind, int port, InetAddress peer) throws IOException
    {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(bind, port));
        SocketAddress[] to = {peer == null ? null : new InetSocketAddress(peer, port)};
        Link link = frame -> {
            if (to[0] != null)
                try
                {
                    socket.send(new DatagramPacket(frame, frame.length, to[0]));
                }
                catch (IOException ignored)
                {
                }
        };
        streams.add(link);
        System.out.println("device stand-in: UDP " + bind.getHostAddress() + ":" + port + (peer == null ? "" : " to " + peer.getHostAddress()));
        ANPacketDecoder decoder = new ANPacketDecoder();
        while (true)
        {
            DatagramPacket d = new DatagramPacket(decoder.buffer, decoder.bufferLength, decoder.bufferSpace());
            socket.receive(d);
            to[0] = d.getSocketAddress();
            decoder.bufferLength += d.getLength();
            receive(decoder, link);
        }
    }

    /** Device Discovery: requests for packets 3 and 204 on the multicast group are answered to the group. */
    void serveDiscovery(NetworkInterface nif) throws IOException
    {
        MulticastSocket socket = new MulticastSocket(DISCOVERY_PORT);
        InetSocketAddress group = new InetSocketAddress(DISCOVERY_GROUP, DISCOVERY_PORT);
        socket.joinGroup(group, nif);
        if (nif != null)
            socket.setNetworkInterface(nif);
        Link link = frame -> {
            try
            {
                socket.send(new DatagramPacket(frame, frame.length, group));
            }
            catch (IOException ignored)
            {
            }
        };
        System.out.println("device stand-in: discovery " + DISCOVERY_GROUP + ":" + DISCOVERY_PORT + (nif == null ? "" : " on " + nif.getName()));
        while (true)
        {
            ANPacketDecoder decoder = new ANPacketDecoder();
            DatagramPacket d = new DatagramPacket(decoder.buffer, decoder.buffer.length);
            socket.receive(d);
            decoder.bufferLength = d.getLength();
            ANPacket p;
            while ((p = decoder.packetDecode()) != null)
                if (p.id == 1)
                    for (int i = 0; i < p.length; i++)
                        if ((p.data[i] & 0xff) == 3 || (p.data[i] & 0xff) == 204)
                            answer(p.data[i] & 0xff, link);
        }
    }

    static void background(String name, IORunnable r)
    {
        Thread thread = new Thread(() -> {
            try
            {
                r.run();
            }
            catch (IOException e)
            {
                System.out.println(name + ": " + e);
            }
        }, name);
        thread.start();
    }

    interface IORunnable { void run() throws IOException; }

    public static void main(String[] args) throws IOException
    {
        long id = 51;
        Map<String, String> options = new HashMap<>();
        for (String a : args)
        {
            if (a.startsWith("--"))
            {
                int eq = a.indexOf('=');
                options.put(eq < 0 ? a.substring(2) : a.substring(2, eq), eq < 0 ? "" : a.substring(eq + 1));
            }
            else
                id = Long.parseLong(a);
        }
        int port = Integer.parseInt(options.getOrDefault("port", "16718"));
        InetAddress bind = InetAddress.getByName(options.getOrDefault("bind", "127.0.0.1"));
        String serialText = options.getOrDefault("serial", String.format("00000001%08X%08X", 0x5A4DL, id));
        long[] serial = new long[3];
        for (int i = 0; i < 3; i++)
            serial[i] = Long.parseLong(serialText.substring(8 * i, 8 * i + 8), 16);
        DeviceStandIn device = new DeviceStandIn(id, serial, options.getOrDefault("gnss", "bd"));
        System.out.println("device stand-in: device ID " + id + ", serial " + serialText);

        background("tcp", () -> device.serveTcp(bind, port));
        if (!options.containsKey("no-udp"))
        {
            InetAddress peer = options.containsKey("udp-peer") ? InetAddress.getByName(options.get("udp-peer")) : null;
            background("udp", () -> device.serveUdp(bind, port, peer));
        }
        if (!options.containsKey("no-discovery"))
        {
            NetworkInterface nif = options.containsKey("discovery-if") ? NetworkInterface.getByName(options.get("discovery-if")) : null;
            background("discovery", () -> device.serveDiscovery(nif));
        }
        device.stream();
    }
}
