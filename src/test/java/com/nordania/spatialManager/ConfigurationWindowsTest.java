/*
 * Exercises configuration windows end to end against one in-process device of ID 51 that stays
 * connected for the whole class, so each test compares against the bytes kept before its own
 * change rather than against fixed defaults. A typical test selects a menu item, waits until the
 * window's button is enabled, sets private widgets fetched by name, fires a Selection event, then
 * polls the device for the stored packet or the received command. Child shells are disposed after
 * each test, and tests that change the default locale, Main.logFilePath or the device's packets
 * put them back in finally. The export retry tests instead connect a second Main to a DevicePeer
 * and answer its configuration request by hand.
 */
package com.nordania.spatialManager;

import static com.nordania.spatialManager.WindowProbe.field;
import static com.nordania.spatialManager.WindowProbe.select;
import static com.nordania.spatialManager.WindowProbe.shows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.math.Vector3f;
import com.jme3.system.JmeContext;
import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket195;
import com.nordania.anPackets.ANPacket197;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;
import com.nordania.devicestandin.InProcessStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.IntStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each Configuration window, and Magnetic Calibration, opened from the menu of a main window connected
 * over TCP to a device stand-in of ID 51, with a value changed and saved; checked are the bytes the
 * device keeps for the packet or, for commands, the bytes it received.
 */
class ConfigurationWindowsTest {
	/**
	 * Shared by every test; a value saved by one test is still on the device for the next.
	 */
	private static InProcessStandIn device;
	private static Main main;

	@BeforeAll
	static void connect() {
		device = new InProcessStandIn(51);
		main = MainHarness.connect(device.port);
		// The Gimbal item appears only in device 51's menu, so this waits until the device has
		// been identified.
		TestDisplay.pumpUntil(() -> WindowProbe.item(main, "Gimbal") != null, 5000); // the menu of device 51
	}

	@AfterAll
	static void close() {
		MainHarness.close(main);
	}

	@AfterEach
	void closeWindows() {
		// Disposing every child shell makes the next test's menu selection open a new window
		// instead of reusing a half-edited one; the short pump lets the disposal events run.
		for (Shell shell : main.shell.getShells()) {
			shell.dispose();
		}
		TestDisplay.pump(50);
	}

	/** Opens the window from the menu and waits until the named button is enabled, once it has read the device. */
	static Button open(String item, Object window, String button) {
		select(main, item);
		Button b = field(window, button);
		assertTrue(TestDisplay.pumpUntil(b::isEnabled, 5000), item + " shows no device values");
		return b;
	}

