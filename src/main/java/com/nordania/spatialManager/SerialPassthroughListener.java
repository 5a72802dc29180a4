/*
 * Forwards a menu selection to Main's serialPassthrough object by calling its open method.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SerialPassthroughListener extends SelectionAdapter {

	final Main main;
	
	SerialPassthroughListener(Main main)
	{
		this.main = main;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		main.serialPassthrough.open();
	}
}
