/*
 * Runs once a second on the display timer for as long as the main shell lives. When
 * deviceConnectionTimeout is in the past, it marks the device disconnected, drops the fix flag,
 * zeroes five table values, resets the heading lock time and refreshes each indicator. While a
 * serial or network link is open, it also re-enables the connect button, queues history truncation
 * and sends a request packet.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import javax.swing.SwingUtilities;

class ConnectionTimerTask implements Runnable {
	
	final Main main;
	
	ConnectionTimerTask(Main main) {
		this.main = main;
	}
	
	public void run() {

		if(!main.shell.isDisposed()) {
			
			//Check if device is connected.
			if(main.deviceConnectionTimeout < System.currentTimeMillis()) {
				
				main.deviceConnection = false;
				
				main.updateConnectionIndicator();
				
				// The flag is cleared before updateGnssFixIndicator runs, so the indicator shows
				// that the fix is lost.
				main.anPacket20.status.gnssFix = false;
				
				main.updateGnssFixIndicator();
				
				//Clear packet values
				main.table.getItem(0).setText(1, "0");
				main.table.getItem(1).setText(1, "0");
				main.table.getItem(2).setText(1, "0");
				main.table.getItem(3).setText(1, "0");
				main.table.getItem(4).setText(1, "0");
				
				main.updateSystemHealthIndicator();
				
				//Reset heading lock time
				main.lastHeadingLockTime = 0;
				
				main.updateHeadingIndicator();
			}
			
			if(main.serialConnected || main.networkConnection != null) {
				
				//Connect button timeout
				if(main.networkConnectTimeout + 1000 < System.currentTimeMillis() && !main.btnConnect.isEnabled()) main.btnConnect.setEnabled(true);
				
				//Truncate history
				if(main.truncateHistoryCounter >= 29) {
					
					//History truncation cool down
					SwingUtilities.invokeLater(new TruncateHistoryRunnable(this));
					
					// Truncation fires when the counter reaches 29 and the counter then resets to
					// 0, so starting from 0 it runs once every 30 ticks, about every 30 seconds.
					main.truncateHistoryCounter = 0;
				}
				else main.truncateHistoryCounter++;
				
				//Periodic request packet
				ANPacket anPacket = new ANPacket(3, 1);
				anPacket.data[0] = 2;
				anPacket.data[1] = 23;
				anPacket.data[2] = 30;
				
				main.transmitData(ANPacketDecoder.packetEncode(anPacket));
			}
			
			// Rescheduling sits inside the disposed check, so the loop stops for good once the
			// shell is disposed.
			main.display.timerExec(1000, this);
		}
	}
}
