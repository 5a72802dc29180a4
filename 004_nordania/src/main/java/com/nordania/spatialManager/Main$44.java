package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Selection handler that opens the log converter window on Main.
 */
class Main$44 extends SelectionAdapter {
	final Main main;

	Main$44(Main main) {
		this.main = main;
	}

	public void widgetSelected(SelectionEvent e) {
		main.logConverter.open();
	}
}
