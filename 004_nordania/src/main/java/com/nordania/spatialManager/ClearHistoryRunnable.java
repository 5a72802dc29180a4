package com.nordania.spatialManager;

class ClearHistoryRunnable implements Runnable
{
    final ClearHistoryListener listener;

    ClearHistoryRunnable(ClearHistoryListener o)
    {
        this.listener = o;
    }

    /**
     * The list is cleared before setPositions so the path is given the emptied history. The layer
     * is then emptied and the canvas redrawn.
     */
    @Override
    public void run() {
        listener.main.threatsLength = 0;
        listener.main.positionHistory.clear();
        listener.main.positionHistoryPath.setPositions(listener.main.positionHistory);
        listener.main.positionHistoryLayer.removeAllRenderables();

        listener.main.worldWindCanvas.redraw();
    }
}
