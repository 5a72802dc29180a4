package com.nordania.spatialManager;

class ClearPositionHistoryRunnable implements Runnable {
	
	final Main main;
	
	ClearPositionHistoryRunnable(Main main) {
		this.main = main;
	}
	
	/**
	 * The list is emptied and then handed to the path, so old positions stop drawing. Rendered
	 * items are removed, then the canvas is redrawn.
	 */
	public void run() {
		
		main.threatsLength = 0;
		main.positionHistory.clear();
		main.positionHistoryPath.setPositions(main.positionHistory);
		main.positionHistoryLayer.removeAllRenderables();
		
		main.worldWindCanvas.redraw();
	}
}
