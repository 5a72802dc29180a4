/*
 * Holds the Main instance and gives PanToPositionRunnable access to it.
 */
package com.nordania.spatialManager;

public class PanToPositionListener {

    final Main main;

    PanToPositionListener(Main main)
    {
        this.main = main;
    }

    static Main getMain(PanToPositionRunnable listener)
    {
        return listener.listener.main;
    }
}
