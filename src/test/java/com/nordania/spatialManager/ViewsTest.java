/*
 * Opens each live-state window from the menu of a program set up for a given device ID. It feeds
 * the window hand-built packets through Main.update and reads back labels, table cells, graph
 * legends and indicator states by field name. Angles arrive in radians and are shown in degrees,
 * which explains most expected numbers: 0.5 rad shows as 28.6479 and 1 rad as 57.2958. Each test
 * keeps its Main in a field, so the after-each hook closes it and resets the forced device ID and
 * the debugging flag.
 */
package com.nordania.spatialManager;

import static com.nordania.spatialManager.WindowProbe.field;
import static com.nordania.spatialManager.WindowProbe.legend;
import static com.nordania.spatialManager.WindowProbe.packet;
import static com.nordania.spatialManager.WindowProbe.select;
import static com.nordania.spatialManager.WindowProbe.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordania.anPackets.ANPacket;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Each live-state window opened from the menu, then handed packets through Main.update.
 * Device 56 is an INS with every view; device 4 has north seeking without its own heading.
 */
class ViewsTest {
	private Main main;

	@AfterEach
	void close() {
		MainHarness.close(main);
		Main.forceDeviceId = 0;
		Main.debugging = false;
	}

	private static String text(Object window, String label) {
		return ((Label) field(window, label)).getText();
	}

	/**
	 * An indicator counts as lit when the named icon's state field is true.
	 */
	private static boolean lit(Object window, String icon) {
		return field(field(window, icon), "state");
	}

	private static String cell(Satellites window, int row, int column) {
		return ((Table) field(window, "table")).getItem(row).getText(column);
	}

	/** A packet 31 or 84 satellite record: system, PRN, frequencies, elevation, azimuth, SNR. */
	private static void satellite(java.nio.ByteBuffer b, int system, int prn, int frequencies, int elevation, int azimuth, int snr) {
		// Seven bytes per record, with azimuth as a 16-bit value. Two records make the 14-byte
		// packet 31 below.
		b.put((byte) system).put((byte) prn).put((byte) frequencies).put((byte) elevation).putShort((short) azimuth).put((byte) snr);
	}

	@Test
	void statusLightsTheStatusBits() {
		main = WindowProbe.open(56);
		select(main, main.messages.getString("status"));
		// accelerometer over range; orientation and navigation initialised, RTK fixed
		main.update(packet(23, 4, b -> b.putShort(0, (short) 0x0040).putShort(2, (short) (0x0003 | 7 << 4))));

		shows(true, () -> lit(main.status, "icAccelerometerOverrange"));
		assertTrue(lit(main.status, "icNavigation") && lit(main.status, "icRtk"));
		assertFalse(lit(main.status, "icHeading") || lit(main.status, "ic3dFix") || lit(main.status, "icSystemFailure"));
	}

	@Test
	void satellitesListPacket31UntilPacket84Arrives() {
		main = WindowProbe.open(56);
		select(main, main.messages.getString("satellites"));
		// The second record, system 1, fills the first row, and system 2 fills the second, as the
		// checks below expect.
		main.update(packet(31, 14, b -> {
			satellite(b, 2, 3, 0x10, 60, 90, 45);
			satellite(b, 1, 12, 0x01, 45, 300, 40);
		}));
		shows("GPS", () -> cell(main.satellites, 0, 0));
		// The first row's remaining columns come from the second record: PRN 12, flags 0x01 shown
		// as one name plus a space, elevation 45, azimuth 300 and SNR 40.
		assertEquals(java.util.List.of("12", "L1C/A ", "45", "300", "40"), java.util.List.of(cell(main.satellites, 0, 1),
				cell(main.satellites, 0, 2), cell(main.satellites, 0, 3), cell(main.satellites, 0, 4), cell(main.satellites, 0, 5)));
		assertEquals("GLONASS", cell(main.satellites, 1, 0));

		// one packet of one: Galileo 5 on E1 and E5, SNR 38 and 35
		main.update(packet(84, 11, b -> {
			b.put((byte) 1).put((byte) 1);
			satellite(b, 4, 5, 0x81, 20, 100, 38);
			b.put((byte) 35).put((byte) 0x05);
		}));
		shows("Galileo", () -> cell(main.satellites, 0, 0));
		assertEquals("E1OS E5 ", cell(main.satellites, 0, 2));
		assertEquals("35", cell(main.satellites, 0, 6));
		// The second row, filled from packet 31 before, is now empty.
		assertEquals("", cell(main.satellites, 1, 0));

		// while packet 84 keeps coming, packet 31 is not shown
		main.update(packet(31, 7, b -> satellite(b, 1, 12, 0x01, 45, 300, 40)));
		// Gives the repeated packet 31 time to be handled before the first row is read again.
		TestDisplay.pump(100);
		assertEquals("Galileo", cell(main.satellites, 0, 0));
	}

