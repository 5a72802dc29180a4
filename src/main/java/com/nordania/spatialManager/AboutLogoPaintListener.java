/*
 * On each paint, loads the logo image, draws it at the control's top-left corner, and disposes it
 * straight away to free its native resource.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;

class AboutLogoPaintListener implements PaintListener {
	final LogConverterMenuListener parent;

	AboutLogoPaintListener(LogConverterMenuListener parent) {
		this.parent = parent;
	}

	public void paintControl(PaintEvent e) {
		Image logo = Window.loadImage(parent.main.display, "/images/an_logo.png");
		e.gc.drawImage(logo, 0, 0);
		logo.dispose();
	}
}
