/*
 * Selection handler that opens main.sensorConfiguration, which must already be set when the
 * control is used.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SensorConfigurationOpener extends SelectionAdapter {
		final Main main;
		SensorConfigurationOpener(Main main) {
			this.main = main;
		}
		public void widgetSelected(SelectionEvent arg0)
		{
			main.sensorConfiguration.open();
		}
	}