	@Test
	void satellitesPutsTheUsedFlagsUnderTheirOwnHeadersOnAnAries() {
		main = WindowProbe.open(27);
		select(main, main.messages.getString("satellites"));
		// GPS 7, used in the primary position only
		main.update(packet(84, 11, b -> {
			b.put((byte) 1).put((byte) 1);
			satellite(b, 1, 7, 0x01, 30, 200, 41);
			b.put((byte) 0).put((byte) 0x05);
		}));
		shows("GPS", () -> cell(main.satellites, 0, 0));
		// On device 27, flags 0x05 put a mark only in the middle of the three used-flag columns 7
		// to 9.
		assertEquals(java.util.List.of("", "\u25CF", ""), java.util.List.of(cell(main.satellites, 0, 7),
				cell(main.satellites, 0, 8), cell(main.satellites, 0, 9)));
	}

	@Test
	void rawSensorsGraphSensorsAndTheirTemperatures() {
		main = WindowProbe.open(56);
		select(main, main.messages.getString("raw_sensors"));
		// Packet 28 floats by offset: 0 is the first accelerometer and 20 the third gyroscope,
		// where 0.5 rad/s shows as 28.6479. Offset 24 is the first magnetometer and 40 the
		// pressure.
		main.update(packet(28, 48, b -> b.putFloat(0, 1.5f).putFloat(20, 0.5f).putFloat(24, 310f).putFloat(40, 101325f)));
		// Packet 85 holds eight temperatures, with offset 28 the eighth; 31.25 shows as 31.3 with
		// one decimal.
		main.update(packet(85, 32, b -> b.putFloat(0, 25.5f).putFloat(28, 31.25f)));

		shows("1.500", () -> legend(main.rawSensors, "accelerometersGraph", 0));
		assertEquals("28.6479", legend(main.rawSensors, "gyroscopesGraph", 2));
		assertEquals("310.0", legend(main.rawSensors, "magnetometersGraph", 0));
		assertEquals("101325.0", legend(main.rawSensors, "pressureGraph", 0));
		shows("25.5", () -> legend(main.rawSensors, "sensorTemperaturesGraph", 0));
		assertEquals("31.3", legend(main.rawSensors, "sensorTemperaturesGraph", 7));
	}

	@Test
	void rawGnssShowsTheReceiverSolutionWhenDebugging() {
		// Debugging is switched on before the program starts, and the after-each hook resets it.
		Main.debugging = true;
		main = WindowProbe.open(56);
		select(main, main.messages.getString("raw_gnss"));
		// 3D fix, heading valid, antenna 2 disconnected
		main.update(packet(29, 74, b -> b.putInt(0, 1700000000).putInt(4, 250000).putDouble(8, 0.5).putDouble(24, 12.5)
				.putFloat(60, 1f).putShort(72, (short) (2 | 0x0080 | 0x0800))));

		shows("2023-11-14 22:13:20.250 +0000", () -> text(main.rawGNSS, "txtTime"));
		assertEquals("28.647890", text(main.rawGNSS, "txtPositionLatDeg"));
		assertEquals("12.500000", text(main.rawGNSS, "txtPositionAlt"));
		assertEquals("57.295780", text(main.rawGNSS, "txtHeadingDeg"));
		assertEquals("3D Fix", text(main.rawGNSS, "txtFixType"));
		assertTrue(lit(main.rawGNSS, "icHeadingValid") && lit(main.rawGNSS, "icAntenna2Disconnected"));
		assertFalse(lit(main.rawGNSS, "icAntenna1Disconnected"));
	}

	@Test
	void orientationGraphsAttitudeHeadingAndItsDeviation() {
		main = WindowProbe.open(56);
		select(main, main.messages.getString("orientation"));
		// Offsets 64, 72 and 84 set the first attitude angle to 0.1 rad (5.7296), the heading to 1
		// rad (57.2958) and the third angular velocity to -0.5 rad/s (-28.6479). Packet 26 then
		// gives deviations of 0.01 and 0.02 rad, shown as 0.5730 and 1.1459.
		main.update(packet(20, 100, b -> b.putFloat(64, 0.1f).putFloat(72, 1f).putFloat(84, -0.5f)));
		main.update(packet(26, 12, b -> b.putFloat(0, 0.01f).putFloat(8, 0.02f)));

		shows("5.7296", () -> legend(main.orientation, "attitudeGraph", 0));
		assertEquals("57.2958", legend(main.orientation, "headingCourseGraph", 0));
		// standing still, the course follows the heading
		assertEquals("57.2958", legend(main.orientation, "headingCourseGraph", 1));
		assertEquals("-28.6479", legend(main.orientation, "angularVelocityGraph", 2));
		shows("0.5730", () -> legend(main.orientation, "orientationStandardDeviationGraph", 0));
		assertEquals("1.1459", legend(main.orientation, "orientationStandardDeviationGraph", 2));
	}

