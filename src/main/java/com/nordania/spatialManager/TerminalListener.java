/*
 * Forwards a menu selection to Main's terminal object by calling its open method.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class TerminalListener extends SelectionAdapter {

    final Main main;

    TerminalListener(Main main)
    {
        this.main = main;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        main.terminal.open();
    }
}
