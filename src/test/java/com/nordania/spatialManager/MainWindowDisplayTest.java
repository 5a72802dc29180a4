/*
 * Feeds hand-built packets straight to Main.update on a freshly opened main window, then reads
 * back what its indicators, attitude canvas and satellite table hold through WindowProbe.field.
 * Each test gets its own window from @BeforeEach, and @AfterEach disposes every shell. The last
 * test instead resizes the satellite table and checks how its two columns split the width.
 */
package com.nordania.spatialManager;

import static com.nordania.spatialManager.WindowProbe.field;
import static com.nordania.spatialManager.WindowProbe.packet;
import static com.nordania.spatialManager.WindowProbe.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The main window's indicators and satellite counts, fed the way Main.update routes packets. */
class MainWindowDisplayTest {
	private Main main;

	@BeforeEach
	void open() {
		main = MainHarness.open();
	}

	@AfterEach
	void close() {
		MainHarness.close(main);
	}

	private static String text(StatusIndicator indicator) {
		return field(indicator, "text");
	}

	@Test
	void statePacketSetsHealthFixHeadingAndAttitude() {
		// orientation, navigation and heading initialised, 3D fix, velocity heading
		main.update(packet(20, 100, b -> b.putShort(2, (short) (0x0007 | 2 << 4 | 0x0800))
				.putDouble(28, 42.0).putFloat(36, 3f).putFloat(40, 4f)
				.putFloat(64, 0.1f).putFloat(68, -0.2f).putFloat(72, 1.5f)));

		// shows is used for the first check only; the other values are read once it has passed.
		shows("Healthy", () -> text(main.systemHealthIndicator));
		assertEquals(StatusIndicator.GREEN, (int) field(main.systemHealthIndicator, "colour"));
		assertEquals("3D Fix", text(main.gnssStatusIndicator));
		// faster than 1.25 m/s with a 3D fix: the velocity heading counts as a lock
		assertEquals("Heading\nLocked", text(main.headingHealthIndicator));
		AttitudeIndicator attitude = main.attitudeIndicatorCanvas;
		assertEquals(0.1f, (float) field(attitude, "roll"));
		assertEquals(-0.2f, (float) field(attitude, "pitch"));
		assertEquals(1.5f, (float) field(attitude, "yaw"));
		// Speed is the magnitude of the velocities at bytes 36 and 40: sqrt(3² + 4²) = 5.
		assertEquals(5f, (float) field(attitude, "speed"));
		// Height is the double at byte 28, 42.0, read back as a float.
		assertEquals(42f, (float) field(attitude, "height"));
	}

	@Test
	void statusPacketSetsHealthAndFix() {
		// GNSS failure; orientation, navigation and heading initialised, 2D fix
		main.update(packet(23, 4, b -> b.putShort(0, (short) 0x0020).putShort(2, (short) (0x0007 | 1 << 4))));

		shows("GNSS Failure", () -> text(main.systemHealthIndicator));
		assertEquals(StatusIndicator.RED, (int) field(main.systemHealthIndicator, "colour"));
		assertEquals("2D Fix", text(main.gnssStatusIndicator));
		// The 2D fix shows orange, against the red of the failure.
		assertEquals(StatusIndicator.ORANGE, (int) field(main.gnssStatusIndicator, "colour"));
	}

	@Test
	void satelliteCountsFillTheTable() {
		// Bytes 0 and 4 hold two floats, then the five one-byte counts at bytes 8 to 12 fill rows
		// 0 to 4 in order.
		main.update(packet(30, 13, b -> b.putFloat(0, 0.9f).putFloat(4, 1.4f)
				.put(8, (byte) 12).put(9, (byte) 8).put(10, (byte) 5).put(11, (byte) 7).put(12, (byte) 2)));

		shows("12", () -> main.table.getItem(0).getText(1));
		String[] counts = new String[5];
		for (int row = 0; row < 5; row++) {
			counts[row] = main.table.getItem(row).getText(1);
		}
		assertEquals(java.util.List.of("12", "8", "5", "7", "2"), java.util.List.of(counts));
	}

	@Test
	void satelliteTableColumnsShareItsWidthWhenResized() {
		// An odd width makes the two column widths differ, showing which column gets the extra
		// pixel.
		main.table.setSize(301, 200);
		TestDisplay.pump(100);

		// The width used is never below 160 px. A client width of 297, for example, gives 149 to
		// column 0 and 148 to column 1.
		int width = Math.max(160, main.table.getClientArea().width);
		assertEquals(width - width / 2, main.table.getColumn(0).getWidth());
		assertEquals(width / 2, main.table.getColumn(1).getWidth());
	}
}
