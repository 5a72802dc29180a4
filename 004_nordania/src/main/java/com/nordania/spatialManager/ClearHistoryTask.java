package com.nordania.spatialManager;

/**
 * Empties the track. The path is given the empty list, then the canvas is redrawn.
 */
class ClearHistoryTask implements Runnable {
					final Main main;
					ClearHistoryTask(Main main) {
						this.main = main;
					}
					public void run()
					{
						main.threatsLength = 0;
						main.positionHistory.clear();
						main.positionHistoryPath.setPositions(main.positionHistory);
						main.positionHistoryLayer.removeAllRenderables();
						main.worldWindCanvas.redraw();
					}
				}
