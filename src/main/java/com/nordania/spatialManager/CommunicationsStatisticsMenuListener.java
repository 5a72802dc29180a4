/*
 * When its widget is selected, opens main.communicationsStatistics; the event itself is not read.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CommunicationsStatisticsMenuListener extends SelectionAdapter {
	final Main main;

	CommunicationsStatisticsMenuListener(Main main) {
		this.main = main;
	}

	public void widgetSelected(SelectionEvent e) {
		main.communicationsStatistics.open();

	}
}
