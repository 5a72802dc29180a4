package com.nordania.spatialManager;

import static com.nordania.spatialManager.WindowProbe.field;
import static com.nordania.spatialManager.WindowProbe.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordania.devicestandin.DeviceStandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * Tools › Device Discovery, with the device stand-in answering in a network namespace of its own,
 * joined to this one by a veth pair of test addresses; the discovery group is routed into the pair,
 * so neither end uses the machine's own interfaces.
 */
class DiscoveryDisplayTest {
	private static int run(String... command) throws Exception {
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.start().waitFor();
	}

	@Test
	void deviceListedWithItsNameAndConnectSwitchesTheMainWindowToIt() throws Exception {
		long pid = ProcessHandle.current().pid();
		String namespace = "smdisc" + pid, host = "sdh" + pid, peer = "sdp" + pid;
		String net = "10.78." + (pid % 250 + 1) + ".";
		Assumptions.assumeTrue(run("ip", "netns", "add", namespace) == 0, "no network namespaces");
		Process device = null;
		Main main = null;
		try {
			assertEquals(0, run("ip", "link", "add", host, "type", "veth", "peer", "name", peer));
			assertEquals(0, run("ip", "link", "set", peer, "netns", namespace));
			assertEquals(0, run("ip", "addr", "add", net + "1/24", "dev", host));
			assertEquals(0, run("ip", "link", "set", host, "up"));
			assertEquals(0, run("ip", "route", "add", "239.48.81.7/32", "dev", host));
			assertEquals(0, run("ip", "netns", "exec", namespace, "ip", "addr", "add", net + "2/24", "dev", peer));
			assertEquals(0, run("ip", "netns", "exec", namespace, "ip", "link", "set", peer, "up"));
			Main.forceDeviceId = 0;
			Main m = main = MainHarness.open();
			// serial chosen in the main window; the device listens on the network port the program keeps
			main.comboConnectionType.select(0);
			device = new ProcessBuilder("ip", "netns", "exec", namespace,
					System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
					"-cp", System.getProperty("java.class.path"), DeviceStandIn.class.getName(), "51",
					"--port=" + main.networkPort, "--bind=" + net + "2", "--discovery-if=" + peer, "--no-udp").redirectErrorStream(true).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream()));
			for (String line; (line = out.readLine()) != null && !line.startsWith("device stand-in: discovery");)
				;

			assertTrue(TestDisplay.pumpUntil(() -> item(m, "Device Discovery") != null, 3000));
			WindowProbe.select(main, "Device Discovery");
			Combo interfaces = field(main.discoveryDisplay, "comboInterfaces");
			assertTrue(TestDisplay.pumpUntil(() -> interfaces.indexOf(host) >= 0, 5000), "the veth is not offered");
			interfaces.select(interfaces.indexOf(host));
			interfaces.notifyListeners(SWT.Selection, null);

			Table table = field(main.discoveryDisplay, "discoveryTable");
			assertTrue(TestDisplay.pumpUntil(() -> table.getItemCount() == 1 && table.getItem(0).getText(0).equals("Device Stand-in"), 10000),
					"the stand-in is not listed with its name");
			assertEquals(net + "2", table.getItem(0).getText(3));
			table.select(0);
			table.notifyListeners(SWT.Selection, null);
			WindowProbe.click(main.discoveryDisplay, "btnConnect");
			assertTrue(TestDisplay.pumpUntil(() -> m.deviceInformation.getDeviceId() == 51, 10000), "not connected to the device");
			assertEquals(net + "2", main.comboPort.getText());
		} finally {
			if (main != null)
				MainHarness.close(main);
			if (device != null)
				device.destroyForcibly().waitFor();
			run("ip", "netns", "del", namespace);
			run("ip", "link", "del", host);
		}
	}
}
