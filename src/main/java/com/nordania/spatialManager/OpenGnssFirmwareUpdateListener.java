/*
 * Opens Main's GNSS firmware update dialog on each selection, reading the field at click time.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OpenGnssFirmwareUpdateListener extends SelectionAdapter {

	final Main main;

	OpenGnssFirmwareUpdateListener(Main main) {
		super();

		this.main = main;
	}

	public void widgetSelected(SelectionEvent e) {

		main.gnssFirmwareUpdate.open();
	}
}
