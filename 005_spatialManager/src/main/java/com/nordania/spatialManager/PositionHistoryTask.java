/*
 * Thins main.positionHistory in place and pushes the result to positionHistoryPath; thinning runs
 * only once there are more than ten points.
 */
package com.nordania.spatialManager;

class PositionHistoryTask implements Runnable {
		final Main main;
		PositionHistoryTask(Main main) {
			this.main = main;
		}
		public void run()
		{
			// Thin the history by dropping points too close to the last kept one
			if (main.positionHistory.size() > 10)
			{
				double[] lastPosition = main.positionHistory.get(0).asRadiansArray();
				// Each point is compared with the last kept point, starting from the first point,
				// which is always kept. The test compares squared latitude and longitude
				// differences in radians with HISTORY_RESOLUTION. A close point is removed and i
				// is stepped back, so the element that shifts into that index is checked next.
				for (int i = 1; i < main.positionHistory.size(); i++)
				{
					double[] position = main.positionHistory.get(i).asRadiansArray();
					double latitudeDifference = position[0] - lastPosition[0];
					double longitudeDifference = position[1] - lastPosition[1];
					if (latitudeDifference * latitudeDifference + longitudeDifference * longitudeDifference < Main.HISTORY_RESOLUTION)
						main.positionHistory.remove(i--);
					else
						lastPosition = position;
				}
			}
			main.positionHistoryPath.setPositions(main.positionHistory);
		}
	}
