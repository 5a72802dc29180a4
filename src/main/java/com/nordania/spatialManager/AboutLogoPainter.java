package com.nordania.spatialManager;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;

class AboutLogoPainter implements PaintListener {
	final GnssFirmwareUpdateMenuListener parent;

	AboutLogoPainter(GnssFirmwareUpdateMenuListener o) {
		parent = o;
	}

	/**
	 * The logo is loaded per paint and disposed straight after drawing.
	 */
	public void paintControl(PaintEvent e) {
		try (InputStream in = Main.class.getResourceAsStream("/images/an_logo.png")) {
			Image logo = new Image(parent.main.display, in);
			e.gc.drawImage(logo, 0, 0);
			logo.dispose();
		} catch (IOException ex) {
			// the logo was already drawn; a failed close leaves nothing to do
		}
	}
}
