/*
 * Opens Main's status window when a mouse button is released over the control this listener is
 * attached to.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class StatusMouseListener extends MouseAdapter {

	final Main main;

	StatusMouseListener(Main main)
	{
		this.main = main;
	}

	public void mouseUp( MouseEvent e ) {
		main.status.open();
	}
}
