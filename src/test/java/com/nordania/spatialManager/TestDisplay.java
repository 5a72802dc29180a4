package com.nordania.spatialManager;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;

/** The one SWT display that all tests of the JVM share, and an event pump for it. */
final class TestDisplay {
	private static Display display;

	static synchronized Display get() {
		if (display == null || display.isDisposed()) {
			display = Display.getDefault();
		}
		return display;
	}

	/** Dispatches events until the condition holds or the time runs out; returns the condition. */
	static boolean pumpUntil(BooleanSupplier condition, long timeoutMs) {
		Display display = get();
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		return true;
	}

	static void pump(long ms) {
		pumpUntil(() -> false, ms);
	}

	/** Dispatches events until all that was posted with asyncExec so far has run. */
	static void settle() {
		boolean[] done = new boolean[1];
		get().asyncExec(() -> done[0] = true);
		pumpUntil(() -> done[0], 5000);
	}
}
