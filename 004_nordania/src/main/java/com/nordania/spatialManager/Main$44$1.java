package com.nordania.spatialManager;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/**
 * On disposal, disposes Main's about dialog and clears the field.
 */
class Main$44$1 implements DisposeListener {
	final Main$44 parent;

	Main$44$1(Main$44 parent) {
		this.parent = parent;
	}

	public void widgetDisposed(DisposeEvent e) {
		parent.main.aboutDialog.close();
		parent.main.aboutDialog = null;
	}
}
