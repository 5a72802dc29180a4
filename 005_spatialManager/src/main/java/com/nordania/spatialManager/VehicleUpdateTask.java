/*
 * Applies the latest main.anPacket20 to the map, reading position as radians in latitude,
 * longitude, height order and heading from orientation[2].
 */
package com.nordania.spatialManager;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Position;

class VehicleUpdateTask implements Runnable {
		final Main main;
		VehicleUpdateTask(Main main) {
			this.main = main;
		}
		public void run()
		{
			// Only an initialised filter appends a point to the trail; otherwise zoomSet is
			// cleared, and the marker still moves in both cases.
			if (main.anPacket20.status.insFilterInitialised)
			{
				main.positionHistory.add(Position.fromRadians(main.anPacket20.position[0], main.anPacket20.position[1], main.anPacket20.position[2]));
				main.positionHistoryPath.setPositions(main.positionHistory);
			}
			else
			{
				main.zoomSet = false;
			}
			
			main.vehicleMarker.setHeading(Angle.fromRadians(main.anPacket20.orientation[2]));
			main.vehicleMarker.setPosition(Position.fromRadians(main.anPacket20.position[0], main.anPacket20.position[1], main.anPacket20.position[2]));
			main.worldWindCanvas.redraw();
		}
	}
