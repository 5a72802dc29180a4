package com.nordania.spatialManager;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Shell;

/**
 * Starts the program's main window the way Main.open does, without its blocking event loop, and
 * connects it to a device over the network as the Communications group does.
 */
final class MainHarness {
	static Main open() {
		return open(new Main());
	}

	static <M extends Main> M open(M main) {
		Main.noMap = true;
		main.display = TestDisplay.get();
		main.createContents();
		main.shell.layout();
		main.shell.pack();
		main.shell.open();
		return main;
	}

	/** Opens the main window and connects it over TCP to a device on this machine. */
	static Main connect(int port) {
		Main main = open();
		main.comboConnectionType.select(1);
		main.comboPort.setText("127.0.0.1");
		main.comboBaudRate.setText(String.valueOf(port));
		main.connect();
		if (!TestDisplay.pumpUntil(() -> main.deviceInformation.getDeviceId() != 0, 10000)) {
			throw new AssertionError("the device was not identified");
		}
		return main;
	}

	static void close(Main main) {
		for (Shell shell : main.display.getShells()) {
			shell.dispose();
		}
		runQueuedTasks();
	}

	/** Closes this main window alone, leaving the others of the display open. */
	static void closeWindow(Main main) {
		main.shell.dispose();
		runQueuedTasks();
	}

	private static void runQueuedTasks() {
		// Tasks the program queued for the window before it closed fail on its disposed widgets,
		// as they never run in the program, whose display goes with its window.
		for (int i = 0; i < 50; i++) {
			try {
				TestDisplay.pump(100);
				return;
			} catch (SWTException e) {
			}
		}
	}
}
