/*
 * Refreshes the connection, health and heading indicators, then clears the GNSS fix flag so the
 * fix indicator shows no fix.
 */
package com.nordania.spatialManager;

class IndicatorResetRunnable implements Runnable {

    final Main main;

    IndicatorResetRunnable(Main main) {
        this.main = main;
    }

    public void run() {
        main.updateConnectionIndicator();

        main.updateSystemHealthIndicator();

        main.updateHeadingIndicator();

        main.anPacket20.status.gnssFix = false;
        main.updateGnssFixIndicator();
    }
}
