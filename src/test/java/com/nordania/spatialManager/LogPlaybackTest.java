/*
 * Plays a generated log into a Main subclass that records each packet's id and arrival time, then
 * checks pacing, stopping and the completion callbacks. writeLog builds the log with or without
 * packets 21. The Events stub keeps each completion flag in order. The last test drives the Log
 * Playback window's go button twice instead of building LogPlayback directly.
 */
package com.nordania.spatialManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;
import com.nordania.logConversion.LogConversionEvents;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogPlaybackTest {
	@TempDir
	Path dir;

	/**
	 * Ignores progress and status text and keeps only the completion flags; the tests expect false
	 * then true.
	 */
	private static class Events implements LogConversionEvents {
		final List<Boolean> completions = new ArrayList<>();
		public void updatePercentageCompletion(int percent) {}
		public void updateStatusMessage(String message) {}
		public void updateCompletion(boolean finished) { completions.add(finished); }
	}

	/** The main window receiving the played packets, noting the time each arrived. */
	private static class Receiver extends Main {
		/**
		 * Each update appends to both lists, so ids and times stay aligned by index.
		 */
		final List<Integer> ids = new ArrayList<>();
		final List<Long> times = new ArrayList<>();
		@Override
		public void update(ANPacket packet) {
			ids.add(packet.id);
			// Stamped before super.update, so Main's own handling does not delay the recorded
			// time.
			times.add(System.nanoTime());
			super.update(packet);
		}
	}

	private Receiver main;

	@AfterEach
	void close() {
		MainHarness.close(main);
		// forceDeviceId is static, so it is reset here or a value set by one test would carry into
		// the next.
		Main.forceDeviceId = 0;
	}

	/**
	 * Ten cycles 0.2 s apart of a packet 20 (initialised, 3D fix) carrying the time, each after a
	 * packet 21 time stamp when asked for (an Aries log has none).
	 */
	private Path writeLog(boolean packet21) throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		for (int i = 0; i < 10; i++) {
			ANPacket time = new ANPacket(8, 21);
			// Seconds advance every fifth cycle and microseconds step by 200000, so cycle i falls
			// i × 0.2 s after the first; cycle 7 gets seconds +1 and 400000 µs, 1.4 s in.
			TypeConversion.uint32ToBytes(time.data, 0, 1700000000L + i / 5);
			TypeConversion.uint32ToBytes(time.data, 4, (i % 5) * 200000);
			if (packet21)
				log.write(ANPacketDecoder.packetEncode(time));
			ANPacket state = new ANPacket(100, 20);
			// Bits 0 to 2 set the initialised flags and the value 2 from bit 4 up is the fix type,
			// which the first test expects shown as 3D Fix.
			TypeConversion.int16ToBytes(state.data, 2, 0x0007 | 2 << 4);
			// Bytes 4 to 11 of packet 20 repeat the seconds and microseconds, which lets a log
			// without packet 21 still be paced.
			System.arraycopy(time.data, 0, state.data, 4, 8);
			log.write(ANPacketDecoder.packetEncode(state));
		}
		Path file = dir.resolve("AriesLog.anpp");
		Files.write(file, log.toByteArray());
		return file;
	}

	@Test
	void playsEveryPacketIntoMainPacedByTheTimeStampsOverTheRate() throws Exception {
		main = MainHarness.open(new Receiver());
		Events events = new Events();
		LogPlayback playback = new LogPlayback(writeLog(true).toString(), events, 4, main);
		playback.join(5000);
		// Ten cycles of two packets each.
		assertEquals(20, main.ids.size());
		assertEquals(List.of(21, 20), main.ids.subList(0, 2));
		// 1.8 s of log at rate 4 take 0.45 s
		double seconds = (main.times.get(19) - main.times.get(0)) / 1e9;
		// The bounds allow 10 ms below and 150 ms above the expected 0.45 s for timer and
		// scheduling delay.
		assertTrue(seconds > 0.44 && seconds < 0.6, "took " + seconds);
		assertEquals(List.of(false, true), events.completions);
		WindowProbe.shows("3D Fix", () -> WindowProbe.field(main.gnssStatusIndicator, "text"));
	}

	@Test
	void stopperEndsThePlaybackDuringAWait() throws Exception {
		main = MainHarness.open(new Receiver());
		Events events = new Events();
		// At rate 0.01 the 0.2 s between the first two cycles stretches to 20 s, so after 200 ms
		// the playback is waiting after its first cycle.
		LogPlayback playback = new LogPlayback(writeLog(true).toString(), events, 0.01f, main);
		Thread.sleep(200);
		playback.stopper();
		playback.join(1000);
		assertTrue(!playback.isAlive());
		// Only the first cycle, packets 21 and 20, arrived before the stop.
		assertEquals(2, main.ids.size());
		assertEquals(List.of(false, true), events.completions);
	}

	@Test
	void aLogWithoutPacket21IsPacedByTheTimeOfPacket20() throws Exception {
		main = MainHarness.open(new Receiver());
		new LogPlayback(writeLog(false).toString(), new Events(), 4, main).join(5000);
		// Without packet 21 each cycle is a single packet 20.
		assertEquals(10, main.ids.size());
		double seconds = (main.times.get(9) - main.times.get(0)) / 1e9;
		assertTrue(seconds > 0.44 && seconds < 0.6, "took " + seconds);
	}

	@Test
	void onePressOfGoStartsANewPlaybackAfterTheLastCompleted() throws Exception {
		// Set before open, so the window is built as for device 27; the test then waits for the
		// Log Playback item.
		Main.forceDeviceId = 27;
		Receiver m = main = MainHarness.open(new Receiver());
		assertTrue(TestDisplay.pumpUntil(() -> WindowProbe.item(m, "Log Playback") != null, 5000));
		WindowProbe.select(main, "Log Playback");
		((Text) WindowProbe.field(main.logPlayback, "textInputFile")).setText(writeLog(false).toString());
		((Text) WindowProbe.field(main.logPlayback, "textRate")).setText("100");
		for (int playbacks = 1; playbacks <= 2; playbacks++) {
			WindowProbe.click(main.logPlayback, "btnConvert");
			// ids is never cleared, so the second playback brings the total to 20.
			int packets = 10 * playbacks;
			Button go = WindowProbe.field(main.logPlayback, "btnConvert");
			// The button text must be back to go as well, so each loop waits for the last playback
			// to complete before the next click.
			assertTrue(TestDisplay.pumpUntil(() -> m.ids.size() == packets && go.getText().equals("go"), 5000), "playback " + playbacks);
		}
	}
}
