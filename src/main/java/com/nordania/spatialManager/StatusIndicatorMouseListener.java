/*
 * Calls open on the given Main's status object each time a mouse button is released over the
 * listened control.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class StatusIndicatorMouseListener extends MouseAdapter {

    final Main main;

    StatusIndicatorMouseListener(Main main) {
        this.main = main;
    }

    /**
     * Opens the status dialog on mouse release.
     */
    public void mouseUp(MouseEvent args) {
        // Presses and double-clicks keep MouseAdapter's empty defaults, so only the release opens
        // it.
        main.status.open();
    }
}
