/*
 * On each paint, loads the logo image, draws it at the control's top-left corner and disposes it
 * at once, so no image is held between paints.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;

class AboutLogoPainter implements PaintListener {
	final GnssFirmwareUpdateMenuListener parent;

	AboutLogoPainter(GnssFirmwareUpdateMenuListener o) {
		parent = o;
	}

	public void paintControl(PaintEvent e) {
		Image logo = Window.loadImage(parent.main.display, "/images/an_logo.png");
		e.gc.drawImage(logo, 0, 0);
		logo.dispose();
	}
}
