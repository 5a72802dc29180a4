package com.nordania.spatialManager;

import com.nordania.devicestandin.DeviceStandIn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The device stand-in (stubs/) in a process of its own on a free TCP port; what it prints is kept. */
final class StandIn implements AutoCloseable {
	final int port;
	final List<String> output = new CopyOnWriteArrayList<>();
	private final Process process;

	StandIn(String... options) throws IOException {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), DeviceStandIn.class.getName(), "--port=" + port, "--no-udp", "--no-discovery"));
		command.addAll(List.of(options));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// The ready line itself is not added to the output.
		for (String line; (line = out.readLine()) != null && !line.startsWith("device stand-in: TCP");) {
			output.add(line);
		}
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) {
					output.add(line);
				}
			} catch (IOException e) {
				// the stand-in ended
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	@Override
	public void close() {
		process.destroy();
	}
}
