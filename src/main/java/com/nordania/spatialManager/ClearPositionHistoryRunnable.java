/*
 * Resets threatCount, empties the map's position history along with its path and layer, then
 * redraws the map.
 */
package com.nordania.spatialManager;

class ClearPositionHistoryRunnable implements Runnable {
	
	final Main main;
	
	ClearPositionHistoryRunnable(Main main) {
		this.main = main;
	}
	
	public void run() {
		
		main.threatCount = 0;
		main.map.positionHistory.clear();
		main.map.positionHistoryPath.setPositions(main.map.getPositionHistory());
		main.map.positionHistoryLayer.removeAllRenderables();
		
		main.map.worldWindCanvas.redraw();
	}
}
