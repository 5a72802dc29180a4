/*
 * Animates the map view over 2000 ms with zero heading and pitch. With both stored latitude and
 * longitude nonzero, it centres on the current fix at 10000 m. If either coordinate is exactly
 * zero, the position counts as no fix and the view centres on 0,0 at 20000000 m, showing the whole
 * globe.
 */
package com.nordania.spatialManager;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.view.orbit.BasicOrbitView;

class PanToFixRunnable implements Runnable {
	final NetworkConnectOpener parent;

	PanToFixRunnable(NetworkConnectOpener o) {
		parent = o;
	}

	public void run() {
		BasicOrbitView view = (BasicOrbitView) parent.main.map.worldWindCanvas.getView();
		if (parent.main.anPacket20.position[0] != 0.0 && parent.main.anPacket20.position[1] != 0.0) {
			view.addPanToAnimator(new Position(
					LatLon.fromRadians(parent.main.anPacket20.position[0], parent.main.anPacket20.position[1]), 10000),
					Angle.fromRadians(0), Angle.fromRadians(0), 1.0, 2000, false);
		} else {
			view.addPanToAnimator(new Position(LatLon.fromRadians(0, 0), 20000000), Angle.fromRadians(0),
					Angle.fromRadians(0), 1.0, 2000, false);
		}
	}
}
