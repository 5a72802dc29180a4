/*
 * Builds a synthetic binary session log in a JUnit temporary folder, converts it and reads back
 * the text files written to a folder named after the log without its extension. The log holds one
 * device information packet, two configuration packets, then per cycle a state, raw GNSS,
 * satellites and raw satellite data packet. Cycle 2's state frame is damaged on purpose, so the
 * checks count on one dropped state row. One test runs the command-line tool with System.out
 * captured, and the others construct LogConversion directly to check RINEX satellite numbering, a
 * position offset and cancellation from the progress callback.
 */
package com.nordania.logConversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket202;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogConversionTest {
	/**
	 * Base Unix second; cycle i adds i / 10 seconds and (i % 10) * 0.1 s, so cycle 3 is START with
	 * 300000 microseconds.
	 */
	private static final long START = 1700000000L;
	/**
	 * Kept in radians as the packets carry them; the CSV checks expect the degrees back, -33.8 and
	 * 151.2.
	 */
	private static final double LATITUDE = Math.toRadians(-33.8);
	private static final double LONGITUDE = Math.toRadians(151.2);

	@TempDir
	Path dir;

	/**
	 * A session log as Main writes it: device information and configuration, then cycles of state,
	 * raw GNSS, satellites and raw satellite data, 0.1 s apart. Cycle 2's state frame is corrupted.
	 */
	private Path writeLog(int cycles) throws IOException {
		// Packet 3 is written first so its words at offsets 0, 4 and 12 can feed the device and
		// serial number lines checked in Configuration.txt.
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		ANPacket packet3 = new ANPacket(24, 3);
		TypeConversion.uint32ToBytes(packet3.data, 0, 7500);
		TypeConversion.uint32ToBytes(packet3.data, 4, 16);
		TypeConversion.uint32ToBytes(packet3.data, 12, 0x1234);
		log.write(ANPacketDecoder.packetEncode(packet3));
		// Every other byte is zero, which Configuration.txt shows as Disabled, as for the
		// auxiliary GPZDA line.
		ANPacket packet195 = new ANPacket(33, 195);
		packet195.data[2] = 4;	// GPIO1 GPZDA 1 Hz
		log.write(ANPacketDecoder.packetEncode(packet195));
		// A packet 202 built from 16 supplies the Data Port 1 port and mode lines checked at the
		// end of the first test.
		log.write(ANPacketDecoder.packetEncode(new ANPacket202(16).toANPacket()));
		for (int i = 0; i < cycles; i++) {
			ANPacket state = new ANPacket(100, 20);
			// Bits 4 and up carry 7, which comes back as the 7 near the end of each state row and
			// as the RTK Fix style in the KML.
			TypeConversion.int16ToBytes(state.data, 2, 0x0002 | (7 << 4));	// INS initialised, RTK fixed
			TypeConversion.uint32ToBytes(state.data, 4, START + i / 10);
			TypeConversion.uint32ToBytes(state.data, 8, (i % 10) * 100000);
			TypeConversion.doubleToBytes(state.data, 12, LATITUDE);
			TypeConversion.doubleToBytes(state.data, 20, LONGITUDE);
			TypeConversion.doubleToBytes(state.data, 28, 50);
			TypeConversion.floatToBytes(state.data, 72, (float) (Math.PI / 2));	// heading east
			// Flipping one byte of the encoded frame breaks its checksum, so the converter
			// discards that whole state packet rather than a single field.
			byte[] frame = ANPacketDecoder.packetEncode(state);
			if (i == 2)
				frame[30] ^= 0x55;
			log.write(frame);

			// The status word 2 at offset 72 reappears as the 2 that opens the run of zeros in
			// RawGNSS.csv; none of these packets is damaged, so all five rows stay.
			ANPacket rawGnss = new ANPacket(74, 29);
			TypeConversion.uint32ToBytes(rawGnss.data, 0, START + i / 10);
			TypeConversion.doubleToBytes(rawGnss.data, 8, LATITUDE);
			TypeConversion.doubleToBytes(rawGnss.data, 16, LONGITUDE);
			TypeConversion.int16ToBytes(rawGnss.data, 72, 2);
			log.write(ANPacketDecoder.packetEncode(rawGnss));

			ANPacket satellites = new ANPacket(14, 31);
			// Two 7-byte records: system, PRN, frequency bits, elevation, a 16-bit little-endian
			// azimuth and SNR; 0x11 sets two frequency columns for PRN 5, and 1 sets one for PRN
			// 9.
			satellites.data = new byte[] {1, 5, 0x11, 45, (byte) 180, 0, 40, 2, 9, 1, 30, 90, 0, 35};
			log.write(ANPacketDecoder.packetEncode(satellites));

			// One satellite with one frequency fills exactly 48 bytes: a 16-byte epoch header, 6
			// bytes of satellite header at 16 and a 26-byte frequency record at 22.
			ANPacket raw = new ANPacket(48, 60);
			TypeConversion.uint32ToBytes(raw.data, 0, START + i / 10);
			// Nanoseconds, so cycle 1 gives 100000000, the 38.1 s epoch in the RINEX file.
			TypeConversion.uint32ToBytes(raw.data, 4, (i % 10) * 100000000L);
			raw.data[14] = 1;
			raw.data[15] = 1;
			raw.data[16] = 1;	// GPS
			raw.data[17] = 5;
			raw.data[21] = 1;
			raw.data[22] = 1;	// L1 C/A
			raw.data[23] = 0x29;	// carrier phase, pseudorange and SNR valid
			TypeConversion.doubleToBytes(raw.data, 24, 110000000.125);
			TypeConversion.doubleToBytes(raw.data, 32, 21000000.5);
			TypeConversion.floatToBytes(raw.data, 44, 40);
			log.write(ANPacketDecoder.packetEncode(raw));
		}
		Path file = dir.resolve("SpatialFOGDualLog_23-11-14_22-13-20.anpp");
		Files.write(file, log.toByteArray());
		return file;
	}

	private List<String> output(String name) throws IOException {
		// Outputs go to a folder named after the log file with its .anpp extension removed.
		return Files.readAllLines(dir.resolve("SpatialFOGDualLog_23-11-14_22-13-20").resolve(name));
	}

	@Test
	void toolConvertsEveryOutput() throws Exception {
		Path log = writeLog(5);
		// System.out is swapped to capture the progress text and restored in finally, so a failing
		// main leaves later tests printing normally.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			LogConversionTool.main(new String[] {log.toString()});
		} finally {
			System.setOut(console);
		}
		assertTrue(printed.toString().contains("100% Complete"));
		assertTrue(printed.toString().contains("Complete (")); // debugging adds the decoder counts

		List<String> state = output("SystemState.csv");
		assertTrue(state.get(0).startsWith("Unix Time,Microseconds,Latitude (deg),Longitude (deg),Height (m),"));
		// Cycles 0, 1, 3 and 4 survive, so row 3 is cycle 3 at 300000 microseconds, not cycle 2.
		assertEquals(5, state.size());	// header and four rows, the corrupted one dropped
		String[] row = state.get(2).split(",");
		assertEquals("1700000000,100000", row[0] + "," + row[1]);
		assertEquals(-33.8, Double.parseDouble(row[2]), 1e-9);
		assertEquals(151.2, Double.parseDouble(row[3]), 1e-9);
		assertEquals(50, Double.parseDouble(row[4]), 1e-9);
		assertEquals(90, Double.parseDouble(row[14]), 1e-4);
		assertTrue(state.get(3).startsWith("1700000000,300000,"));
		assertTrue(state.get(3).endsWith(",7,1"));

		List<String> rawGnss = output("RawGNSS.csv");
		assertEquals(6, rawGnss.size());
		assertTrue(rawGnss.get(1).startsWith("1700000000,0,-33.8"));
		assertTrue(rawGnss.get(1).contains(",2,0,0,0,0,0,0,0,0,0,0,0,0"));

		List<String> satellites = output("DetailedSatellites.csv");
		assertEquals(11, satellites.size());
		assertEquals("1700000000,0,GPS,5,45,180,40,1,0,0,0,1,0,0,0", satellites.get(1));
		assertEquals("1700000000,0,GLONASS,9,30,90,35,1,0,0,0,0,0,0,0", satellites.get(2));

		List<String> opk = output("OPK.csv");
		String[] opkRow = opk.get(1).split(",");
		assertEquals(90, Double.parseDouble(opkRow[7]), 1e-4);
		assertEquals(0, Double.parseDouble(opkRow[5]), 1e-4);

		List<String> kml = output("Position.kml");
		assertTrue(kml.get(0).startsWith("<?xml"));
		assertEquals(4, kml.stream().filter(line -> line.contains("<styleUrl>#RTK Fix</styleUrl>")).count());
		assertTrue(kml.stream().anyMatch(line -> line.contains("<coordinates>151.200000000,-33.800000000,50.000</coordinates>")));
		assertEquals("</kml>", kml.get(kml.size() - 1));

		List<String> gpx = output("Position.gpx");
		// Cycle 1's time, 1700000000 s plus 100000 µs, printed as UTC in the GPX.
		assertTrue(gpx.contains("   <trkpt lat=\"-33.800000000\" lon=\"151.200000000\"><ele>50.000</ele><time>2023-11-14T22:13:20.100Z</time></trkpt>"));
		assertEquals("</gpx>", gpx.get(gpx.size() - 1));

		List<String> rinex = output("Receiver1.obs");
		assertTrue(rinex.get(0).endsWith("RINEX VERSION / TYPE"));
		assertTrue(rinex.get(1).startsWith("Log Conversion Tool"));
		// RINEX times read 18 s later than the UTC times in the GPX: 22:13:20 becomes 22:13:38, as
		// GPS time.
		assertTrue(rinex.contains("  2023    11    14    22    13   38.0000000     GPS         TIME OF FIRST OBS"));
		int end = rinex.indexOf(String.format("%-60s%s", "", "END OF HEADER"));
		// After END OF HEADER each epoch takes two lines, header then satellite, so end + 3 is
		// cycle 1's epoch header, with flag 0 and one satellite.
		assertEquals("> 2023 11 14 22 13 38.1000000  0  1       0.000000000000", rinex.get(end + 3));
		// Pseudorange from offset 32 comes before the carrier phase from offset 24; 24 blank
		// columns stand where a Doppler value would go, then the SNR.
		assertEquals("G05  21000000.500 6 110000000.125 6" + " ".repeat(24) + "40.000", rinex.get(end + 4));
		// Five epochs of two lines end at end + 10.
		assertEquals(end + 10, rinex.size() - 1);	// five epochs of one satellite

		List<String> configuration = output("Configuration.txt");
		assertTrue(configuration.contains("Device = Spatial FOG Dual"));
		assertTrue(configuration.contains("Serial Number = 000012340000000000000000"));
		assertTrue(configuration.contains("GPIO1 GPZDA Tx Rate = 1 Hz"));
		assertTrue(configuration.contains("Auxiliary Tx GPZDA Tx Rate = Disabled"));
		assertTrue(configuration.contains("Data Port 1 TCP/UDP Port = 16718"));
		assertTrue(configuration.contains("Data Port 1 IP Dataport Mode = TCP Server"));
	}

	@Test
	void rinexNumbersSbasFromPrn100AndQzssFromPrn192() throws Exception {
		Path log = writeLog(1);
		// The second satellite starts at byte 48, 32 bytes after the first, and byte 15 says there
		// are two; with zero flags neither frequency has a value.
		ANPacket raw = new ANPacket(80, 60);	// a later epoch of two satellites, each with an empty L1
		TypeConversion.uint32ToBytes(raw.data, 0, START + 1);
		raw.data[15] = 2;
		raw.data[16] = 5;	// SBAS
		raw.data[17] = 123;
		raw.data[21] = 1;
		raw.data[22] = 1;
		raw.data[48] = 6;	// QZSS
		raw.data[49] = (byte) 194;
		raw.data[53] = 1;
		raw.data[54] = 1;
		Files.write(log, ANPacketDecoder.packetEncode(raw), StandardOpenOption.APPEND);
		// run() is called on the test thread, so the files are complete once it returns.
		new LogConversion(log.toString(), new Events(), 16, new float[3], false, false, "Title").run();
		List<String> rinex = output("Receiver1.obs");
		// With nothing valid each line holds just the satellite name: SBAS PRN 123 becomes S23
		// (123 - 100) and QZSS PRN 194 becomes J02 (194 - 192).
		assertEquals(List.of("S23", "J02"), rinex.subList(rinex.size() - 2, rinex.size()));
	}

	/**
	 * Records every status message and completion flag; once conversion is set, the first progress
	 * report strictly between 0 and 100 cancels it.
	 */
	private static class Events implements LogConversionEvents {
		LogConversion conversion;
		final List<String> messages = new ArrayList<>();
		final List<Boolean> completions = new ArrayList<>();

		public void updatePercentageCompletion(int percent) {
			if (conversion != null && percent > 0 && percent < 100)
				conversion.cancel();
		}
		public void updateStatusMessage(String message) { messages.add(message); }
		public void updateCompletion(boolean finished) { completions.add(finished); }
	}

	@Test
	void positionOffsetMovesTheTrackAlongTheHeading() throws Exception {
		Path log = writeLog(3);
		LogConversion conversion = new LogConversion(log.toString(), new Events(), 16, new float[] {1, 0, 0}, false, false, "Title");
		conversion.run();
		// One metre forward with the heading east moves the position one metre east.
		String[] row = output("SystemState.csv").get(1).split(",");
		assertEquals(-33.8, Double.parseDouble(row[2]), 1e-9);
		// Heading east moves one metre forward into longitude: 1 / (6378137 · cos 33.8°) rad is
		// about 0.0000108°, hence the KML coordinate starting 151.200010.
		double metresEast = Math.toRadians(Double.parseDouble(row[3]) - 151.2) * 6378137 * Math.cos(LATITUDE);
		assertEquals(1, metresEast, 0.01);
		assertEquals(50, Double.parseDouble(row[4]), 1e-6);
		assertTrue(output("Position.kml").stream().anyMatch(line -> line.contains("<coordinates>151.200010")));
		// With these constructor arguments no OPK.csv is written, though the tool run in the first
		// test writes one.
		assertFalse(Files.exists(dir.resolve("SpatialFOGDualLog_23-11-14_22-13-20").resolve("OPK.csv")));
	}

	@Test
	void cancelStopsMidwayAndClosesTheFiles() throws Exception {
		// 3000 cycles give enough progress reports that the cancel lands well before the end.
		Path log = writeLog(3000);
		Events events = new Events();
		events.conversion = new LogConversion(log.toString(), events, 16, new float[3], false, false, "Title");
		// start() runs the conversion on its own thread, so the cancel comes from that thread's
		// progress callback while the test waits in join.
		events.conversion.start();
		events.conversion.join(10000);
		assertFalse(events.conversion.isAlive());
		assertEquals(List.of(false, true), events.completions);
		assertEquals("Cancelled", events.messages.get(events.messages.size() - 1));
		int rows = output("SystemState.csv").size() - 1;
		// More than zero rows shows the conversion got going; fewer than 1500 shows it stopped far
		// short of the 2999 intact states.
		assertTrue(rows > 0 && rows < 1500, "rows " + rows);
		List<String> kml = output("Position.kml");
		// Even a cancelled run closes the KML with its footer.
		assertEquals("</kml>", kml.get(kml.size() - 1));
	}
}
