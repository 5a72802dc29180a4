/*
 * When the widget this is attached to is disposed, disposes Main's about dialog and sets that
 * field to null, reaching Main through the owning listener.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

class AboutDialogDisposeListener implements DisposeListener {
	
	final OpenDiscoveryDisplayListener owner;
	AboutDialogDisposeListener(OpenDiscoveryDisplayListener owner) {
		this.owner = owner;
	}
	
	public void widgetDisposed(DisposeEvent disposeEvent) {
		
		owner.main.aboutDialog.dispose();
		owner.main.aboutDialog = null;
	}
}
