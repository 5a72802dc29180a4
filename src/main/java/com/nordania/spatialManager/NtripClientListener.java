/*
 * Forwards a menu selection to Main's ntripClient object by calling its open method.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class NtripClientListener extends SelectionAdapter {

    final Main main;

    NtripClientListener(Main main)
    {
        this.main = main;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        main.ntripClient.open();
    }
}
