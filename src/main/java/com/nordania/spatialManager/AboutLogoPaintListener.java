package com.nordania.spatialManager;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;

/**
 * Logo is loaded on each paint and disposed after drawing, so no image outlives the call.
 */
class AboutLogoPaintListener implements PaintListener {
	final LogConverterMenuListener parent;

	AboutLogoPaintListener(LogConverterMenuListener parent) {
		this.parent = parent;
	}

	public void paintControl(PaintEvent e) {
		InputStream in = Main.class.getResourceAsStream("/images/an_logo.png");
		try {
			Image logo = new Image(parent.main.display, in);
			e.gc.drawImage(logo, 0, 0);
			logo.dispose();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
