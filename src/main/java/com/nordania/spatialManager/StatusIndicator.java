/*
 * Draws a 75 by 75 indicator: one of three coloured images with optional multi-line text centred
 * over it. The images and a bold font are created in the constructor and disposed with the widget.
 * setState repaints only when the colour or text changes.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class StatusIndicator extends Canvas
{
	/**
	 * These codes differ from StatusIcon's: here RED is 0, and any unknown value also paints red.
	 */
	public static final int RED = 0;
	public static final int ORANGE = 1;
	public static final int GREEN = 2;
	private Display display;
	private Image indicatorGreen;
	private Image indicatorOrange;
	private Image indicatorRed;
	private Font font;
	private int colour = 0;
	private String text = null;
	
	public StatusIndicator(Composite parent, int style)
	{
		super(parent, style | SWT.NO_REDRAW_RESIZE | SWT.DOUBLE_BUFFERED);
		
		display = getDisplay();
		indicatorRed = new Image(display, Main.class.getResourceAsStream("/images/red_indicator.png"));
		indicatorOrange = new Image(display, Main.class.getResourceAsStream("/images/orange_indicator.png"));
		indicatorGreen = new Image(display, Main.class.getResourceAsStream("/images/green_indicator.png"));

		// macOS gets a 10 pt font, other systems 8 pt.
		if (System.getProperty("os.name").startsWith("Mac")) {
			font = new Font(display, "Sans Serif", 10, SWT.BOLD);
		} else {
			font = new Font(display, "Sans Serif", 8, SWT.BOLD);
		}
		
		addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent e){
				StatusIndicator.this.widgetDisposed(e);
			}
		});
	
		addPaintListener(new PaintListener(){
			public void paintControl(PaintEvent e){
				StatusIndicator.this.paintControl(e);
			}
		});
	}
	
	
	public void setState(int colour, String text) {
		// text must not be null, since equals is called on it. The first call with any text always
		// repaints because this.text starts null.
		if (colour != this.colour || !text.equals(this.text)) {
			this.colour = colour;
			this.text = text;
			this.redraw();
			this.update();
		}
	}
	
	
	public Point computeSize(int Whint, int hHint, boolean changed)  {		
		return new Point (75, 75); 
	}
	
	
	//Disposal function
	private void widgetDisposed(DisposeEvent e){
		
		indicatorRed.dispose();
		indicatorOrange.dispose();
		indicatorGreen.dispose();
		// The font is an OS resource too and is released with the images.
		font.dispose();
	}

	
	//Image painting function
	private void paintControl(PaintEvent e){
		
		GC gc = e.gc;
		gc.setAntialias(SWT.ON);
		gc.setTextAntialias(SWT.ON);
		gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
		gc.setFont(font);

		// Draw the indicator
		if (colour == GREEN) {
			// Green indicator
			gc.drawImage(indicatorGreen, 0, 0);
		} else if (colour == ORANGE) {
			// Orange indicator
			gc.drawImage(indicatorOrange, 0, 0); 
		} else { 
			// Red indicator
			gc.drawImage(indicatorRed, 0, 0);
		}
		
		// Draw the text
		if (text != null) {
			// Each newline starts a new line, and the block is centred as a whole.
			String[] lines = text.split("\n");
			for (int i = 0; i < lines.length; i++) {
				Point textSize = gc.stringExtent(lines[i]);  
				gc.drawText(lines[i], 38 - textSize.x / 2, 38 - lines.length * textSize.y / 2 + i * textSize.y, true); 
			}
		}
	}
	
}
