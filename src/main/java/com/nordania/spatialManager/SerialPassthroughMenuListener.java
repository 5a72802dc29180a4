/*
 * Selection listener that opens main.serialPassthrough; MapPanRunnable reaches Main through this
 * class's main field.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SerialPassthroughMenuListener extends SelectionAdapter {
	final Main main;

	SerialPassthroughMenuListener(Main main) {
		this.main = main;
	}

	public void widgetSelected(SelectionEvent e) {
		main.serialPassthrough.open();
	}
}
