package com.nordania.spatialManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.nordania.devicestandin.DeviceStandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tools › Device Discovery, with the program and the device stand-in each in a network namespace
 * of its own, joined by a veth pair of test addresses, so neither side reaches the machine's own
 * interfaces. The program side is DiscoveryScenario, on the display of this JVM.
 */
class DiscoveryDisplayTest {
	private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

	private static int run(String... command) throws Exception {
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.start().waitFor();
	}

	/** The class's main started with java in that namespace, on this JVM's class path. */
	private static Process java(String namespace, Path prefs, Class<?> main, String... args) throws IOException {
		java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of("ip", "netns", "exec", namespace, JAVA,
				"-cp", System.getProperty("java.class.path"), "-Djava.util.prefs.userRoot=" + prefs, main.getName()));
		command.addAll(java.util.List.of(args));
		return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	/** The next line of the process's output that starts with the prefix, or null once it ends; waits up to 30 s. */
	private static String line(Process process, String prefix) throws Exception {
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		return CompletableFuture.supplyAsync(() -> {
			try {
				for (String line; (line = out.readLine()) != null;)
					if (line.startsWith(prefix))
						return line;
				return null;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}).get(30, TimeUnit.SECONDS);
	}

	@Test
	void deviceListedWithItsNameAndConnectSwitchesTheMainWindowToIt(@TempDir Path prefs) throws Exception {
		long pid = ProcessHandle.current().pid();
		String program = "smprog" + pid, device = "smdev" + pid, a = "sda" + pid, b = "sdb" + pid;
		String net = "10.78." + (pid % 250 + 1) + ".";
		Assumptions.assumeTrue(run("ip", "netns", "add", program) == 0, "no network namespaces");
		Process scenario = null, standIn = null;
		try {
			assertEquals(0, run("ip", "netns", "add", device));
			assertEquals(0, run("ip", "link", "add", a, "netns", program, "type", "veth", "peer", "name", b, "netns", device));
			for (String[] side : new String[][] { { program, a, "1" }, { device, b, "2" } }) {
				assertEquals(0, run("ip", "-n", side[0], "link", "set", "lo", "up"));
				assertEquals(0, run("ip", "-n", side[0], "addr", "add", net + side[2] + "/24", "dev", side[1]));
				assertEquals(0, run("ip", "-n", side[0], "link", "set", side[1], "up"));
			}
			// the program sends its discovery requests by route
			assertEquals(0, run("ip", "-n", program, "route", "add", "239.48.81.7/32", "dev", a));

			scenario = java(program, prefs, DiscoveryScenario.class);
			String port = line(scenario, "port ");
			assertNotNull(port, "the program did not start");
			assertEquals("name column shown", line(scenario, "name column "));
			standIn = java(device, prefs, DeviceStandIn.class, "51", "--port=" + port.substring(5), "--bind=" + net + "2",
					"--discovery-if=" + b, "--no-udp");
			assertNotNull(line(standIn, "device stand-in: discovery"));

			assertEquals("listed Device Stand-in at " + net + "2 on " + a, line(scenario, "listed "));
			assertEquals("reopened true", line(scenario, "reopened "));
			assertEquals("device 51 at " + net + "2", line(scenario, "device "));
		} finally {
			for (Process process : new Process[] { scenario, standIn })
				if (process != null)
					process.destroyForcibly().waitFor();
			run("ip", "-n", program, "link", "del", a);
			run("ip", "netns", "del", program);
			run("ip", "netns", "del", device);
		}
	}
}
