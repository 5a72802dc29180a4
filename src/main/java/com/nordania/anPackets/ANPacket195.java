package com.nordania.anPackets;

/**
 * NMEA output rates, packet 195. Byte 0 is the permanent flag, followed by one record per port
 * with one byte per field, in the order of the Rates fields below.
 * <ul>
 * <li>33 bytes: two 16-byte records (fix behaviour and the 15 sentence rates) at 1 for GPIO1 and
 * at 17 for the auxiliary transmit pin, the only two pins that can transmit serial data.</li>
 * <li>183 bytes: ten 18-byte records from offset 1 that also carry the input and output mode,
 * record n - 1 for pin n, then 2 reserved bytes.</li>
 * </ul>
 * toANPacket writes back the length that was received, over the received bytes, so records this
 * class does not expose are sent back unchanged.
 */
public class ANPacket195
{
    public static final int LENGTH = 33;
    public static final int EXTENDED_LENGTH = 183;

    /** Combo items. OUTPUT_RATE_INDEXES holds the rate code for each, in the same order. */
    public static final String[] OUTPUT_RATE_STRINGS = {
            "Disabled", "0.1 Hz", "0.2 Hz", "0.5 Hz", "1 Hz", "2 Hz", "5 Hz", "10 Hz", "25 Hz", "50 Hz"};
    public static final int[] OUTPUT_RATE_INDEXES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    public static class Rates
    {
        public int inputMode;
        public int outputMode;
        public int nmeaFixBehaviour;
        public int gpzda;
        public int gpgga;
        public int gpvtg;
        public int gprmc;
        public int gphdt;
        public int gpgll;
        public int pashr;
        public int tss1;
        public int simrad;
        public int gprot;
        public int gphev;
        public int gpgsv;
        public int pfecatt;
        public int pfechve;
        public int gpgst;

        private void read(byte[] data, int offset, boolean hasModes)
        {
            if (hasModes)
            {
                inputMode = data[offset++] & 0xff;
                outputMode = data[offset++] & 0xff;
            }
            nmeaFixBehaviour = data[offset++] & 0xff;
            gpzda = data[offset++] & 0xff;
            gpgga = data[offset++] & 0xff;
            gpvtg = data[offset++] & 0xff;
            gprmc = data[offset++] & 0xff;
            gphdt = data[offset++] & 0xff;
            gpgll = data[offset++] & 0xff;
            pashr = data[offset++] & 0xff;
            tss1 = data[offset++] & 0xff;
            simrad = data[offset++] & 0xff;
            gprot = data[offset++] & 0xff;
            gphev = data[offset++] & 0xff;
            gpgsv = data[offset++] & 0xff;
            pfecatt = data[offset++] & 0xff;
            pfechve = data[offset++] & 0xff;
            gpgst = data[offset] & 0xff;
        }

        private void write(byte[] data, int offset, boolean hasModes)
        {
            if (hasModes)
            {
                data[offset++] = (byte) inputMode;
                data[offset++] = (byte) outputMode;
            }
            data[offset++] = (byte) nmeaFixBehaviour;
            data[offset++] = (byte) gpzda;
            data[offset++] = (byte) gpgga;
            data[offset++] = (byte) gpvtg;
            data[offset++] = (byte) gprmc;
            data[offset++] = (byte) gphdt;
            data[offset++] = (byte) gpgll;
            data[offset++] = (byte) pashr;
            data[offset++] = (byte) tss1;
            data[offset++] = (byte) simrad;
            data[offset++] = (byte) gprot;
            data[offset++] = (byte) gphev;
            data[offset++] = (byte) gpgsv;
            data[offset++] = (byte) pfecatt;
            data[offset++] = (byte) pfechve;
            data[offset] = (byte) gpgst;
        }
    }

    public boolean permanent;
    public Rates gpio1 = new Rates();
    public Rates gpio3 = new Rates();
    private byte[] received;

    public ANPacket195(ANPacket packet)
    {
        received = new byte[packet.length == EXTENDED_LENGTH ? EXTENDED_LENGTH : LENGTH];
        System.arraycopy(packet.data, 0, received, 0, Math.min(received.length, packet.data.length));
        boolean extended = received.length == EXTENDED_LENGTH;
        permanent = received[0] != 0;
        gpio1.read(received, 1, extended);
        gpio3.read(received, extended ? 1 + 2 * 18 : 17, extended);
    }

    public ANPacket toANPacket()
    {
        boolean extended = received.length == EXTENDED_LENGTH;
        ANPacket packet = new ANPacket(received.length, 195);
        System.arraycopy(received, 0, packet.data, 0, received.length);
        packet.data[0] = (byte) (permanent ? 1 : 0);
        gpio1.write(packet.data, 1, extended);
        gpio3.write(packet.data, extended ? 1 + 2 * 18 : 17, extended);
        return packet;
    }

    /** The combo index of a rate code, or -1 for a code with no entry. */
    public static int rateToIndex(int rate)
    {
        for (int i = 0; i < OUTPUT_RATE_INDEXES.length; i++)
            if (OUTPUT_RATE_INDEXES[i] == rate)
                return i;
        return -1;
    }

    public static String rateToString(int rate)
    {
        int index = rateToIndex(rate);
        return index < 0 ? "Unknown" : OUTPUT_RATE_STRINGS[index];
    }

    /** A port's input or output mode is a function code of packet 188. */
    public static String portModeToString(int mode)
    {
        if (mode >= 0 && mode < ANPacket188.GPIO_FUNCTIONS.length)
            return ANPacket188.GPIO_FUNCTIONS[mode].name;
        return "Unknown";
    }

    public static String nmeaFixBehaviourString(int behaviour)
    {
        switch (behaviour)
        {
            case 0:
                return "Normal";
            case 1:
                return "Always 3D Fix";
            default:
                return "Unknown";
        }
    }
}
