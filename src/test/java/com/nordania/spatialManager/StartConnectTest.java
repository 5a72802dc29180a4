/*
 * Starts the program against device simulators. It checks identification, menu items that follow
 * device capabilities, the session log written as packets, command-line parsing in child JVMs, and
 * the two UDP connection modes inside a network namespace. Several static Main settings are set
 * before a start. logFilePath is cleared after every test, and the UDP case restores logging.
 */
package com.nordania.spatialManager;

import static com.nordania.spatialManager.WindowProbe.field;
import static com.nordania.spatialManager.WindowProbe.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket20;
import com.nordania.anPackets.ANPacket3;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.devicestandin.DeviceStandIn;
import com.nordania.devicestandin.InProcessStandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program starts, connects to the device stand-in, identifies it and logs the session. */
class StartConnectTest {
	private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

	@TempDir
	Path logs;

	@AfterEach
	void reset() {
		Main.logFilePath = "";
	}

	/**
	 * Opens TCP and UDP sockets on the same number, which shows the port is free for both
	 * protocols. Both are closed before the number is returned.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				DatagramSocket udp = new DatagramSocket(tcp.getLocalPort())) {
			return tcp.getLocalPort();
		}
	}

	/**
	 * The decoder's buffer has limited space, so the file is copied in slices of at most
	 * bufferSpace() bytes. Every complete packet is drained after each slice, which frees room for
	 * the next.
	 */
	static List<ANPacket> decode(Path log) throws Exception {
		ANPacketDecoder decoder = new ANPacketDecoder();
		List<ANPacket> packets = new ArrayList<>();
		byte[] bytes = Files.readAllBytes(log);
		for (int offset = 0; offset < bytes.length;) {
			int n = Math.min(decoder.bufferSpace(), bytes.length - offset);
			System.arraycopy(bytes, offset, decoder.buffer, decoder.bufferLength, n);
			decoder.bufferLength += n;
			offset += n;
			for (ANPacket packet; (packet = decoder.packetDecode()) != null;)
				packets.add(packet);
		}
		return packets;
	}

	@Test
	void tcpConnectionIdentifiesTheDeviceLogsWhatArrivedAndFollowsItsCapabilities() throws Exception {
		// With no forced ID, identification comes from the device's own packet 3; the command-line
		// test below shows -i 0 prints no forcing line.
		Main.forceDeviceId = 0;
		Main.loggingEnabled = true;
		Main.logFilePath = logs.toString();
		Main main = MainHarness.connect(new InProcessStandIn(51).port);
		try {
			assertEquals(51, main.deviceInformation.getDeviceId());
			WindowProbe.shows(main.messages.getString("connected"), () -> field(main.connectionIndicator, "text"));
			// an INS with dual antenna: both menu items follow the identification
			assertTrue(TestDisplay.pumpUntil(() -> item(main, main.messages.getString("satellites")) != null, 3000));
			assertTrue(item(main, "Dual Antenna") != null);
			// a packet 20 arriving after the log opened
			ANPacket20 before = main.anPacket20;
			// A new packet 20 object replacing the stored one shows that a packet 20 was decoded
			// after the connection.
			assertTrue(TestDisplay.pumpUntil(() -> main.anPacket20 != before, 3000));
		} finally {
			MainHarness.close(main);
		}
		Path log;
		try (Stream<Path> files = Files.list(logs)) {
			log = files.filter(f -> f.toString().endsWith(".anpp")).findFirst().get();
		}
		List<ANPacket> packets = decode(log);
		// The log opens with a packet 6 whose data is the recording program's title line, followed
		// by what the device sent.
		assertEquals(6, packets.get(0).id);
		assertEquals("Recorded by " + Main.programTitle(), new String(packets.get(0).data));
		assertTrue(packets.stream().anyMatch(p -> p.id == 3 && new ANPacket3(p).deviceID == 51));
		// The logged packet 20 carries 100 data bytes.
		assertTrue(packets.stream().anyMatch(p -> p.id == 20 && p.length == 100));

		// device 50: an INS without dual antenna
		Main other = MainHarness.connect(new InProcessStandIn(50).port);
		try {
			assertTrue(TestDisplay.pumpUntil(() -> item(other, other.messages.getString("satellites")) != null, 3000));
			assertEquals(null, item(other, "Dual Antenna"));
		} finally {
			MainHarness.close(other);
		}
	}

