/*
 * Animates the map's orbit view over two seconds. With a known fix it moves to the position in
 * Main's anPacket20 at 10000 metres altitude. Without one it moves to latitude and longitude zero
 * at 20000000 metres, far enough out to show the globe.
 */
package com.nordania.spatialManager;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.view.orbit.BasicOrbitView;

class PanToPositionRunnable implements Runnable {

    final PanToPositionListener listener;

    PanToPositionRunnable(PanToPositionListener o)
    {
        this.listener = o;
    }

    @Override
    public void run()
    {
        // The cast requires the map canvas's view to be a BasicOrbitView.
        BasicOrbitView orbitView = (BasicOrbitView) listener.getMain(this).map.worldWindCanvas.getView();

        // Without a position fix, zoom out to show the whole globe
        if(listener.getMain(this).anPacket20.position[0] != 0.0 && listener.getMain(this).anPacket20.position[1] != 0.0)
        {
            // anPacket20 positions are in radians. Heading and pitch are set to zero, and 2000 is
            // the move time in milliseconds.
            orbitView.addPanToAnimator(new Position(LatLon.fromRadians(listener.getMain(this).anPacket20.position[0], listener.getMain(this).anPacket20.position[1]), 10000), Angle.fromRadians(0), Angle.fromRadians(0), 1, 2000, false);
        }
        else
        {
            orbitView.addPanToAnimator(new Position(LatLon.fromRadians(0.0, 0.0), 20000000), Angle.fromRadians(0), Angle.fromRadians(0), 1, 2000, false);
        }
    }
}
