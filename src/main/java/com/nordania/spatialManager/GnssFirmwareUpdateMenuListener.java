/*
 * Menu handler that opens the GNSS firmware update dialog held by the main window when the item is
 * selected.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class GnssFirmwareUpdateMenuListener extends SelectionAdapter {
	final Main main;

	GnssFirmwareUpdateMenuListener(Main main) {
		this.main = main;
	}

	public void widgetSelected(SelectionEvent e) {
		main.gnssFirmwareUpdate.open();
	}
}
