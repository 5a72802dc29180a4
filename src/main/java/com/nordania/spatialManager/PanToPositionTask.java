/*
 * Animates the globe view over 2000 ms with heading and pitch at zero. It goes to the vehicle's
 * latitude and longitude at 10000 m when both are non-zero, and otherwise to latitude and
 * longitude zero at 20000000 m.
 */
package com.nordania.spatialManager;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.view.orbit.BasicOrbitView;

class PanToPositionTask implements Runnable {
			
					final Main main;
					PanToPositionTask(Main main) {
						this.main = main;
					}
					public void run()
					{
						BasicOrbitView view = (BasicOrbitView) main.map.worldWindCanvas.getView();
						// A zero in either coordinate, for example latitude 0.3 with longitude 0,
						// takes the distant second branch.
						if (main.anPacket20.position[0] != 0 && main.anPacket20.position[1] != 0)
						{
							view.addPanToAnimator(new Position(LatLon.fromRadians(main.anPacket20.position[0], main.anPacket20.position[1]), 10000.0),
									Angle.fromRadians(0.0), Angle.fromRadians(0.0), 1.0, 2000, false);
						}
						else
						{
							view.addPanToAnimator(new Position(LatLon.fromRadians(0.0, 0.0), 20000000.0),
									Angle.fromRadians(0.0), Angle.fromRadians(0.0), 1.0, 2000, false);
						}
					}
				}
