/*
 * Selection listener that opens main.networkConnect and ignores the event, with the same effect as
 * NetworkConnectMenuListener.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class NetworkConnectOpener extends SelectionAdapter {
	final Main main;

	NetworkConnectOpener(Main main) {
		this.main = main;
	}

	public void widgetSelected(SelectionEvent e) {
		main.networkConnect.open();
	}
}
