/*
 * Draws the logo at the canvas's top-left corner on every paint event, loading it from the
 * classpath each time and disposing it right after drawing so no image outlives the event.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;

class AboutDialogPaintListener implements PaintListener {
		final AboutDialogOpener opener;
		AboutDialogPaintListener(AboutDialogOpener opener) {
			this.opener = opener;
		}
		public void paintControl(PaintEvent e)
		{
			Image logo = new Image(opener.main.display, Main.class.getResourceAsStream("/images/an_logo.png"));
			e.gc.drawImage(logo, 0, 0);
			logo.dispose();
		}
	}
