/*
 * Selection handler that opens main.logConverter, which must already be set when the control is
 * used.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class LogConverterOpener extends SelectionAdapter {
		final Main main;
		LogConverterOpener(Main main) {
			this.main = main;
		}
		public void widgetSelected(SelectionEvent arg0)
		{
			main.logConverter.open();
		}
	}
