/*
 * Converts a binary packet log into a folder of text outputs on a background thread: per-packet
 * CSV files, a configuration text file, an OPK CSV, KML and GPX tracks, and one RINEX 3
 * observation file per GNSS receiver. run() feeds the file through an ANPacketDecoder block by
 * block and hands each decoded packet to convertPacket, which picks an output by packet ID and
 * length. Every output is opened lazily through open(), which records it so that run() can close
 * them all at the end. finish() must run before that close, because it writes the last RINEX
 * epochs and the closing tags of the track documents. Packets 20 and 21 keep a shared state, whose
 * time stamps the raw sensor and satellite rows and whose orientation and offset give the track
 * positions; two static helpers guess the device ID from a log's packets or its file name.
 */
package com.nordania.logConversion;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket13;
import com.nordania.anPackets.ANPacket195;
import com.nordania.anPackets.ANPacket20;
import com.nordania.anPackets.ANPacket202;
import com.nordania.anPackets.ANPacket21;
import com.nordania.anPackets.ANPacket28;
import com.nordania.anPackets.ANPacket29;
import com.nordania.anPackets.ANPacket3;
import com.nordania.anPackets.ANPacket31;
import com.nordania.anPackets.ANPacket60;
import com.nordania.anPackets.ANPacket82;
import com.nordania.anPackets.ANPacket90;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LogConversion extends Thread {
	/**
	 * Device IDs tried, in this order, by findDeviceIdInLogName; the first whose device name
	 * matches the log name's prefix wins.
	 */
	public static final long []SUPPORTED_DEVICES = {27, 28, 43, 41, 44, 26, 49, 51, 50, 19, 17, 11, 1, 5, 4, 16, 6, 7};

	/**
	 * RINEX observation code (band and attribute) of each packet 60 frequency, by frequency
	 * number 1 to 8, in the signal order of ANPacket84: L1 C/A, L1C, L1P, L1M, L2C, L2P, L2M, L5.
	 */
	private static final String []RINEX_SIGNALS = {"1C", "1L", "1P", "1M", "2L", "2P", "2M", "5Q"};
	/** RINEX system letter by ANPacket60 satellite system; a blank system is not written. */
	private static final String RINEX_SYSTEMS = " GRCESJ   I";

	private final String logFile;
	private final LogConversionEvents events;
	private final int deviceId;
	/**
	 * Body-frame offset in metres, indexed x, y, z; offsetPosition reads the first three elements,
	 * so the array needs at least three.
	 */
	private final float []positionOffset;
	private final boolean debugging;
	/**
	 * When true, writeState also writes OPK.csv for every accepted packet 20.
	 */
	private final boolean opkOutput;
	/**
	 * Written to Configuration.txt and, cut to 20 characters, to the RINEX header.
	 */
	private final String programTitle;
	/**
	 * Set by cancel() from another thread and read by both loops of run(); volatile makes that
	 * write visible to the converting thread.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Set by run() before any output is opened; open() resolves every file name against it.
	 */
	private File outputDirectory;
	/** Every file written, in the order opened, so that all are closed at the end. */
	private final ArrayList<BufferedWriter> outputs = new ArrayList<>();
	/**
	 * One CSV writer per packet ID, created by csvWriter on the first accepted packet of that ID.
	 */
	private final Map<Integer, com.nordania.logConversion.BufferedWriter> csvWriters = new HashMap<>();
	/**
	 * One entry per receiver number seen in packet 60, created by addRinexObservations.
	 */
	private final Map<Integer, RinexReceiver> rinexReceivers = new HashMap<>();
	/**
	 * Opened only when opkOutput is set, on the first packet 20.
	 */
	private com.nordania.logConversion.BufferedWriter opkWriter;
	/**
	 * kmlWriter and gpxWriter are opened together in writeState, so finish can test kmlWriter
	 * alone before closing both documents.
	 */
	private BufferedWriter kmlWriter;
	private BufferedWriter gpxWriter;
	/**
	 * Opened by configurationWriter() on the first packet 3, 195 or 202.
	 */
	private BufferedWriter configurationWriter;
	/** The latest system state; packet 21 updates its time as Main does. */
	private ANPacket20 state = new ANPacket20();

	/** One GNSS receiver's RINEX file and the epoch being gathered from its packets 60. */
	private static class RinexReceiver {
		BufferedWriter out;
		/**
		 * -1 never equals a packet time, so a receiver's first packet 60 always starts an epoch;
		 * the flush this triggers writes nothing because observations is still empty.
		 */
		long unixTime = -1;
		long nanoSeconds;
		/**
		 * Taken from the latest packet 60 of the epoch, not the first.
		 */
		int clockOffset;
		/**
		 * One finished RINEX observation line per satellite, cleared after each epoch is written.
		 */
		ArrayList<String> observations = new ArrayList<>();
	}

	/**
	 * Converts logFile when the thread is started. The outputs go to a folder named after the log
	 * without its extension. A deviceId of -1 means unknown; positionOffset is the body-frame
	 * offset in metres that is applied to the state positions.
	 */
	public LogConversion(String logFile, LogConversionEvents events, int deviceId, float[] positionOffset, boolean debugging, boolean opkOutput, String programTitle) {
		this.logFile = logFile;
		this.events = events;
		this.deviceId = deviceId;
		this.positionOffset = positionOffset;
		this.debugging = debugging;
		this.opkOutput = opkOutput;
		this.programTitle = programTitle;
	}

	/**
	 * Makes run() stop after the packet it is converting. The files written so far are closed
	 * complete.
	 */
	public void cancel() {
		// Only sets the flag; run() checks it before each read and each decode, so the packet
		// being converted finishes first.
		cancelled = true;
	}

	@Override
	public void run() {
		// Reports that conversion has started; the matching true is sent after the final status
		// message.
		events.updateCompletion(false);
		File log = new File(logFile);
		events.updateStatusMessage("Converting " + log.getName());
		String status = "Complete";
		String name = log.getName();
		int extension = name.lastIndexOf('.');
		// The folder sits beside the log: "flight.bin" gives "flight", while "log" and ".hidden"
		// (dot at index 0) give "log_converted" and ".hidden_converted".
		outputDirectory = new File(log.getAbsoluteFile().getParentFile(), extension > 0 ? name.substring(0, extension) : name + "_converted");
		ANPacketDecoder anPacketDecoder = new ANPacketDecoder();
		// The input is closed by try-with-resources; the outputs are closed in the finally block
		// because they live in the outputs list.
		try (FileInputStream fis = new FileInputStream(log);
			 BufferedInputStream bis = new BufferedInputStream(fis);) {
			// Created only after the log has opened, so a missing log yields an error status and
			// no folder.
			outputDirectory.mkdirs();
			long logLength = log.length();
			long totalRead = 0;
			int percentage = -1;
			int byteRead = 0;
			// Each read appends after the bytes the decoder already holds, up to bufferSpace()
			// bytes; end of file, or a zero-byte read when bufferSpace() is zero, ends the loop.
			while (!cancelled && (byteRead = bis.read(anPacketDecoder.buffer, anPacketDecoder.bufferLength, anPacketDecoder.bufferSpace())) > 0) {
				anPacketDecoder.bufferLength += byteRead;
				totalRead += byteRead;
				ANPacket anPacket = null;
				// Drains every complete packet from the buffer before the next read.
				while (!cancelled && (anPacket = anPacketDecoder.packetDecode()) != null)
					convertPacket(anPacket);
				// Integer percent of bytes read, e.g. 3,000 of 200,000 bytes gives 1; the event
				// fires only when that number changes, so there are at most about 101 updates.
				if (totalRead * 100 / logLength != percentage) {
					percentage = (int) (totalRead * 100 / logLength);
					events.updatePercentageCompletion(percentage);
				}
			}
			// Reached at end of file and after a cancel alike, so the last RINEX epochs and the
			// KML and GPX closing tags are written either way; skipped when an exception escapes.
			finish();
		} catch (IOException e) {
			status = "Error: " + e.getMessage();
		} catch (UncheckedIOException e) {
			// Raised by writeOutPacket60, which wraps its IOException; the cause carries the
			// message.
			status = "Error: " + e.getCause().getMessage();
		} finally {
			// Every opened file is closed even after an error; a failing close replaces the
			// status, and a later failure overwrites an earlier one.
			for (BufferedWriter out : outputs) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
					status = "Error: " + e.getMessage();
				}
			}
		}
		// Cancellation overrides any error status set above.
		if (cancelled)
			status = "Cancelled";
		// Decoder counters are appended only in debugging mode, after the status is final.
		if (debugging)
			status += String.format(" (%d packets, %d bytes discarded, %d LRC errors, %d CRC errors)", anPacketDecoder.packetsDecoded,
					anPacketDecoder.bytesDiscarded, anPacketDecoder.lrcErrors, anPacketDecoder.crcErrors);
		events.updateStatusMessage(status);
		events.updateCompletion(true);
	}

	/** Accepts each packet at the lengths Main.update accepts it. */
	private void convertPacket(ANPacket anPacket) throws IOException {
		// Packets of an unlisted ID, or of a length outside the accepted one, produce no output.
		switch (anPacket.id) {
			case 3:
				if (anPacket.length == ANPacket3.LENGTH) {
					ANPacket3 packet3 = new ANPacket3(anPacket);
					// Each packet 3 appends four lines to Configuration.txt, so repeated packets
					// repeat them.
					BufferedWriter out = configurationWriter();
					out.write("Device = " + packet3.deviceIdString());						out.newLine();
					out.write("Serial Number = " + packet3.serialNumberString());			out.newLine();
					out.write("Firmware Version = " + packet3.softwareVersionDouble());	out.newLine();
					out.write("Hardware Revision = " + packet3.hardwareRevisionDouble());	out.newLine();
				}
				break;
			case 20:
				// A packet 20 longer than LENGTH is accepted too; it replaces state entirely,
				// including any time packet 21 has set.
				if (anPacket.length >= ANPacket20.LENGTH) {
					state = new ANPacket20(anPacket);
					writeState();
				}
				break;
			case 21:
				if (anPacket.length == ANPacket21.LENGTH) {
					// Only the time fields of state change; the rest keep the last packet 20, and
					// later packet 28 and 31 rows take this time.
					state.unixTimeStamp = TypeConversion.bytesToUInt32(anPacket.data, 0);
					state.microseconds = TypeConversion.bytesToUInt32(anPacket.data, 4);
					// Date takes milliseconds: e.g. 1,500,000,000 s and 250,000 µs give
					// 1,500,000,000,250 ms.
					state.time = new Date(state.unixTimeStamp * 1000L + state.microseconds / 1000L);
				}
				break;
			case 28:
				if (anPacket.length == ANPacket28.LENGTH) {
					ANPacket28 packet28 = new ANPacket28(anPacket);
					// Gyroscope rates are converted from radians to degrees per second; the other
					// values are written as decoded.
					com.nordania.logConversion.BufferedWriter out = csvWriter(28, "Unix Time,Microseconds," +
							"Accelerometer X (m/s/s),Accelerometer Y (m/s/s),Accelerometer Z (m/s/s),Gyroscope X (deg/s),Gyroscope Y (deg/s),Gyroscope Z (deg/s)," +
							"Magnetometer X (mG),Magnetometer Y (mG),Magnetometer Z (mG),IMU Temperature (deg C),Pressure (Pa),Pressure Temperature (deg C)");
					writeStateTime(out);
					out.write(packet28.accelerometers);
					out.write(degrees(packet28.gyroscopes));
					out.write(packet28.magnetometers);
					out.writeln(packet28.imuTemperature, packet28.pressure, packet28.pressureTemperature);
				}
				break;
			case 29:
				if (anPacket.length == ANPacket29.LENGTH) {
					ANPacket29 packet29 = new ANPacket29(anPacket);
					com.nordania.logConversion.BufferedWriter out = csvWriter(29, "Unix Time,Microseconds,Latitude (deg),Longitude (deg),Height (m)," +
							"Velocity North (m/s),Velocity East (m/s),Velocity Down (m/s),Latitude Standard Deviation (m),Longitude Standard Deviation (m),Height Standard Deviation (m)," +
							"Tilt (deg),Heading (deg),Tilt Standard Deviation (deg),Heading Standard Deviation (deg),Fix Type," +
							"Doppler Velocity Valid,Time Valid,External GNSS,Tilt Valid,Heading Valid,Floating Heading," +
							"Antenna 1 Disconnected,Antenna 2 Disconnected,Antenna 1 Short,Antenna 2 Short,GNSS 1 Failure,GNSS 2 Failure");
					// Packet 29 carries its own time, so its rows do not use state's time.
					out.write(packet29.unixTimeStamp + "," + packet29.microseconds + ",");
					// Latitude and longitude go from radians to degrees; height stays in metres.
					out.write(Math.toDegrees(packet29.position[0]), Math.toDegrees(packet29.position[1]), packet29.position[2]);
					out.write(packet29.velocity);
					out.write(packet29.positionStandardDeviation);
					out.write(degrees(new float[] {packet29.tilt, packet29.heading, packet29.tiltStandardDeviation, packet29.headingStandardDeviation}));
					out.write(packet29.fixType);
					out.writeln(packet29.dopplerVelocityValid, packet29.timeValid, packet29.externalGNSS, packet29.tiltValid, packet29.headingValid, packet29.floatingHeading,
							packet29.antenna1Disconnected, packet29.antenna2Disconnected, packet29.antenna1Short, packet29.antenna2Short, packet29.gnss1Failure, packet29.gnss2Failure);
				}
				break;
			case 31:
				// A zero length passes, giving no rows but still creating the CSV with its header,
				// since csvWriter is called before the loop.
				if (anPacket.length % ANPacket31.SATELLITE_LENGTH == 0) {
					com.nordania.logConversion.BufferedWriter out = csvWriter(31, "Unix Time,Microseconds,Satellite System,PRN,Elevation (deg),Azimuth (deg),SNR," +
							"L1 C/A,L1C,L1P,L1M,L2C,L2P,L2M,L5");
					// One CSV row per satellite, all stamped with state's time.
					for (ANPacket31.Satellite satellite : new ANPacket31(anPacket).satellites) {
						writeStateTime(out);
						out.write(ANPacket60.satelliteSystemName(satellite.navigationSystem) + ",");
						out.write(satellite.prn, satellite.elevation, satellite.azimuth, satellite.snr);
						out.writeln(satellite.l1_ca, satellite.l1_c, satellite.l1_p, satellite.l1_m, satellite.l2_c, satellite.l2_p, satellite.l2_m, satellite.l5);
					}
				}
				break;
			case 60:
				// Only a 16-byte minimum is checked before ANPacket60 is built from the packet.
				if (anPacket.length >= 16)
					addRinexObservations(new ANPacket60(anPacket));
				break;
			case 82:
				if (anPacket.length == ANPacket82.LENGTH)
					csvWriter(82, ANPacket82.getCSVHeader()).write(new ANPacket82(anPacket).getCSVLine());
				break;
			case 90:
				if (anPacket.length == ANPacket90.LENGTH)
					csvWriter(90, ANPacket90.getCSVHeader()).write(new ANPacket90(anPacket).getCSVLine(state));
				break;
			case 195:
				// The base and extended lengths are both accepted; either way only the GPIO1 and
				// auxiliary Tx settings are written.
				if (anPacket.length == ANPacket195.LENGTH || anPacket.length == ANPacket195.EXTENDED_LENGTH) {
					ANPacket195 packet195 = new ANPacket195(anPacket);
					printPortConfig(configurationWriter(), packet195.gpio1, "GPIO1 ");
					printPortConfig(configurationWriter(), packet195.gpio3, "Auxiliary Tx ");
				}
				break;
			case 202:
				if (anPacket.length == ANPacket202.LENGTH) {
					// The conversion's deviceId is passed in with the packet.
					ANPacket202 packet202 = new ANPacket202(anPacket, deviceId);
					// Ports are numbered from 1 in the output: index 0 becomes Data Port 1.
					for (int i = 0; i < packet202.dataPorts.length; i++)
						printIPdataPortConfig(configurationWriter(), packet202.dataPorts[i], "Data Port " + (i + 1) + " ");
				}
				break;
		}
	}

	/**
	 * Writes a packet 20 to the state CSV and, when asked, the OPK CSV, at the offset position.
	 * Once the INS filter is initialised the position also goes to the KML and GPX tracks.
	 */
	private void writeState() throws IOException {
		// Every output of this method uses the position moved by positionOffset through the
		// current orientation, not the raw state position.
		double []position = offsetPosition(state.position, state.orientation, positionOffset);
		double latitude = Math.toDegrees(position[0]);
		double longitude = Math.toDegrees(position[1]);
		com.nordania.logConversion.BufferedWriter out = csvWriter(20, "Unix Time,Microseconds,Latitude (deg),Longitude (deg),Height (m)," +
				"Velocity North (m/s),Velocity East (m/s),Velocity Down (m/s),Acceleration X (m/s/s),Acceleration Y (m/s/s),Acceleration Z (m/s/s),G Force (g)," +
				"Roll (deg),Pitch (deg),Heading (deg),Angular Velocity X (deg/s),Angular Velocity Y (deg/s),Angular Velocity Z (deg/s)," +
				"Latitude Standard Deviation (m),Longitude Standard Deviation (m),Height Standard Deviation (m),GNSS Fix Type,INS Filter Initialised");
		// Fields must follow the header order; the time prefix comes from state, which this packet
		// has just replaced.
		writeStateTime(out);
		out.write(latitude, longitude, position[2]);
		out.write(state.velocity);
		out.write(state.acceleration);
		out.write(state.gForce);
		out.write(degrees(state.orientation));
		out.write(degrees(state.angularVelocity));
		out.write(state.positionStandardDeviation);
		out.write(state.status.gnssFixType);
		out.writeln(state.status.insFilterInitialised);

		if (opkOutput) {
			if (opkWriter == null) {
				opkWriter = open("OPK.csv");
				opkWriter.write("Unix Time,Microseconds,Latitude (deg),Longitude (deg),Height (m),Omega (deg),Phi (deg),Kappa (deg)");
				opkWriter.newLine();
			}
			writeStateTime(opkWriter);
			opkWriter.write(latitude, longitude, position[2]);
			// Euler angles become a rotation matrix, then omega, phi, kappa in radians, then
			// degrees; e.g. roll 0, pitch 0, heading 90° gives 0, 0, 90.
			opkWriter.writeln(degrees(DCMToOPK(EulerToDCM(state.orientation))));
		}

		// Rows from before the filter is initialised reach the CSVs but not the tracks.
		if (!state.status.insFilterInitialised)
			return;
		// Instant.toString gives ISO-8601 UTC; e.g. 250,000 µs becomes 250,000,000 ns and prints
		// as a .250Z suffix.
		String time = Instant.ofEpochSecond(state.unixTimeStamp, state.microseconds * 1000).toString();
		// The first track point opens both files together and writes their headers, plus the GPX
		// track and segment that finish() closes.
		if (kmlWriter == null) {
			kmlWriter = open("Position.kml");
			writeKmlHeader(kmlWriter);
			gpxWriter = open("Position.gpx");
			writeGpxHeader(gpxWriter);
			gpxWriter.write(" <trk>");					gpxWriter.newLine();
			gpxWriter.write("  <name>" + outputDirectory.getName() + "</name>");	gpxWriter.newLine();
			gpxWriter.write("  <trkseg>");				gpxWriter.newLine();
		}
		// Indexed by GNSS fix type, with 3 and 4 sharing Differential; each name must equal a
		// style id written by writeKmlHeader.
		final String []fixStyles = {"Dead Reckoning", "Two Dimensional Fix", "Three Dimensional Fix", "Differential", "Differential", "Omnistar", "RTK Float", "RTK Fix"};
		int fixType = state.status.gnssFixType;
		// A fix type outside 0 to 7 falls back to index 0: e.g. 7 gives RTK Fix, 9 gives Dead
		// Reckoning.
		String style = fixStyles[(fixType >= 0 && fixType < fixStyles.length) ? fixType : 0];
		// KML coordinates put longitude first, GPX attributes latitude first; Locale.ENGLISH keeps
		// the decimal separator a dot.
		kmlWriter.write("\t\t<Placemark><styleUrl>#" + style + "</styleUrl><description>" + time + " " + style + "</description>" +
				String.format(Locale.ENGLISH, "<Point><altitudeMode>absolute</altitudeMode><coordinates>%.9f,%.9f,%.3f</coordinates></Point></Placemark>", longitude, latitude, position[2]));
		kmlWriter.newLine();
		gpxWriter.write(String.format(Locale.ENGLISH, "   <trkpt lat=\"%.9f\" lon=\"%.9f\"><ele>%.3f</ele><time>%s</time></trkpt>", latitude, longitude, position[2], time));
		gpxWriter.newLine();
	}

	/**
	 * Gathers the observations of one packet 60. A packet with a new time first writes out the
	 * epoch gathered so far.
	 */
	private void addRinexObservations(ANPacket60 packet60) throws IOException {
		// Receiver number 0 gets Receiver1.obs; its header is written from this first packet,
		// including the time of first observation.
		RinexReceiver receiver = rinexReceivers.get(packet60.receiverNumber);
		if (receiver == null) {
			receiver = new RinexReceiver();
			receiver.out = open("Receiver" + (packet60.receiverNumber + 1) + ".obs");
			writeRinexHeader(receiver.out, packet60);
			rinexReceivers.put(packet60.receiverNumber, receiver);
		}
		// The gathered epoch must be written before the time fields change, since writeRinexEpoch
		// stamps it with receiver.unixTime and nanoSeconds.
		if (packet60.unixTime != receiver.unixTime || packet60.nanoSeconds != receiver.nanoSeconds) {
			writeRinexEpoch(receiver);
			receiver.unixTime = packet60.unixTime;
			receiver.nanoSeconds = packet60.nanoSeconds;
		}
		// Each packet overwrites the offset, so the epoch keeps the last packet's value.
		receiver.clockOffset = packet60.receiverClockOffset;
		for (ANPacket60.Satellite satellite : packet60.satellites) {
			// System numbers beyond the table and the blank entries give a space, and the
			// satellite is skipped; e.g. system 1 gives G, 7 gives a space.
			char system = satellite.satelliteSystem < RINEX_SYSTEMS.length() ? RINEX_SYSTEMS.charAt(satellite.satelliteSystem) : ' ';
			if (system == ' ')
				continue;
			// Four fields per signal in the header's order C, L, D, S; a blank field is 16 spaces
			// so that later columns stay aligned.
			String []fields = new String[RINEX_SIGNALS.length * 4];
			Arrays.fill(fields, "                ");
			for (ANPacket60.Frequency frequency : satellite.frequencies) {
				// Frequency numbers outside 1 to 8 have no column and are dropped.
				if (frequency.frequency < 1 || frequency.frequency > RINEX_SIGNALS.length)
					continue;
				// Frequency 1 starts at field 0, frequency 5 at field 16.
				int i = (frequency.frequency - 1) * 4;
				// Strength digit 1 to 9 from rinexSNR, or a space when the SNR is invalid.
				String ssi = frequency.snrValid ? Integer.toString(rinexSNR(frequency.snr)) : " ";
				// Loss-of-lock bits: cycle slip 1, half cycle 2, both 3; 0 prints as a space.
				int lli = (frequency.carrierPhaseCycleSlip ? 1 : 0) | (frequency.carrierPhaseHalfCycle ? 2 : 0);
				if (frequency.pseudoRangeValid)
					fields[i] = String.format(Locale.ENGLISH, "%14.3f %s", frequency.pseudoRange, ssi);
				if (frequency.carrierPhaseValid)
					fields[i + 1] = String.format(Locale.ENGLISH, "%14.3f%s%s", frequency.carrierPhase, lli == 0 ? " " : Integer.toString(lli), ssi);
				if (frequency.dopplerValid)
					fields[i + 2] = String.format(Locale.ENGLISH, "%14.3f %s", frequency.doppler, ssi);
				if (frequency.snrValid)
					fields[i + 3] = String.format(Locale.ENGLISH, "%14.3f  ", frequency.snr);
			}
			// The PRN becomes two digits per system: S subtracts 100 and J subtracts 192, so PRN
			// 120 gives S20 and PRN 193 gives J01; trailing blank fields are trimmed.
			receiver.observations.add(String.format("%c%02d%s", system, satellite.prn - (system == 'S' ? 100 : system == 'J' ? 192 : 0), String.join("", fields)).replaceAll(" +$", ""));
		}
	}

	/** Writes the gathered epoch in GPS time, which is ahead of the log's UTC by the leap seconds. */
	private void writeRinexEpoch(RinexReceiver receiver) {
		// Calendar fields come from the GPS-shifted instant and the fraction from nanoSeconds,
		// e.g. second 12 and 500,000,000 ns print as 12.5000000.
		ZonedDateTime time = gpsTime(receiver.unixTime);
		writeOutPacket60(receiver.out, String.format(Locale.ENGLISH, "> %04d %02d %02d %02d %02d%11.7f", time.getYear(), time.getMonthValue(),
				time.getDayOfMonth(), time.getHour(), time.getMinute(), time.getSecond() + receiver.nanoSeconds / 1e9),
				receiver.observations.size(), receiver.clockOffset, receiver.observations);
	}

	private ZonedDateTime gpsTime(long unixTime) {
		// Adds the leap seconds, then reads fields in the UTC zone so they show GPS time; e.g. a
		// time after 2017 moves 18 s ahead.
		return Instant.ofEpochSecond(unixTime + leapSeconds(unixTime)).atZone(ZoneOffset.UTC);
	}

	/** A RINEX 3 observation header naming, for every system, the signals of RINEX_SIGNALS. */
	private void writeRinexHeader(BufferedWriter out, ANPacket60 first) throws IOException {
		// Each header line is its data padded to 60 columns followed by its label; M marks mixed
		// systems.
		out.write(String.format("%-60s%s", "     3.03           OBSERVATION DATA    M", "RINEX VERSION / TYPE"));	out.newLine();
		// programTitle is cut to 20 characters, the run-by field is blank, and the date is the
		// conversion time in UTC.
		out.write(String.format("%-20.20s%-20.20s%-20.20s%s", programTitle, "", ZonedDateTime.now(ZoneOffset.UTC).format(
				java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd HHmmss 'UTC'")), "PGM / RUN BY / DATE"));	out.newLine();
		StringBuilder types = new StringBuilder();
		// Each signal adds four 4-character types, e.g. " C1C L1C D1C S1C", 128 characters for all
		// eight.
		for (String signal : RINEX_SIGNALS)
			types.append(" C").append(signal).append(" L").append(signal).append(" D").append(signal).append(" S").append(signal);
		// Seven letters remain after the blanks are removed, and each gets the same 32 types.
		for (char system : RINEX_SYSTEMS.replace(" ", "").toCharArray()) {
			String line = String.format("%c  %3d", system, RINEX_SIGNALS.length * 4);
			// 52 characters is 13 types per line, so the 32 types take lines of 13, 13 and 6;
			// continuation lines start with six spaces in place of the system letter and count.
			for (int i = 0; i < types.length(); i += 4 * 13) {
				out.write(String.format("%-60s%s", line + types.substring(i, Math.min(types.length(), i + 4 * 13)), "SYS / # / OBS TYPES"));
				out.newLine();
				line = "      ";
			}
		}
		ZonedDateTime time = gpsTime(first.unixTime);
		// Uses the time of the packet 60 that created the receiver, shifted to GPS time like every
		// epoch.
		out.write(String.format(Locale.ENGLISH, "%6d%6d%6d%6d%6d%13.7f     GPS%9s%s", time.getYear(), time.getMonthValue(), time.getDayOfMonth(),
				time.getHour(), time.getMinute(), time.getSecond() + first.nanoSeconds / 1e9, "", "TIME OF FIRST OBS"));	out.newLine();
		out.write(String.format("%-60s%s", "", "END OF HEADER"));	out.newLine();
	}

	/** Closes the open epochs and tracks. */
	private void finish() throws IOException {
		// Flushes each receiver's pending epoch; an empty one writes nothing.
		for (RinexReceiver receiver : rinexReceivers.values())
			writeRinexEpoch(receiver);
		// Closes the Folder and Document from writeKmlHeader and the segment, track and gpx
		// elements opened in writeState.
		if (kmlWriter != null) {
			kmlWriter.write("\t</Folder>");	kmlWriter.newLine();
			kmlWriter.write("</Document>");	kmlWriter.newLine();
			kmlWriter.write("</kml>");		kmlWriter.newLine();
			gpxWriter.write("  </trkseg>");	gpxWriter.newLine();
			gpxWriter.write(" </trk>");		gpxWriter.newLine();
			gpxWriter.write("</gpx>");		gpxWriter.newLine();
		}
	}

	/**
	 * Files are written as UTF-8 in outputDirectory, replacing any file of the same name, and are
	 * added to outputs so that run() closes them.
	 */
	private com.nordania.logConversion.BufferedWriter open(String fileName) throws IOException {
		com.nordania.logConversion.BufferedWriter out = new com.nordania.logConversion.BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(new File(outputDirectory, fileName)), StandardCharsets.UTF_8));
		outputs.add(out);
		return out;
	}

	/** The CSV of a packet ID, named after the packet and opened with its header on first use. */
	private com.nordania.logConversion.BufferedWriter csvWriter(int packetId, String header) throws IOException {
		com.nordania.logConversion.BufferedWriter out = csvWriters.get(packetId);
		if (out == null) {
			// The file name is the packet's name with its spaces removed.
			out = open(ANPacket.getName(packetId).replace(" ", "") + ".csv");
			out.write(header);
			if (!header.endsWith("\n"))
				out.newLine();
			csvWriters.put(packetId, out);
		}
		return out;
	}

	/**
	 * Opens Configuration.txt on first use with a "Converted by" line, so it exists only if a
	 * configuration packet arrives.
	 */
	private BufferedWriter configurationWriter() throws IOException {
		if (configurationWriter == null) {
			configurationWriter = open("Configuration.txt");
			configurationWriter.write("Converted by " + programTitle);
			configurationWriter.newLine();
		}
		return configurationWriter;
	}

	/**
	 * The time prefix comes from state, so rows carry the latest packet 20 or 21 time.
	 */
	private void writeStateTime(com.nordania.logConversion.BufferedWriter out) throws IOException {
		out.write(state.unixTimeStamp + "," + state.microseconds + ",");
	}

	/**
	 * Returns a new array; the input is left unchanged.
	 */
	private static float[] degrees(float []radians) {
		float []degrees = new float[radians.length];
		for (int i = 0; i < radians.length; i++)
			degrees[i] = (float) Math.toDegrees(radians[i]);
		return degrees;
	}

	/**
	 * Writes nothing and keeps the list when it is empty, as in the flush a receiver's first
	 * packet triggers; the fifth argument, which writeRinexEpoch fills with the clock offset, is
	 * divided by 1e9 and printed with 12 decimals.
	 */
	private void writeOutPacket60(BufferedWriter out, String rinexFormatTime, int numSats, int gpsLeapSeconds, ArrayList<String> rinexObservations) {
		if (rinexObservations.isEmpty())
			return;
		try {
			// "  0" is the epoch flag, then the satellite count in 3 columns; e.g. an offset of
			// 1,500 prints as 0.000001500000.
			out.write(rinexFormatTime + "  0" + String.format(Locale.ENGLISH, "%3d", numSats) + "      " + String.format(Locale.ENGLISH, "%15.12f", gpsLeapSeconds / 1000000000D));
			out.newLine();
			for (String observation : rinexObservations) {
				out.write(observation);
				out.newLine();	
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Wrapping lets the call run from writeRinexEpoch, which declares no IOException;
			// run() catches it and reports the cause.
			throw new UncheckedIOException(e);
		}
		// Not reached after an IOException, which ends the conversion with an error.
		rinexObservations.clear();
	}

	
	/**
	 * attitude is roll, pitch, heading in radians; builds the rotation from north-east-down to the
	 * body frame, whose row i is body axis i in NED. All angles zero give the identity.
	 */
	protected float[][] EulerToDCM(float [] attitude) {
		double sinp = Math.sin(attitude[0]);
		double sint = Math.sin(attitude[1]);
		double sinh = Math.sin(attitude[2]);
		double cosp = Math.cos(attitude[0]);
		double cost = Math.cos(attitude[1]);
		double cosh = Math.cos(attitude[2]);

		float[][] retDCM = new float[3][3];
		retDCM[0][0] = (float) (cosh * cost);
		retDCM[0][1] = (float) (sinh * cost);
		retDCM[0][2] = (float) (- sint);
		retDCM[1][0] = (float) (- sinh * cosp + cosh * sint * sinp);
		retDCM[1][1] = (float) (cosh * cosp + sinh * sint * sinp);
		retDCM[1][2] = (float) (cost * sinp);
		retDCM[2][0] = (float) (sinh * sinp + cosh * sint * cosp);
		retDCM[2][1] = (float) (- cosh * sinp + sinh * sint * cosp);
		retDCM[2][2] = (float) (cost * cosp);
		return retDCM;
	}

	/**
	 * Omega comes from dcm[2][1] and dcm[2][2], phi from asin of dcm[2][0] and kappa from column
	 * 0; when dcm[2][0] is exactly ±1, phi is ±90°, kappa is 0 and omega comes from the other
	 * terms.
	 */
	protected float [] DCMToOPK(float [][] dcm) {
		float []opk = new float[3];
        if (dcm[2][0] == 1) {
            opk[0] = (float) Math.atan2(dcm[0][1], dcm[1][1]);
            opk[1] = (float) (Math.PI / 2.0f);
            opk[2] = 0;
        }
        else if(dcm[2][0] == -1) {
            opk[0] = (float) Math.atan2(dcm[1][2], dcm[0][2]);
            opk[1] = (float) (-Math.PI / 2.0f);
            opk[2] = 0;
        }
        else {
            opk[0] = (float) Math.atan2( -dcm[2][1], dcm[2][2]);
            opk[1] = (float) Math.asin(dcm[2][0]);
            opk[2] = (float) Math.atan2(-dcm[1][0], dcm[0][0]);                
        }
		return opk;
	}

	protected double [] offsetPosition(double [] lla, float [] attitude, float []offsets) {
		// WGS84 semi-major axis in metres and first eccentricity squared.
		final double a = 6378137.0f;
		final double e2 = 6.694380004260835e-3;
		double h  = lla[2];
		double sn = Math.sin(lla[0]);
		// Rn is the prime vertical radius, Rm the meridian radius; e.g. at the equator Rm = a(1 −
		// e2) ≈ 6,335,439 m.
		double Rn = a / Math.sqrt(1 - e2 * sn * sn);
		double Rm = a * (1 - e2) / Math.pow(1 - e2 * sn * sn, 3.0 / 2);
		double D2R = Math.cos(lla[0]) * (Rn + h);
		double D1R = Rm + h;
		
		float [][] dcm = EulerToDCM(attitude);
		float [] ned_offset_vect = new float[3];
		// Multiplying by the transpose of dcm turns the body offset into north, east and down
		// metres.
		ned_offset_vect[0] = dcm[0][0] * offsets[0] +
							 dcm[1][0] * offsets[1] +
							 dcm[2][0] * offsets[2];
		ned_offset_vect[1] = dcm[0][1] * offsets[0] +
				 			 dcm[1][1] * offsets[1] +
				 			 dcm[2][1] * offsets[2];
		ned_offset_vect[2] = dcm[0][2] * offsets[0] +
				 			 dcm[1][2] * offsets[1] +
				 			 dcm[2][2] * offsets[2];
		
		double [] shiftedLLA = new double[3];
		// Metres north over Rm + h gives radians of latitude, e.g. 1 m at the equator and zero
		// height adds about 1.58e-7 rad (9.0e-6°); east divides by the radius of the parallel.
		shiftedLLA[0] = lla[0] + ned_offset_vect[0] / D1R;
		shiftedLLA[1] = lla[1] + ned_offset_vect[1] / D2R;
		// Down is positive, so a positive down offset lowers the height.
		shiftedLLA[2] = lla[2] - ned_offset_vect[2];
		return shiftedLLA;
	}
	
	private void writeGpxHeader(BufferedWriter out) throws IOException {
		// Leaves the gpx element open; writeState adds the track and finish() closes it.
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");    out.newLine();
		out.write("<gpx");                                              out.newLine();
		out.write(" version=\"1.1\"");                                  out.newLine();    
		out.write(" creator=\"Advanced Navigation Spatial Manager\"");        out.newLine();
		out.write(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""); out.newLine();
		out.write(" xmlns=\"http://www.topografix.com/GPX/1/1\"");      out.newLine();    
		out.write(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">"); out.newLine();
	}
	
	/**
	 * Bands of 6: below 12 gives 1, each further 6 adds 1, and 54 and above gives 9; e.g. 45 gives
	 * 7. A NaN fails every test and returns 0.
	 */
	private int rinexSNR(float satSNR) {
		int snr = 0;
		if (satSNR < 12) 
			snr = 1;
		else if (satSNR < 18) 
			snr = 2;
		else if (satSNR < 24) 
			snr = 3;
		else if (satSNR < 30) 
			snr = 4;
		else if (satSNR < 36) 
			snr = 5;
		else if (satSNR < 42) 
			snr = 6;
		else if (satSNR < 48) 
			snr = 7;
		else if (satSNR < 54) 
			snr = 8;
		else if (satSNR >= 54) 
			snr = 9;		
		return snr;
	}
	
	private void writeKmlHeader(BufferedWriter kmlPntWriter) throws IOException {
		// One style per name in writeState's fixStyles, each a small icon coloured by fix type,
		// with the description as balloon text.
		kmlPntWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");             kmlPntWriter.newLine();
		kmlPntWriter.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\"");  kmlPntWriter.newLine();
		kmlPntWriter.write("xmlns:gx=\"http://www.google.com/kml/ext/2.2\">");kmlPntWriter.newLine();
		kmlPntWriter.write("<Document>");                                     kmlPntWriter.newLine();
		kmlPntWriter.write("\t<Style id=\"Dead Reckoning\">");					 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<IconStyle>");								 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<color>ffff7878</color>");						 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<scale>0.2</scale>");							 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<Icon><href>http://maps.google.com/mapfiles/kml/pal2/icon18.png</href></Icon>");				 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t</IconStyle>");								 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<BalloonStyle><text>$[description]</text></BalloonStyle>");
		kmlPntWriter.newLine();
		kmlPntWriter.write("\t</Style>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t<Style id=\"Two Dimensional Fix\">"); 			 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<IconStyle>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<color>FFFF78F0</color>");					 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<scale>0.2</scale>");							 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<Icon><href>http://maps.google.com/mapfiles/kml/pal2/icon18.png</href></Icon>");				 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t</IconStyle>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<BalloonStyle><text>$[description]</text></BalloonStyle>");
		kmlPntWriter.newLine();
		kmlPntWriter.write("\t</Style>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t<Style id=\"Differential\">"); 				 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<IconStyle>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<color>FFF0FF14</color>");					 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<scale>0.2</scale>");							 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<Icon><href>http://maps.google.com/mapfiles/kml/pal2/icon18.png</href></Icon>");				 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t</IconStyle>");								 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<BalloonStyle><text>$[description]</text></BalloonStyle>");
		kmlPntWriter.newLine();
		kmlPntWriter.write("\t</Style>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t<Style id=\"Three Dimensional Fix\">");			 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<IconStyle>");								 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<color>ff8278F0</color>");						 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<scale>0.2</scale>");							 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<Icon><href>http://maps.google.com/mapfiles/kml/pal2/icon18.png</href></Icon>");				 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t</IconStyle>");								 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<BalloonStyle><text>$[description]</text></BalloonStyle>");
		kmlPntWriter.newLine();
		kmlPntWriter.write("\t</Style>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t<Style id=\"Omnistar\">"); 					 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<IconStyle>");								 	 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<color>FF14B4FF</color>");						 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<scale>0.2</scale>");							 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<Icon><href>http://maps.google.com/mapfiles/kml/pal2/icon18.png</href></Icon>");				 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t</IconStyle>");								 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<BalloonStyle><text>$[description]</text></BalloonStyle>");
		kmlPntWriter.newLine();
		kmlPntWriter.write("\t</Style>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t<Style id=\"RTK Float\">"); 					 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<IconStyle>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<color>ff14F0FF</color>");					 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<scale>0.2</scale>");							 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<Icon><href>http://maps.google.com/mapfiles/kml/pal2/icon18.png</href></Icon>");				 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t</IconStyle>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<BalloonStyle><text>$[description]</text></BalloonStyle>");
		kmlPntWriter.newLine();
		kmlPntWriter.write("\t</Style>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t<Style id=\"RTK Fix\">"); 					 	 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<IconStyle>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<color>ff00ff00</color>");					 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<scale>0.2</scale>");							 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<Icon><href>http://maps.google.com/mapfiles/kml/pal2/icon18.png</href></Icon>");				 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t</IconStyle>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<BalloonStyle><text>$[description]</text></BalloonStyle>");
		kmlPntWriter.newLine();
		kmlPntWriter.write("\t</Style>");									 kmlPntWriter.newLine();
		// Left open for the placemarks; finish() writes its closing tag.
		kmlPntWriter.write("\t<Folder>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<name>Rover Position</name>");				 kmlPntWriter.newLine();
	}

	/**
	 * Shifts by at most one turn: e.g. 4 rad becomes 4 − 2π ≈ −2.283, while values from −π to π
	 * come back unchanged.
	 */
	private double headingCorrect(double heading) {
		if (heading < - Math.PI)
			 return heading + 2 * Math.PI;
		else if (heading > Math.PI)
			 return heading - 2 * Math.PI;
		else
			return heading;
	}
	
   	/**
   	 * Gives the UTC-to-GPS offset by comparing against fixed Unix times; each comparison is
   	 * strict, so a time exactly at a threshold takes the lower count.
   	 */
   	private int leapSeconds(long unixTime) {
		if (unixTime > 1483228800L)      //1483228800 - Sun, 01 Jan 2017 00:00:00 GMT
			return 18;
		else if (unixTime > 1435708800L) //1435708800 - Wed, 01 Jul 2015 00:00:00 GMT 
			return 17;
		else if (unixTime > 1341100815L) //1341100815 - Sun, 01 Jul 2012 00:00:15 GMT
			return 16;
		else
			return 15;                   //Earlier times all get the same value
	}
	
	private void printPortConfig(BufferedWriter logWriter, ANPacket195.Rates portConfig, String portType) throws IOException {
		// Does nothing when any argument is null; otherwise writes one line per setting, each
		// prefixed with portType, e.g. "GPIO1 GPGGA Tx Rate = ...".
		if ((logWriter == null) || (portConfig == null) || (portType == null))
			return;
		
		logWriter.write(portType + "Input Mode = " + ANPacket195.portModeToString(portConfig.inputMode));
		logWriter.newLine();
		logWriter.write(portType + "Output Mode = " + ANPacket195.portModeToString(portConfig.outputMode));
		logWriter.newLine();
		logWriter.write(portType + "NMEA Fix Behaviour = " + ANPacket195.nmeaFixBehaviourString(portConfig.nmeaFixBehaviour));
		logWriter.newLine();
		logWriter.write(portType + "GPZDA Tx Rate = " + ANPacket195.rateToString(portConfig.gpzda));
		logWriter.newLine();
		logWriter.write(portType + "GPGGA Tx Rate = " + ANPacket195.rateToString(portConfig.gpgga));
		logWriter.newLine();
		logWriter.write(portType + "GPVTG Tx Rate = " + ANPacket195.rateToString(portConfig.gpvtg));
		logWriter.newLine();
		logWriter.write(portType + "GPRMC Tx Rate = " + ANPacket195.rateToString(portConfig.gprmc));
		logWriter.newLine();
		logWriter.write(portType + "GPHDT Tx Rate = " + ANPacket195.rateToString(portConfig.gphdt));
		logWriter.newLine();
		logWriter.write(portType + "GPGLL Tx Rate = " + ANPacket195.rateToString(portConfig.gpgll));
		logWriter.newLine();
		logWriter.write(portType + "PASHR Tx Rate = " + ANPacket195.rateToString(portConfig.pashr));
		logWriter.newLine();
		logWriter.write(portType + "TSS1 Tx Rate = " + ANPacket195.rateToString(portConfig.tss1));
		logWriter.newLine();
		logWriter.write(portType + "Simrad Tx Rate = " + ANPacket195.rateToString(portConfig.simrad));
		logWriter.newLine();
		logWriter.write(portType + "GPROT Tx Rate = " + ANPacket195.rateToString(portConfig.gprot));
		logWriter.newLine();
		logWriter.write(portType + "GPHEV Tx Rate = " + ANPacket195.rateToString(portConfig.gphev));
		logWriter.newLine();
		logWriter.write(portType + "GPGSV Tx Rate = " + ANPacket195.rateToString(portConfig.gpgsv));
		logWriter.newLine();
		logWriter.write(portType + "PFECAtt Tx Rate = " + ANPacket195.rateToString(portConfig.pfecatt));
		logWriter.newLine();
		logWriter.write(portType + "PFECHve Tx Rate = " + ANPacket195.rateToString(portConfig.pfechve));
		logWriter.newLine();
		logWriter.write(portType + "GPGST Tx Rate = " + ANPacket195.rateToString(portConfig.gpgst));
		logWriter.newLine();
	}
	
	private void printIPdataPortConfig(BufferedWriter logWriter, ANPacket202.Ports portConfig, String portType) throws IOException {
		// Does nothing when any argument is null; otherwise writes the address, port and mode,
		// each prefixed with portType.
		if ((logWriter == null) || (portConfig == null) || (portType == null))
			return;
		
		logWriter.write(portType + "IP Address = " + portConfig.ipAddress.getHostAddress());
		logWriter.newLine();
		logWriter.write(portType + "TCP/UDP Port = " + portConfig.tcpUdpPort);
		logWriter.newLine();
		logWriter.write(portType + "IP Dataport Mode = " + ANPacket202.modeToString(portConfig.mode));
		logWriter.newLine();	
	}

	/**
	 * Returns the device ID from the first packet 3 or 13 decoded, or -1 if neither comes before
	 * the limit or reading fails; a packetReadLimit of zero or less means no limit.
	 */
	public static int findDeviceIdInLog(final String logFile, final int packetReadLimit) {
		final int DEFAULT_ID = -1;
		int deviceId = DEFAULT_ID;
		try (FileInputStream fis = new FileInputStream(logFile); 
			 BufferedInputStream bis = new BufferedInputStream(fis);) {
			ANPacketDecoder anPacketDecoder = new ANPacketDecoder();
			boolean findId = true;
			int byteRead = 0;
			while ( (byteRead = bis.read(anPacketDecoder.buffer, anPacketDecoder.bufferLength, anPacketDecoder.bufferSpace())) > 0) {
				// Checked only after another read, so a found ID or a reached limit ends the outer
				// loop on its next pass.
				if (!findId)
					break;

				anPacketDecoder.bufferLength += byteRead;
				ANPacket anPacket = null;
				// the packet count starts again with each block read
				int currentPacketNumber = 0;
				while ((anPacket = anPacketDecoder.packetDecode()) != null) {
					if (!findId)
						break;

					switch (anPacket.id) {
						case 3:{
							ANPacket3 packet0x03 = new ANPacket3(anPacket);
							// Any packet with ID 3 is taken, whatever its length.
							deviceId = (int)packet0x03.deviceID;
							findId = false;
						}
						break;
						
						case 13: {
							ANPacket13 packet0x0D = new ANPacket13(anPacket);
					        deviceId = (int) packet0x0D.deviceID;
					        findId = false;
						}
						break;
					}
					currentPacketNumber++;
					// E.g. a limit of 100 stops after the 101st packet decoded from one block.
					if (packetReadLimit > 0) {
						if (currentPacketNumber > packetReadLimit)
							findId = false;
					}		
				}
			}
		} catch (IOException e) {
			// The error is printed and the ID found so far, or -1, is returned.
			e.printStackTrace();
		}
	    return deviceId;
	}

    /**
     * Matches the text before "Log" against each supported device's name with spaces and "&"
     * removed. "XLog_1.bin" splits into "X" and "_1.bin", while "XLog" gives one part, since split
     * drops trailing empty strings, and returns -1, as does a name holding "Log" twice.
     */
    public static int findDeviceIdInLogName(String logName) {
		final int DEFAULT_ID = -1;
		int deviceId = DEFAULT_ID;
		if (logName == null)
			return deviceId;
	    String []nameData = logName.split("Log");
	    if (nameData.length == 2) {
	    	for (long id : SUPPORTED_DEVICES) {
	    		// A blank ANPacket3 serves only to produce the name of each ID.
	    		ANPacket3 dummyPckt = new ANPacket3();
	       		dummyPckt.deviceID = id;
	    		String devName = dummyPckt.deviceIdString().replace(" ", "").replace("&", "");
	    		if (nameData[0].equals(devName)) {
	    			deviceId = (int)id;
	    			break;
	    		}
	    	}
	    }
	    return deviceId;
    }

}
