/*
 * Forwards a menu selection to Main's networkConnect object by calling its open method.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class NetworkConnectListener extends SelectionAdapter {

	final Main main;
	
	NetworkConnectListener(Main main)
	{
		this.main = main;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		main.networkConnect.open();
	}
}
