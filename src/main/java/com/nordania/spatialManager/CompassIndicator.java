package com.nordania.spatialManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.LineAttributes;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Canvas that draws a compass dial with an aircraft symbol, a yaw uncertainty sector, and a
 * scrolling heading tape with a numeric readout along the top.
 */
public class CompassIndicator extends Canvas
{
    private Display display;

    /****************************************************************
    *	Constructor run to create interface.
    *
    *	parent: Parent composite of the compass indicator.
    ****************************************************************/
    public CompassIndicator(Composite parent, int style) 
    {
        // Double buffering avoids flicker. Every paint recomputes the layout from the client area.
        super(parent, style | SWT.NO_REDRAW_RESIZE | SWT.DOUBLE_BUFFERED);

		// Get the display to be used for creating graphical resources.
		
		display = getDisplay();

    	// Create background colour and required fonts.
    	
    	backgroundColor = new Color(display, 100, 200, 255);
    	
    	// Mac uses larger point sizes for the same visual text size.
    	if(System.getProperty("os.name").startsWith("Mac"))
    	{
	        smallFont = new Font(display, "Sans Serif", 10, SWT.BOLD);
			largeFont = new Font(display, "Sans Serif", 14, SWT.BOLD);
    	}
    	else
    	{
	        smallFont = new Font(display, "Sans Serif", 8, SWT.BOLD);
			largeFont = new Font(display, "Sans Serif", 12, SWT.BOLD);    		
    	}
		
		// Load images.
		
		image10 = new Image(display, Main.class.getResourceAsStream("/com/nordania/images/10.png"));
		image20 = new Image(display, Main.class.getResourceAsStream("/com/nordania/images/20.png"));
		
		// Add dispose listener to release resources.
		
        addDisposeListener(new DisposeListener()
        {
        	public void widgetDisposed(DisposeEvent e)
        	{
        		CompassIndicator.this.widgetDisposed(e);
        	}
        });
        
        // Add paint listener to redraw compass indicator when required.
        
        addPaintListener(new PaintListener()
        {
        	public void paintControl(PaintEvent e)
        	{
        		CompassIndicator.this.paintControl(e);
        	}
        });
        
    }

    /****************************************************************
    *	Computes the preferred size of the compass indicator.
    ****************************************************************/
    public Point computeSize(int Whint, int hHint, boolean changed)
    {
		// Always asks for 200x200, whatever the hints.
		return new Point(200, 200);
    }
    
    /****************************************************************
    *	Updates the indicator with the new state.
    *
    *	yaw: Yaw measurement in rad. (Up: 0 rad, Right: +ve, Left -ve)
    *	yawsd: Yaw standard deviation in rad.
    *	gray: Set to true to indicate a gray out visual.
    ****************************************************************/
    public void setState(float yaw, float yawsd, boolean gray)
    {
    	this.yaw = yaw;
    	this.yawsd = yawsd;
    	this.gray = gray;
    	// update() forces the repaint to happen now instead of waiting for the event loop.
    	redraw();
    	update();
    }

    /****************************************************************
    *	Dispose the fonts used to render the compass indicator.
    ****************************************************************/
    private void widgetDisposed(DisposeEvent e)
    {
    	smallFont.dispose();
    	largeFont.dispose();
    	backgroundColor.dispose();
    	image10.dispose();
    	image20.dispose();
    }

