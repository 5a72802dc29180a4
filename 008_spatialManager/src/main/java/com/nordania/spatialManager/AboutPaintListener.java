/*
 * Draws the logo at the top-left of the About canvas on each paint event. It loads the image from
 * the classpath and frees its native handle as soon as it has drawn it.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;

class AboutPaintListener implements PaintListener {

    final AboutListener listener;

    AboutPaintListener(AboutListener o)
    {
        this.listener = o;
    }

    @Override
    public void paintControl(PaintEvent e) {
        Image logo = new Image(listener.main.display, Main.class.getResourceAsStream("/images/an_logo.png"));
        e.gc.drawImage(logo, 0, 0);
        logo.dispose();
    }

}
