/*
 * Menu handler that opens the main window's log converter dialog when the item is selected.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class LogConverterMenuListener extends SelectionAdapter {
	final Main main;

	LogConverterMenuListener(Main main) {
		this.main = main;
	}

	public void widgetSelected(SelectionEvent e) {
		main.logConverter.open();
	}
}
