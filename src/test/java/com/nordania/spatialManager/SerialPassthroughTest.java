/*
 * Tests the serial passthrough window, using a linked pseudo-terminal pair made by socat and a
 * simulated device peer. Bytes written at the far terminal must reach the device as packet 10 data
 * led by a route byte. A packet 10 sent by the device must come out at the far terminal. A second
 * case checks that the connect button keeps its connect label when the chosen port cannot be
 * opened.
 */
package com.nordania.spatialManager;

import static com.nordania.spatialManager.WindowProbe.click;
import static com.nordania.spatialManager.WindowProbe.field;
import static com.nordania.spatialManager.WindowProbe.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fazecast.jSerialComm.SerialPort;
import com.nordania.anPackets.ANPacket;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.junit.jupiter.api.Test;

/** Tools › Serial Passthrough between a local serial port (one end of a socat pty pair) and the device. */
class SerialPassthroughTest {
	private static final Path PORT = Path.of("/dev/ttyUSB71"), OTHER_END = Path.of("/dev/ttyUSB72");

	@Test
	void carriesBytesBothWaysOnTheChosenRoute() throws Exception {
		Process socat;
		try {
			socat = new ProcessBuilder("socat", "pty,link=" + PORT + ",raw,echo=0", "pty,link=" + OTHER_END + ",raw,echo=0").start();
		} catch (java.io.IOException e) {
			socat = null;
		}
		// Skips the test when socat cannot be started. This happens before the try, so the finally
		// block never sees a null process.
		assumeTrue(socat != null, "socat is not installed");
		// socat creates its links asynchronously, so the second link is awaited before it is
		// opened.
		TestDisplay.pumpUntil(() -> Files.exists(OTHER_END), 5000);
		SerialPort otherEnd = SerialPort.getCommPort(OTHER_END.toString());
		Main main = null;
		try (DevicePeer device = new DevicePeer(51, 1200)) {
			otherEnd.openPort();
			// Reads wait up to 3000 ms for data, which bounds the nine-byte read of the reply
			// further down.
			otherEnd.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 3000, 0);
			main = MainHarness.connect(device.port());
			select(main, "Serial Passthrough");
			Combo ports = field(main.serialPassthrough, "comboPort");
			TestDisplay.pumpUntil(() -> ports.indexOf("ttyUSB71") >= 0, 5000);
			ports.select(ports.indexOf("ttyUSB71"));
			((Combo) field(main.serialPassthrough, "comboPassthroughPort")).select(1); // auxiliary port, route 2
			click(main.serialPassthrough, "btnConnect");

			otherEnd.writeBytes("to device".getBytes(), 9);
			ByteArrayOutputStream sent = new ByteArrayOutputStream();
			// The received list only grows, so each pass rebuilds the payload from the start.
			// Every packet 10 must carry route 2 in its first byte, and its remaining bytes are
			// appended until nine have arrived.
			TestDisplay.pumpUntil(() -> {
				sent.reset();
				device.received.stream().filter(p -> p.id == 10).forEach(p -> {
					assertEquals(2, p.data[0]);
					sent.write(p.data, 1, p.length - 1);
				});
				return sent.size() >= 9;
			}, 5000);
			assertEquals("to device", sent.toString());

			ANPacket back = WindowProbe.packet(10, 10, b -> b.put((byte) 2).put("from port".getBytes()));
			device.send(back);
			byte[] read = new byte[9];
			assertEquals(9, otherEnd.readBytes(read, 9));
			assertEquals("from port", new String(read));
			click(main.serialPassthrough, "btnConnect");
		} finally {
			otherEnd.closePort();
			MainHarness.close(main);
			// waitFor lets socat end before its link files are deleted.
			socat.destroy();
			socat.waitFor();
			Files.deleteIfExists(PORT);
			Files.deleteIfExists(OTHER_END);
		}
	}

	@Test
	void aPortThatWillNotOpenLeavesConnectShown() {
		Main main = MainHarness.open();
		try {
			main.serialPassthrough.open();
			Combo ports = field(main.serialPassthrough, "comboPort");
			ports.add("/dev/null"); // exists, but is no serial port: the open fails
			ports.select(ports.indexOf("/dev/null"));
			click(main.serialPassthrough, "btnConnect");
			assertEquals(main.messages.getString("connect"), ((Button) field(main.serialPassthrough, "btnConnect")).getText());
		} finally {
			MainHarness.close(main);
		}
	}
}
