package com.nordania.spatialManager;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

class Main$43$1 implements DisposeListener {
	final Main$43 parent;

	Main$43$1(Main$43 o) {
		parent = o;
	}

	/**
	 * Frees the about dialog once its widget is disposed, then clears the field.
	 */
	public void widgetDisposed(DisposeEvent disposeEvent) {
		parent.main.aboutDialog.close();
		parent.main.aboutDialog = null;
	}
}
