/*
 * Clears Main's aboutDialog field when the About dialog is disposed, so the next About selection
 * builds a new dialog instead of reopening a disposed one.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

class AboutDisposeListener implements DisposeListener
{
    final AboutListener listener;

    AboutDisposeListener(AboutListener o)
    {
        this.listener = o;
    }

    @Override
    public void widgetDisposed(DisposeEvent disposeEvent) {
        listener.main.aboutDialog.dispose();
        // AboutListener takes its build branch again only because this field is null.
        listener.main.aboutDialog = null;
    }
}
