/*
 * Opens Main's discovery display on each selection; the about-dialog listeners also take this type
 * as their owner to reach Main.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OpenDiscoveryDisplayListener extends SelectionAdapter {
	
	final Main main;
	
	OpenDiscoveryDisplayListener(Main main) {
		super();
		
		this.main = main;
	}
	
	public void widgetSelected(SelectionEvent e) {
		
		main.discoveryDisplay.open();
	}
}
