/*
 * Thins the position history once it holds more than ten points, removing each point whose squared
 * radian offset from the last kept point is under HISTORY_RESOLUTION, then passes the list to the
 * history path.
 */
package com.nordania.spatialManager;

class Main$50$1 implements Runnable {
	final Main$50 parent;

	Main$50$1(Main$50 parent) {
		this.parent = parent;
	}

	public void run() {
		Main main = parent.main;

		if (main.positionHistory.size() > 10) {
			double hist_last[] = main.positionHistory.get(0).asRadiansArray();

			// drop points that lie too close to the last kept one
			for (int i = 1; i < main.positionHistory.size(); i++) {
				double hist_next[] = main.positionHistory.get(i).asRadiansArray();

				double diff0 = hist_next[0] - hist_last[0];
				double diff1 = hist_next[1] - hist_last[1];

				if (diff0 * diff0 + diff1 * diff1 < Main.HISTORY_RESOLUTION) {
					// Decrementing i revisits the index the next element just shifted into;
					// without it that element would be skipped.
					main.positionHistory.remove(i--);
				} else
					hist_last = hist_next;
			}
		}

		main.positionHistoryPath.setPositions(main.positionHistory);
	}
}
