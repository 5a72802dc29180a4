package com.nordania.spatialManager;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;

class AboutDialogPaintListener implements PaintListener {
	
	final OpenDiscoveryDisplayListener owner;
	
	AboutDialogPaintListener(OpenDiscoveryDisplayListener owner) {
		this.owner = owner;
	}
	
	/**
	 * The logo is loaded on every paint and disposed right after drawing. SWT images hold native
	 * resources that garbage collection does not free.
	 */
	public void paintControl(PaintEvent e) {
		
		Image logo = new Image(owner.main.display, Main.class.getResourceAsStream("/images/an_logo.png"));
		
		e.gc.drawImage(logo, 0, 0);
		
		logo.dispose();
	}
}
