/*
 * Thins the stored position history so that consecutive kept points lie at least a set distance
 * apart, then hands the thinned list to the history path for drawing.
 */
package com.nordania.spatialManager;

class Main$49$1 implements Runnable {
    final Main$49 parent;

    Main$49$1(Main$49 o) {
        parent = o;
    }

    public void run() {
        if (parent.main.positionHistory.size() > 10) // optimise
        {
            double[] lastPosition = parent.main.positionHistory.get(0).asRadiansArray();
            for (int index = 1; index < parent.main.positionHistory.size(); index++) {
                double[] position = parent.main.positionHistory.get(index).asRadiansArray();

                double latitudeDifference = position[0] - lastPosition[0];
                double longitudeDifference = position[1] - lastPosition[1];

                // Compares the squared angular distance in radians with HISTORY_RESOLUTION, with
                // no square root; points 0.001 rad apart give 1e-6. A close point is removed, and
                // index steps back so the element shifted into its slot is checked against the
                // same kept point.
                if (latitudeDifference * latitudeDifference + longitudeDifference * longitudeDifference < Main.HISTORY_RESOLUTION)
                    parent.main.positionHistory.remove(index--);
                else
                    lastPosition = position;
            }
        }

        parent.main.positionHistoryPath.setPositions(parent.main.positionHistory);
    }
}
