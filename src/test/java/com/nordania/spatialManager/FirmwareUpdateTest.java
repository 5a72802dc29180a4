/*
 * Writes a small .anfw file, enters its path in the Firmware Update window and presses Upload,
 * then follows the upload from the device side. One test runs against a StandIn whose output lines
 * report progress, and expects the window to end complete at 100 %. The other scripts a DevicePeer
 * to answer step by step and then refuse. It expects the reason in the status and no update left
 * in progress. @AfterEach closes the main window after each test.
 */
package com.nordania.spatialManager;

import static com.nordania.spatialManager.WindowProbe.click;
import static com.nordania.spatialManager.WindowProbe.field;
import static com.nordania.spatialManager.WindowProbe.select;
import static com.nordania.spatialManager.WindowProbe.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.TypeConversion;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tools › Firmware Update sending an .anfw file to a device over TCP. */
class FirmwareUpdateTest {
	@TempDir
	Path dir;
	private Main main;

	@AfterEach
	void close() {
		MainHarness.close(main);
	}

	/** Opens the window and uploads a 1000-byte file whose header reads "ANFW", version 1.234. */
	private FirmwareUpdate upload(int port) throws Exception {
		ByteBuffer file = ByteBuffer.allocate(1000).order(ByteOrder.LITTLE_ENDIAN);
		// Little-endian header: magic at bytes 0 to 3, version 1234 at byte 8 and a 32-bit value
		// at byte 12; bytes 16 onward are filler.
		file.put("ANFW".getBytes()).putInt(8, 1234).putInt(12, 1700000000);
		for (int i = 16; i < 1000; i++) {
			// (byte) i wraps every 256 bytes, giving a repeating filler.
			file.put(i, (byte) i);
		}
		Path anfw = Files.write(dir.resolve("device.anfw"), file.array());
		main = MainHarness.connect(port);
		select(main, main.messages.getString("firmware_update"));
		FirmwareUpdate window = main.firmwareUpdate;
		((Text) field(window, "textFilePath")).setText(anfw.toString());
		click(window, "btnUpload");
		// Version 1234 from byte 8 is shown divided by 1000, as 1.234.
		assertEquals(main.messages.getString("version") + ": 1.234", ((Label) field(window, "lblVersion")).getText());
		return window;
	}

	private String status(FirmwareUpdate window) {
		return ((Label) field(window, "lblFirmwareStatus")).getText();
	}

	@Test
	void uploadsEveryPieceToTheDeviceAndEndsComplete() throws Exception {
		try (StandIn device = new StandIn()) {
			FirmwareUpdate window = upload(device.port);
			String complete = main.messages.getString("status") + ": " + main.messages.getString("firmware_update_complete");
			// pumpUntil returns false rather than failing on timeout, so shows makes the actual
			// assertion.
			TestDisplay.pumpUntil(() -> status(window).equals(complete), 10000);
			shows(complete, () -> status(window));
			assertEquals(100, ((ProgressBar) field(window, "progressBar")).getSelection());
			assertEquals(true, device.output.stream().anyMatch(l -> l.endsWith(": 1000 of 1000 bytes")), device.output.toString());
		}
	}

	@Test
	void aRefusalFromTheDeviceEndsTheUploadWithItsReason() throws Exception {
		try (DevicePeer device = new DevicePeer(51, 1200)) {
			FirmwareUpdate window = upload(device.port());
			// The first packet 2 from the program must carry 0 in byte 0. The peer answers with
			// its own packet 2 holding 0, after which the program sends packet 7.
			assertEquals(0, device.await(2).data[0]);
			device.send(WindowProbe.packet(2, 1, b -> b.put((byte) 0)));
			ANPacket header = device.await(7);
			// Packet 8 echoes the first 32-bit value of packet 7's data, then an int 0 and the
			// byte 0x40, which the window must report as Refused.
			device.send(WindowProbe.packet(8, 9, b -> b.putInt(TypeConversion.bytesToInt32(header.data, 0)).putInt(0).put((byte) 0x40)));
			shows(main.messages.getString("status") + ": " + main.messages.getString("firmware_update_error") + " Refused", () -> status(window));
			assertEquals(false, window.updateInProgress());
		}
	}
}
