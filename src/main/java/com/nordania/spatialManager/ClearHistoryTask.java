/*
 * Resets the threat count, empties the position history held by main.map, refreshes its path,
 * removes every renderable from the history layer and redraws the globe.
 */
package com.nordania.spatialManager;

class ClearHistoryTask implements Runnable {
					final Main main;
					ClearHistoryTask(Main main) {
						this.main = main;
					}
					public void run()
					{
						main.threatCount = 0;
						main.map.positionHistory.clear();
						main.map.positionHistoryPath.setPositions(main.map.getPositionHistory());
						main.map.positionHistoryLayer.removeAllRenderables();
						main.map.worldWindCanvas.redraw();
					}
				}
