/*
 * Opens Main's packet rates window on selection. Several other listeners hold an instance of this
 * class to reach Main.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PacketRatesListener extends SelectionAdapter {
    final Main main;

	PacketRatesListener(Main main)
	{
		this.main = main;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		main.packetRates.open();
	}
}
