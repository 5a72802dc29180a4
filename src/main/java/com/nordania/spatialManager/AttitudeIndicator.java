/*
 * Draws a flight attitude display on a double-buffered SWT canvas. It shows a sky and ground
 * horizon that roll rotates and pitch shifts, a pitch ladder, a fixed yellow aircraft symbol, and
 * fading tapes for heading, speed and height, each with a boxed current value. Callers push new
 * values through setState, which stores them in the fields and forces an immediate repaint.
 * paintControl reads only those fields and the INS flag from main.deviceInformation. The colours,
 * fonts and the two ladder images are created in the constructor and released by the dispose
 * listener, so they live as long as the widget.
 */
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

public class AttitudeIndicator extends Canvas {
	private Display display;
	private Main main;
	/**
	 * Padding, in pixels, between the text and the edge of the rounded boxes that hold the current
	 * heading, speed and height.
	 */
	private static final int TEXT_INDICATOR_HORIZONTAL_MARGIN = 5;
	private static final int TEXT_INDICATOR_VERTICAL_MARGIN = 2;
	/**
	 * Arc width and height of those boxes.
	 */
	private static final int TEXT_INDICATOR_RECTANGLE_ROUNDING = 10;
	
	/* Attitude Definitions */
	private float roll = 0;  // roll in radians
	private float pitch = 0; // pitch in radians
	private float yaw = 0; // yaw in radians
	private float speed = 0; // speed in m/s
	private float height = 0; // height in m
	
	/* Colours */
	private Color skyTopColor;
	private Color skyBottomColor;
	private Color groundTopColor;
	private Color groundBottomColor;
	
	/* Fonts */
	private Font smallFont;
	private Font largeFont;
	
	/* Images */
	private Image image10;
	private Image image20;

