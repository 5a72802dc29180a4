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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogPlaybackTest {
	@TempDir
	Path dir;

	private static class Events implements LogConversionEvents {
		final List<Boolean> completions = new ArrayList<>();
		public void updatePercentageCompletion(int percent) {}
		public void updateStatusMessage(String message) {}
		public void updateCompletion(boolean finished) { completions.add(finished); }
	}

	/** The main window receiving the played packets, noting the time each arrived. */
	private static class Receiver extends Main {
		final List<Integer> ids = new ArrayList<>();
		final List<Long> times = new ArrayList<>();
		@Override
		public void update(ANPacket packet) {
			ids.add(packet.id);
			times.add(System.nanoTime());
			super.update(packet);
		}
	}

	private Receiver main;

	@AfterEach
	void close() {
		MainHarness.close(main);
	}

	/** Ten cycles of a packet 21 time stamp 0.2 s apart followed by a packet 20 (initialised, 3D fix). */
	private Path writeLog() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		for (int i = 0; i < 10; i++) {
			ANPacket time = new ANPacket(8, 21);
			TypeConversion.uint32ToBytes(time.data, 0, 1700000000L + i / 5);
			TypeConversion.uint32ToBytes(time.data, 4, (i % 5) * 200000);
			log.write(ANPacketDecoder.packetEncode(time));
			ANPacket state = new ANPacket(100, 20);
			TypeConversion.int16ToBytes(state.data, 2, 0x0007 | 2 << 4);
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
		LogPlayback playback = new LogPlayback(writeLog().toString(), events, 4, main);
		playback.join(5000);
		assertEquals(20, main.ids.size());
		assertEquals(List.of(21, 20), main.ids.subList(0, 2));
		// 1.8 s of log at rate 4 take 0.45 s
		double seconds = (main.times.get(19) - main.times.get(0)) / 1e9;
		assertTrue(seconds > 0.44 && seconds < 0.6, "took " + seconds);
		assertEquals(List.of(false, true), events.completions);
		WindowProbe.shows("3D Fix", () -> WindowProbe.field(main.gnssStatusIndicator, "text"));
	}

	@Test
	void stopperEndsThePlaybackDuringAWait() throws Exception {
		main = MainHarness.open(new Receiver());
		Events events = new Events();
		LogPlayback playback = new LogPlayback(writeLog().toString(), events, 0.01f, main);
		Thread.sleep(200);
		playback.stopper();
		playback.join(1000);
		assertTrue(!playback.isAlive());
		assertEquals(2, main.ids.size());
		assertEquals(List.of(false, true), events.completions);
	}
}
