/*
 * Refreshes the GNSS fix and system health indicators, then passes the status field of Main's
 * latest anPacket20 to the status window.
 */
package com.nordania.spatialManager;

class StatusUpdateRunnable implements Runnable {
	
	final Main main;
	
	StatusUpdateRunnable(Main main)
	{
		this.main = main;
	}

	@Override
	public void run() {
		
		main.updateGnssFixIndicator();
		
		main.updateSystemHealthIndicator();
		
		main.status.update(main.anPacket20.status);

	}

}
