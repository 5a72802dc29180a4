/*
 * Decodes a packet payload made of a 16-byte time and receiver header, then a list of satellite
 * records, each holding a list of 26-byte per-frequency measurement records. The constructor walks
 * the payload with one running offset that both loops share, filling the nested Satellite and
 * Frequency objects. If the data ends before every declared record can be read, the affected array
 * is replaced by an empty one instead of being left partly filled. A static lookup turns a
 * satellite system code into a display name.
 */
package com.nordania.anPackets;

@SuppressWarnings({"unused", "UnusedAssignment"})
public class ANPacket60 {

    public static final int SATELLITE_UNKNOWN   = 0;
    public static final int SATELLITE_GPS       = 1;
    public static final int SATELLITE_GLONASS   = 2;
    public static final int SATELLITE_BEIDOU    = 3;
    public static final int SATELLITE_GALILEO   = 4;
    public static final int SATELLITE_SBAS      = 5;
    public static final int SATELLITE_QZSS      = 6;
    public static final int SATELLITE_STARFIRE  = 7;
    public static final int SATELLITE_OMNISTAR  = 8;
    public static final int SATELLITE_IMES      = 9;
    public static final int SATELLITE_IRNSS     = 10;

    public long unixTime;
    public long nanoSeconds;
    public int receiverClockOffset;
    public int receiverNumber;
    public int packetNumber;
    public int totalPackets;

    // Satellite is an inner (non-static) class, so each instance belongs to an enclosing
    // ANPacket60; the constructor creates them on this.
    public class Satellite {
        public int satelliteSystem;             // See ANPacket60.SATELLITE_GPS, SATELLITE_GLONASS, SATELLITE_BEIDOU, SATELLITE_GALILEO, etc.
        public String satelliteSystemName() {
            return ANPacket60.satelliteSystemName(satelliteSystem);
        };
        public int prn;
        public int elevation;
        public int azimuth;

        public Frequency[] frequencies;
    }

    // Each Boolean comes from one bit of the record's flag byte, from bit 0 for carrierPhaseValid
    // up to bit 5 for snrValid; the other two bits are not read.
    public class Frequency {
        public int frequency;

        public Boolean carrierPhaseValid;
        public Boolean carrierPhaseCycleSlip;
        public Boolean carrierPhaseHalfCycle;
        public Boolean pseudoRangeValid;
        public Boolean dopplerValid;
        public Boolean snrValid;

        public double carrierPhase;
        public double pseudoRange;
        public float doppler;
        public float snr;
    }

    public Satellite[] satellites;

    public ANPacket60(ANPacket packet) throws IndexOutOfBoundsException {
        // Bytes 0 to 15 are read without checking packet.length, so a data array shorter than 16
        // bytes throws the declared IndexOutOfBoundsException.
        unixTime = TypeConversion.bytesToUInt32(packet.data, 0);
        nanoSeconds = TypeConversion.bytesToUInt32(packet.data, 4);
        receiverClockOffset = TypeConversion.bytesToInt32(packet.data, 8);
        receiverNumber = ((int) packet.data[12]) & 0xff;
        packetNumber = ((int) packet.data[13]) & 0xff;
        totalPackets = ((int) packet.data[14]) & 0xff;

        final int numberSatellites = ((int) packet.data[15]) & 0xff;
        satellites = new Satellite[numberSatellites];

        // j is the byte offset into the payload, shared by the satellite loop and the frequency
        // loop; each satellite header advances it by 6 and each frequency record by 26.
        int j = 16;
        // The guard needs 32 bytes, a 6-byte satellite header plus one 26-byte frequency record. A
        // final satellite that lists zero frequencies still needs all 32 bytes to be read.
        for (int i = 0; i < numberSatellites && j+32 <= packet.length; i++) {
            satellites[i] = new Satellite();
            satellites[i].satelliteSystem = ((int) packet.data[j]) & 0xff;
            satellites[i].prn = ((int) packet.data[j+1]) & 0xff;
            // Elevation is a signed byte (-128 to 127) with no 0xff mask, and azimuth is a signed
            // 16-bit value.
            satellites[i].elevation = (int) packet.data[j+2];
            satellites[i].azimuth = TypeConversion.bytesToInt16(packet.data, j+3);

            final int numberFrequencies = ((int) packet.data[j+5]) & 0xff;
            satellites[i].frequencies = new Frequency[numberFrequencies];
            j += 6;

            for (int k = 0; k < numberFrequencies && j+26 <= packet.length; k++, j += 26) {
                satellites[i].frequencies[k] = new Frequency();
                satellites[i].frequencies[k].frequency = ((int) packet.data[j]) & 0xff;
                satellites[i].frequencies[k].carrierPhaseValid = (packet.data[j+1] & 1) > 0;
                satellites[i].frequencies[k].carrierPhaseCycleSlip = (packet.data[j+1] & 2) > 0;
                satellites[i].frequencies[k].carrierPhaseHalfCycle = (packet.data[j+1] & 4) > 0;
                satellites[i].frequencies[k].pseudoRangeValid = (packet.data[j+1] & 8) > 0;
                satellites[i].frequencies[k].dopplerValid = (packet.data[j+1] & 0x10) > 0;
                satellites[i].frequencies[k].snrValid = (packet.data[j+1] & 0x20) > 0;
                satellites[i].frequencies[k].carrierPhase = TypeConversion.bytesToDouble(packet.data, j+2);
                satellites[i].frequencies[k].pseudoRange = TypeConversion.bytesToDouble(packet.data, j+10);
                satellites[i].frequencies[k].doppler = TypeConversion.bytesToFloat(packet.data, j+18);
                satellites[i].frequencies[k].snr = TypeConversion.bytesToFloat(packet.data, j+22);
            }

            // If the inner loop stopped early, trailing entries stay null and the whole frequency
            // list is dropped, so callers get all records or none.
            if (numberFrequencies > 0 && satellites[i].frequencies[numberFrequencies-1] == null) {
                satellites[i].frequencies = new Frequency[0];
            }
        }

        // Example: two satellites declared with packet.length 48; the first satellite and its one
        // frequency fill bytes 16 to 47, the check 48+32 <= 48 fails, and satellites[1] stays
        // null, so the array becomes empty.
        if (numberSatellites > 0 && satellites[numberSatellites - 1] == null) {
            satellites = new Satellite[0];
        }
    }

    // Codes outside 1 to 10, including SATELLITE_UNKNOWN, fall through to "Unknown".
    public static String satelliteSystemName(int satelliteSystem) {
        switch (satelliteSystem) {
            case SATELLITE_GPS:         return "GPS";
            case SATELLITE_GLONASS:     return "GLONASS";
            case SATELLITE_BEIDOU:      return "BeiDou";
            case SATELLITE_GALILEO:     return "Galileo";
            case SATELLITE_SBAS:        return "SBAS";
            case SATELLITE_QZSS:        return "QZSS";
            case SATELLITE_STARFIRE:    return "StarFire";
            case SATELLITE_OMNISTAR:    return "OmniSTAR";
            case SATELLITE_IMES:        return "IMES";
            case SATELLITE_IRNSS:       return "NavIC";
        }
        return "Unknown";
    }
}
