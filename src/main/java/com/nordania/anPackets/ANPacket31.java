package com.nordania.anPackets;

/**
 * Detailed Satellites, packet 31: one 7-byte record per satellite
 */
public class ANPacket31 {
	// number of bytes in one satellite record
	public static final int SATELLITE_LENGTH = 7;

	public static class Satellite {
		public int navigationSystem; // 1 GPS, 2 Glonass, 3 Beidou, 4 Galileo, 5 SBAS
		public int prn;

		public boolean l1_ca;
		public boolean l1_c;
		public boolean l1_p;
		public boolean l1_m;
		public boolean l2_c;
		public boolean l2_p;
		public boolean l2_m;
		public boolean l5;

		// Degrees
		public int elevation;
		public int azimuth;
		// dB-Hz
		public int snr;

		public String navigationSystemString() {
			return ANPacket60.satelliteSystemName(navigationSystem);
		}

		/**
		 * The signal names with a space after each, named by system as in packet 84.
		 */
		public String frequenciesString() {
			String frequencies = "";
			if (l1_ca) frequencies += navigationSystem == 3 ? "B1 " : navigationSystem == 4 ? "E1OS " : "L1C/A ";
			if (l1_c) frequencies += "L1C ";
			if (l1_p) frequencies += "L1P ";
			if (l1_m) frequencies += "L1M ";
			if (l2_c) frequencies += navigationSystem == 3 ? "B2 " : "L2C ";
			if (l2_p) frequencies += "L2P ";
			if (l2_m) frequencies += "L2M ";
			if (l5) frequencies += navigationSystem == 3 ? "B3 " : navigationSystem == 4 ? "E5 " : "L5 ";
			return frequencies;
		}
	}

	public Satellite[] satellites;

	/**
	 * Construct from an ANPacket. The packet type is not checked
	 * @param packet a packet containing packet 31 data; a partial trailing record is ignored
	 */
	public ANPacket31(ANPacket packet) {
		satellites = new Satellite[packet.length / SATELLITE_LENGTH];

		for (int i = 0; i < satellites.length; i++)
		{
			int offset = SATELLITE_LENGTH * i;
			Satellite satellite = new Satellite();
			satellite.navigationSystem = packet.data[offset] & 0xff;
			satellite.prn = packet.data[offset + 1] & 0xff;

			// Frequency bits 0-7 in the same order as packet 84
			int frequencies = packet.data[offset + 2] & 0xff;
			satellite.l1_ca = (frequencies & 0x01) != 0;
			satellite.l1_c = (frequencies & 0x02) != 0;
			satellite.l1_p = (frequencies & 0x04) != 0;
			satellite.l1_m = (frequencies & 0x08) != 0;
			satellite.l2_c = (frequencies & 0x10) != 0;
			satellite.l2_p = (frequencies & 0x20) != 0;
			satellite.l2_m = (frequencies & 0x40) != 0;
			satellite.l5 = (frequencies & 0x80) != 0;

			satellite.elevation = packet.data[offset + 3] & 0xff;
			satellite.azimuth = TypeConversion.bytesToUInt16(packet.data, offset + 4);
			satellite.snr = packet.data[offset + 6] & 0xff;
			satellites[i] = satellite;
		}
	}
}
