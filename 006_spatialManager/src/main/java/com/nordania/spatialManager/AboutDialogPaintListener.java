/*
 * On every paint, loads the logo image from the classpath and draws it at the top-left corner of
 * the control.
 */
package com.nordania.spatialManager;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;

class AboutDialogPaintListener implements PaintListener {
	
	final OpenDiscoveryDisplayListener owner;
	
	AboutDialogPaintListener(OpenDiscoveryDisplayListener owner) {
		this.owner = owner;
	}
	
	public void paintControl(PaintEvent e) {
		
		try (InputStream in = Main.class.getResourceAsStream("/images/an_logo.png")) {
			// A new native image is made for each paint and disposed right after drawing, so no
			// image is kept between paints.
			Image logo = new Image(owner.main.display, in);
			
			e.gc.drawImage(logo, 0, 0);
			
			logo.dispose();
		} catch (IOException ex) {
			// the logo is already drawn; a failed close of the resource stream changes nothing
		}
	}
}
