/*
 * Drives several program paths end to end through the shared display. These cover a network
 * connect choice, the log converter with a device picked in its combo, start-up auto-connection
 * from stored preferences, the depth graph for a device with depth, and an orientation of zero
 * reported by the device. Widgets are found by type and position through a recursive search, then
 * driven by firing Selection events directly. Most cases close their Main in a finally block.
 */
package com.nordania.spatialManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket196;
import com.nordania.anPackets.ANPacket202;
import com.nordania.anPackets.ANPacket3;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs that broke on a value set under one name and read under another, or a part never started. */
class SlipsTest {
	@TempDir
	Path dir;

	/**
	 * Searches depth-first in child order. A matching control is added before its own children,
	 * and a matching Composite is still searched, so callers can pick results by index, such as
	 * the first and second Text.
	 */
	private static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite)
				found.addAll(find((Composite) child, type));
		}
		return found;
	}

	/**
	 * Runs the Selection listeners with a fresh event and changes no widget state, so any combo
	 * selection must be made beforehand.
	 */
	private static void click(Control control) {
		control.notifyListeners(SWT.Selection, null);
	}

	/**
	 * Binds to port 0 on loopback so the system picks an unused port, then releases it for the
	 * test to use.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return probe.getLocalPort();
		}
	}

	@Test
	void networkConnectOpensTheChosenTypeThenFallsBackToTcpClient() throws Exception {
		Main main = MainHarness.open();
		try {
			int port = freePort();
			main.networkConnect.open();
			Shell dialog = main.networkConnect.shell;
			main.networkConnect.comboConnectionType.select(NetworkConnect.CONNECTION_TYPE_TCP_SERVER);
			List<Text> texts = find(dialog, Text.class);
			texts.get(0).setText("127.0.0.1");
			texts.get(1).setText(String.valueOf(port));
			// Relies on the first Button found in the dialog being the one that connects.
			click(find(dialog, Button.class).get(0));
			assertTrue(TestDisplay.pumpUntil(() -> main.networkConnection != null, 3000));
			// A TCP server listens on the port, where a client would have found nobody.
			try (Socket peer = new Socket(InetAddress.getLoopbackAddress(), port)) {
				assertTrue(peer.isConnected());
			}
			// Lets work posted with asyncExec finish before the recorded connection type is read.
			TestDisplay.settle();
			assertEquals(NetworkConnect.CONNECTION_TYPE_TCP_CLIENT, main.networkConnectionType);
		} finally {
			MainHarness.close(main);
		}
	}

	@Test
	void logConverterConvertsWithTheDevicePickedInTheCombo() throws Exception {
		// Packet 202 addresses are byte-swapped on every device but 19 (GNSS Compass).
		ANPacket202 ports = new ANPacket202(ANPacket3.DEVICE_ID_GNSS_COMPASS);
		ports.dataPorts[0].ipAddress = InetAddress.getByName("192.168.0.1");
		Path log = dir.resolve("capture.anpp");
		// The log holds a single encoded packet 202 naming one data port address.
		Files.write(log, ANPacketDecoder.packetEncode(ports.toANPacket()));
		ANPacket3 device = new ANPacket3();
		device.deviceID = ANPacket3.DEVICE_ID_GNSS_COMPASS;

		Main main = MainHarness.open();
		try {
			// The log a session ended with, as Main hands it over, then Tools > Log Converter.
			main.logConverter.setLogFilename(log.toString());
			main.logConverter.open();
			Combo combo = find(main.logConverter.shell, Combo.class).get(0);
			assertTrue(TestDisplay.pumpUntil(combo::getEnabled, 3000), "the device could not be picked");
			// Selecting a combo item fires no event, so the Selection listener is run by hand
			// next.
			combo.select(combo.indexOf(device.deviceIdString()));
			click(combo);
			Button convert = find(main.logConverter.shell, Button.class).stream()
					.filter(b -> b.getText().equals(main.messages.getString("convert"))).findFirst().get();
			click(convert);
			// The output is expected in a folder named after the log without its extension:
			// capture.anpp gives capture/Configuration.txt.
			Path configuration = dir.resolve("capture").resolve("Configuration.txt");
			assertTrue(TestDisplay.pumpUntil(() -> find(main.logConverter.shell, Label.class).stream()
					.anyMatch(label -> label.getText().equals("Complete")), 5000));
			assertTrue(Files.readString(configuration).contains("Data Port 1 IP Address = 192.168.0.1"));
		} finally {
			MainHarness.close(main);
		}
	}

	@Test
	void connectOptionAloneConnectsWithTheStoredNetworkDetails() throws Exception {
		try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Bounds accept to 5 s. On a timeout or any other error the future yields null, which
			// the final assertion reports.
			device.setSoTimeout(5000);
			Preferences preferences = Preferences.userNodeForPackage(Main.class);
			preferences.put(Main.PREFERENCE_CONNECTION_TYPE, "Network");
			preferences.put(Main.PREFERENCE_NETWORK_ADDRESS, "127.0.0.1");
			preferences.put(Main.PREFERENCE_NETWORK_PORT, String.valueOf(device.getLocalPort()));
			preferences.flush();
			CompletableFuture<Socket> accepted = CompletableFuture.supplyAsync(() -> {
				try {
					return device.accept();
				} catch (Exception e) {
					return null;
				}
			});
			// The program's own open() with its event loop, as "-c" leaves it; the loop ends when the
			// connection arrived or the wait is over.
			Main.noMap = true;
			Main.autoConnect = true;
			Main main = new Main();
			Display display = TestDisplay.get();
			long end = System.currentTimeMillis() + 5000;
			// Polls every 50 ms and disposes every shell once the connection is accepted or 5 s
			// have passed. This ends the event loop inside main.open() so the test can go on.
			display.timerExec(50, new Runnable() {
				public void run() {
					if (accepted.isDone() || System.currentTimeMillis() > end) {
						for (Shell shell : display.getShells())
							shell.dispose();
					} else {
						display.timerExec(50, this);
					}
				}
			});
			try {
				main.open();
			} finally {
				Main.autoConnect = false;
				Main.argNetworkConnection = false;
				Main.argSerialConnection = false;
			}
			try (Socket connection = accepted.get()) {
				assertTrue(connection != null, "the program did not connect");
			}
		}
	}

	@Test
	void positionViewShowsTheDepthGraphForADeviceWithDepth() {
		Main main = MainHarness.open();
		try {
			ANPacket packet3 = new ANPacket(ANPacket3.LENGTH, 3);
			// Writes the device ID as an unsigned 32-bit value at data offset 4.
			TypeConversion.uint32ToBytes(packet3.data, 4, ANPacket3.DEVICE_ID_SUBLOCUS_DVL);
			TypeConversion.uint32ToBytes(packet3.data, 12, 1);
			main.deviceInformation.update(packet3);
			main.position.open();
			TestDisplay.pump(100);
			List<Group> graphs = find(main.position.shell, Group.class);
			assertTrue(graphs.stream().anyMatch(g -> g.getText().equals("Depth") && g.getVisible()), "no depth graph");
			assertTrue(graphs.stream().noneMatch(g -> g.getText().equals(main.messages.getString("height")) && g.getVisible()));
		} finally {
			MainHarness.close(main);
		}
	}

	@Test
	void dualAntennaShowsAnOrientationOfZeroFromTheDevice() {
		Main main = MainHarness.open();
		try {
			main.dualAntennaConfiguration.open();
			Combo orientation = find(main.dualAntennaConfiguration.shell, Combo.class).get(1);
			// Reports 3 and then 0, settling after each, so the final check sees the state left by
			// the zero.
			for (int reported : new int[] {3, 0}) {
				ANPacket packet = new ANPacket(ANPacket196.LENGTH, 196);
				packet.data[1] = 1;
				packet.data[3] = (byte) reported;
				main.update(packet);
				TestDisplay.settle();
			}
			assertEquals(0, orientation.getSelectionIndex());
		} finally {
			MainHarness.close(main);
		}
	}
}