	public AttitudeIndicator(Main main, Composite parent, int style) {
		// DOUBLE_BUFFERED is OR-ed into the caller's style so that the full repaint on every
		// setState is drawn off-screen before it is shown.
		super(parent, style | SWT.DOUBLE_BUFFERED);
		this.main = main;
		this.display = main.display;
		
		skyTopColor = new Color(display, 0, 191, 255);
		skyBottomColor = new Color(display, 0, 0, 255);
		groundTopColor = new Color(display, 110, 60, 20);
		groundBottomColor = new Color(display, 220, 100, 10);
		
		// macOS gets fonts two points larger than other platforms, for both the tape labels and
		// the boxed values.
		if(System.getProperty("os.name").startsWith("Mac")) {
			smallFont = new Font(display, "Sans Serif", 10, SWT.BOLD);
			largeFont = new Font(display, "Sans Serif", 14, SWT.BOLD);
		} else {
		 	smallFont = new Font(display, "Sans Serif", 8, SWT.BOLD);
		 	largeFont = new Font(display, "Sans Serif", 12, SWT.BOLD);
		}
		
		// Both images are read from the classpath through Main.class. image10 is drawn beside the
		// rungs four steps from the horizon and image20 beside the rungs eight steps away.
		image10 = new Image(display, Main.class.getResourceAsStream("/images/10.png"));
		image20 = new Image(display, Main.class.getResourceAsStream("/images/20.png"));
		
		// The listener forwards to the private method so that the colours, fonts and images
		// created above are disposed along with the widget.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				AttitudeIndicator.this.widgetDisposed(e);
			}
		});
		
		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				AttitudeIndicator.this.paintControl(e);
			}
		});
	}
	
	/**
	 * redraw only marks the canvas dirty; update then processes that paint at once, so the new
	 * state is on screen before this returns. Like any SWT widget call, it must run on the display
	 * thread.
	 */
	public void setState(float roll, float pitch, float yaw, float speed, float height) {
		this.roll = roll;
		this.pitch = pitch;
		this.yaw = yaw;
		this.speed = speed;
		this.height = height;
		redraw();
		update();
	}
	
	/**
	 * Always suggests 300×200 and ignores the width and height hints.
	 */
	public Point computeSize(int Whint, int hHint, boolean changed) {
		// Return a suggested size for this AttitudeIndicator
		return new Point(300, 200);
	}
	
	private void widgetDisposed(DisposeEvent e) {
		skyTopColor.dispose();
		skyBottomColor.dispose();
		groundTopColor.dispose();
		groundBottomColor.dispose();
		smallFont.dispose();
		largeFont.dispose();
		image10.dispose();
		image20.dispose();
	}
	
	/**
	 * Clamps pitch to ±π/4 and converts it at 183 pixels per radian. For example, 0.1 rad gives
	 * 18.3 px, and anything beyond about 0.785 rad gives the ±143.7 px limit.
	 */
	private double scalePitch(double pitch) {
		if(pitch > Math.PI/4) {
			pitch = Math.PI/4;
		} else if (pitch < -Math.PI/4) {
			pitch = -Math.PI/4;
		}
		return 183 * pitch;
	}
	
	private void paintControl(PaintEvent e) {
		int centreY;
		int centreX;
		int canvasWidth;
		int canvasHeight;
		int lineHeight;
		int lineWidth;
		int speedInt;
		int heightInt;
		int speedFirstNumber;
		int speedFirstPosition;
		int heightFirstNumber;
		int heightFirstPosition;
		int yawDegreesRounded;
		int yawFirstPosition;
		int yawFirstNumber;
		int centreOffset;
		String numberText;
		Point stringExtent;
		double yawDegrees;
		
		GC gc = e.gc;
		gc.setAntialias(SWT.ON);
		gc.setTextAntialias(SWT.ON);
		canvasWidth = getClientArea().width;
		canvasHeight = getClientArea().height;
		
		centreX = canvasWidth / 2;
		centreY = canvasHeight / 2;
		
		Transform transform = new Transform(display);

		
		/* Draw Horizon */
		transform.translate(centreX, centreY);
		// Rotates about the canvas centre by roll converted to degrees, negated. For example, a
		// roll of 0.1 rad rotates by about −5.73°.
		transform.rotate((float)(-roll * 180/Math.PI));
		// Moves the origin back from the centre, offset by the scaled pitch. With roll 0 this nets
		// to a shift of (0, scalePitch(pitch)), so a pitch of 0.1 lowers the horizon by 18 px.
		transform.translate((float) (scalePitch(pitch) * Math.sin(-roll) - centreX), 
							(float) (scalePitch(pitch) * Math.cos(-roll) - centreY));
		
		gc.setTransform(transform);
		gc.setBackground(skyTopColor); // Blank the background
		// The fills span from −canvasWidth to 2×canvasWidth so that the rotated sky and ground
		// still cover the canvas corners. In the transformed space the horizon sits at
		// canvasHeight/2, the boundary between the sky and ground gradients.
		gc.fillRectangle(-canvasWidth, -canvasHeight, 3*canvasWidth, canvasHeight+2);
		
		gc.setBackground(skyBottomColor);
		gc.setForeground(skyTopColor);
		gc.fillGradientRectangle(-canvasWidth, 0, 3*canvasWidth, canvasHeight/2, true);
		gc.setBackground(groundBottomColor);
		gc.setForeground(groundTopColor);
		gc.fillRectangle(-canvasWidth, canvasHeight-2, 3*canvasWidth, canvasHeight+2);
		gc.fillGradientRectangle(-canvasWidth, canvasHeight/2, 3*canvasWidth, canvasHeight/2, true);
		
		gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
		
		gc.setLineAttributes(new LineAttributes(1.5f, 2, 2, 1, null, 0.0f, 10.0f));
		// Todo: Clean up this code! (and graduation verticality)
		lineHeight = canvasHeight / 25;
		lineWidth = canvasWidth / 3;
		
		// Rung widths follow the step number: full lineWidth at ±4 and ±8, two thirds at ±2 and
		// ±6, and one third at odd steps.
		gc.drawLine(centreX - lineWidth / 2, centreY - 8*lineHeight, centreX + lineWidth / 2, centreY - 8*lineHeight);
		gc.drawLine(centreX - lineWidth / 6, centreY - 7*lineHeight, centreX + lineWidth / 6, centreY - 7*lineHeight);
		gc.drawLine(centreX - lineWidth / 3, centreY - 6*lineHeight, centreX + lineWidth / 3, centreY - 6*lineHeight);
		gc.drawLine(centreX - lineWidth / 6, centreY - 5*lineHeight, centreX + lineWidth / 6, centreY - 5*lineHeight);
		gc.drawLine(centreX - lineWidth / 2, centreY - 4*lineHeight, centreX + lineWidth / 2, centreY - 4*lineHeight);
		gc.drawLine(centreX - lineWidth / 6, centreY - 3*lineHeight, centreX + lineWidth / 6, centreY - 3*lineHeight);
		gc.drawLine(centreX - lineWidth / 3, centreY - 2*lineHeight, centreX + lineWidth / 3, centreY - 2*lineHeight);
		gc.drawLine(centreX - lineWidth / 6, centreY - 1*lineHeight, centreX + lineWidth / 6, centreY - 1*lineHeight);
		// Horizontal Line
		gc.drawLine(-canvasWidth, centreY, 2*canvasWidth, centreY);
		gc.drawLine(centreX - lineWidth / 6, centreY + 1*lineHeight, centreX + lineWidth / 6, centreY + 1*lineHeight);
		gc.drawLine(centreX - lineWidth / 3, centreY + 2*lineHeight, centreX + lineWidth / 3, centreY + 2*lineHeight);
		gc.drawLine(centreX - lineWidth / 6, centreY + 3*lineHeight, centreX + lineWidth / 6, centreY + 3*lineHeight);
		gc.drawLine(centreX - lineWidth / 2, centreY + 4*lineHeight, centreX + lineWidth / 2, centreY + 4*lineHeight);
		gc.drawLine(centreX - lineWidth / 6, centreY + 5*lineHeight, centreX + lineWidth / 6, centreY + 5*lineHeight);
		gc.drawLine(centreX - lineWidth / 3, centreY + 6*lineHeight, centreX + lineWidth / 3, centreY + 6*lineHeight);
		gc.drawLine(centreX - lineWidth / 6, centreY + 7*lineHeight, centreX + lineWidth / 6, centreY + 7*lineHeight);
		gc.drawLine(centreX - lineWidth / 2, centreY + 8*lineHeight, centreX + lineWidth / 2, centreY + 8*lineHeight);
		
		// The images sit 17 px left of and 5 px right of the long rungs, lifted 4 px above each
		// line.
		gc.drawImage(image20, centreX - lineWidth / 2 - 17, centreY - 8*lineHeight - 4);
		gc.drawImage(image20, centreX + lineWidth / 2 + 5, centreY - 8*lineHeight - 4);
		gc.drawImage(image10, centreX - lineWidth/2 - 17, centreY - 4*lineHeight - 4);
		gc.drawImage(image10, centreX + lineWidth / 2 + 5, centreY - 4*lineHeight - 4);
		gc.drawImage(image10, centreX - lineWidth/2 - 17, centreY + 4*lineHeight - 4);
		gc.drawImage(image10, centreX + lineWidth / 2 + 5, centreY + 4*lineHeight - 4);
		gc.drawImage(image20, centreX - lineWidth / 2 - 17, centreY + 8*lineHeight - 4);
		gc.drawImage(image20, centreX + lineWidth / 2 + 5, centreY + 8*lineHeight - 4);
		
		
		/* Draw center Aircraft */
		
		transform.setElements(1, 0, 0, 1, 0, 0);
		gc.setTransform(transform);
		
		gc.setForeground(display.getSystemColor(SWT.COLOR_YELLOW));
		gc.setLineWidth(2);
		// Wing lines run from ±lineWidth/2 to ±lineWidth/6, with a W-shaped dip one lineHeight
		// deep around the centre.
		gc.drawPolyline(new int [] {centreX - lineWidth / 2, centreY,
									centreX - lineWidth / 6, centreY,
									centreX - lineWidth / 12, centreY + lineHeight,
									centreX, centreY,
									centreX + lineWidth / 12, centreY + lineHeight,
									centreX + lineWidth / 6, centreY,
									centreX + lineWidth / 2, centreY});
		
		
		/* Print Rolling Numbers */
		gc.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
		gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
		gc.setFont(smallFont);
		
		// Yaw
		yawDegrees = yaw * 180 / Math.PI;
		// A single +360 maps negative headings into 0–360. For example, −90° becomes 270°.
		if(yawDegrees < 0) { //Change values to be 0-360
			yawDegrees = yawDegrees + 360;
		}
		yawDegreesRounded = (int) Math.round(yawDegrees);
		// A value such as 359.6 would round to 360. It is shown as 0, and yawDegrees becomes −0.4
		// so that the tape offset stays consistent.
		if (yawDegreesRounded == 360) {//Don't print 360
			yawDegrees = yawDegrees - 360;
			yawDegreesRounded = 0;
		}
		// The tape is anchored on the multiple of ten at or below the rounded heading, at 30 px
		// per 10°. For example, 47.3° gives 40, drawn 21 px left of centre.
		yawFirstNumber = yawDegreesRounded - yawDegreesRounded % 10;
		yawFirstPosition = (int) (centreX - 30 * (yawDegrees - yawFirstNumber) / 10);
		
		// Eleven labels cover ±50° around the anchor, wrapped back into 0–359.
		for(int i = -5; i < 6; i++) {
			int number = yawFirstNumber + i * 10;
			if (number >= 360) {
				number = number - 360;
			} else if (number < 0) {
				number = number + 360;
			}
			
			numberText = String.format("%03d", (number));
			
			// Adjust the alpha to make the indicator fade
			centreOffset = centreX - (yawFirstPosition + i*30);  //Distance from center of screen to number
			// Opacity falls with the square of the distance from centre. It is 237 at 30 px and 0
			// beyond about 113 px.
			gc.setAlpha(Math.max(255-centreOffset*centreOffset/50, 0));
			
			// Draw the text
			gc.drawText(numberText, yawFirstPosition + i*30 - gc.stringExtent(numberText).x / 2, 4, true);
		}
		
		// Speed
		speedInt = Math.round(speed);
		speedFirstNumber = speedInt - speedInt % 10;
		speedFirstPosition = (int) (centreY + 30.0 * (speed - speedFirstNumber) / 10.0);
		
		for(int i = -5; i < 6; i++) {
			int number = speedFirstNumber + i * 10;
			
			if (number >= 0) {
				// Adjust the alpha to make the indicator fade
				centreOffset = centreY - (speedFirstPosition - i*30);
				gc.setAlpha(Math.max(255-centreOffset*centreOffset/50, 0));
				
				numberText = Integer.toString(number);
				stringExtent = gc.stringExtent(numberText);
				
				// Draw the string (if insEnabled)
				if(main.deviceInformation.isINS()) {
					gc.drawText(numberText, 15 - stringExtent.x / 2, speedFirstPosition - i*30 - stringExtent.y / 2, true);
				}
			}
		}
		
		// Height
		heightInt = Math.round(height);
		// Same layout as the speed tape but at 20 px from the right edge. Negative heights are not
		// skipped.
		heightFirstNumber = heightInt - heightInt % 10;
		heightFirstPosition = (int) (centreY + 30.0 * (height - heightFirstNumber) / 10.0);

		for(int i = -5; i < 6; i++) {
			int number = heightFirstNumber + i * 10;
			
			// Adjust the alpha to make the indicator fade
			centreOffset = centreY - (heightFirstPosition - i*30);
			gc.setAlpha(Math.max(255-centreOffset*centreOffset/50, 0));
			
			numberText = Integer.toString(number);
			stringExtent = gc.stringExtent(numberText);
			// Draw the string (if insEnabled)
			if(main.deviceInformation.isINS()) {
				gc.drawText(numberText, canvasWidth - 20 - stringExtent.x / 2, heightFirstPosition - i*30 - stringExtent.y / 2, true);
			}
		}
		
		
		/* Draw Yaw/Speed/Height Current Values */
		gc.setAlpha(255);
		gc.setFont(largeFont);
		
		// Yaw
		numberText = String.format("%03d\u00B0", yawDegreesRounded);
		stringExtent = gc.stringExtent(numberText);
		
		// The box starts at y = −5 and is 5 px taller, hiding its top rounded corners above the
		// canvas.
		gc.fillRoundRectangle(centreX - (stringExtent.x + 2 * TEXT_INDICATOR_HORIZONTAL_MARGIN)/2, -5, 
				stringExtent.x + 2 * TEXT_INDICATOR_HORIZONTAL_MARGIN, 
				5 + stringExtent.y + 2*TEXT_INDICATOR_VERTICAL_MARGIN, 
				TEXT_INDICATOR_RECTANGLE_ROUNDING, TEXT_INDICATOR_RECTANGLE_ROUNDING);
		
		gc.drawText(numberText, centreX - stringExtent.x / 2, 2);
		
		// Speed and Height (if insEnabled)
		if(main.deviceInformation.isINS()) {
			// Speed
			numberText = String.format("%d m/s", speedInt);
			stringExtent = gc.stringExtent(numberText);
			
			// Starting at x = −5 pushes the left rounded corners off-screen.
			gc.fillRoundRectangle(-5, centreY - (stringExtent.y / 2 + 2), TEXT_INDICATOR_HORIZONTAL_MARGIN + stringExtent.x + 2 * TEXT_INDICATOR_HORIZONTAL_MARGIN, 
					stringExtent.y + 2 * TEXT_INDICATOR_VERTICAL_MARGIN, TEXT_INDICATOR_RECTANGLE_ROUNDING, TEXT_INDICATOR_RECTANGLE_ROUNDING);
			
			gc.drawText(numberText, TEXT_INDICATOR_HORIZONTAL_MARGIN, centreY - stringExtent.y / 2, true);
			
			// Height
			numberText = String.format("%d m", heightInt);
			stringExtent = gc.stringExtent(numberText);
			
			// The width is one margin wider than the space left to the right edge, so the right
			// corners fall off-screen.
			gc.fillRoundRectangle(canvasWidth - (stringExtent.x + 2 * TEXT_INDICATOR_HORIZONTAL_MARGIN), centreY - (stringExtent.y / 2 + 2),
						TEXT_INDICATOR_HORIZONTAL_MARGIN + stringExtent.x + 2 * TEXT_INDICATOR_HORIZONTAL_MARGIN, 
						stringExtent.y + 2 * TEXT_INDICATOR_VERTICAL_MARGIN, TEXT_INDICATOR_RECTANGLE_ROUNDING, TEXT_INDICATOR_RECTANGLE_ROUNDING);
			
			gc.drawText(numberText, canvasWidth - (stringExtent.x + TEXT_INDICATOR_HORIZONTAL_MARGIN), centreY - stringExtent.y / 2, true);
		}

		// The transform is created on every paint, so it is released here.
		transform.dispose();
	}
}
