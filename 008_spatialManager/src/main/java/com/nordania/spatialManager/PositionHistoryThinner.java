/*
 * Holds the Main instance whose position history is thinned, and hands that instance to the
 * thinning runnable.
 */
package com.nordania.spatialManager;

public class PositionHistoryThinner {

    final Main main;

    PositionHistoryThinner(Main main)
    {
        this.main = main;
    }

    static Main getMain(PositionHistoryThinningRunnable listener)
    {
        return listener.listener.main;
    }
}
