/*
 * Resets the threat count and empties the map's position history. It then updates the path with
 * the empty list, removes every renderable from the history layer and redraws the globe canvas so
 * the old track disappears.
 */
package com.nordania.spatialManager;

class ClearHistoryRunnable implements Runnable
{
    final ClearHistoryListener listener;

    ClearHistoryRunnable(ClearHistoryListener o)
    {
        this.listener = o;
    }

    @Override
    public void run() {
        listener.main.threatCount = 0;
        listener.main.map.positionHistory.clear();
        listener.main.map.positionHistoryPath.setPositions(listener.main.map.getPositionHistory());
        listener.main.map.positionHistoryLayer.removeAllRenderables();

        listener.main.map.worldWindCanvas.redraw();
    }
}
