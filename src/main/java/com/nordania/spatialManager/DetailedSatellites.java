package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket31;
import com.nordania.anPackets.ANPacket31.Satellite;
import com.nordania.anPackets.ANPacketDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Creates sky plot, table and signal to noise ratio (SNR) vs pseudo random
 *  number (PRN) graphic windows.
 */
public class DetailedSatellites extends SelectionAdapter {
	
	// colours
	private Color COLOUR_GPS;
	private Color COLOUR_GLONASS;
	private Color COLOUR_BEIDOU;
	private Color COLOUR_GALILEO;
	private Color COLOUR_SBAS;
	private Color COLOUR_OMNISTAR;
	private Color COLOUR_OUTLINE;
	
	/**
	 * Open satellite window when button is clicked
	 */
	public void widgetSelected(SelectionEvent e) {
		open();
	}
	
	
	// GUI components
	private Shell shell = null;
	
	// Objects
	private Main main;
	private Runnable timer;
	private Table table;
	private TabFolder tabFolder;
	
	// Variables
	private ArrayList<Satellite> satellites;
	
	private Canvas canvasSkyPlot;
	private Canvas canvasGraph;
	
	private Font tahoma16;
	private Font tahoma12;
	
	/**
	 * Initialize DetailedSatellites
	 * @param main	spatialManager Main object.
	 */
	public DetailedSatellites(Main main)
	{
		this.main = main;
	}
	
	/**
	 * Draws DetailedSatellites graphic user interface to the screen.
	 */
	public void open() {
		// check if DetailedSatellites has already been opened
		if(shell == null){
			createContents();
			shell.open();
			shell.layout();
		}	
		else	
			shell.open();
	}
	
	/**
	 * Updates detailed satellites information which is used to populate the 
	 * DetailedSatellites GUI.
	 * @param packet	a detailed satellites packet.
	 */
	public void update(final ANPacket packet){
		if(shell == null) return;
		
		// Widgets may only be touched on the display thread, so the work is queued there. The
		// shell may be disposed before the queued runnable runs, hence the second null check
		// inside.
		main.display.asyncExec(new Runnable() {
			public void run() {
				
				if(shell == null) return;
				
				// decode packet
				ANPacket31 anPacket31 = new ANPacket31(packet);
				
				// load information
				satellites = new ArrayList<Satellite>(Arrays.asList(anPacket31.satellites));
				
				// sort satellites
				Collections.sort(satellites, new Comparator<Satellite>() {
					@Override
					public int compare(Satellite s1, Satellite s2) {         
						// compare by system
						Integer s1System = new Integer(s1.navigationSystem);
						Integer s2System = new Integer(s2.navigationSystem);
						int compare = s1System.compareTo(s2System);
						if(compare != 0)
							return compare;
						
						// otherwise, compare by PRN
						Integer s1PNR = new Integer(s1.prn);
						Integer s2PNR = new Integer(s2.prn);
						return s1PNR.compareTo(s2PNR);
					}
				});
				
				// update table
				updateTable();
				
				// redraw canvases
				canvasSkyPlot.redraw();				
				canvasGraph.redraw();				
			}
		});
		
	}
	
