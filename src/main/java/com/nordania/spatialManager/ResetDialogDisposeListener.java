/*
 * On disposal, calls close on main.resetDialog and clears the reference, so code that tests it for
 * null, or uses its shell as FactoryRestoreAdapter does, sees no dialog afterwards.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

class ResetDialogDisposeListener implements DisposeListener {
		final PortConfigurationOpener opener;
		ResetDialogDisposeListener(PortConfigurationOpener opener) {
			this.opener = opener;
		}
		public void widgetDisposed(DisposeEvent disposeEvent)
		{
			opener.main.resetDialog.close();			
			opener.main.resetDialog = null;
		}
	}
