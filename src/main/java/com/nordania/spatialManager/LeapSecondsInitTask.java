/*
 * Creates a new LeapSecondsUtil and stores it in main.leapSecondsUtil, replacing any earlier one.
 */
package com.nordania.spatialManager;

class LeapSecondsInitTask implements Runnable {
		final Main main;
		LeapSecondsInitTask(Main main) {
			this.main = main;
		}
		public void run()
		{
			main.leapSecondsUtil = new LeapSecondsUtil();
		}
	}
