/*
 * Once main.positionHistory holds more than ten entries, thins it out; the list is then pushed to
 * the history path in every case.
 */
package com.nordania.spatialManager;

class TruncateHistoryRunnable implements Runnable {
	
	final ConnectionTimerTask owner;
	
	TruncateHistoryRunnable(ConnectionTimerTask owner) {
		this.owner = owner;
	}
	
	public void run() {
		
		if(owner.main.positionHistory.size() > 10 ) {
			
			double lastPosition[] = owner.main.positionHistory.get(0).asRadiansArray();
			
			for(int i = 1; i < owner.main.positionHistory.size(); i++) {
				
				double pos[] = owner.main.positionHistory.get(i).asRadiansArray();
				
				double latD = pos[0] - lastPosition[0];
				double lonD = pos[1] - lastPosition[1];
				
				if(latD * latD + lonD * lonD < Main.HISTORY_RESOLUTION) { //Check if within resolution
					
					// Drops any entry whose squared radian lat/lon step from the last kept entry
					// is below HISTORY_RESOLUTION; the i-- makes the loop test this index again,
					// since it now holds the next entry.
					owner.main.positionHistory.remove(i--);
				}
				else lastPosition = pos;
			}
		}
		
		owner.main.positionHistoryPath.setPositions(owner.main.positionHistory);
	}
}