	/** The program's start with these arguments, its output read up to the connection line. */
	private static CompletableFuture<List<String>> start(String... args) {
		// Each start runs in its own child JVM on a pool thread, so several starts proceed side by
		// side and their results are collected later.
		return CompletableFuture.supplyAsync(() -> {
			List<String> command = new ArrayList<>(List.of(JAVA, "-cp", System.getProperty("java.class.path")));
			// Passes on the preference root when one is set, so the child reads the same
			// preferences store as the tests.
			if (System.getProperty("java.util.prefs.userRoot") != null)
				command.add("-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"));
			command.add(Main.class.getName());
			command.addAll(List.of(args));
			command.addAll(List.of("noMap", "-n"));
			List<String> lines = new ArrayList<>();
			Process process = null;
			try {
				process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
				BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
				// The connection details are printed last of what the arguments set.
				for (String line; (line = out.readLine()) != null;) {
					lines.add(line);
					// Reading stops at the connection line, and the finally block kills the child
					// at once, so no start is left running.
					if (line.startsWith("Network ") || line.startsWith("Serial "))
						break;
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				if (process != null)
					process.destroyForcibly();
			}
			return lines;
		});
	}

	@Test
	void commandLineRules() throws Exception {
		// All four starts are launched before any result is awaited, so their JVM start-ups
		// overlap.
		CompletableFuture<List<String>> networkWithPort = start("-e", "10.0.0.5:1234", "-i", "28", "-h");
		CompletableFuture<List<String>> networkOnly = start("-e", "10.0.0.5", "-i", "0");
		CompletableFuture<List<String>> serialWithBaud = start("-s", "ttyTEST0:9600");
		CompletableFuture<List<String>> serialOnly = start("-s", "ttyTEST0", "-i", "x28");

		List<String> lines = networkWithPort.get();
		// The connection line is the last one collected, since start stops reading there.
		assertEquals("Network 10.0.0.5:1234", lines.get(lines.size() - 1));
		// -i 28 is accepted and reported, while its long form is absent from the printed help.
		assertTrue(lines.contains("Forcing device ID: 28"));
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("usage: java -jar CertusMiniManager-7.4.jar")), lines.toString());
		// the help leaves out the hidden options
		assertTrue(lines.stream().anyMatch(l -> l.contains("-e,--network")));
		assertFalse(lines.stream().anyMatch(l -> l.contains("--id")));

		lines = networkOnly.get();
		// Without a port, 16718 is appended to the address; without a baud rate, the serial device
		// gets 115200, as the last check shows.
		assertEquals("Network 10.0.0.5:16718", lines.get(lines.size() - 1));
		// -i 0 prints no forcing line, and neither does the value x28 further down.
		assertFalse(lines.stream().anyMatch(l -> l.startsWith("Forcing")));
		lines = serialWithBaud.get();
		assertEquals("Serial ttyTEST0:9600", lines.get(lines.size() - 1));
		lines = serialOnly.get();
		assertEquals("Serial ttyTEST0:115200", lines.get(lines.size() - 1));
		assertFalse(lines.stream().anyMatch(l -> l.startsWith("Forcing")));
	}

	private static int run(String... command) throws Exception {
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.start().waitFor();
	}

	@Test
	void udpClientChosenInNetworkConnectIdentifiesTheDevice() throws Exception {
		udpModeChosenInNetworkConnectIdentifiesTheDevice(NetworkConnect.CONNECTION_TYPE_UDP_CLIENT);
	}

	/** The program's UDP server has no peer until the device, sending first, names it. */
	@Test
	void udpServerChosenInNetworkConnectIdentifiesTheDeviceThatSendsFirst() throws Exception {
		udpModeChosenInNetworkConnectIdentifiesTheDevice(NetworkConnect.CONNECTION_TYPE_UDP_SERVER);
	}

	/**
	 * The program's UDP modes use one port number at both ends, so the stand-in runs in a network
	 * namespace of its own, joined to this one by a veth pair of test addresses.
	 */
	private void udpModeChosenInNetworkConnectIdentifiesTheDevice(int connectionType) throws Exception {
		long pid = ProcessHandle.current().pid();
		String namespace = "smtest" + pid, host = "smh" + pid, peer = "smp" + pid;
		// Derives a subnet from the process ID. For pid 1234, the third part is 1234 % 250 + 1 =
		// 235, so it always lies within 1 to 250.
		String net = "10.77." + (pid % 250 + 1) + ".";
		// Skips the test where a namespace cannot be added. The cleanup in finally runs only once
		// the namespace exists.
		Assumptions.assumeTrue(run("ip", "netns", "add", namespace) == 0, "no network namespaces");
		Process device = null;
		Main main = null;
		try {
			assertEquals(0, run("ip", "link", "add", host, "type", "veth", "peer", "name", peer));
			// One end of the veth pair moves into the namespace. Each end then gets an address in
			// the same /24 and is brought up: the host end gets .1 and the namespaced end gets .2.
			assertEquals(0, run("ip", "link", "set", peer, "netns", namespace));
			assertEquals(0, run("ip", "addr", "add", net + "1/24", "dev", host));
			assertEquals(0, run("ip", "link", "set", host, "up"));
			assertEquals(0, run("ip", "netns", "exec", namespace, "ip", "addr", "add", net + "2/24", "dev", peer));
			assertEquals(0, run("ip", "netns", "exec", namespace, "ip", "link", "set", peer, "up"));
			int port = freePort();
			List<String> command = new ArrayList<>(List.of("ip", "netns", "exec", namespace, JAVA, "-cp", System.getProperty("java.class.path"),
					DeviceStandIn.class.getName(), "51", "--port=" + port, "--bind=" + net + "2", "--no-discovery"));
			if (connectionType == NetworkConnect.CONNECTION_TYPE_UDP_SERVER)
				command.add("--udp-peer=" + net + "1");
			device = new ProcessBuilder(command).redirectErrorStream(true).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream()));
			for (String line; (line = out.readLine()) != null && !line.startsWith("device stand-in: UDP");)
				;

			Main.forceDeviceId = 0;
			Main.loggingEnabled = false;
			Main m = main = MainHarness.open();
			assertTrue(TestDisplay.pumpUntil(() -> item(m, "Network Connect") != null, 3000));
			WindowProbe.select(main, "Network Connect");
			main.networkConnect.comboConnectionType.select(connectionType);
			((Text) field(main.networkConnect, "textAddress")).setText(net + "2");
			((Text) field(main.networkConnect, "textPort")).setText(String.valueOf(port));
			((Button) field(main.networkConnect, "btnConnect")).notifyListeners(SWT.Selection, null);

			assertTrue(TestDisplay.pumpUntil(() -> m.deviceInformation.getDeviceId() == 51, 10000), "not identified over UDP");
			assertTrue((boolean) field(main.networkConnection, "udpConnection"));
		} finally {
			if (main != null)
				MainHarness.close(main);
			// Turns logging back on, undoing the false set above for later tests.
			Main.loggingEnabled = true;
			if (device != null)
				device.destroyForcibly().waitFor();
			// Deletes the namespace and the host link even after a failure, without checking their
			// exit codes.
			run("ip", "netns", "del", namespace);
			run("ip", "link", "del", host);
		}
	}
}