    /****************************************************************
    *	Draw the compass indicator.
    ****************************************************************/
    private void paintControl(PaintEvent e)
    {
    	// Get the GC of the indicator.
    	
		GC gc = e.gc;

		// Define drawing modes of graphics context.
		
    	gc.setAntialias(SWT.ON);
    	gc.setTextAntialias(SWT.ON);

    	// Get drawing area of canvas.
    	
		int canvasWidth = this.getClientArea().width;
		int canvasHeight = this.getClientArea().height;

		int linewidth = 3;

		int centreX = canvasWidth/2;
		int centreY = canvasHeight/2;
		
		gc.setLineWidth(linewidth);
		gc.setFont(smallFont);

		gc.setBackground(backgroundColor);
		
		gc.fillRectangle(0, 0, canvasWidth, canvasHeight);
		
		// Draw compass background.
		
		int length; 
		
		// The dial radius is a third of the shorter side, so the dial and its labels fit. For
		// 200x150, length is 150 and the radius is 50.
		length = canvasWidth < canvasHeight ? canvasWidth : canvasHeight; 
		
		int circleRadius = length/3;

		Transform transform;
		transform = new Transform(display);

		transform.translate(centreX, centreY);
		
		gc.setTransform(transform);
		
		Color dialColor = new Color(display, 100, 100, 100);
		gc.setForeground(dialColor);
		gc.drawArc(-circleRadius, -circleRadius, circleRadius*2, circleRadius*2, 0, 360);
		
		// Holds the translate-only transform so each tick iteration can restore it.
		Transform tempTransform = new Transform(display);
		gc.getTransform(tempTransform);
		
		// Draw heading indicators around compass dial.
		
		float offset = 0.07f * length; 
		
		// Each pass draws a full diameter, so opposite ticks are drawn twice. The label goes
		// beyond the rim along the rotated up axis, and the rotate(-i) keeps the text upright.
		for(int i=0; i<360; i+=30)
		{
			gc.getTransform(transform);
			
			transform.rotate(i);

			gc.setTransform(transform);

			gc.drawLine(-circleRadius, -linewidth/2, circleRadius, -linewidth/2);

			transform.translate(0, -circleRadius - offset);

			transform.rotate(-i);

			gc.setTransform(transform);

			String number = new String(Integer.toString(i));

			gc.drawText(number, -gc.textExtent(number).x / 2,
					-gc.textExtent(number).y / 2, true);
			
			gc.setTransform(tempTransform);
		}
		
		// Draw heading error sector.
		
		gc.getTransform(transform);

		// Transform.rotate takes degrees, so yaw is converted from radians. With y pointing down,
		// a positive angle turns clockwise, matching "right is positive".
		transform.rotate((float)(yaw * 180/Math.PI));
		
		gc.setTransform(transform);

		Color sectorColor = new Color(display, 255, 100, 100);
		gc.setBackground(sectorColor);
		// fillArc angles start at 3 o'clock and run counterclockwise, in degrees. Starting at 90
		// minus half of yawsd in degrees centres the sector on the nose.
		gc.fillArc((int)(-circleRadius*0.9f), (int)(-circleRadius*0.9f), (int)(circleRadius*2*0.9f), (int)(circleRadius*2*0.9f), (int)(90 - yawsd*180/Math.PI/2), (int)(yawsd*180/Math.PI));
		
		// Draw compass aircraft indicator.

		Color aircraftFillColor = new Color(display, 0, 0, 0);
		gc.setBackground(aircraftFillColor);

		// Aircraft outline in the rotated frame. The nose sits on the rim at -radius and the tail
		// at 0.9 radius.
		int[] polygon = { (int)(-circleRadius*0.00f), (int)(-circleRadius*1.00f),
						  (int)(-circleRadius*0.25f), (int)(-circleRadius*0.50f),
						  (int)(-circleRadius*0.05f), (int)(-circleRadius*0.50f),
						  (int)(-circleRadius*0.05f), (int)( circleRadius*0.90f),
						  (int)( circleRadius*0.05f), (int)( circleRadius*0.90f),
						  (int)( circleRadius*0.05f), (int)(-circleRadius*0.50f),
						  (int)( circleRadius*0.25f), (int)(-circleRadius*0.50f) };
		
		gc.setLineWidth(2);
		
		Color aircraftLineColor = new Color(display, 255, 255, 255);
		gc.setForeground(aircraftLineColor);
		gc.fillPolygon(polygon);

		gc.drawPolygon(polygon);		
		
		// Draw horizontal scrolling numbers.
		
		gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
		
		gc.setLineAttributes(new LineAttributes(1.5f, SWT.CAP_ROUND, SWT.JOIN_ROUND, SWT.LINE_SOLID, null, 0, 10));

		// Resets to identity so the heading tape is drawn in plain canvas coordinates at the top
		// edge.
		transform.setElements(1, 0, 0, 1, 0, 0);

		gc.setTransform(transform);

		gc.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
		
		gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
		
		gc.setFont(smallFont);

		double yawDegrees;
		int yawDegreesRounded;

		yawDegrees = yaw * 180 / Math.PI;
		
		if(yawDegrees < 0)
			yawDegrees += 360.0f;
		
		yawDegreesRounded = (int)Math.round(yawDegrees);
		
		// A heading of 359.6 rounds to 360 and shows as 000. yawDegrees becomes -0.4 so the tape
		// offset stays consistent with it.
		if(yawDegreesRounded == 360)
		{
			yawDegrees -= 360.0f;
			yawDegreesRounded = 0;
		}
		
		int yawFirstNumber;
		int yawFirstPosition;
		
		// Draw scrolling numbers, fading out with distance from the centre.

		yawFirstNumber = yawDegreesRounded - yawDegreesRounded%10;

		// The tape uses 3 pixels per degree. For a heading of 47.3, yawFirstNumber is 40 and its
		// label sits 21.9 px left of centre.
		yawFirstPosition = (int)(centreX - 3.0 * 10 * (yawDegrees - yawFirstNumber)/10);
		
		// Eleven labels from -50 to +50 degrees around yawFirstNumber, 30 px apart, wrapped into
		// 0..359.
		for(int i=-5; i<6; i++)
		{
			int number;
			
			number = yawFirstNumber + i*10;
			
			if(number >= 360)
				number -= 360;
			else if(number < 0)
				number += 360;
			
			String numberText;
			
			if(number < 10) numberText = new String("00"+number);
			else if(number < 100) numberText = new String("0"+number);
			else numberText = Integer.toString(number);
			
			int centreOffset;
			
			centreOffset = centreX - (yawFirstPosition + i*3*10);
			
			// Opacity drops with the square of the distance from centre. It is 237 at 30 px and 0
			// from 113 px outward.
			gc.setAlpha(Math.max(255 - (centreOffset*centreOffset)/50, 0));

			gc.drawText(numberText, yawFirstPosition + i*3*10 - gc.stringExtent(numberText).x/2, 4, true);			
		}
		
		// Draw central compass heading number.
		
		gc.setAlpha(255);

		gc.setFont(largeFont);

		String yawText;
		
		// Heading is zero-padded to three digits and followed by a degree sign and 'E'.
		if(yawDegreesRounded < 10) yawText = new String("00"+yawDegreesRounded+'\u00B0'+'E');
		else if(yawDegreesRounded < 100) yawText = new String("0"+yawDegreesRounded+'\u00B0'+'E');
		else yawText = new String(yawDegreesRounded+""+'\u00B0'+'E');
		
		// Box behind the central readout, 46 px wide, centred on the canvas.
		gc.fillRoundRectangle(centreX - 23, -5, 46, 30, 10, 10);
		gc.drawText(yawText, centreX - gc.stringExtent(yawText).x/2, 2);

		// Clean up.
		
		transform.dispose();
		tempTransform.dispose();
		dialColor.dispose();
		sectorColor.dispose();
		aircraftFillColor.dispose();
		aircraftLineColor.dispose();
    }
    
    /****************************************************************
    *	Defines all the private components used by the indicator.
    ****************************************************************/
    private float yaw = 0;
    private float yawsd = (float)Math.PI;
    
    private boolean gray = true;
    
    private Font smallFont;
	private Font largeFont;
	
	private Image image10;
	private Image image20;
	
	private Color backgroundColor;
}
