package com.nordania.spatialManager;

import static com.nordania.spatialManager.WindowProbe.click;
import static com.nordania.spatialManager.WindowProbe.field;
import static com.nordania.spatialManager.WindowProbe.select;
import static com.nordania.spatialManager.WindowProbe.shows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tools › GNSS Firmware Update for a device whose packet 69 names a Skytraq receiver (manufacturer 3, model 4). */
class SkytraqFirmwareUpdateTest {
	@TempDir
	Path dir;

	@Test
	void updatesBothReceiversThroughTheirPassthroughRoutes() throws Exception {
		// Builds a non-constant pattern where byte i is i * 7 cut to eight bits; byte 40, for
		// example, is 280 - 256 = 24.
		byte[] image = new byte[300];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (i * 7);
		}
		Path primary = Files.write(dir.resolve("primary.bin"), image);
		Path secondary = Files.write(dir.resolve("secondary.bin"), image);
		Main main = null;
		try (StandIn device = new StandIn("--gnss=skytraq")) {
			main = MainHarness.connect(device.port);
			Main m = main;
			TestDisplay.pumpUntil(() -> WindowProbe.item(m, "GNSS Firmware Update") != null, 5000);
			select(main, "GNSS Firmware Update");
			SkytraqFirmwareUpdate window = field(main.gnssFirmwareUpdate, "skytraqFirmwareUpdate");
			// The update button is awaited enabled for up to 5 s before both paths are filled in
			// and it is clicked.
			TestDisplay.pumpUntil(() -> ((Button) field(window, "btnUpdate")).isEnabled(), 5000);
			WindowProbe.set(window, "firmwarePath1", primary.toString());
			WindowProbe.set(window, "firmwarePath2", secondary.toString());
			click(window, "btnUpdate");

			Label status = field(window, "textStatus");
			// Allows up to 30 s. The wait ends as soon as the status no longer starts with the
			// in-progress text, and the next line then requires the completion text.
			TestDisplay.pumpUntil(() -> !status.getText().startsWith("Firmware Update in Progress"), 30000);
			shows("GNSS Firmware Update Complete", status::getText);
			for (int route : new int[] {5, 6}) {
				assertTrue(device.output.contains("Skytraq " + route + ": image of 300 bytes, sum matches"), device.output.toString());
			}
		} finally {
			MainHarness.close(main);
		}
	}
}
