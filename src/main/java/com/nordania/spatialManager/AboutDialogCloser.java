/*
 * When the watched widget is disposed, closes the main window's about dialog and clears its
 * reference.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

class AboutDialogCloser implements DisposeListener {
	final GnssFirmwareUpdateMenuListener parent;

	AboutDialogCloser(GnssFirmwareUpdateMenuListener o) {
		parent = o;
	}

	public void widgetDisposed(DisposeEvent disposeEvent) {
		parent.main.aboutDialog.close();
		parent.main.aboutDialog = null;
	}
}
