package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Selection handler that opens the communications statistics window on Main.
 */
class Main$15 extends SelectionAdapter {
	final Main main;

	Main$15(Main main) {
		this.main = main;
	}

	public void widgetSelected(SelectionEvent e) {
		main.communicationsStatistics.open();

	}
}
