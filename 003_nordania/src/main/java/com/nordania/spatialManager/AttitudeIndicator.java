/*
 * Draws a flight attitude display on an SWT canvas: a horizon scene rolled and shifted by the
 * aircraft's roll and pitch, a small heading compass in the lower-left corner, and fixed overlay
 * scales with readouts for heading, speed and height. setState stores the five values and the
 * colour mode, then forces an immediate repaint. paintControl reads those fields and redraws the
 * whole widget on every paint. The colours, fonts and images are created once in the constructor
 * and freed by the dispose listener, so any new resource must be added in both places.
 */
package com.nordania.spatialManager;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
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
	/**
	 * Roll, pitch and yaw are in radians; paintControl turns them into degrees for rotation and
	 * display.
	 */
	private float roll = 0.0f;
	private float pitch = 0.0f;
	private float yaw = 0.0f;
	private float speed = 0.0f;
	private float height = 0.0f;
	
	private Color skyTopColor;
	private Color skyBottomColor;
	private Color groundTopColor;
	private Color groundBottomColor;
	
	/**
	 * Full-colour palette; setState copies either this set or the grayscale set below into the
	 * four active colour fields.
	 */
	private Color skyTopColorC;
	private Color skyBottomColorC;
	private Color groundTopColorC;
	private Color groundBottomColorC;
	
	private Color skyTopColorG;
	private Color skyBottomColorG;
	private Color groundTopColorG;
	private Color groundBottomColorG;
	
	private Color salmon;
	
	private Font smallFont;
	private Font largeFont;
	private Font northFont;
	
	private Image image10;
	private Image image20;
	
	/**
	 * Sets the compass position and size: its centre sits this far in from the left and bottom
	 * edges, its disc radius is 0.7 of it and the north font size derives from it.
	 */
	private float circleRadius = 30f;
	
	public AttitudeIndicator(Composite parent, int style) {
		
		// Double buffering is always added to the caller's style, so each full repaint is composed
		// off-screen and does not flicker.
		super(parent, style | SWT.DOUBLE_BUFFERED);
		
		display = this.getDisplay();
		
		//Colour scheme
		skyTopColorC =  new Color(display, 0, 191, 255);
		skyBottomColorC = new Color(display, 0, 0, 255);
		groundTopColorC = new Color(display, 110, 60, 20);
		groundBottomColorC = new Color(display, 220, 100, 10);
		//Grayscale
		skyTopColorG = new Color(display, 148, 148, 148);
		skyBottomColorG = new Color(display, 85, 85, 85);
		groundTopColorG = new Color(display, 63, 63, 63);
		groundBottomColorG = new Color(display, 110, 110, 110);
		//Salmon
		salmon = new Color(display, 255, 150, 150);
		//Colour selection
		skyBottomColor = skyBottomColorG;
		skyTopColor = skyTopColorG;
		groundBottomColor = groundBottomColorG;
		groundTopColor = groundTopColorG;
		
		
		
		//Font selection
		if(System.getProperty("os.name").startsWith("Mac")) {
			smallFont = new Font(display, "Sans Serif", 10, SWT.BOLD);
			largeFont = new Font(display, "Sans Serif", 14, SWT.BOLD);
		} else {
			smallFont = new Font(display, "Sans Serif", 8, SWT.BOLD);
			largeFont = new Font(display, "Sans Serif", 12, SWT.BOLD);
		}
		// 30/4 = 7.5, truncated to a 7-point font.
		northFont = new Font(display, new FontData("default", (int)(circleRadius/4), SWT.BOLD));
		
		image10 = loadImage(display, "/com/nordania/images/10.png");
		image20 = loadImage(display, "/com/nordania/images/20.png");
		
		// Routes widget disposal to the private method that frees every resource created above.
		addDisposeListener(new DisposeListener() {
			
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
	 * Both the values and the colour mode are replaced on each call, so callers must pass the
	 * grayscale flag every time.
	 */
	public void setState(float roll, float pitch, float yaw, float speed, float height, boolean grayscale) {
		
		this.roll = roll;
		this.pitch = pitch;
		this.yaw = yaw;
		this.speed = speed;
		this.height = height;
		
		if (grayscale) {
			skyBottomColor = skyBottomColorG;
			skyTopColor = skyTopColorG;
			groundBottomColor = groundBottomColorG;
			groundTopColor = groundTopColorG;
		} else {
			skyBottomColor = skyBottomColorC;
			skyTopColor = skyTopColorC;
			groundBottomColor = groundBottomColorC;
			groundTopColor = groundTopColorC;
		}
		
		// redraw only queues a paint; update then processes it at once, so the new state is drawn
		// before this method returns.
		this.redraw();
		this.update();
		
	}
	
	/**
	 * Frees all eight palette colours, whichever set is active, plus the three fonts, salmon and
	 * both images. System colours used in painting belong to the Display and are not disposed
	 * here.
	 */
	private void widgetDisposed(DisposeEvent e) {
		
		//Colour scheme
		skyTopColorG.dispose();
		skyBottomColorG.dispose();
		groundTopColorG.dispose();
		groundBottomColorG.dispose();
		skyTopColorC.dispose();
		skyBottomColorC.dispose();
		groundTopColorC.dispose();
		groundBottomColorC.dispose();
		
		smallFont.dispose();
		largeFont.dispose();
		northFont.dispose();
		
		salmon.dispose();
		
		image10.dispose();
		image20.dispose();
		
	}
	
	/**
	 * Looks the path up on Main's class resources and always closes the stream afterwards; an
	 * IOException during close is ignored.
	 */
	private static Image loadImage(Display display, String path) {
		
		InputStream stream = Main.class.getResourceAsStream(path);
		try {
			return new Image(display, stream);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ex) {
				}
			}
		}
		
	}
	
	/**
	 * Turns pitch in radians into a vertical pixel shift, clamped to ±π/4. Example: 0.1 rad gives
	 * 18.3 px, and any pitch beyond 0.785 rad gives about 143.7 px.
	 */
	private double scalePitch(double pitch) {
		
		if (pitch > (Math.PI/4)) {
			pitch = (Math.PI/4);
		} else if (pitch < -(Math.PI/4)) {
			pitch = -(Math.PI/4);
		}
		return 183.0 * pitch;
		
	}
	
	private void paintControl(PaintEvent e) {
		
		GC gc = e.gc;
		gc.setAntialias(SWT.ON);
		gc.setTextAntialias(SWT.ON);
		
		int canvasWidth = this.getClientArea().width;
		int canvasHeight = this.getClientArea().height;
		int centreX = canvasWidth/2;
		int centreY = canvasHeight/2;
		
		// Reused for the three layers: the rotated horizon, the compass, then identity for the
		// HUD. It is disposed at the end of the method.
		Transform transform = new Transform(display);
		
		//---Cockpit graphics
		//Create transform representing current aircraft attitude
		transform.translate(centreX, centreY);
		transform.rotate((float)(-roll*180.0f/Math.PI));
		transform.translate((float)(-centreX), (float)(scalePitch(pitch) - centreY));
		gc.setTransform(transform);
		//Paint background
		gc.setBackground(skyTopColor);
		// Sky and ground span three canvas widths and extend a canvas height beyond each edge, so
		// the rotated and shifted scene still fills the corners.
		gc.fillRectangle(-canvasWidth, -canvasHeight, 3*canvasWidth, canvasHeight + 0);
		gc.setBackground(skyBottomColor);
		gc.setForeground(skyTopColor);
		gc.fillGradientRectangle(-canvasWidth, 0, 3*canvasWidth, canvasHeight/2, true);
		gc.setBackground(groundBottomColor);
		gc.setForeground(groundTopColor);
		gc.fillRectangle(-canvasWidth, canvasHeight - 2, 3*canvasWidth, canvasHeight + 0);
		gc.fillGradientRectangle(-canvasWidth, canvasHeight/2, 3*canvasWidth, canvasHeight/2, true);
		
		gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
		gc.setLineAttributes(new LineAttributes(1.5f, SWT.CAP_ROUND, SWT.JOIN_ROUND, SWT.LINE_SOLID, null, 0.0f, 10.0f));
		
		// Ladder rungs are 25ths of the height apart. Half-lengths of lineWidth/2, /3 and /6 give
		// full, two-thirds and one-third rungs.
		int lineWidth = canvasWidth/3;
		int lineSpacing = canvasHeight/25;
		//Horizon markings
		gc.drawLine(centreX - (lineWidth)/2, centreY - 8*lineSpacing, centreX + (lineWidth)/2, centreY - 8*lineSpacing);
		gc.drawLine(centreX - (lineWidth)/6, centreY - 7*lineSpacing, centreX + (lineWidth)/6, centreY - 7*lineSpacing);
		gc.drawLine(centreX - (lineWidth)/3, centreY - 6*lineSpacing, centreX + (lineWidth)/3, centreY - 6*lineSpacing);
		gc.drawLine(centreX - (lineWidth)/6, centreY - 5*lineSpacing, centreX + (lineWidth)/6, centreY - 5*lineSpacing);
		gc.drawLine(centreX - (lineWidth)/2, centreY - 4*lineSpacing, centreX + (lineWidth)/2, centreY - 4*lineSpacing);
		gc.drawLine(centreX - (lineWidth)/6, centreY - 3*lineSpacing, centreX + (lineWidth)/6, centreY - 3*lineSpacing);
		gc.drawLine(centreX - (lineWidth)/3, centreY - 2*lineSpacing, centreX + (lineWidth)/3, centreY - 2*lineSpacing);
		gc.drawLine(centreX - (lineWidth)/6, centreY - 1*lineSpacing, centreX + (lineWidth)/6, centreY - 1*lineSpacing);
		// The horizon line runs well past both edges so it stays unbroken when rolled.
		gc.drawLine(-canvasWidth, centreY, 2*canvasWidth, centreY);
		gc.drawLine(centreX - (lineWidth)/6, centreY + 1*lineSpacing, centreX + (lineWidth)/6, centreY + 1*lineSpacing);
		gc.drawLine(centreX - (lineWidth)/3, centreY + 2*lineSpacing, centreX + (lineWidth)/3, centreY + 2*lineSpacing);
		gc.drawLine(centreX - (lineWidth)/6, centreY + 3*lineSpacing, centreX + (lineWidth)/6, centreY + 3*lineSpacing);
		gc.drawLine(centreX - (lineWidth)/2, centreY + 4*lineSpacing, centreX + (lineWidth)/2, centreY + 4*lineSpacing);
		gc.drawLine(centreX - (lineWidth)/6, centreY + 5*lineSpacing, centreX + (lineWidth)/6, centreY + 5*lineSpacing);
		gc.drawLine(centreX - (lineWidth)/3, centreY + 6*lineSpacing, centreX + (lineWidth)/3, centreY + 6*lineSpacing);
		gc.drawLine(centreX - (lineWidth)/6, centreY + 7*lineSpacing, centreX + (lineWidth)/6, centreY + 7*lineSpacing);
		gc.drawLine(centreX - (lineWidth)/2, centreY + 8*lineSpacing, centreX + (lineWidth)/2, centreY + 8*lineSpacing);
		
		//20 chevrons (upper)
		gc.drawImage(image20, centreX - (lineWidth)/2 - 17, centreY - 8*lineSpacing - 4);
		gc.drawImage(image20, centreX + (lineWidth)/2 + 5, centreY - 8*lineSpacing - 4);
		
		//10 chevrons
		gc.drawImage(image10, centreX - (lineWidth)/2 - 17, centreY - 4*lineSpacing - 4);
		gc.drawImage(image10, centreX + (lineWidth)/2 + 5, centreY - 4*lineSpacing - 4);
		gc.drawImage(image10, centreX - (lineWidth)/2 - 17, centreY + 4*lineSpacing - 4);
		gc.drawImage(image10, centreX + (lineWidth)/2 + 5, centreY + 4*lineSpacing - 4);
		
		//20 chevrons (lower)
		gc.drawImage(image20, centreX - (lineWidth)/2 - 17, centreY + 8*lineSpacing - 4);
		gc.drawImage(image20, centreX + (lineWidth)/2 + 5, centreY + 8*lineSpacing - 4);
		
		//---Compass
		transform.setElements(1, 0, 0, 1, 0, 0);
		gc.setTransform(transform);
		transform.translate(circleRadius, canvasHeight - circleRadius);
		gc.setTransform(transform);
		
		//Draw background circle
		gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
		gc.fillOval(-(int)(0.7f*circleRadius), -(int)(0.7f*circleRadius), (int)(1.4f*circleRadius), (int)(1.4f*circleRadius));
		gc.drawOval(-(int)(0.7f*circleRadius), -(int)(0.7f*circleRadius), (int)(1.4f*circleRadius), (int)(1.4f*circleRadius));
		
		//Draw north pointer
		gc.setLineWidth(1);
		// The x coordinates stay 0, so this is a vertical line from the centre up to the rim. It
		// is drawn before the yaw rotation and so stays fixed.
		int[] points = new int[4];
		points[1] = (int)(-circleRadius*0.0f);
		points[3] = (int)(-circleRadius*0.7f);
		gc.drawPolyline(points);
		
		// The rotation applies to the needle and the "N" drawn after it, so both turn by minus
		// yaw.
		transform.rotate((float)(-yaw*180.0f/Math.PI));
		gc.setTransform(transform);
		
		gc.setBackground(display.getSystemColor(SWT.COLOR_RED));
		// The upward needle is split into a red left half and a salmon right half; the downward
		// one into black and gray halves.
		gc.fillPolygon(new int[] { (int)(-circleRadius*0.0f), (int)(-circleRadius*0.65f), (int)(-circleRadius*0.2f),
				(int)(-circleRadius*0.0f), (int)(circleRadius*0.0f), (int)(-circleRadius*0.1f), (int)(circleRadius*0.2f),
				(int)(-circleRadius*0.0f) });
		gc.setBackground(salmon);
		gc.fillPolygon(new int[] { (int)(-circleRadius*0.0f), (int)(-circleRadius*0.65f), (int)(circleRadius*0.0f), 
				(int)(-circleRadius*0.1f), (int)(circleRadius*0.2f), (int)(-circleRadius*0.0f) });
		gc.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
		gc.fillPolygon(new int[] { (int)(-circleRadius*0.0f), (int)(circleRadius*0.65f), (int)(-circleRadius*0.2f),
				(int)(-circleRadius*0.0f), (int)(circleRadius*0.0f), (int)(circleRadius*0.1f), (int)(circleRadius*0.2f),
				(int)(-circleRadius*0.0f) });
		gc.setBackground(display.getSystemColor(SWT.COLOR_GRAY));
		gc.fillPolygon(new int[] { (int)(-circleRadius*0.0f), (int)(circleRadius*0.65f), (int)(circleRadius*0.0f),
				(int)(circleRadius*0.1f), (int)(circleRadius*0.2f), (int)(-circleRadius*0.0f) });
		
		gc.setFont(northFont);
		// Centred on x = 0 and placed just beyond the needle tip at 0.9 of circleRadius, so the
		// letter rotates with the needle.
		gc.drawText("N", -gc.getCharWidth('N')/2, (int)(-circleRadius*0.9f-gc.getCharWidth('N')*0.7f), SWT.DRAW_TRANSPARENT);
		
		//---HUD graphics
		transform.setElements(1, 0f, 0f, 1, 0, 0);
		gc.setTransform(transform);
		//Aircraft outline
		gc.setForeground(display.getSystemColor(SWT.COLOR_YELLOW));
		gc.setLineWidth(2);
		gc.drawPolyline(new int[] { centreX - (lineWidth)/2, centreY, centreX - (lineWidth)/6, centreY,
				centreX - (lineWidth)/12, centreY + lineSpacing, centreX, centreY, centreX + (lineWidth)/12,
				centreY + lineSpacing, centreX + (lineWidth)/6, centreY, centreX + (lineWidth)/2, centreY });
		
		//---Yaw, speed and height number scales
		gc.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
		gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
		gc.setFont(smallFont);
		
		// Heading is wrapped into [0, 360). Example: yaw -0.1 rad is -5.73°, which becomes 354.27°
		// and rounds to 354.
		double yawDegrees = yaw*180.0f/Math.PI;
		if (yawDegrees < 0) {
			yawDegrees = 360 + yawDegrees;
		}
		int yawDegreesRounded = (int)Math.round(yawDegrees);
		// A value such as 359.6° rounds to 360. It is shifted to -0.4° and 0 so the label and tape
		// read 000 instead of 360.
		if (yawDegreesRounded == 360) {
			yawDegrees = yawDegrees - 360;
			yawDegreesRounded = 0;
		}
		// Labels are 10° apart and 30 px apart. Example: 354.27° gives first label 350, placed at
		// centreX - 30*4.27/10, about centreX - 12, so the centre tracks the exact heading.
		int yawFirstNumber = yawDegreesRounded - (yawDegreesRounded % 10);
		int yawFirstPosition = (int)(centreX - 30*(yawDegrees - yawFirstNumber)/10);
		for (int i = -5; i < 6; i++) {
			int number = yawFirstNumber + 10*i;
			if (number >= 360) {
				number = number - 360;
			} else if(number < 0) {
				number = number + 360;
			}
			String numberText;
			if (number < 10) {
				numberText = new String("00" + number);
			} else if (number < 100) {
				numberText = new String("0" + number);
			} else {
				numberText = Integer.toString(number);
			}
			int centreOffset = centreX - (yawFirstPosition + i*30);
			// Labels fade with squared distance from the centre. An offset of 0 gives alpha 255,
			// 90 px gives 255 - 162 = 93, and about 113 px or more gives 0.
			gc.setAlpha(Math.max(255-centreOffset*centreOffset/50, 0));
			gc.drawText(numberText, yawFirstPosition + 30*i - gc.stringExtent(numberText).x/2, 4, true);
		}
		
		int speedInt = Math.round(speed);
		int speedFirstNumber = speedInt - (speedInt % 10);
		// Same 10-units-per-30-px tape, vertical. Higher numbers sit higher because positions use
		// minus i*30. Example: speed 47.6 rounds to 48, first label 40, placed at centreY + 22.
		int speedFirstPosition = (int)(centreY + 30.0*(speed-speedFirstNumber)/10);
		Point stringExtent;
		for (int i = -5; i < 6; i++) {
			int number = speedFirstNumber + 10*i;
			// Negative speeds are not labelled; the height tape below has no such check and shows
			// negative labels.
			if (number >= 0) {
				int centreOffset = centreY - (speedFirstPosition - i*30);
				gc.setAlpha(Math.max(255-centreOffset*centreOffset/50, 0));
				String numberText = Integer.toString(number);
				stringExtent = gc.stringExtent(numberText);
				gc.drawText(numberText, 15 - stringExtent.x/2, speedFirstPosition - i*30 - stringExtent.y/2, true);
			}
		}
		
		int heightInt = Math.round(height);
		int heightFirstNumber = heightInt - (heightInt % 10);
		int heightFirstPosition = (int)(centreY + 30.0*(height - heightFirstNumber)/10);
		for (int i = -5; i < 6; i++) {
			int number = heightFirstNumber + 10*i;
			int centreOffset = centreY - (heightFirstPosition - i*30);
			gc.setAlpha(Math.max(255-centreOffset*centreOffset/50, 0));
			String numberText = Integer.toString(number);
			stringExtent = gc.stringExtent(numberText);
			gc.drawText(numberText, canvasWidth - 20 - stringExtent.x/2, heightFirstPosition - i*30 - stringExtent.y/2, true);
		}
		
		//---Current values readout display
		gc.setAlpha(255);
		gc.setFont(largeFont);
		
		//Rounded rectangle with yaw text
		String yawText;
		// A NaN yaw shows dashes; otherwise the rounded heading is zero-padded to three digits.
		if (Double.isNaN(yaw)) {
			yawText = new String("-----");
		} else if (yawDegreesRounded < 10) {
			yawText = new String("00" + yawDegreesRounded + "\u00b0");
		} else if (yawDegreesRounded < 100) {
			yawText = new String("0" + yawDegreesRounded + "\u00b0");
		} else {
			yawText = new String(yawDegreesRounded + "\u00b0");
		}
		stringExtent = gc.stringExtent(yawText);
		// The box starts at y = -5 so its top rounded corners lie off-screen.
		gc.fillRoundRectangle(centreX - stringExtent.x/2 - 10, -5, stringExtent.x + 20, 30, 10, 10);
		gc.drawText(yawText, centreX - stringExtent.x/2, 2);
		
		//Rounded rectangle with speed text
		String numberText = Integer.toString(speedInt) + "m/s";
		stringExtent = gc.stringExtent(numberText);
		// Starts at x = -5 so the left corners are hidden against the edge.
		gc.fillRoundRectangle(-5, centreY - 13, stringExtent.x + 30, 26, 10, 10);
		gc.drawText(numberText, 10, centreY - stringExtent.y/2, true);
		
		//Rounded rectangle with height text
		numberText = Integer.toString(heightInt) + "m";
		stringExtent = gc.stringExtent(numberText);
		// Its right edge lands at canvasWidth + 5, hiding the right corners just as the speed box
		// hides its left ones.
		gc.fillRoundRectangle(canvasWidth - (stringExtent.x + 30) + 5, centreY - 13, stringExtent.x + 30, 26, 10, 10);
		gc.drawText(numberText, canvasWidth - 10 - stringExtent.x, centreY - stringExtent.y/2, true);
		
		// A Transform holds a native resource and is created on each paint, so it is freed here.
		transform.dispose();
		
	}
	
}