	/**
	 * Creates the DetailedSatellites graphic user interface.
	 */
	protected void createContents() {
		// create shell
		shell = new Shell(main.shell, SWT.SHELL_TRIM);
		shell.setMinimumSize(new Point(720, 600));
		shell.setSize(900, 750);
		shell.setText(main.messages.getString("satellites"));
		Window.setShellIcon(shell, "/com/nordania/images/an_icon.png");
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				// disable timer
				main.display.timerExec(-1, timer);
				
				// release graphics resources created with the window
				COLOUR_BEIDOU.dispose();
				COLOUR_GALILEO.dispose();
				COLOUR_OUTLINE.dispose();
				tahoma16.dispose();
				tahoma12.dispose();
				
				// close shell
				shell.dispose();
				// Cleared so open() rebuilds the window and update() ignores packets while it is
				// closed.
				shell = null;
			}
		});
		
		// initialize color constants
		COLOUR_GPS = main.display.getSystemColor(SWT.COLOR_DARK_BLUE);
		COLOUR_GLONASS = main.display.getSystemColor(SWT.COLOR_DARK_RED);	
		COLOUR_BEIDOU = new Color(main.display, 118, 33, 204);
		COLOUR_GALILEO = new Color(main.display, 204, 164, 33);
		COLOUR_SBAS = main.display.getSystemColor(SWT.COLOR_DARK_GREEN);
		COLOUR_OMNISTAR = main.display.getSystemColor(SWT.COLOR_BLUE);
		COLOUR_OUTLINE = new Color(main.display, 245, 135, 243);
		
		// populate shell
		shell.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		////////////////////////////////////////////////////////////
		// tabFolder
		////////////////////////////////////////////////////////////
		tabFolder = new TabFolder(shell, 0);
		
		tahoma16 = new Font(main.display, "Tahoma", 16, SWT.BOLD);
		tahoma12 = new Font(main.display, "Tahoma", 12, SWT.BOLD);
		
		////////////////////////////////////////////////////////////
		// tabItemSkyPlot
		////////////////////////////////////////////////////////////
		TabItem tabItemSkyPlot = new TabItem(tabFolder, 0);
		tabItemSkyPlot.setText("Sky Plot");		
		
		// canvas
		canvasSkyPlot = new Canvas(tabFolder, SWT.DOUBLE_BUFFERED);
		tabItemSkyPlot.setControl(canvasSkyPlot);
		canvasSkyPlot.setLayout(new FillLayout(SWT.HORIZONTAL));	
		canvasSkyPlot.addPaintListener(new SkyPlotPaintListener());
		
		////////////////////////////////////////////////////////////
		// tabItemTable
		////////////////////////////////////////////////////////////
		TabItem tabItemTable = new TabItem(tabFolder, 0);
		tabItemTable.setText("Table");
		
		// group containing the table
		Group grpState = new Group(tabFolder, 0);
		GridLayout gl_grpState = new GridLayout(1, false);
		gl_grpState.marginHeight = 10;
		gl_grpState.marginWidth = 10;
		gl_grpState.horizontalSpacing = 10;
		grpState.setLayout(gl_grpState);
		grpState.setLayoutData(new GridData(SWT.FILL, 0, true, true, 1, 1));
		
		table = new Table(grpState, SWT.BORDER);	
		tabItemTable.setControl(grpState);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, 0, true, true, 1, 1));
		table.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				int tableWidth = table.getClientArea().width;
		        // Below 660 the columns keep their minimum widths and the table scrolls
		        // horizontally instead.
		        if (tableWidth<660) tableWidth = 660;
		    
		        // scale all columns to proper size
		        table.getColumn(0).setWidth(tableWidth-5*tableWidth/6-2);
		        table.getColumn(1).setWidth(tableWidth/6-2);
		    	table.getColumn(2).setWidth(tableWidth/6-2);
		    	table.getColumn(3).setWidth(tableWidth/6-2);
		        table.getColumn(4).setWidth(tableWidth/6-2);
		        table.getColumn(5).setWidth(tableWidth/6-2);
			}
		});

		// create table columns
		TableColumn tblclmnSystem = new TableColumn(table, SWT.LEFT);
		tblclmnSystem.setText(main.messages.getString("satellite_system"));
		TableColumn  tblclmnNumber = new TableColumn(table, SWT.NONE);
		tblclmnNumber.setText(main.messages.getString("satellite_prn"));
		TableColumn tblclmnLetter = new TableColumn(table, SWT.NONE);
		tblclmnLetter.setText(main.messages.getString("satellite_frequency"));
		TableColumn  tblclmnElevation = new TableColumn(table, SWT.NONE);
		tblclmnElevation.setText(main.messages.getString("satellite_elevation"));
		TableColumn tblclmnAzimuth = new TableColumn(table, SWT.NONE);
		tblclmnAzimuth.setText(main.messages.getString("satellite_azimuth"));
		TableColumn tblclmnSnrL1 = new TableColumn(table, SWT.NONE);
		tblclmnSnrL1.setText(main.messages.getString("satellite_snr"));
		
		////////////////////////////////////////////////////////////
		// tabItemGraph
		////////////////////////////////////////////////////////////
		TabItem tabItemGraph = new TabItem(tabFolder, 0);
		tabItemGraph.setText("Graph");
		
		// canvas
		canvasGraph = new Canvas(tabFolder, SWT.DOUBLE_BUFFERED);
		tabItemGraph.setControl(canvasGraph);
		canvasGraph.setLayout(new FillLayout(SWT.HORIZONTAL));	
		canvasGraph.addPaintListener(new GraphPaintListener());

		// create table items
		for(int i = 0; i < 32; i++)
			new TableItem(table, SWT.NONE);
	
		////////////////////////////////////////////////////////////
		// timer
		////////////////////////////////////////////////////////////
		// timer to request satellite information
		timer = new Runnable() {
		    public void run() {
		    	// send request for detailed satellites packet (ID 31)
				ANPacket packet = new ANPacket(1, 1);
				packet.data[0] = 31;
				
				// write packet
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				
				// create timer		
				main.display.timerExec(1000, this);
		    }
		};
		// Sends the first request now. Each run then reschedules itself 1000 ms later until the
		// shell is disposed.
		timer.run();
	}
	
	
	// private methods
	/**
	 * Updates DetailedSatellites GUI table.
	 */
	private void updateTable()
	{
		// clear table
		for(int i = 0; i < 32; i++)
			for(int j = 0; j < 6; j++)
				table.getItem(i).setText(j,"");
		
				
		// update table items		
		for (int i = 0; i < satellites.size() && i < 32; i++) {
			table.getItem(i).setText(0, satellites.get(i).navigationSystemString());
			table.getItem(i).setText(1, Integer.toString(satellites.get(i).prn));
			table.getItem(i).setText(2, satellites.get(i).frequenciesString());
			table.getItem(i).setText(3, Integer.toString(satellites.get(i).elevation));
			table.getItem(i).setText(4, Integer.toString(satellites.get(i).azimuth));
			table.getItem(i).setText(5, Integer.toString(satellites.get(i).snr));
		}
	}
	

	
	/**
	 * Sets up the Sky Plot visualization by drawing in rings,
	 * radial lines, legend, and labels.
	 *
	 */
	private class SkyPlotPaintListener implements PaintListener
	{
		public void paintControl(PaintEvent e) {		
			
			// setup gc
			e.gc.setBackground(main.display.getSystemColor(SWT.COLOR_WHITE));
			e.gc.setAntialias(SWT.ON);
			e.gc.setTextAntialias(SWT.ON);
			e.gc.setLineWidth(3);
			e.gc.setFont(tahoma16);
			
			// calculate dimensions
			Rectangle r = tabFolder.getClientArea();
			
			// size sky plot depending on canvas
			int length = (int)(0.75*r.width < r.height ? 0.75*r.width : r.height);
			
			
			// sky plot circle distances
			double circleRadius = length/8;
			double circleRadiusDifference = length/8;
			
			//draw center on point 0,0
			Transform tr = new Transform(main.display);
			tr.translate(length/2, length/2);
			e.gc.setTransform(tr);
			
			// draw circles
			e.gc.drawOval((int)(-3*circleRadius), (int)(-3*circleRadius), (int)(6*circleRadius), (int)(6*circleRadius));
			e.gc.drawOval((int)(-2*circleRadius), (int)(-2*circleRadius), (int)(4*circleRadius), (int)(4*circleRadius));
			e.gc.drawOval((int)(-circleRadius), (int)(-circleRadius), (int)(2*circleRadius), (int)(2*circleRadius));
			
			// save transform
			float satelliteImageTransform[] = new float[6];
			
			// draw radial lines		
			for(int i = 0; i < 6; i++)
			{
				// Save the centred transform so this rotation does not accumulate into the next
				// line.
				tr.getElements(satelliteImageTransform);
				// Each line spans both sides of the centre, so 6 lines at 30 degree steps give 12
				// spokes.
				tr.rotate(30*i);
				e.gc.setTransform(tr);
				e.gc.drawLine((int)(-circleRadius*3),0,(int)(circleRadius*3),0);
				tr.setElements(satelliteImageTransform[0],satelliteImageTransform[1],satelliteImageTransform[2],
						satelliteImageTransform[3],satelliteImageTransform[4],satelliteImageTransform[5]);
				e.gc.setTransform(tr);	
			}
			
			// draw ring labels
			drawCentredString(e, "30", 0, -2*circleRadius);
			drawCentredString(e, "60", 0, -circleRadius);
			
			// draw labels
			double offset = 30;
			for(int i = 0; i < 12; i++)
			{
				// rotate, move, rotate back
				tr.getElements(satelliteImageTransform);
				// Rotate, translate along the rotated axis, then rotate back. This places the
				// label at angle i*30 just outside the outer ring while keeping the text upright.
				// Angle 0 is at the top, and with y pointing down it increases clockwise.
				tr.rotate(30*i);
				tr.translate(0,(float)(-3*circleRadius - offset));
				tr.rotate(-30*i);
				e.gc.setTransform(tr);	
					
				// draw label				
				drawCentredText(e, Integer.toString(i*30), 0, 0);
				
				// reset transform
				tr.setElements(satelliteImageTransform[0],satelliteImageTransform[1],satelliteImageTransform[2],
						satelliteImageTransform[3],satelliteImageTransform[4],satelliteImageTransform[5]);
				e.gc.setTransform(tr);
			}
	
			
			// draw legend
			// save transform
			tr.getElements(satelliteImageTransform);
			
			// prepare transform
			tr.translate((float)(5*circleRadius), (float)(-3*circleRadius));
			e.gc.setTransform(tr);
			
			// draw guide colour spacing
			double colourGuidetotalHeight = 6*circleRadius;	// total height of colour guide
			final int numSatellitesSystems = 6;				// number of systems listed in colour guide
			// Six boxes 3 units tall plus 5 one-unit gaps make 23 units over the ring diameter.
			// With circleRadius 75 a unit is 450/23, about 19.6 pixels.
			double colourGuideSpacingHeight = colourGuidetotalHeight/(3*numSatellitesSystems+(numSatellitesSystems-1));
			double colourGuideBoxHeight = 3*colourGuideSpacingHeight;
			double colourGuideBoxLength = 8*colourGuideSpacingHeight;
			
			// colours and labels
			Color[] legendColours = {COLOUR_GPS,COLOUR_GLONASS,COLOUR_BEIDOU,COLOUR_GALILEO,COLOUR_SBAS,COLOUR_OMNISTAR};
			String[] legendLabels = {"GPS","GLONASS","BEIDOU","GALILEO","SBAS","OMNISTAR"}; 
				
			// draw guide boxes
			for(int i = 0; i < numSatellitesSystems; i++)
			{
				// background
				Rectangle rectangle = new Rectangle((int)(-colourGuideBoxLength/2), (int)(i*(colourGuideBoxHeight+colourGuideSpacingHeight)),
						(int)colourGuideBoxLength, (int)colourGuideBoxHeight);
				e.gc.setBackground(legendColours[i]);
				e.gc.fillRectangle(rectangle);
				
				// text
				e.gc.setForeground(main.display.getSystemColor(SWT.COLOR_WHITE));
				drawCentredText(e, legendLabels[i], 0, i*(colourGuideBoxHeight+colourGuideSpacingHeight) + colourGuideBoxHeight/2);				
			}
			
			// return transform to unmodified
			tr.setElements(satelliteImageTransform[0],satelliteImageTransform[1],satelliteImageTransform[2],
					satelliteImageTransform[3],satelliteImageTransform[4],satelliteImageTransform[5]);
			e.gc.setTransform(tr);	
			
			// No packet has arrived yet. The Transform holds a native resource, so it is disposed
			// on this path too.
			if(satellites == null) {
				tr.dispose();
				return;
			}
			
			
			// draw satellites
			for(int i = satellites.size()-1; i >= 0; i--)
			{
				// calculate the colour of this satellite
				Color colour = getSatelliteSystemColour(satellites.get(i).navigationSystem);
				
				// skip unknown systems and satellites without a valid elevation
				if(colour == null || satellites.get(i).elevation == 0 || satellites.get(i).elevation > 90) 
					continue;
				
				// determine magnitude to move from center
				int magnitude = (int) ((90 - satellites.get(i).elevation) / 90.0 * (3 * circleRadiusDifference));
				
				// save transform
				tr.getElements(satelliteImageTransform);
				
				// transform
				tr.rotate(satellites.get(i).azimuth);
				tr.translate(0, -magnitude);
				tr.rotate(-satellites.get(i).azimuth);
				e.gc.setTransform(tr);
				
				// draw colored satellite circle
				double satelliteRadius = 0.025*length;
				e.gc.setBackground(COLOUR_OUTLINE);
				// The larger outline oval is filled first so the system colour leaves a 0.2*radius
				// ring around it.
				e.gc.fillOval((int) (- 1.2*satelliteRadius), (int) (-1.2*satelliteRadius), (int) (2.4*satelliteRadius), (int) (2.4*satelliteRadius));
				e.gc.setBackground(colour);
				e.gc.fillOval((int) (-satelliteRadius), (int) (-satelliteRadius), (int) (2*satelliteRadius), (int) (2*satelliteRadius));
				// draw prn index				
				e.gc.setForeground(main.display.getSystemColor(SWT.COLOR_WHITE));
				drawCentredText(e, String.valueOf(satellites.get(i).prn), 0, 0);					
				
				// reset transform
				tr.setElements(satelliteImageTransform[0],satelliteImageTransform[1],satelliteImageTransform[2],
						satelliteImageTransform[3],satelliteImageTransform[4],satelliteImageTransform[5]);
				e.gc.setTransform(tr);		
			}

			tr.dispose();	
		}
		
		/**
		 * Draws text centered around the specified coordinates.
		 * @param e		PaintEvent which contains gc in which the text is drawn.
		 * @param text	text which is drawn centered.
		 * @param x		x-coodinates of where text should be centered.
		 * @param y		y-coodinates of where text should be centered.
		 */
		void drawCentredText(PaintEvent e, String text, double x, double y)
		{
			Point textSize = e.gc.textExtent(text);
			e.gc.drawText(text,(int)(x-textSize.x/2),(int)(y-textSize.y/2),SWT.DRAW_TRANSPARENT);	
		}
	
		/**
		 * Draws string centered around the specified coordinates.
		 * @param e		PaintEvent which contains gc in which the string is drawn.
		 * @param text	string which is drawn centered.
		 * @param x		x-coodinates where of what string should be centered.
		 * @param y		y-coodinates where of what string should be centered.
		 */
		void drawCentredString(PaintEvent e, String text, double x, double y)
		{
			Point textSize = e.gc.textExtent(text);
			e.gc.drawString(text,(int)(x-textSize.x/2),(int)(y-textSize.y/2));	
		}
		
		/**
		 * Returns color for specified satellite system.
		 * @param satelliteSystem	navigation system code.
		 * @return					navigation system color.
		 */
		Color getSatelliteSystemColour(int satelliteSystem)
		{
			// return colour depending on system id
			switch(satelliteSystem){
				case 1:
					return COLOUR_GPS;
				case 2:
					return COLOUR_GLONASS;
				case 3:
					return COLOUR_BEIDOU;
				case 4:
					return COLOUR_GALILEO;
				case 5:
					return COLOUR_SBAS;
				case 8:
					return COLOUR_OMNISTAR;
			}
			
			// otherwise return null
			return null;
		}		
	}
	
	/**
	 * Draws the SNR vs PRN graphic to DetailedSatellites GUI.
	 *
	 */
	private class GraphPaintListener implements PaintListener
	{
		public void paintControl(PaintEvent e) {
			// setup gc
			e.gc.setBackground(main.display.getSystemColor(SWT.COLOR_WHITE));
			e.gc.setAntialias(SWT.ON);
			e.gc.setTextAntialias(SWT.ON);
			e.gc.setLineWidth(3);
			e.gc.setFont(tahoma16);
			
			// calculate canvas dimensions
			Rectangle r = tabFolder.getClientArea();
			
			// set margins
			double margin = 0.05*r.height;
			// All margins scale with window height: 5% each, and 10% for the title and axis
			// labels.
			double titleHeight = 2*margin;
			double yAxisLabelWidth = 2*margin;
			double xAxisLabelHeight = 2*margin;
			
			// calculate bar graph dimensions
			double maxSnr = 60, minSnr = 0;
			// 60/5 = 12 rows of 5 dB each.
			double numGridsVertical = (maxSnr - minSnr) / 5;
			double maxSatellitesDrawn = 19;
			// One more column than bars: bar i is centred on vertical line i+1, so the first and
			// last lines have no bar.
			double numGridsHorizontal = maxSatellitesDrawn + 1;
			double gridWidth = (r.width - 2*margin - yAxisLabelWidth) / numGridsHorizontal;
			// The grid top is at 4.5*margin and 12 rows span r.height - 6*margin, so the bottom
			// line falls at r.height - colourGuideHeight. This is the same baseline the vertical
			// lines end at and the bars grow from.
			double gridHeight = (r.height - 2*margin - titleHeight - xAxisLabelHeight) / ((maxSnr-minSnr)/5);

			int numSatelliteSystems = 6;
			// Six legend boxes 7 units wide plus 5 one-unit gaps make 47 units across the grid
			// width.
			double colourGuideSpacing = (r.width - 2*margin - yAxisLabelWidth) / (7*numSatelliteSystems + (numSatelliteSystems - 1));
			double colourGuideHeight = 1.5*margin;
			double colourGuideWidth = 7 * colourGuideSpacing;
			
			// draw grid
			for(int i = 0; i <= numGridsVertical; i++) // horizontal lines
				e.gc.drawLine((int)(margin + yAxisLabelWidth), (int)(margin + titleHeight + colourGuideHeight + i*gridHeight), (int)(r.width-margin), (int)(margin+titleHeight+colourGuideHeight+i*gridHeight));	
			for(int i = 0; i <= numGridsHorizontal; i++) // vertical lines
				e.gc.drawLine((int)(margin+yAxisLabelWidth + i*gridWidth), (int)(margin+colourGuideHeight+titleHeight), (int)(margin+yAxisLabelWidth+i*gridWidth), (int)(r.height-colourGuideHeight));
			
			
			// draw title
			String text = "SNR vs PRN";
			Point textSize = e.gc.textExtent(text);
			// (2a + W)/2 is the horizontal midpoint of the grid, where a is its left edge and W
			// its width.
			e.gc.drawString(text, (int) ((margin + yAxisLabelWidth + margin + yAxisLabelWidth + r.width-2*margin-yAxisLabelWidth)/2 - textSize.x/2),
					(int) (margin + colourGuideHeight + titleHeight/2 - textSize.y/2));
			
			// draw guide
			e.gc.setForeground(main.display.getSystemColor(SWT.COLOR_WHITE));
			e.gc.setFont(tahoma12);
			
			Rectangle rectangle = new Rectangle((int) (margin + yAxisLabelWidth), (int) margin, (int) colourGuideWidth, (int) colourGuideHeight);
			e.gc.setBackground(COLOUR_GPS);
			e.gc.fillRectangle(rectangle);
			text = "GPS";
			textSize = e.gc.textExtent(text);
			e.gc.drawText(text, rectangle.x + rectangle.width/2 - textSize.x/2, rectangle.y + rectangle.height/2 - textSize.y/2, SWT.DRAW_TRANSPARENT);
			
			// Compound assignment to the int field truncates the double at each step, so later
			// boxes may shift by up to a pixel per step.
			rectangle.x += colourGuideWidth + colourGuideSpacing;
			e.gc.setBackground(COLOUR_GLONASS);
			e.gc.fillRectangle(rectangle);
			text = "GLONASS";
			textSize = e.gc.textExtent(text);
			e.gc.drawText(text, rectangle.x + rectangle.width/2 - textSize.x/2, rectangle.y + rectangle.height/2 - textSize.y/2, SWT.DRAW_TRANSPARENT);
			
			rectangle.x += colourGuideWidth + colourGuideSpacing;
			e.gc.setBackground(COLOUR_BEIDOU);
			e.gc.fillRectangle(rectangle);
			text = "BEIDOU";
			textSize = e.gc.textExtent(text);
			e.gc.drawText(text, rectangle.x + rectangle.width/2 - textSize.x/2, rectangle.y + rectangle.height/2 - textSize.y/2, SWT.DRAW_TRANSPARENT);
			
			rectangle.x += colourGuideWidth + colourGuideSpacing;
			e.gc.setBackground(COLOUR_GALILEO);
			e.gc.fillRectangle(rectangle);
			text = "GALILEO";
			textSize = e.gc.textExtent(text);
			e.gc.drawText(text, rectangle.x + rectangle.width/2 - textSize.x/2, rectangle.y + rectangle.height/2 - textSize.y/2, SWT.DRAW_TRANSPARENT);
			
			rectangle.x += colourGuideWidth + colourGuideSpacing;
			e.gc.setBackground(COLOUR_SBAS);
			e.gc.fillRectangle(rectangle);
			text = "SBAS";
			textSize = e.gc.textExtent(text);
			e.gc.drawText(text, rectangle.x + rectangle.width/2 - textSize.x/2, rectangle.y + rectangle.height/2 - textSize.y/2, SWT.DRAW_TRANSPARENT);
			
			rectangle.x += colourGuideWidth + colourGuideSpacing;
			e.gc.setBackground(COLOUR_OMNISTAR);
			e.gc.fillRectangle(rectangle);
			text = "OMNISTAR";
			textSize = e.gc.textExtent(text);
			e.gc.drawText(text, rectangle.x + rectangle.width/2 - textSize.x/2, rectangle.y + rectangle.height/2 - textSize.y/2, SWT.DRAW_TRANSPARENT);
			
			
			// draw labels
			e.gc.setFont(tahoma16);
			e.gc.setBackground(main.display.getSystemColor(SWT.COLOR_WHITE));
			e.gc.setForeground(main.display.getSystemColor(SWT.COLOR_BLACK));
			
			for(int i = (int) numGridsVertical; i >= 0; i--)
			{
				// only label every second bar
				text = (i % 2 == 0) ? String.valueOf(i*5) : "";
				textSize = e.gc.textExtent(text);
				// Math.abs(i-12) = 12 - i puts value i*5 on row 12 - i from the top, so 60 is at
				// the top and 0 at the baseline.
				e.gc.drawString(text, (int)(margin+yAxisLabelWidth/2 - textSize.x/2), (int)(margin+titleHeight+colourGuideHeight+Math.abs(i-12)*gridHeight - textSize.y/2));		
			}
			
			// Draw graph if information is available
			if(satellites == null) return;
			
			// Each bar takes two thirds of a column, leaving a gap between neighbours.
			double barWidth = 0.6666666666666666	*gridWidth;				// length of graph bar
			// Only the first 19 satellites in sorted order get a bar.
			for(int i = 0; i < satellites.size() && i < maxSatellitesDrawn; i++)
			{
				// draw PRN label
				text = String.valueOf(satellites.get(i).prn);
				textSize = e.gc.textExtent(text);
				
				e.gc.setBackground(main.display.getSystemColor(SWT.COLOR_WHITE));			
				e.gc.drawText(text, (int)(margin + yAxisLabelWidth + (i+1)*gridWidth - textSize.x/2),
						(int)(r.height - xAxisLabelHeight/2 - textSize.y/2),SWT.DRAW_TRANSPARENT);
				
				// Set colour depending on system id
				switch(satellites.get(i).navigationSystem){
					case 1:
						e.gc.setBackground(COLOUR_GPS);
						break;
					case 2:
						e.gc.setBackground(COLOUR_GLONASS);
						break;
					case 3:
						e.gc.setBackground(COLOUR_BEIDOU);
						break;
					case 4:
						e.gc.setBackground(COLOUR_GALILEO);
						break;
					case 5:
						e.gc.setBackground(COLOUR_SBAS);
						break;
					case 8:
						e.gc.setBackground(COLOUR_OMNISTAR);
						break;
				}

				// draw bar graph
				e.gc.fillRectangle((int)(margin+yAxisLabelWidth+(i+1)*gridWidth - barWidth/2), (int)(r.height-colourGuideHeight-satellites.get(i).snr/60.0*(12*gridHeight)),
						(int) barWidth, (int) (satellites.get(i).snr/60.0*(12*gridHeight)));		
			}
		}
	}
}