	static void press(Button button) {
		// Fires the Selection listeners directly with an empty event, so no native click is
		// needed.
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** The first button of that text in the window. */
	static Button button(Composite parent, String text) {
		// Depth-first: a direct child button is matched before nested composites are searched, and
		// null comes back when nothing matches.
		for (Control c : parent.getChildren()) {
			if (c instanceof Button && ((Button) c).getText().equals(text)) {
				return (Button) c;
			}
			Button b = c instanceof Composite ? button((Composite) c, text) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	/** What the device keeps for the packet once it differs from what it kept before. */
	static byte[] changed(int id, byte[] before) {
		// Polls for up to 5 s; a save that writes the same bytes as before fails here, so each
		// test sets a value that differs from what the device holds.
		TestDisplay.pumpUntil(() -> !Arrays.equals(device.stored(id), before), 5000);
		byte[] after = device.stored(id);
		assertTrue(!Arrays.equals(after, before), "packet " + id + " was not written");
		return after;
	}

	static byte[] arrived(int id) {
		// The one-element array lets the lambda keep the packet it read; the tests call received
		// once before pressing, so what this loop finds is the packet the press sent.
		byte[][] d = new byte[1][];
		TestDisplay.pumpUntil(() -> (d[0] = device.received(id)) != null, 5000);
		assertNotNull(d[0], "packet " + id + " was not sent");
		return d[0];
	}

	static float f32(byte[] d, int offset) {
		return TypeConversion.bytesToFloat(d, offset);
	}

	/**
	 * Wraps raw bytes as a packet of that ID, to encode for sending or to parse into a typed
	 * packet.
	 */
	static ANPacket packet(int id, byte[] data) {
		ANPacket p = new ANPacket(data.length, id);
		p.data = data;
		return p;
	}

	@Test
	void sensorRangesSaveTheRangeCodes() {
		Button save = open(main.messages.getString("sensor_ranges"), main.sensorConfiguration, "btnSave");
		((Combo) field(main.sensorConfiguration, "comboGyroscopeRange")).select(2);
		byte[] before = device.stored(184);
		press(save);
		// Gyroscope choice 2 lands as the value 2 in byte 2; bytes 1 and 3 stay 0.
		assertArrayEquals(new byte[] {1, 0, 2, 0}, changed(184, before));
	}

	@Test
	void filterOptionsSaveVehicleAndFilters() {
		Button save = open(main.messages.getString("filter_options"), main.filterOptions, "btnSave");
		((Combo) field(main.filterOptions, "comboVehicle")).select(9);
		((Button) field(main.filterOptions, "btnAtmosphericAltitudeEnabled")).setSelection(true);
		byte[] before = device.stored(186);
		press(save);
		byte[] after = changed(186, before);
		// Vehicle index 9 is stored in byte 1 and the atmospheric altitude flag in byte 4.
		assertEquals(9, after[1]);
		assertEquals(1, after[4]);
	}

	@Test
	void packetRatesSaveTheTimerPeriodThenThePacketPeriods() {
		PacketRates window = main.packetRates;
		Button savePeriods = open(main.messages.getString("packet_rates"), window, "btnSavePacketPeriods");
		((Text) field(window, "textPacketTimerPeriod")).setText("2000");
		byte[] before = device.stored(180);
		press(field(window, "btnSavePacketTimerPeriod"));
		// 2000 is 0x07D0, written little-endian into bytes 2 and 3 as D0 07.
		assertArrayEquals(new byte[] {1, 0, (byte) 0xD0, 0x07}, changed(180, before));

		// The periods button is waited on again before the table is edited and its save pressed.
		assertTrue(TestDisplay.pumpUntil(savePeriods::isEnabled, 5000));
		((Table) field(window, "table")).getItem(0).setText(1, "50"); // packet 20, every 50 ticks
		before = device.stored(181);
		press(savePeriods);
		// Packet 20 with period 50 as a little-endian 32-bit value: 20, then 50, 0, 0, 0.
		assertArrayEquals(new byte[] {1, 1, 20, 50, 0, 0, 0}, changed(181, before));
	}

	@Test
	void alignmentSavesOffsetsThenZeroesTheOrientation() {
		AlignmentConfiguration window = main.alignmentConfiguration;
		Button save = open(main.messages.getString("alignment"), window, "btnSave");
		((Text) field(window, "textYawOffset")).setText("90");
		((Text) field(window, "textGnssXOffset")).setText("1.5");
		byte[] before = device.stored(185);
		press(save);
		// The rotation matrix is nine floats from byte 1, row by row, so row 2, column 1 sits at 1
		// + 4 · 7 and the GNSS X offset follows at 1 + 4 · 9 = 37.
		byte[] after = changed(185, before);
		assertEquals(1f, f32(after, 1 + 4), 1e-6); // DCM row 0, column 1: sin(heading)
		assertEquals(1.5f, f32(after, 37));
		// the 3D preview draws the antenna at the offset scaled once to the car, 0.28 / 0.45
		Object preview = field(window, "alignmentModelApplication");
		shows(1.5f * (0.28f / 0.45f), () -> ((Vector3f) field(preview, "antennaTranslation")).x);

		// The zero press writes packet 185 again, so the next change is measured against the first
		// save's bytes.
		assertTrue(TestDisplay.pumpUntil(save::isEnabled, 5000));
		press(button(window.shell, main.messages.getString("zero_current_orientation")));
		after = changed(185, after);
		// the stand-in's mounting roll 2° and pitch -1° taken out: row 2, column 1 is sin(roll)cos(pitch)
		assertEquals(Math.sin(Math.toRadians(2)) * Math.cos(Math.toRadians(-1)), f32(after, 1 + 4 * 7), 1e-5);
		// Zeroing the orientation keeps the antenna offset saved before it.
		assertEquals(1.5f, f32(after, 37));
	}

	@Test
	void alignmentModelRunsAloneOnTheDefaultModel() {
		// as its main starts it, with no alignment window to name the device
		AlignmentModelApplication preview = new AlignmentModelApplication();
		preview.setShowSettings(false);
		// Headless, so no window opens; stop in finally ends the application even when the wait
		// times out.
		preview.start(JmeContext.Type.Headless);
		try {
			assertTrue(TestDisplay.pumpUntil(() -> field(preview, "deviceModel") != null, 10000));
		} finally {
			preview.stop();
		}
	}

	@Test
	void portsSaveTheBaudRates() {
		Button save = open(main.messages.getString("ports_and_bauds"), main.portConfiguration, "btnSave");
		Combo primary = field(main.portConfiguration, "comboPrimaryBaud");
		// Chosen by its text, so the check does not depend on the order of the baud list.
		primary.select(primary.indexOf("230400"));
		byte[] before = device.stored(182);
		press(save);
		byte[] after = changed(182, before);
		assertEquals(230400, TypeConversion.bytesToInt32(after, 1)); // RS232: no RS422 bit
		// The next baud field, at byte 9, stays 115200.
		assertEquals(115200, TypeConversion.bytesToInt32(after, 9));
	}

	@Test
	void gpiosSaveTheFunctionCodes() {
		Button save = open(main.messages.getString("gpios"), main.gpioConfiguration, "btnSave");
		((Combo) field(main.gpioConfiguration, "comboGPIO2Function")).select(1);
		// Maps each combo index to the function code the device stores; the & 0xff reads byte 2 as
		// unsigned.
		int[] functions = field(main.gpioConfiguration, "gpio2Functions");
		byte[] before = device.stored(188);
		press(save);
		assertEquals(functions[1], changed(188, before)[2] & 0xff);
	}

	/** Choosing GPIOs again while the window is open clears it: the function lists stay filled, so Save still sends them. */
	@Test
	void gpiosChosenAgainStillSaveTheFunctionCodes() {
		select(main, main.messages.getString("gpios"));
		Button save = open(main.messages.getString("gpios"), main.gpioConfiguration, "btnSave");
		((Combo) field(main.gpioConfiguration, "comboGPIO1Function")).select(1);
		int[] functions = field(main.gpioConfiguration, "gpio1Functions");
		// The packet sent is checked rather than what the device keeps, so the result does not
		// depend on the stored value differing.
		device.received(188);
		press(save);
		assertEquals(functions[1], arrived(188)[1] & 0xff);
	}

	@Test
	void odometerSavesThePulseLength() {
		Button save = open(main.messages.getString("odometer"), main.odometerConfiguration, "btnSave");
		((Text) field(main.odometerConfiguration, "textPulseLength")).setText("0.25");
		byte[] before = device.stored(192);
		press(save);
		byte[] after = changed(192, before);
		assertEquals(0.25f, f32(after, 4));
	}

	/** A pulse length that is no number is refused with a message; no pulse length of 0 reaches the device. */
	@Test
	void odometerSendsNothingForABadPulseLength() {
		Button save = open(main.messages.getString("odometer"), main.odometerConfiguration, "btnSave");
		((Text) field(main.odometerConfiguration, "textPulseLength")).setText("abc");
		device.received(192);
		// OK is set up in advance as the answer to the message box the bad value raises, so the
		// press returns.
		NativeDialog.answer(SWT.OK, null);
		press(save);
		// Half a second gives any packet 192 time to arrive before the check that none did.
		TestDisplay.pump(500);
		assertNull(device.received(192));
	}

	@Test
	void resetSendsResetColdStartAndFactoryRestore() {
		select(main, main.messages.getString("reset"));
		ResetDialog window = main.resetDialog;
		device.received(5);
		press(field(window, "btnReset"));
		// Each command word is read as a little-endian 32-bit value at byte 0; reset and cold
		// start both use packet 5.
		assertEquals(0x21057A7E, TypeConversion.bytesToInt32(arrived(5), 0));
		press(field(window, "btnColdStart"));
		assertEquals(0x9A5D38B7, TypeConversion.bytesToInt32(arrived(5), 0));
		// YES is set up in advance for the confirmation that factory restore asks, which goes out
		// as packet 4.
		NativeDialog.answer(NativeDialog.YES, null);
		press(field(window, "btnFactoryRestore"));
		assertEquals(0x85429E1C, TypeConversion.bytesToInt32(arrived(4), 0));
		TestDisplay.pump(1100); // the windows are cleared a second after each
	}

	@Test
	void referencePointOffsetsSaveThePoints() {
		Button save = open("Reference Point Offsets", main.referencePointOffsets, "btnSave");
		((Text) field(main.referencePointOffsets, "textPoint2YOffset")).setText("-0.5");
		byte[] before = device.stored(194);
		press(save);
		// After byte 0 each reference point takes three floats, 12 bytes, so point 2's Y offset
		// starts at 1 + 12 + 4 = 17.
		assertEquals(-0.5f, f32(changed(194, before), 17));
	}

	/** Under a comma-decimal locale the values shown from the device still save. */
	@Test
	void referencePointOffsetsSaveUnderACommaLocale() {
		Locale locale = Locale.getDefault();
		// The default locale is JVM-wide and the shared Main outlives this test, so it is put back
		// in finally.
		Locale.setDefault(Locale.GERMANY);
		try {
			Button save = open("Reference Point Offsets", main.referencePointOffsets, "btnSave");
			((Text) field(main.referencePointOffsets, "textPoint3XOffset")).setText("0.75");
			byte[] before = device.stored(194);
			press(save);
			// Point 3's X offset starts at 1 + 2 · 12 = 25.
			assertEquals(0.75f, f32(changed(194, before), 25));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	void gpioOutputSavesTheNmeaRates() {
		Button save = open(main.messages.getString("gpio_output"), main.gpioOutputConfiguration, "btnSave");
		((Combo) field(main.gpioOutputConfiguration, "comboGpggaGpio1")).select(3);
		byte[] before = device.stored(195);
		press(save);
		// Combo index 3 maps through OUTPUT_RATE_INDEXES to the rate code the device stores, read
		// back through ANPacket195.
		assertEquals(ANPacket195.OUTPUT_RATE_INDEXES[3], new ANPacket195(packet(195, changed(195, before))).gpio1.gpgga);
	}

	@Test
	void manualInitialisationSendsThePosition() {
		// Selected rather than opened with open(), because the test needs no device values and
		// waits on no button.
		select(main, "Manual Initialisation");
		ManualInitialisation window = main.manualInitialisation;
		((Text) field(window, "textLatitude")).setText("-33.5");
		((Text) field(window, "textLongitude")).setText("151.25");
		((Text) field(window, "textHeight")).setText("40");
		device.received(45);
		press(button(window.shell, main.messages.getString("save"))); // the first, of the position
		ByteBuffer b = ByteBuffer.wrap(arrived(45)).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(Math.toRadians(-33.5), b.getDouble(0));
		assertEquals(Math.toRadians(151.25), b.getDouble(8));
		// Latitude and longitude go out in radians and the height unchanged, as little-endian
		// doubles at bytes 0, 8 and 16.
		assertEquals(40, b.getDouble(16));
	}

	@Test
	void dualAntennaSavesTheOffset() {
		Button save = open("Dual Antenna", main.dualAntennaConfiguration, "btnSave");
		((Text) field(main.dualAntennaConfiguration, "textXOffset")).setText("0.8");
		byte[] before = device.stored(196);
		press(save);
		// The X offset float is stored from byte 5.
		assertEquals(0.8f, f32(changed(196, before), 5));
	}

	@Test
	void gimbalSavesTheEncoderResolution() {
		Button save = open("Gimbal", main.gimbalConfiguration, "btnSaveEncoderResolution");
		((Text) field(main.gimbalConfiguration, "textEncoderResolution")).setText("0.5");
		byte[] before = device.stored(199);
		press(save);
		// The resolution is entered in degrees and stored as a float in radians from byte 1.
		assertEquals((float) (0.5 * Math.PI / 180), f32(changed(199, before), 1));
	}

	/** No device ID lists a device name (BehaviouralDefines.hasDeviceName), so the menu never offers it. */
	@Test
	void deviceNameSavesTheName() {
		// Opened directly, since the menu never offers it.
		main.deviceNameConfiguration.open();
		Button save = field(main.deviceNameConfiguration, "btnSave");
		assertTrue(TestDisplay.pumpUntil(save::isEnabled, 5000));
		((Text) field(main.deviceNameConfiguration, "textDeviceName")).setText("Rover 2");
		byte[] before = device.stored(204);
		press(save);
		byte[] after = changed(204, before);
		assertEquals("Rover 2", new String(after, 1, 7, StandardCharsets.UTF_8));
		// The seven bytes of the name start at byte 1 and a zero follows at byte 8.
		assertEquals(0, after[8]);
	}

	@Test
	void gnssConfigurationSavesTheFrequencies() {
		Button save = open("GNSS Configuration", main.gnssConfiguration, "btnSave");
		Button gpsL1 = field(main.gnssConfiguration, "btnGpsL1");
		// Flipping the current choice guarantees a different stored packet, which changed() needs.
		boolean enabled = !gpsL1.getSelection();
		gpsL1.setSelection(enabled);
		byte[] before = device.stored(197);
		press(save);
		assertEquals(enabled, new ANPacket197(packet(197, changed(197, before))).gpsL1caEnabled);
	}

	/** A custom L-band satellite read while the locale writes a decimal comma is saved with its frequency. */
	@Test
	void gnssConfigurationSavesTheCustomLBandUnderADecimalComma() {
		Locale locale = Locale.getDefault();
		byte[] original = device.stored(197);
		byte[] custom = original.clone();
		// Byte 37 selects satellite 100 and bytes 21 to 24 hold the frequency in hertz; waiting
		// for the device to store it ensures the window reads this packet.
		custom[37] = 100; // the custom satellite
		TypeConversion.int32ToBytes(custom, 21, 1545500000);
		main.transmitData(ANPacketDecoder.packetEncode(packet(197, custom)));
		changed(197, original);
		Locale.setDefault(Locale.GERMANY);
		try {
			Button save = open("GNSS Configuration", main.gnssConfiguration, "btnSave");
			// 1545500000 Hz is shown as 1545.5000 MHz with a decimal point even under the German
			// locale.
			assertEquals("1545.5000", ((Text) field(main.gnssConfiguration, "textLBandFrequency")).getText()); // as Save reads it
			Button gpsL1 = field(main.gnssConfiguration, "btnGpsL1");
			gpsL1.setSelection(!gpsL1.getSelection());
			byte[] before = device.stored(197);
			press(save);
			assertEquals(1545500000L, new ANPacket197(packet(197, changed(197, before))).lbandFrequency);
		} finally {
			Locale.setDefault(locale);
			// The original packet 197 is sent back so later tests see the device as it was.
			main.transmitData(ANPacketDecoder.packetEncode(packet(197, original)));
		}
	}

	@Test
	void canSettingsSaveTheBaudRate() {
		Button save = open(main.messages.getString("can_settings"), main.canSettings, "btnSave");
		Combo baud = field(main.canSettings, "comboBaudRate");
		baud.select(baud.indexOf("250000"));
		byte[] before = device.stored(203);
		press(save);
		// The baud rate is stored from byte 2.
		assertEquals(250000, TypeConversion.bytesToInt32(changed(203, before), 2));
	}

	@Test
	void configurationExportThenImportRestoresTheDevice(@TempDir Path folder) throws Exception {
		String logFilePath = Main.logFilePath;
		// Points the export at the temporary folder, so the file written is the only one in it.
		Main.logFilePath = folder.toString();
		try {
			select(main, main.messages.getString("configuration_export"));
			ConfigurationExport window = main.configurationExport;
			Label status = field(window, "lblImportStatus");
			byte[] exported = device.stored(186);
			press(button(window.shell, main.messages.getString("export")));
			assertTrue(TestDisplay.pumpUntil(() -> status.getText().endsWith(main.messages.getString("export_successful")), 10000),
					status.getText());

			// the vehicle type changed on the device, then the file brings the exported one back
			byte[] changed = exported.clone();
			// Swapping between 4 and 5 always yields a vehicle type different from the exported
			// one.
			changed[1] = (byte) (changed[1] == 4 ? 5 : 4);
			main.transmitData(ANPacketDecoder.packetEncode(packet(186, changed)));
			changed(186, exported);

			File[] files = folder.toFile().listFiles();
			NativeDialog.answer(NativeDialog.FILE_ACCEPTED, files[0].getPath());
			press(button(window.shell, main.messages.getString("import")));
			assertTrue(TestDisplay.pumpUntil(() -> status.getText().endsWith(main.messages.getString("import_successful")), 10000),
					status.getText());
			// The import wrote exactly the exported bytes back.
			assertArrayEquals(exported, device.stored(186));
		} finally {
			Main.logFilePath = logFilePath;
		}
	}

	/** The decoder reads the file 520 bytes at a time; the baud rates still go after every other packet of it. */
	@Test
	void configurationImportSendsTheBaudRatesAfterTheWholeFile(@TempDir Path folder) throws Exception {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(ANPacketDecoder.packetEncode(packet(182, device.stored(182))));
		// Seven 78-byte packets 185 take 546 bytes, so together with packet 182 the file is longer
		// than one 520-byte read.
		for (int i = 0; i < 7; i++) { // 78 bytes each: the first read ends inside the seventh
			file.write(ANPacketDecoder.packetEncode(packet(185, device.stored(185))));
		}
		Path anpp = Files.write(folder.resolve("device.anpp"), file.toByteArray());
		select(main, main.messages.getString("configuration_export"));
		Label status = field(main.configurationExport, "lblImportStatus");
		NativeDialog.answer(NativeDialog.FILE_ACCEPTED, anpp.toString());
		press(button(main.configurationExport.shell, main.messages.getString("import")));
		assertTrue(TestDisplay.pumpUntil(() -> status.getText().endsWith(main.messages.getString("import_successful")), 10000),
				status.getText());
		List<ANPacket> sent = field(main.configurationExport, "configurationPackets");
		// Packet 182 comes first in the file but last in what the import sent.
		assertEquals(182, sent.get(sent.size() - 1).id);
	}

	/** Waits for the request of the configuration packets and answers all but 3 (the peer answers it) and the last leftOut. */
	static ANPacket answerConfigurationRequest(DevicePeer peer, int leftOut) {
		// The request is the packet 1 longer than 3 bytes; each data byte is a packet ID. With 10
		// IDs and leftOut 1, IDs 1 to 8 are answered.
		TestDisplay.pumpUntil(() -> peer.received.stream().anyMatch(p -> p.id == 1 && p.length > 3), 5000);
		ANPacket request = peer.received.stream().filter(p -> p.id == 1 && p.length > 3).findFirst().get();
		for (int i = 1; i < request.length - leftOut; i++) { // request.data[0] is 3
			peer.send(packet(request.data[i] & 0xff, new byte[36])); // 36 bytes, as a packet 13 is read
		}
		return request;
	}

	/** A device that leaves a packet out of its first answer sends it after the retry: the file holds each requested packet once. */
	@Test
	void configurationExportRetryKeepsWhatArrived(@TempDir Path folder) throws Exception {
		String logFilePath = Main.logFilePath;
		Main.logFilePath = folder.toString();
		try (DevicePeer peer = new DevicePeer(51, 1200)) {
			Main m = MainHarness.connect(peer.port());
			try {
				select(m, m.messages.getString("configuration_export"));
				ConfigurationExport window = m.configurationExport;
				press(button(window.shell, m.messages.getString("export")));
				ANPacket request = answerConfigurationRequest(peer, 1); // the last is left out
				List<ANPacket> arrived = field(window, "configurationPackets");
				// Packet 3 from the peer plus the answered IDs 1 to length - 2 make length - 1
				// packets.
				TestDisplay.pumpUntil(() -> arrived.size() == request.length - 1, 5000);
				// Cleared so the next search finds the retry's request, not the first one.
				peer.received.clear();
				// Runs the timeout task at once instead of waiting out the timer.
				window.new configTimeout().run(); // the 10 s are up
				answerConfigurationRequest(peer, 0); // asked again, it answers all
				Label status = field(window, "lblImportStatus");
				assertTrue(TestDisplay.pumpUntil(() -> status.getText().endsWith(m.messages.getString("export_successful")), 5000),
						status.getText());
				// Sorted request IDs equal the sorted IDs read back from the file only if the
				// retry added each missing packet once and repeated none.
				int[] requested = IntStream.range(0, request.length).map(i -> request.data[i] & 0xff).sorted().toArray();
				assertArrayEquals(requested, StartConnectTest.decode(Path.of((String) field(window, "configurationFilename"))).stream().mapToInt(p -> p.id).sorted().toArray());
			} finally {
				// Only this second Main is closed; the shared one stays connected for the other
				// tests.
				m.disconnect();
				TestDisplay.pump(200);
				MainHarness.closeWindow(m);
			}
		} finally {
			Main.logFilePath = logFilePath;
		}
	}

	/** A GNSS compass on Ethernet that leaves a packet other than 182 out of its first answer is asked again at the timeout. */
	@Test
	void compassExportOverEthernetRetriesAtTheTimeout(@TempDir Path folder) throws Exception {
		String logFilePath = Main.logFilePath;
		Main.logFilePath = folder.toString();
		try (DevicePeer peer = new DevicePeer(19, 1200)) {
			Main m = MainHarness.connect(peer.port());
			try {
				// A packet 11 of 30 zero bytes, sent before the export, puts the connection on
				// Ethernet for the window.
				peer.send(packet(11, new byte[30])); // it is on Ethernet
				select(m, m.messages.getString("configuration_export"));
				ConfigurationExport window = m.configurationExport;
				press(button(window.shell, m.messages.getString("export")));
				answerConfigurationRequest(peer, 1); // 202, the last, is left out
				// A fixed pause replaces the count wait used above before the request is cleared.
				TestDisplay.pump(200);
				peer.received.clear();
				window.new configTimeout().run(); // the 10 s are up
				answerConfigurationRequest(peer, 0);
				Label status = field(window, "lblImportStatus");
				assertTrue(TestDisplay.pumpUntil(() -> status.getText().endsWith(m.messages.getString("export_successful")), 5000),
						status.getText());
			} finally {
				m.disconnect();
				TestDisplay.pump(200);
				MainHarness.closeWindow(m);
			}
		} finally {
			Main.logFilePath = logFilePath;
		}
	}

	@Test
	void magneticCalibrationStartsCancelsSavesAndResets() {
		MagneticCalibration window = main.magneticCalibration;
		Button save = open(main.messages.getString("magnetic_calibration"), window, "btnSave");
		device.received(190);
		// Command 190 carries a single byte: 3 starts the 3D calibration, 0 cancels and 4 resets.
		press(button(window.shell, main.messages.getString("start_3d_calibration")));
		assertArrayEquals(new byte[] {3}, arrived(190));
		press(button(window.shell, main.messages.getString("cancel")));
		assertArrayEquals(new byte[] {0}, arrived(190));

		((Text) field(window, "textHardIronX")).setText("12.5");
		byte[] before = device.stored(189);
		press(save);
		byte[] after = changed(189, before);
		// The hard iron X value is stored as a float from byte 1 of packet 189.
		assertEquals(12.5f, f32(after, 1));

		press(button(window.shell, main.messages.getString("reset")));
		assertArrayEquals(new byte[] {4}, arrived(190));
		// Reset leaves the device storing 0 for hard iron X, measured against the saved 12.5.
		assertEquals(0f, f32(changed(189, after), 1));
	}
}
