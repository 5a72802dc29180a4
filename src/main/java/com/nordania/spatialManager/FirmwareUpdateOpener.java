/*
 * Selection handler that opens main.firmwareUpdate, which must already be set when the control is
 * used.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class FirmwareUpdateOpener extends SelectionAdapter {
		final Main main;
		FirmwareUpdateOpener(Main main) {
			this.main = main;
		}
		public void widgetSelected(SelectionEvent arg0)
		{
			main.firmwareUpdate.open();
		}
	}
