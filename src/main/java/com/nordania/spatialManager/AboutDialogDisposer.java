/*
 * When the watched widget is disposed, closes Main's about dialog and sets main.aboutDialog back
 * to null.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

class AboutDialogDisposer implements DisposeListener {
	final LogConverterMenuListener parent;

	AboutDialogDisposer(LogConverterMenuListener parent) {
		this.parent = parent;
	}

	public void widgetDisposed(DisposeEvent e) {
		parent.main.aboutDialog.close();
		parent.main.aboutDialog = null;
	}
}
