/*
 * Clears Main's resetDialog field when that dialog is disposed, so code that checks the field
 * finds no dialog afterwards. It reaches Main through a PacketRatesListener.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

class ResetDialogDisposeListener implements DisposeListener
{
    final PacketRatesListener listener;

    ResetDialogDisposeListener(PacketRatesListener o)
    {
        this.listener = o;
    }

    @Override
    public void widgetDisposed(DisposeEvent disposeEvent)
    {
        listener.main.resetDialog.dispose();
        listener.main.resetDialog = null;
    }
}