	@Test
	void positionShowsPlaceHeightAndMslHeightOnceTheGeoidIsKnown() {
		main = WindowProbe.open(56);
		select(main, main.messages.getString("position"));
		// Sets status 0x0003, latitude -0.5 rad, longitude 2.0 rad, height 100 m and a position
		// deviation of 1.5. The negative latitude shows as 28.6478898 with a °S unit.
		ANPacket state = packet(20, 100, b -> b.putShort(2, (short) 0x0003).putDouble(12, -0.5).putDouble(20, 2.0)
				.putDouble(28, 100.0).putFloat(88, 1.5f));
		main.update(state);

		shows("28.6478898", () -> legend(main.position, "positionGraph", 0));
		Graph positionGraph = field(main.position, "positionGraph");
		assertEquals("\u00B0S", positionGraph.legendUnits[0].getText());
		assertEquals("114.5915590", legend(main.position, "positionGraph", 1));
		assertEquals("100.000", legend(main.position, "heightGraph", 0));
		assertEquals("1.500", legend(main.position, "positionStandardDeviationGraph", 0));

		// A geoid height of 30 m gives an MSL height of 100 - 30 = 70 once packet 20 is drawn
		// again.
		main.update(packet(54, 4, b -> b.putFloat(0, 30f)));
		// Waits past the position graph redraw period before the same packet 20 is sent again.
		TestDisplay.pump(Main.POSITION_GRAPH_REDRAW_PERIOD + 10);
		main.update(state);
		shows("70.000", () -> legend(main.position, "heightGraph", 1));
	}

	@Test
	void positionShowsTheAltitudeOfASublocusBeforeAnyGeoidHeight() {
		// Device 7 gets a 108-byte packet 20, whose floats at 100 and 104 fill the two depth
		// legends without any packet 54.
		main = WindowProbe.open(7);
		main.position.open();
		main.update(packet(20, 108, b -> b.putFloat(100, 12f).putFloat(104, 3.5f)));

		shows("12.000", () -> legend(main.position, "depthGraph", 0));
		assertEquals("3.500", legend(main.position, "depthGraph", 1));
	}

	@Test
	void velocityAndAccelerationGraphTheStatePacket() {
		main = WindowProbe.open(56);
		select(main, main.messages.getString("velocity_and_acceleration"));
		// Floats at 36 and 44 fill the first and third velocity legends, 56 the third acceleration
		// legend and 60 the g-force legend.
		main.update(packet(20, 100, b -> b.putFloat(36, 1.25f).putFloat(44, -0.5f).putFloat(56, -9.81f).putFloat(60, 1.02f)));

		shows("1.250", () -> legend(main.velocityAcceleration, "velocityGraph", 0));
		assertEquals("-0.500", legend(main.velocityAcceleration, "velocityGraph", 2));
		assertEquals("-9.810", legend(main.velocityAcceleration, "accelerationGraph", 2));
		assertEquals("1.020", legend(main.velocityAcceleration, "gForceGraph", 0));
	}

	@Test
	void timeShowsTheTimePacket() {
		main = WindowProbe.open(56);
		select(main, "Time");
		main.update(packet(21, 8, b -> b.putInt(0, 1700000000).putInt(4, 250000)));

		shows("1700000000.250", () -> text(main.timeWindow, "textUnixTime"));
		assertEquals("2023-11-14 22:13:20.250 +0000", text(main.timeWindow, "textFormattedTimeUTC"));
	}

