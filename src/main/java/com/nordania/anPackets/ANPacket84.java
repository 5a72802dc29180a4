package com.nordania.anPackets;

//Contains a list of satellites and their signal qualites
//Useful for displaying signal qualities to the user
//Note: All units and parameterisation are unspecified.
//Actual results depend on the manufacturer of the device being interfaced.
//If in doubt, regard this information as a guide only.

public class ANPacket84 {
	/**
	 * One satellite record. Every flag starts false and is set only when its bit is on in the
	 * packet.
	 */
	public static class SatelliteExt {
		public int navigationSystem;//1: GPS
									//2: Glonass
									//3: Beidou
									//4: Galileo
									//5: SBAS
		public int prn;

		public boolean l1_ca = false; // The legacy L1 C/A signal
		public boolean l1_c = false; // L1C signal
		public boolean l1_p = false; // L1P (Black) precision signal
		public boolean l1_m = false; // L1M (modernized) precision signal

		public boolean l2_c = false; // L2C signal
		public boolean l2_p = false; // L2P (Black) precision signal
		public boolean l2_m = false; // L2M (modernized) precision signal

		public boolean l5 = false; // L5, including E5 and B3

		public int elevation;
		public int azimuth;//[0, 360] deg
		public int primary_snr;
		public int secondary_snr;
		public boolean visible_receiver_1;
		public boolean visible_receiver_2;
		public boolean used_in_primary_position;
		public boolean used_in_moving_baseline;

		public String navigationSystemString()
		{
			return ANPacket60.satelliteSystemName(navigationSystem);
		}

		/**
		 * Each signal name is followed by a space, so a non-empty result ends in a space and no
		 * flags give "". Some flags are named by system, e.g. l5 reads "B3 " for Beidou and "E5 "
		 * for Galileo.
		 */
		public String frequenciesString()
		{
			String frequencies = "";

			if (l1_ca)
			{
				if (navigationSystem == 3)//Beidou
					frequencies += "B1 ";
				else if (navigationSystem == 4)//Galileo
					frequencies += "E1OS ";
				else
					frequencies += "L1C/A ";
			}

			if (l1_c)
				frequencies += "L1C ";

			if (l1_p)
				frequencies += "L1P ";

			if (l1_m)
				frequencies += "L1M ";

			// The else pairs with the inner if, so every system but Beidou gets "L2C ".
			if (l2_c)
				if (navigationSystem == 3)//Beidou
					frequencies += "B2 ";
				else
					frequencies += "L2C ";

			if (l2_p)
				frequencies += "L2P ";

			if (l2_m)
				frequencies += "L2M ";

			if (l5)
			{
				if (navigationSystem == 3)//Beidou
					frequencies += "B3 ";
				else if (navigationSystem == 4)//Galileo
					frequencies += "E5 ";
				else
					frequencies += "L5 ";
			}

			return frequencies;
		}
	}

	public int totalPackets;
	public int packetIndex;

	public int gpsSatellites = 0;
	public int glonassSatellites = 0;
	public int beidouSatellites = 0;
	public int galileoSatellites = 0;
	public int sbasSatellites = 0;

	/**
	 * 28 records fit the 255-byte limit: 2 + 9*28 = 254, while 29 would need 263.
	 */
	public int MAX_SATS = 28; // Max number of satellites in a packet
	public int MAX_PACKETS = 3; // Max number of packets in one group.

	public SatelliteExt[] satellites;

	public ANPacket84() {
		satellites = new SatelliteExt[0];
	}

	/**
	 * Byte 0 is the group size, byte 1 this packet's 1-based index, then 9-byte satellite records.
	 * On rejection totalPackets and packetIndex are 0 and satellites is left null.
	 */
	public ANPacket84(ANPacket packet) {
		totalPackets = (packet.data[0] & 0xFF);
		packetIndex = (packet.data[1] & 0xFF);
		// E.g. length 29 gives (29-2)/9 = 3 satellites; length 2 gives an empty array.
		int num_satellites = (packet.length-2) / 9;

		//Message should have a length and the correct number of bytes should be given (0 is valid)
		if ((packet.length > 255) || (packet.length % 9 != 2)) {
			System.out.printf("Error: ANPacket84 invalid length %d.\n", packet.length);
			totalPackets = 0;
			packetIndex = 0;
	    	return;//Invalid
		}

		if ((totalPackets > MAX_PACKETS) || (packetIndex > totalPackets) || (packetIndex < 1) || (totalPackets < 1)) {
			System.out.printf("Error: ANPacket84 bad packet num %d/%d\n", packetIndex, totalPackets);
			totalPackets = 0;
			packetIndex = 0;
			return;
		}
		satellites = new SatelliteExt[num_satellites];

		for (int i = 0; i < num_satellites; i++) {
			satellites[i] = new SatelliteExt();
			satellites[i].navigationSystem = (packet.data[2 + (9 * i) + 0] & 0xFF);
			satellites[i].prn = (packet.data[2 + (9 * i) + 1] & 0xFF);

			{
				byte freqs = packet.data[2 + (9 * i) + 2];

				if ((freqs & (1 << 0)) != 0)
					satellites[i].l1_ca = true;

				if ((freqs & (1 << 1)) != 0)
					satellites[i].l1_c = true;

				if ((freqs & (1 << 2)) != 0)
					satellites[i].l1_p = true;

				if ((freqs & (1 << 3)) != 0)
					satellites[i].l1_m = true;

				if ((freqs & (1 << 4)) != 0)
					satellites[i].l2_c = true;

				if ((freqs & (1 << 5)) != 0)
					satellites[i].l2_p = true;

				if ((freqs & (1 << 6)) != 0)
					satellites[i].l2_m = true;

				// The byte is sign-extended when masked, but bit 7 stays set, so this test also
				// holds for negative bytes.
				if ((freqs & (1 << 7)) != 0)
					satellites[i].l5 = true;
			}

			satellites[i].elevation = (packet.data[2 + (9 * i) + 3] & 0xFF);
			// Bytes 4-5 carry azimuth as unsigned 16 bits, since it can exceed 255.
			satellites[i].azimuth = TypeConversion.bytesToUInt16(packet.data, 2 + (9 * i) + 4);
			satellites[i].primary_snr = (packet.data[2 + (9 * i) + 6] & 0xFF);
			satellites[i].secondary_snr = (packet.data[2 + (9 * i) + 7] & 0xFF);

			{
				byte satsData = packet.data[2+(9 * i)+8];

				if ((satsData & (1 << 0)) != 0)
					satellites[i].visible_receiver_1 = true;

				if ((satsData & (1 << 1)) != 0)
					satellites[i].visible_receiver_2 = true;

				if ((satsData & (1 << 2)) != 0)
					satellites[i].used_in_primary_position = true;

				if ((satsData & (1 << 3)) != 0)
					satellites[i].used_in_moving_baseline = true;
			}

			// Systems other than 1-5 stay in satellites but add to no count.
			if (satellites[i].navigationSystem == 1)
				gpsSatellites++;
			else if (satellites[i].navigationSystem == 2)
				glonassSatellites++;
			else if (satellites[i].navigationSystem == 3)
				beidouSatellites++;
			else if (satellites[i].navigationSystem == 4)
				galileoSatellites++;
			else if (satellites[i].navigationSystem == 5)
				sbasSatellites++;
		}
	}
}
