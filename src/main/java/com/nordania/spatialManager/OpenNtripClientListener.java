/*
 * Opens the dialog held in main.ntripClient on each selection, reading the field at click time.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OpenNtripClientListener extends SelectionAdapter {

	final Main main;

	OpenNtripClientListener(Main main) {
		super();

		this.main = main;
	}

	public void widgetSelected(SelectionEvent e) {

		main.ntripClient.open();
	}
}
