/*
 * Decodes one packet of type 84, which is one part of a satellite list split across at most
 * MAX_PACKETS packets, into SatelliteExt records with counts per navigation system. A payload
 * starts with the total number of packets and the 1-based index of this packet, followed by 9-byte
 * satellite records. A payload whose length or numbering fails the checks is reported on standard
 * output and leaves both numbers at 0, with satellites null.
 */
package com.nordania.anPackets;

public class ANPacket84 {
    /**
     * One 9-byte satellite record: system code, PRN, frequency bit mask, elevation, 16-bit
     * azimuth, two SNR bytes and visibility/usage flags.
     */
    public static class SatelliteExt {
        public int navigationSystem;
        public int prn;
        public boolean l1_ca = false;
        public boolean l1_c = false;
        public boolean l1_p = false;
        public boolean l1_m = false;
        public boolean l2_c = false;
        public boolean l2_p = false;
        public boolean l2_m = false;
        public boolean l5 = false;
        public int elevation;
        public int azimuth;
        public int primary_snr;
        public int secondary_snr;
        public boolean visible_receiver_1;
        public boolean visible_receiver_2;
        public boolean used_in_primary_position;
        public boolean used_in_moving_baseline;

        public String navigationSystemString() {
            return ANPacket60.satelliteSystemName(this.navigationSystem);
        }

        /**
         * Builds a list of band names separated by spaces, with a trailing space, where several
         * flags are named by system code: with system 3, flags l1_ca, l2_c and l5 give "B1 B2 B3
         * ". No flags give an empty string.
         */
        public String frequenciesString() {
            String frequencies = "";
            if(this.l1_ca) {
                if(this.navigationSystem == 3)
                    frequencies += "B1 ";
                else if(this.navigationSystem == 4)
                    frequencies += "E1 ";
                else
                    frequencies += "L1C/A ";
            }
            if(this.l1_c) frequencies += "L1C ";
            if(this.l1_p) {
                if(this.navigationSystem == 6)
                    frequencies += "L1S ";
                else if(this.navigationSystem == 10)
                    frequencies += "S1 ";
                else
                    frequencies += "L1P ";
            }
            if(this.l1_m) frequencies += "L1M ";
            if(this.l2_c){
                if(this.navigationSystem == 3)
                    frequencies += "B2 ";
                else
                    frequencies += "L2C ";
            }
            if(this.l2_p) frequencies += "L2P ";
            if(this.l2_m) frequencies += "L2M ";
            if(this.l5){
                if(this.navigationSystem == 2)
                    frequencies += "L3 ";
                else if(this.navigationSystem == 3)
                    frequencies += "B3 ";
                else if(this.navigationSystem == 4)
                    frequencies += "E5 ";
                else
                    frequencies += "L5 ";
            }
            return frequencies;
        }
    }

    /**
     * Tallied while decoding for system codes 1 to 5 only; records with any other code are counted
     * in none of these.
     */
    public int gpsSatellites = 0;
    public int glonassSatellites = 0;
    public int beidouSatellites = 0;
    public int galileoSatellites = 0;
    public int sbasSatellites = 0;
    public int MAX_SATS = 28;
    /**
     * Upper limit for totalPackets in the decoding constructor.
     */
    public int MAX_PACKETS = 3;
    public int totalPackets;
    public int packetIndex;
    public SatelliteExt[] satellites;

    /**
     * An empty array, so a freshly created object reports zero satellites.
     */
    public ANPacket84() {
        this.satellites = new SatelliteExt[0];
    }

    /**
     * Reads the numbering bytes first, then rejects bad lengths or numbering before it allocates
     * any record.
     */
    public ANPacket84(ANPacket packet) {
        this.totalPackets = packet.data[0] & 0xff;
        this.packetIndex = packet.data[1] & 0xff;
        // Computed before validation: a 245-byte payload gives (245-2)/9 = 27 records.
        int satellitesCount = (packet.length - 2)/9/*size(satellite)*/;
        // A valid length is 2 header bytes plus whole 9-byte records, so length % 9 must be 2, and
        // it must not exceed 255 bytes.
        if(packet.length > 255 || packet.length % 9/*size(satellite)*/ != 2){
            System.out.printf("Error: ANPacket84 invalid length %d.\n", packet.length);
            this.packetIndex = 0;
            this.totalPackets = 0;
            return;
        }
        else if(this.totalPackets > this.MAX_PACKETS || this.packetIndex > this.totalPackets || this.packetIndex < 1 || this.totalPackets < 1){
            // The index is 1-based and must lie within 1..totalPackets, and totalPackets must lie
            // within 1..MAX_PACKETS.
            System.out.printf("Error: ANPacket84 bad packet num %d/%d\n", this.packetIndex, this.totalPackets);
            this.packetIndex = 0;
            this.totalPackets = 0;
            return;
        }
        //In packet length we must subtract 2 bytes for total and packetIndex
        this.satellites = new SatelliteExt[satellitesCount];
        for(int i=0; i<satellitesCount; i++) {
            this.satellites[i] = new SatelliteExt();

            // Record i starts at byte 2 + 9*i; for record 1 that is byte 11.
            this.satellites[i].navigationSystem = packet.data[2 + 9*i + 0] & 0xff;
            this.satellites[i].prn = packet.data[2 + 9*i + 1] & 0xff;
            byte freqs = packet.data[2 + 9*i + 2];
            if((freqs & 0x01) != 0) this.satellites[i].l1_ca = true;
            if((freqs & 0x02) != 0) this.satellites[i].l1_c = true;
            if((freqs & 0x04) != 0) this.satellites[i].l1_p = true;
            if((freqs & 0x08) != 0) this.satellites[i].l1_m = true;
            if((freqs & 0x10) != 0) this.satellites[i].l2_c = true;
            if((freqs & 0x20) != 0) this.satellites[i].l2_p = true;
            if((freqs & 0x40) != 0) this.satellites[i].l2_m = true;
            if((freqs & 0x80) != 0) this.satellites[i].l5 = true;
            this.satellites[i].elevation = packet.data[2 + 9*i + 3] & 0xff;
            // The azimuth takes two bytes, record offsets 4 and 5, which is why the SNR bytes
            // start at offset 6.
            this.satellites[i].azimuth = TypeConversion.bytesToUInt16(packet.data, 2 + 9*i + 4);
            this.satellites[i].primary_snr = packet.data[2 + 9*i + 6] & 0xff;
            this.satellites[i].secondary_snr = packet.data[2 + 9*i + 7] & 0xff;
            // Only the low four flag bits are read; the remaining bits are ignored.
            byte flags = packet.data[2 + 9*i + 8];
            if((flags & 0x01) != 0) this.satellites[i].visible_receiver_1 = true;
            if((flags & 0x02) != 0) this.satellites[i].visible_receiver_2 = true;
            if((flags & 0x04) != 0) this.satellites[i].used_in_primary_position = true;
            if((flags & 0x08) != 0) this.satellites[i].used_in_moving_baseline = true;
            // Each record adds to at most one system counter, chosen by its system code.
            if(this.satellites[i].navigationSystem == 1)
                this.gpsSatellites++;

            else if(this.satellites[i].navigationSystem == 2)
                this.glonassSatellites++;

            else if(this.satellites[i].navigationSystem == 3)
                this.beidouSatellites++;

            else if(this.satellites[i].navigationSystem == 4)
                this.galileoSatellites++;

            else if(this.satellites[i].navigationSystem == 5)
                this.sbasSatellites++;
        }
    }
}
