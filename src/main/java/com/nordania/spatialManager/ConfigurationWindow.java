/*
 * Base for configuration windows: each one runs its own clear() before the inherited open, and
 * ignores redraw requests.
 */
package com.nordania.spatialManager;

abstract class ConfigurationWindow extends Window {

    @Override
    public void open(boolean pack){
        clear();
        super.open(pack);
    }

    protected abstract void setUpToDate(boolean upToDate);

    @Override
    public void redraw(int packetId) {
        // Does nothing.
    }
}
