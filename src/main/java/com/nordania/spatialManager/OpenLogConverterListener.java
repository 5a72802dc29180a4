/*
 * Opens Main's log converter on each selection; open builds the dialog the first time and shows it
 * again afterwards.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OpenLogConverterListener extends SelectionAdapter {

	final Main main;

	OpenLogConverterListener(Main main) {
		super();

		this.main = main;
	}

	public void widgetSelected(SelectionEvent e) {

		main.logConverter.open();
	}
}
