/*
 * Opens Main's alignment configuration dialog on each selection.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OpenAlignmentConfigurationListener extends SelectionAdapter {

	/**
	 * The dialog is read from Main at click time, so whichever instance the field holds then is
	 * the one opened.
	 */
	final Main main;

	OpenAlignmentConfigurationListener(Main main) {
		super();

		this.main = main;
	}

	public void widgetSelected(SelectionEvent e) {

		main.alignmentConfiguration.open();
	}
}