	@Test
	void vesselMotionShowsHeaveUntilSurgeSwayAndHeaveArrive() {
		main = WindowProbe.open(56);
		select(main, "Vessel Motion");
		// Packet 58 alone: its floats at 0 and 12 become heave legends 0 and 3, and the window is
		// titled Heave.
		main.update(packet(58, 16, b -> b.putFloat(0, 0.25f).putFloat(12, -0.125f)));
		shows("0.250", () -> legend(main.vesselMotion, "heaveGraph", 0));
		assertEquals("-0.125", legend(main.vesselMotion, "heaveGraph", 3));
		assertEquals("Heave", main.vesselMotion.shell.getText());

		// Packet 89 carries surge, sway and heave at offsets 0, 16 and 32, and the title becomes
		// Vessel Motion.
		main.update(packet(89, 48, b -> b.putFloat(0, 1.5f).putFloat(16, -0.5f).putFloat(32, 0.75f)));
		shows("1.500", () -> legend(main.vesselMotion, "surgeGraph", 0));
		assertEquals("-0.500", legend(main.vesselMotion, "swayGraph", 0));
		assertEquals("0.750", legend(main.vesselMotion, "heaveGraph", 0));
		assertEquals("Vessel Motion", main.vesselMotion.shell.getText());

		// heave alone is set aside while surge, sway and heave keep coming
		main.update(packet(58, 16, b -> b.putFloat(0, 0.25f)));
		TestDisplay.pump(100);
		assertEquals("0.750", legend(main.vesselMotion, "heaveGraph", 0));
	}

	@Test
	void northSeekingShowsQuadrantProgressAndBias() {
		main = WindowProbe.open(4);
		select(main, "North Seeking Status");
		// quadrant 1 full, quadrant 2 at 40, turned 0 degrees; X bias 1e-5 rad/s, error 0.5
		main.update(packet(71, 28, b -> b.put(4, (byte) 100).put(5, (byte) 40).putFloat(12, 1e-5f).putFloat(24, 0.5f)));

		shows("Rotate unit 90 degrees", () -> text(main.northSeekingStatus, "lblStatus"));
		// The total of 35 equals (100 + 40 + 0 + 0) / 4 over the four quadrants.
		assertEquals(35, ((ProgressBar) field(main.northSeekingStatus, "progressBarTotalCompletion")).getSelection());
		assertEquals(40, ((ProgressBar) field(main.northSeekingStatus, "progressBarQuadrant2")).getSelection());
		// degrees per hour
		assertEquals(2.0626f, Float.parseFloat(text(main.northSeekingStatus, "textXBias")), 1e-4f);
		assertEquals("0.5", text(main.northSeekingStatus, "textError"));
	}

	@Test
	void coarseAlignmentReplacesNorthSeekingOnDevicesWithTheirOwnHeading() {
		main = WindowProbe.open(56);
		select(main, "North Seeking Status");
		// initialised, latitude invalid, alignment at 100
		main.update(packet(71, 28, b -> b.putShort(0, (short) 0x21).put(4, (byte) 100)));

		shows("Heading coarse alignment complete", () -> text(main.coarseAlignmentStatus, "lblStatus"));
		assertEquals("Warning - Check latitude, value out of range", text(main.coarseAlignmentStatus, "lblWarning"));
		assertEquals(100, ((ProgressBar) field(main.coarseAlignmentStatus, "progressBarTotalCompletion")).getSelection());
		// On device 56 the packet went to the coarse alignment window, and the north seeking
		// window's shell was never created.
		assertEquals(null, main.northSeekingStatus.shell);
	}

	@Test
	void odometerShowsItsLiveState() {
		main = WindowProbe.open(56);
		select(main, main.messages.getString("odometer"));
		// The pulse count is signed and shows as -1234; distance and speed show with three
		// decimals.
		main.update(packet(51, 20, b -> b.putInt(0, -1234).putFloat(4, 56.789f).putFloat(8, 2.5f).put(16, (byte) 1)));

		shows("-1234", () -> text(main.odometerConfiguration, "textPulseCount"));
		assertEquals("56.789", text(main.odometerConfiguration, "textDistance"));
		assertEquals("2.500", text(main.odometerConfiguration, "textSpeed"));
	}

	@Test
	void magneticCalibrationShowsTheLocalField() {
		main = WindowProbe.open(56);
		select(main, main.messages.getString("magnetic_calibration"));
		main.update(packet(50, 12, b -> b.putFloat(0, 200f).putFloat(4, 20f).putFloat(8, -400f)));

		shows("200.000", () -> text(main.magneticCalibration, "textWMMX"));
		assertEquals("20.000", text(main.magneticCalibration, "textWMMY"));
		assertEquals("-400.000", text(main.magneticCalibration, "textWMMZ"));
		// Declination is atan2(Y, X) = atan2(20, 200), about 5.711 degrees.
		assertEquals("5.711", text(main.magneticCalibration, "textWMMDeclination"));
		// below the horizontal: atan2(Z, sqrt(X² + Y²))
		assertEquals("-63.321", text(main.magneticCalibration, "textWMMInclination"));
	}
}
