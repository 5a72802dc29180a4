package com.nordania.spatialManager;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class Main$49 extends MouseAdapter {

    final Main main;

    Main$49(Main main) {
        this.main = main;
    }

    /**
     * Opens the status dialog on mouse release.
     */
    public void mouseUp(MouseEvent args) {
        main.status.open();
    }
}
