/*
 * Resets the track display: zeroes the threat count, empties the position history and its drawn
 * path, clears the history layer and redraws the globe.
 */
package com.nordania.spatialManager;

class Main$47$1 implements Runnable {
	final Main$47 parent;

	Main$47$1(Main$47 o) {
		parent = o;
	}

	public void run() {
		parent.main.threatsLength = 0;
		parent.main.positionHistory.clear();
		parent.main.positionHistoryPath.setPositions(parent.main.positionHistory);
		parent.main.positionHistoryLayer.removeAllRenderables();
		parent.main.worldWindCanvas.redraw();
	}
}
