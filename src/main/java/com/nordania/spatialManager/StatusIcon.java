/*
 * Draws a fixed 15 by 15 status dot from five images loaded at construction and freed on dispose.
 * When state is false the empty image is drawn whatever the colour. When true the image matching
 * colour is drawn. Both setters repaint only when the value actually changes.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class StatusIcon extends Canvas
{
	/**
	 * Colour codes accepted by setColour; any other value paints as empty.
	 */
	public static final int EMPTY = 0;
	public static final int RED = 1;
	public static final int GREEN = 2;
	public static final int YELLOW = 3;
	public static final int ORANGE = 4;
	
	private Display display;
	private Image indicatorGreen;
	private Image indicatorEmpty;
	private Image indicatorRed;
	private Image indicatorYellow;
	private Image indicatorOrange;
	
	
	/**
	 * Starts as RED, but with state false the empty image is shown until setState(true).
	 */
	private int colour = 1;
	private boolean state = false;
	
	public StatusIcon(Composite parent, int style)
	{
		// Double buffering avoids flicker; NO_REDRAW_RESIZE skips repainting on resize since the
		// size is fixed.
		super(parent, style | SWT.NO_REDRAW_RESIZE | SWT.DOUBLE_BUFFERED);		
		this.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		display = getDisplay();
		indicatorRed = new Image(display, Main.class.getResourceAsStream("/images/redradio.png"));
		indicatorEmpty = new Image(display, Main.class.getResourceAsStream("/images/emptyradio.png"));
		indicatorGreen = new Image(display, Main.class.getResourceAsStream("/images/greenradio.png"));
		indicatorYellow = new Image(display, Main.class.getResourceAsStream("/images/yellowradio.png"));
		indicatorOrange = new Image(display, Main.class.getResourceAsStream("/images/orangeradio.png"));

		// SWT images hold OS resources, so each one must be disposed with the widget.
		addDisposeListener((final DisposeEvent event) -> widgetDisposed(event));
	
		addPaintListener((final PaintEvent event) -> paintControl(event));
	}
	
	
	public void setState(boolean state) {
		if( state != this.state ) {
			this.state = state;
			// redraw queues a repaint and update processes it at once rather than waiting for the
			// event loop.
			this.redraw();
			this.update();
		}
	}
	
	
	/**
	 * Null-tolerant helpers, so callers can pass icons that were never created.
	 */
	public static void setIconState(StatusIcon icon, boolean state) {
		if (icon != null) {
			icon.setState(state);
		}
	}
	
	
	public static void setIconEnabled(StatusIcon icon, boolean enabled) {
		if (icon != null) {
			icon.setEnabled(enabled);
		}
	}
	
	
	public void setColour(int colour) {
		if (colour != this.colour) {
			this.colour = colour;
			this.redraw();
			this.update();
		}
	}
	
	
	/**
	 * Hints are ignored; layouts always get 15 by 15.
	 */
	public Point computeSize(int Whint, int hHint, boolean changed)  {		
		return new Point (15, 15); 
	}
	
	
	//Disposal function
	private void widgetDisposed(DisposeEvent e){
		
		indicatorRed.dispose();
		indicatorEmpty.dispose();
		indicatorGreen.dispose();
		indicatorYellow.dispose();
		indicatorOrange.dispose();
	}

	
	//Image painting function
	private void paintControl(PaintEvent e){
		
		GC gc = e.gc;
		gc.setAntialias(SWT.ON);
		gc.setTextAntialias(SWT.ON);
		gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));

		// Draw the indicator
		if (state ) {
			
			// EMPTY and unknown colour values fall through to the empty image.
			if (colour == GREEN) {
				// Green indicator
				gc.drawImage(indicatorGreen, 0, 0);
			} else if (colour == RED) {
				// Red indicator
				gc.drawImage(indicatorRed, 0, 0);
			} else if (colour == YELLOW) {
				// Yellow indicator
				gc.drawImage(indicatorYellow, 0, 0); 
			} else if (colour == ORANGE) {
				gc.drawImage(indicatorOrange, 0, 0);
			}  else {
				// Empty indicator
				gc.drawImage(indicatorEmpty, 0, 0); 
			}
		} else {
			// Empty indicator
			gc.drawImage(indicatorEmpty, 0, 0); 
		}
	}
}
