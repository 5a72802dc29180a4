/*
 * Selection handler that opens Main's satellites window each time its control is selected.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SatellitesMenuListener extends SelectionAdapter {
	/**
	 * satellites is read from Main at each selection, not at construction.
	 */
	final Main main;

	SatellitesMenuListener(Main main) {
		this.main = main;
	}

	public void widgetSelected(SelectionEvent e) {
		main.satellites.open();
	}
}
