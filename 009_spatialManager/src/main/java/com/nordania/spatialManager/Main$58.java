/*
 * Refreshes the GNSS fix and system health indicators, then passes anPacket20's status to
 * main.status.
 */
package com.nordania.spatialManager;

class Main$58 implements Runnable {
	final Main main;

	Main$58(Main main) {
		this.main = main;
	}

	public void run() {
		main.updateGnssFixIndicator();
		main.updateSystemHealthIndicator();
		
		main.status.update(main.anPacket20.status);
	}
}
