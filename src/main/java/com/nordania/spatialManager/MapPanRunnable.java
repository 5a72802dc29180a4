/*
 * Animates the World Wind orbit view toward the latest position in anPacket20, read in radians,
 * over 2000 ms.
 */
package com.nordania.spatialManager;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.view.orbit.BasicOrbitView;

class MapPanRunnable implements Runnable {
	final SerialPassthroughMenuListener parent;

	MapPanRunnable(SerialPassthroughMenuListener parent) {
		this.parent = parent;
	}

	public void run() {
		Main main = parent.main;
		BasicOrbitView view = (BasicOrbitView) main.map.worldWindCanvas.getView();

		// A zero latitude or longitude is taken as no position, so the pan goes to 0,0 with
		// elevation 20000000 rather than 10000.
		if (main.anPacket20.position[0] != 0 && main.anPacket20.position[1] != 0) {
			view.addPanToAnimator(new Position(LatLon.fromRadians(main.anPacket20.position[0], main.anPacket20.position[1]), 10000), Angle.fromRadians(0), Angle.fromRadians(0), 1, 2000, false);
		} else {
			view.addPanToAnimator(new Position(LatLon.fromRadians(0, 0), 20000000.0), Angle.fromRadians(0), Angle.fromRadians(0), 1, 2000, false);
		}
	}
}
