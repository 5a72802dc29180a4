/*
 * Selection handler that opens main.portConfiguration, which must already be set when the control
 * is used.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PortConfigurationOpener extends SelectionAdapter {
		final Main main;
		PortConfigurationOpener(Main main) {
			this.main = main;
		}
		public void widgetSelected(SelectionEvent e)
		{
			main.portConfiguration.open();
		}
	}
