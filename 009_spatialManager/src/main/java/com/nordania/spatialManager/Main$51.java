/*
 * Runnable that asks Main to refresh its connection indicator.
 */
package com.nordania.spatialManager;

class Main$51 implements Runnable {
	final Main main;

	Main$51(Main main) {
		this.main = main;
	}

	public void run() {
		main.updateConnectionIndicator();
	}
}
