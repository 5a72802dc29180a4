package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class Main$43 extends SelectionAdapter {
	final Main main;

	Main$43(Main main) {
		this.main = main;
	}

	/**
	 * Opens the GNSS firmware update dialog each time this control is selected.
	 */
	public void widgetSelected(SelectionEvent e) {
		main.gnssFirmwareUpdate.open();
	}
}
