/*
 * Passes the three orientation values, the speed and the third position value to the attitude
 * indicator.
 */
package com.nordania.spatialManager;

class AttitudeIndicatorUpdater implements Runnable {
	
	final Main main;
	
	AttitudeIndicatorUpdater(Main main) {
		this.main = main;
	}
	
	public void run() {
		
		// Speed is the length of the velocity vector; for example, (3, 4, 0) gives 5.
		float speed = (float) Math.sqrt(main.anPacket20.velocity[0] * main.anPacket20.velocity[0] + main.anPacket20.velocity[1] * main.anPacket20.velocity[1] + main.anPacket20.velocity[2] * main.anPacket20.velocity[2]);
		
		main.attitudeIndicatorCanvas.setState(main.anPacket20.orientation[0], main.anPacket20.orientation[1], main.anPacket20.orientation[2], speed, (float) main.anPacket20.position[2]);
	}
}
