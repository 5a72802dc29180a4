/*
 * Removes each history point whose squared latitude and longitude offset from the last kept point
 * falls below Main.HISTORY_RESOLUTION. It then gives the resulting list to Main's
 * positionHistoryPath so the drawn track matches it.
 */
package com.nordania.spatialManager;

class PositionHistoryThinningRunnable implements Runnable {
    final PositionHistoryThinner listener;

    PositionHistoryThinningRunnable(PositionHistoryThinner o)
    {
        this.listener = o;
    }

    @Override
    public void run()
    {
        // Lists of ten points or fewer are not thinned, but they are still passed to the path at
        // the end.
        if (listener.getMain(this).positionHistory.size() > 10)
        {
            double[] latlon;
            double[] previousLatlon = listener.getMain(this).positionHistory.get(0).asRadiansArray();

            for(int i = 1; i < listener.getMain(this).positionHistory.size(); i++)
            {
                latlon = listener.getMain(this).positionHistory.get(i).asRadiansArray();

                // The differences are in radians, so HISTORY_RESOLUTION is compared against a
                // squared angular distance, not a length in metres.
                double deltaLatitude = latlon[0] - previousLatlon[0];
                double deltaLongitude = latlon[1] - previousLatlon[1];

                // Drop points too close to the last kept point
                if((deltaLatitude*deltaLatitude) + (deltaLongitude * deltaLongitude) < Main.HISTORY_RESOLUTION)
                {
                    // Decrementing i after a removal makes the loop examine the element that slid
                    // into this slot. For example, if B follows the kept point A and is too close,
                    // B is removed and C is compared against A next.
                    listener.getMain(this).positionHistory.remove(i--);
                }
                else
                {
                    previousLatlon = latlon;
                }
            }
        }

        listener.getMain(this).positionHistoryPath.setPositions(listener.getMain(this).positionHistory);
    }
}
