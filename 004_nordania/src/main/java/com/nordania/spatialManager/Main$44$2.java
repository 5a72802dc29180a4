package com.nordania.spatialManager;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;

/**
 * Logo is loaded on each paint and disposed after drawing, so no image outlives the call.
 */
class Main$44$2 implements PaintListener {
	final Main$44 parent;

	Main$44$2(Main$44 parent) {
		this.parent = parent;
	}

	public void paintControl(PaintEvent e) {
		Image logo = new Image(parent.main.display, Main.class.getResourceAsStream("/images/an_logo.png"));
		e.gc.drawImage(logo, 0, 0);
		logo.dispose();
	}
}
