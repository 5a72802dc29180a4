/*
 * Selection handler that opens main.filterOptions, which must already be set when the control is
 * used.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class FilterOptionsOpener extends SelectionAdapter {
		final Main main;
		FilterOptionsOpener(Main main) {
			this.main = main;
		}
		public void widgetSelected(SelectionEvent e)
		{
			main.filterOptions.open();
		}
	}
