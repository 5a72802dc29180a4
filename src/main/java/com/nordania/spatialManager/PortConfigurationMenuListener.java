/*
 * Menu handler that opens the port and baud configuration dialog held by the main window when the
 * item is selected.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PortConfigurationMenuListener extends SelectionAdapter {
	final Main main;

	PortConfigurationMenuListener(Main main) {
		this.main = main;
	}

	public void widgetSelected(SelectionEvent e) {
		main.portConfiguration.open();
	}
}
