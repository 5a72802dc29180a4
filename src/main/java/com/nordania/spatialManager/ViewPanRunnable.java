/*
 * Animates the map's orbit view to the current packet position at elevation 10000, or to lat/lon
 * 0, 0 at 20000000 when there is no position.
 */
package com.nordania.spatialManager;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.view.orbit.BasicOrbitView;

class ViewPanRunnable implements Runnable {
	
	final Main main;
	
	ViewPanRunnable(Main main) {
		this.main = main;
	}
	
	public void run() {

		BasicOrbitView view = (BasicOrbitView) main.map.worldWindCanvas.getView();
		
		// Both coordinates must be non-zero, so a position with either one exactly zero takes the
		// fallback view.
		if(main.anPacket20.position[0] != 0.0D && main.anPacket20.position[1] != 0.0D) view.addPanToAnimator(new Position(LatLon.fromRadians(main.anPacket20.position[0], main.anPacket20.position[1]), 10000), Angle.fromRadians(0), Angle.fromRadians(0), 1, 2000, false);
		else view.addPanToAnimator(new Position(LatLon.fromRadians(0, 0), 20000000), Angle.fromRadians(0), Angle.fromRadians(0), 1, 2000, false);
	}
}
