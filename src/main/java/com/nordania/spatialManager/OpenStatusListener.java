/*
 * Opens Main's status dialog on mouse release; the button is not checked, so any mouse button
 * opens it.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class OpenStatusListener extends MouseAdapter {
	
	final Main main;
	
	OpenStatusListener(Main main) {
		super();
		
		this.main = main;
	}
	
	public void mouseUp(MouseEvent e) {
		
		main.status.open();
	}
}
