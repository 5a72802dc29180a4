/*
 * Reacts to the about window being disposed by disposing it and clearing main.aboutDialog, so the
 * next selection in AboutDialogOpener builds a fresh window.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

class AboutDialogDisposeListener implements DisposeListener {
		final AboutDialogOpener opener;
		AboutDialogDisposeListener(AboutDialogOpener opener) {
			this.opener = opener;
		}
		public void widgetDisposed(DisposeEvent disposeEvent)
		{
			opener.main.aboutDialog.dispose();
			opener.main.aboutDialog = null;
		}
	}
