/*
 * Shows live satellite tracking data in an SWT window with three tabs: a polar sky plot, a 50-row
 * table and an SNR bar graph. Packets 31 and 84 enter through update(ANPacket). Packet 31 is
 * converted to the packet 84 form and is ignored while packet 84 keeps arriving. The parts of an
 * 84 update are collected into the shared satellites list under syncLock, sorted once the last
 * part arrives, and a refresh is then posted to the display thread, where updateTable and both
 * paint listeners read the same list under the same lock. createContents builds the widgets and
 * starts a self-rescheduling request for both packets every second.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket31;
import com.nordania.anPackets.ANPacket84;
import com.nordania.anPackets.ANPacket84.SatelliteExt;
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
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Uses the inherited main, shell and timer fields; shell is null until createContents runs, and
 * every GUI refresh path checks it first.
 */
public class Satellites extends Window {
	
	private static final int PACKET_REQUEST_PERIOD = 1000;
	/**
	 * The 100 ms of slack over one request period means that while packet 84 answers each
	 * one-second request, its timestamp never ages out and packet 31 stays suppressed; if packet
	 * 84 stops arriving, packet 31 takes over after 1.1 s.
	 */
	private static final int EXTENDED_SATELLITE_PACKET_TIMEOUT = PACKET_REQUEST_PERIOD + 100;
	
	private static final int DEFAULT_WINDOW_WIDTH = 720;
	private static final int DEFAULT_WINDOW_HEIGHT = 600;
	private static final int MINIMUM_WINDOW_WIDTH = 500;
	private static final int MINIMUM_WINDOW_HEIGHT = 400;
	
	/**
	 * The table has a fixed number of pre-created rows, so satellites past the 50th in sorted
	 * order are not listed.
	 */
	private static final int NUMBER_OF_TABLE_ROWS = 50;
	private static final int NUMBER_OF_TABLE_COLUMNS_STANDARD = 7;
	private static final int NUMBER_OF_TABLE_COLUMNS_DIFF = 1;
	private static final int NUMBER_OF_TABLE_COLUMNS_EXTENDED = 2;
	/**
	 * With this false, the SNR Diff column (table index 7) stays at width 0 and is skipped by the
	 * resize listener.
	 */
	private static final boolean SHOW_DIFF_COLUMN = false;
	
	private final Color COLOUR_GPS;
	private final Color COLOUR_GLONASS;
	private final Color COLOUR_BEIDOU;
	private final Color COLOUR_GALILEO;
	private final Color COLOUR_SBAS;
	private final Color COLOUR_OMNISTAR;
	private final Color COLOUR_NAVIC;
	private final Color COLOUR_OUTLINE;
	
	/**
	 * Parallel to legendLabels; both paint listeners index the two arrays together, and the sky
	 * plot assumes exactly seven entries.
	 */
	private final Color[] legendColours;
	private final String[] legendLabels;
	
	private final Font tahoma16;
	private final Font tahoma12;
	private final Font tahoma10;
	
	private Table table;
	private TableColumn tblclmnSystem;
	private TableColumn tblclmnNumber;
	private TableColumn tblclmnLetter;
	private TableColumn tblclmnElevation;
	private TableColumn tblclmnAzimuth;
	private TableColumn tblclmnSnrL1;
	private TableColumn tblclmnSnr2L1;
	private TableColumn tblclmnDiff;
	private TableColumn tblclmnUsedSoln1;
	private TableColumn tblclmnUsedSoln2;
	private TabFolder tabFolder;
	
	/**
	 * Stays null until the first part with packetIndex 1 arrives; each new update set replaces the
	 * list rather than clearing it. It is written by update and read by updateTable and the paint
	 * listeners, always under syncLock.
	 */
	private ArrayList<SatelliteExt> satellites;
	
	private Canvas canvasSkyPlot;
	private Canvas canvasGraph;
	/**
	 * Guards satellites and totalPackets between update callers and the painting and table code
	 * running on the display thread.
	 */
	private final Object syncLock = new Object();
	private boolean showExtendedColumns = false;
	private int numberOfTableColumns = NUMBER_OF_TABLE_COLUMNS_STANDARD;	
	/**
	 * Part count announced by the first part of the current set; the final part must repeat it
	 * before the set counts as complete.
	 */
	private int totalPackets;
	/**
	 * Time of the last packet 84 in milliseconds, compared against
	 * EXTENDED_SATELLITE_PACKET_TIMEOUT when packet 31 arrives.
	 */
	private long extendedSatelliteTimestamp;
	
	/**
	 * Only prepares colours and fonts; no widgets exist until createContents, so update before
	 * that just fills the list.
	 */
	public Satellites(Main main) {
		this.main = main;
		
		COLOUR_GPS = main.display.getSystemColor(SWT.COLOR_DARK_BLUE);
		COLOUR_GLONASS = main.display.getSystemColor(SWT.COLOR_DARK_RED);
		COLOUR_BEIDOU = new Color(main.display, 118, 33, 204);
		COLOUR_GALILEO = new Color(main.display, 204, 164, 33);
		COLOUR_SBAS = main.display.getSystemColor(SWT.COLOR_DARK_GREEN);
		COLOUR_OMNISTAR = main.display.getSystemColor(SWT.COLOR_BLUE);
		COLOUR_NAVIC = main.display.getSystemColor(SWT.COLOR_DARK_CYAN);
		COLOUR_OUTLINE = new Color(main.display, 245, 135, 243);
		
		legendColours = new Color[]{COLOUR_GPS, COLOUR_GLONASS, COLOUR_BEIDOU, COLOUR_GALILEO, COLOUR_NAVIC, COLOUR_SBAS, COLOUR_OMNISTAR};
		legendLabels = new String[]{"GPS", "GLONASS", "BeiDou", "Galileo", "NavIC", "SBAS", "OmniSTAR"};
		
		// Bold fonts at 16, 12 and 10 points; the graph legend drops from 12 to 10 when a label is
		// too wide for its box.
		tahoma16 = new Font(main.display, "Sans Serif", 16, SWT.BOLD);
		tahoma12 = new Font(main.display, "Sans Serif", 12, SWT.BOLD);
		tahoma10 = new Font(main.display, "Sans Serif", 10, SWT.BOLD);
	}
	
	public void open(){
		super.open(false);
	}
	
	/**
	 * Packet ids other than 31 and 84 are ignored.
	 */
	public void update(ANPacket packet){
		switch(packet.id){			
			case 31:
				// do not use ANPacket31 if extended satellites packet has been recently received
				if(extendedSatelliteTimestamp + EXTENDED_SATELLITE_PACKET_TIMEOUT > System.currentTimeMillis()) return;				
			
				// The converted packet is always part 1 of 1, so one call both resets and
				// completes the list.
				ANPacket84 anPacket84 = anPacket31ToAnPacket84(new ANPacket31(packet));							
				update(anPacket84);
				break;
			case 84:
				// Stamped before decoding, so even a packet 84 with no satellites suppresses
				// packet 31.
				extendedSatelliteTimestamp = System.currentTimeMillis();
				
				ANPacket84 anPacket84ext = new ANPacket84(packet);							
				update(anPacket84ext);
				break;
		}
	}
	
	/**
	 * Collects a multi-part set: for a three-part set, part 1 stores totalPackets = 3 and starts a
	 * new list, parts 1 to 3 each append their satellites, and only part 3 passes the completion
	 * check, sorts the list and posts the refresh. Parts that arrive while satellites is still
	 * null are dropped.
	 */
	private void update(ANPacket84 anPacket84){
		synchronized(syncLock){
			// restart array when first packet of update received
			if(anPacket84.packetIndex == 1){
				totalPackets = anPacket84.totalPackets;
				satellites = new ArrayList<SatelliteExt>(0);
			}
			
			if(anPacket84.satellites.length > 0 && satellites != null) satellites.addAll(Arrays.asList(anPacket84.satellites));
			
			// refresh GUI if last packet received in update
			if(anPacket84.packetIndex != anPacket84.totalPackets || anPacket84.totalPackets != totalPackets) return;
			
			// Sorts by navigationSystem and then by prn, so for example system 1 PRN 5 comes
			// before system 1 PRN 12, which comes before system 2 PRN 3. This grouping is the
			// order used by the table rows and the graph bars.
			if(!satellites.isEmpty()){
				Collections.sort(satellites, new Comparator<SatelliteExt>(){
					public int compare(SatelliteExt s1, SatelliteExt s2) { 
						Integer s1System = s1.navigationSystem;
						Integer s2System = s2.navigationSystem;
						int compare = s1System.compareTo(s2System);
						
						if(compare != 0) return compare;
						
						Integer s1PNR = s1.prn;
						Integer s2PNR = s2.prn;
						return s1PNR.compareTo(s2PNR);
					}
				});
			}	

			// The refresh is posted rather than run here because widgets may only be touched on
			// the display thread; the lambda checks shell again because it runs later, and
			// updateTable takes syncLock itself at that point.
			if(shell != null){
				main.display.asyncExec(() -> {
					if(shell != null){
						updateTable();
						canvasSkyPlot.redraw();
						canvasGraph.redraw();
					}
				});
			}
		}
	}
	
	protected void createContents() {
        	    
		shell = new Shell(this.main.shell, SWT.CLOSE | SWT.MAX | SWT.RESIZE);
		shell.setMinimumSize(MINIMUM_WINDOW_WIDTH, MINIMUM_WINDOW_HEIGHT);
		shell.setSize(DEFAULT_WINDOW_WIDTH, DEFAULT_WINDOW_HEIGHT);
		shell.setText(this.main.messages.getString("satellites"));
		setShellIcon(shell, "/images/an_icon.png");

		// Closing the shell in any way goes through close().
		shell.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent disposeEvent) {
				close();
			}
		});
		
		shell.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		tabFolder = new TabFolder(shell, SWT.NONE);

		TabItem tabItemSkyPlot = new TabItem(tabFolder, SWT.NONE);
	    tabItemSkyPlot.setText("Sky Plot");

	    canvasSkyPlot = new Canvas(tabFolder, SWT.DOUBLE_BUFFERED);
		tabItemSkyPlot.setControl(canvasSkyPlot);
		canvasSkyPlot.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		canvasSkyPlot.addPaintListener(new SkyPlotPaintListener());
		
		TabItem tabItemTable = new TabItem(tabFolder, SWT.NONE);
	    tabItemTable.setText("Table");
	    
	    table = new Table(tabFolder, SWT.BORDER);
		tabItemTable.setControl(table);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		// Shares the width among the visible columns and gives the frequency column (column 2) a
		// double share, so the total is numberOfTableColumns + 1 shares. Example: with 7 columns
		// and an 800 px client area, each share is 100 and column 2 gets 200. With 9 columns,
		// table index jumps from 6 to 8 to skip the diff column. Widths below 660 are raised to
		// 660.
		table.addControlListener(
			new ControlAdapter() {
				public void controlResized(ControlEvent e) {
					int tableWidth = table.getClientArea().width - 2 * table.getBorderWidth();
					if(tableWidth < 660) tableWidth = 660;
					for(int column = 0, index = 0; column < numberOfTableColumns; column++, index++){
						if(index == NUMBER_OF_TABLE_COLUMNS_STANDARD && !SHOW_DIFF_COLUMN) index++;
						int columnWidth = tableWidth / (numberOfTableColumns + 1);
						if(column == 2) columnWidth = 2 * columnWidth;
						table.getColumn(index).setWidth(columnWidth);
					}
				}
			}
		);
		
		table.setTopIndex(0);
		
		// Must run before the first resize and before updateVisibility, because both look up
		// columns by index.
		drawColumns();
		
		TabItem tabItemGraph = new TabItem(tabFolder, SWT.NONE);
	    tabItemGraph.setText("Graph");
	    
	    canvasGraph = new Canvas(tabFolder, SWT.DOUBLE_BUFFERED);
	    tabItemGraph.setControl(canvasGraph);
	    canvasGraph.setLayout(new FillLayout(SWT.HORIZONTAL));
	    
	    canvasGraph.addPaintListener(new GraphPaintListener());
		 	    
		// Rows are created once; updateTable only rewrites their text.
		for(int i = 0; i < NUMBER_OF_TABLE_ROWS; i++) new TableItem(table, SWT.NONE);
        
        // Sets the extended columns for the connected device and fires the resize listener so the
        // widths are laid out at once.
        updateVisibility();

        // Builds a request for packet ids 0x54 (84) and 0x1F (31), sends it, and re-queues itself
        // on the display timer every PACKET_REQUEST_PERIOD ms.
        timer = new Runnable(){
			public void run() {
        		ANPacket packet = new ANPacket(0x2, 1); // request packet
                packet.data[0] = 0x54;	// packet 84
                packet.data[1] = 0x1F;	// packet 31
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				main.display.timerExec(PACKET_REQUEST_PERIOD, this);
			}
		};
		
		// The first request goes out immediately rather than one period later.
		timer.run();
	}
	
	/**
	 * Creates ten columns in a fixed order: seven standard columns, SNR Diff at index 7, then the
	 * two used-in columns at 8 and 9. updateTable's column counter and the resize listener's index
	 * skip both depend on this order.
	 */
	private void drawColumns(){		
		
		// System
		tblclmnSystem = new TableColumn(table, SWT.LEFT);
		tblclmnSystem.setText(main.messages.getString("satellite_system"));			
		
		// Number
		tblclmnNumber = new TableColumn(table, SWT.NONE);
		tblclmnNumber.setText(main.messages.getString("satellite_prn"));			
		
		// Letter
		tblclmnLetter = new TableColumn(table, SWT.NONE);
		tblclmnLetter.setText(main.messages.getString("satellite_frequency"));
		
		// Elevation
		tblclmnElevation = new TableColumn(table, SWT.NONE);
		tblclmnElevation.setText(main.messages.getString("satellite_elevation"));
		
		// Azimuth
		tblclmnAzimuth = new TableColumn(table, SWT.NONE);
		tblclmnAzimuth.setText(main.messages.getString("satellite_azimuth"));
		
		// SNR L1
		tblclmnSnrL1 = new TableColumn(table, SWT.NONE);
		tblclmnSnrL1.setText(main.messages.getString("satellite_snr1"));
		
		// SNR2 L1
		tblclmnSnr2L1 = new TableColumn(table, SWT.NONE);
		tblclmnSnr2L1.setText(main.messages.getString("satellite_snr2"));        
		
		// SNR Diff
		tblclmnDiff = new TableColumn(table, SWT.NONE);
		tblclmnDiff.setText("SNR Diff");
		tblclmnDiff.setWidth(0);
		tblclmnDiff.setResizable(false);	
		
		// Used in Primary Position
		tblclmnUsedSoln1 = new TableColumn(table, SWT.NONE);
		tblclmnUsedSoln1.setText(main.messages.getString("used_in_soln1"));
		// Width 1 rather than 0 when shown; the resize listener then gives these columns their
		// real share.
		tblclmnUsedSoln1.setWidth(showExtendedColumns ? 1 : 0);
		tblclmnUsedSoln1.setResizable(showExtendedColumns);
		
		// Used in Moving Baseline
		tblclmnUsedSoln2 = new TableColumn(table, SWT.NONE);
		tblclmnUsedSoln2.setText(main.messages.getString("used_in_soln2"));
		tblclmnUsedSoln2.setWidth(showExtendedColumns ? 1 : 0);
		tblclmnUsedSoln2.setResizable(showExtendedColumns);
	}
	
	/**
	 * Blanks every cell of all 50 rows first, so rows left over from a longer previous list
	 * disappear, then writes one row per sorted satellite.
	 */
	private void updateTable(){
		
		for(int row = 0; row < NUMBER_OF_TABLE_ROWS; row++){
			for(int column = 0; column < table.getColumnCount(); column++){
				table.getItem(row).setText(column, "");
			}
		}
		
		synchronized(syncLock){
			for(int row = 0; row < satellites.size() && row < NUMBER_OF_TABLE_ROWS; row++){
				
				int column = 0;
				
				// System		
				table.getItem(row).setText(column++, satellites.get(row).navigationSystemString());
				
				// Number
				table.getItem(row).setText(column++, Integer.toString(satellites.get(row).prn));
				
				// Letter
				table.getItem(row).setText(column++, satellites.get(row).frequenciesString());
				
				// Elevation Azimuth
				if(satellites.get(row).elevation != 0){
					table.getItem(row).setText(column++, Integer.toString(satellites.get(row).elevation));
					table.getItem(row).setText(column++, Integer.toString(satellites.get(row).azimuth));
				} else {
					column += 2;
				}
				
				// SNR L1
				if(satellites.get(row).primary_snr != 0){
					table.getItem(row).setText(column++, Integer.toString(satellites.get(row).primary_snr));
				} else{
					column++;
				}
				
				// SNR L2
				if(satellites.get(row).secondary_snr != 0){
					table.getItem(row).setText(column++, Integer.toString(satellites.get(row).secondary_snr));
				} else{
					column++;
				}
				
				// Used in Soln1
				if(showExtendedColumns){
					// SNR Diff column is left blank
					column++;
					// A filled circle marks a satellite used in the solution; the extended columns
					// are only filled when they are shown.
					table.getItem(row).setText(column++, satellites.get(row).used_in_primary_position ? "\u25CF" : "");
					
					// Used in Baseline
					table.getItem(row).setText(column++, satellites.get(row).used_in_moving_baseline ? "\u25CF" : "");
				}
			}
		}
	}
	
	/**
	 * Recomputes the visible column count, 7 standard plus 2 when the device reports isAries,
	 * giving 9, and resizes the used-in columns to match.
	 */
	private void updateVisibility(){
		showExtendedColumns = main.deviceInformation.isAries();
		numberOfTableColumns = NUMBER_OF_TABLE_COLUMNS_STANDARD + ( SHOW_DIFF_COLUMN ? NUMBER_OF_TABLE_COLUMNS_DIFF : 0) + (showExtendedColumns ? NUMBER_OF_TABLE_COLUMNS_EXTENDED : 0);
		
		tblclmnUsedSoln1.setWidth(showExtendedColumns ? 1 : 0);
		tblclmnUsedSoln1.setResizable(showExtendedColumns);
		
		tblclmnUsedSoln2.setWidth(showExtendedColumns ? 1 : 0);
		tblclmnUsedSoln2.setResizable(showExtendedColumns);

		// Fires the table's resize listener directly so the widths are recomputed with the new
		// numberOfTableColumns.
		table.notifyListeners(SWT.Resize, new Event());
		shell.layout();
	}
	
	// clears the satellite data
	public void clear(){
		
		// Trigger table refresh
		ANPacket emptyPacket = new ANPacket(2, 84);
		// Goes through update(ANPacket), so the same reset-and-refresh path used for real data
		// runs. If the packet is handled as id 84, extendedSatelliteTimestamp is also stamped and
		// packet 31 is ignored for the next 1100 ms.
		emptyPacket.data[0] = 1;
		emptyPacket.data[1] = 1;
		update(emptyPacket);
	}
	
	/**
	 * Only packet id 3 causes the column visibility to be recomputed; any other id does nothing,
	 * and nothing happens before the window exists.
	 */
	public void redraw(int packetId) {
		if(shell == null) return;
		
		if(packetId == 3){
			main.display.asyncExec(() -> {
				if(shell != null){
					updateVisibility();
				}
			});		
		}
	}
	
	/**
	 * Draws a polar plot centred at (length/2, length/2), where length is the smaller of 75% of
	 * the width and the full height. Example: an 800x600 client area gives length 600,
	 * circleRadius 75, rings at 75, 150 and 225 px, and a centre at (300, 300).
	 */
	private class SkyPlotPaintListener implements PaintListener{
		public void paintControl(PaintEvent e) {
			e.gc.setBackground(main.display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			e.gc.setAntialias(SWT.ON);
			e.gc.setTextAntialias(SWT.ON);
			e.gc.setLineWidth(3);
			e.gc.setFont(tahoma16);
			
			Rectangle r = tabFolder.getClientArea();
			
			final double borderOffset = 0.75;
			int length = (int) (borderOffset * r.width < r.height ? borderOffset * r.width : r.height);
			// length / 8 is integer division, so the radius is a whole number of pixels.
			final double circleRadius = length / 8;
			final double circleRadiusDifference = length / 8;
			
			Transform tr = new Transform(main.display);
	        tr.translate(length / 2, length / 2);
	        e.gc.setTransform(tr);
			
			e.gc.drawOval((int) (-3 * circleRadius), (int) (-3 * circleRadius), (int) (6 * circleRadius), (int) (6 * circleRadius));
			e.gc.drawOval((int) (-2 * circleRadius), (int) (-2 * circleRadius), (int) (4 * circleRadius), (int) (4 * circleRadius));
			e.gc.drawOval((int) -circleRadius, (int) -circleRadius, (int) (2 * circleRadius), (int) (2 * circleRadius));
			
			float[] savedTransform = new float[6];
			
			// Six diameters rotated in 30-degree steps give twelve spokes. The saved elements are
			// restored after each one so the rotations do not add up.
			for(int i  = 0; i < 6; i++){
				tr.getElements(savedTransform);				
				
				// 30 degree lines
				tr.rotate(30 * i);
				e.gc.setTransform(tr);
				e.gc.drawLine((int) (-circleRadius * 3), 0, (int) (circleRadius * 3), 0);
				
				tr.setElements(savedTransform[0], savedTransform[1], savedTransform[2], savedTransform[3], savedTransform[4], savedTransform[5]);
	        	e.gc.setTransform(tr);
			}
			
			// draw 30 and 60 degree labels
			{
				// drawString fills the text background, which hides the spokes under these ring
				// labels; the labels sit on the rings for elevations 30 and 60.
				drawCentredString(e, "30", 0, -2 * circleRadius);
				drawCentredString(e, "60", 0, -circleRadius);
			}
			
			
			// draw azimuth labels
			double offset = 30;
			// Rotates by the azimuth, moves outward past the outer ring by offset, then rotates
			// back so the label is upright. Since negative y is up on screen, 0 is at the top and
			// 90 is to the right.
			for(int i  = 0; i < 12; i++){				
				tr.getElements(savedTransform);
				
				tr.rotate(30 * i);
				tr.translate(0, (float) (-3 * circleRadius - offset));
				tr.rotate(-30 * i);
				
				e.gc.setTransform(tr);
				drawCentredText(e, Integer.toString(i * 30), 0, 0);
				
				tr.setElements(savedTransform[0], savedTransform[1], savedTransform[2], savedTransform[3], savedTransform[4], savedTransform[5]);
				e.gc.setTransform(tr);
			}
			
			// Colour Guide				
			{
				tr.getElements(savedTransform);
				
				// translate to corner
				tr.translate((float) (5.3 * circleRadius), (float) (-3 * circleRadius));
				e.gc.setTransform(tr);
				
				final double colourGuidetotalHeight = 6 * circleRadius;
				final int numSatellitesSystems = 7;
				// Splits 6 × circleRadius into seven boxes of 3 units and six gaps of 1 unit, 27
				// units in all. Example: circleRadius 75 gives a unit of about 16.7 px, boxes 50
				// px tall and about 167 px wide.
				final double colourGuideSpacingHeight = colourGuidetotalHeight / ((3 * numSatellitesSystems) + (numSatellitesSystems - 1));
				final double colourGuideBoxHeight = 3 * colourGuideSpacingHeight;
				final double colourGuideBoxLength = 10 * colourGuideSpacingHeight;
				
				for(int i = 0; i < numSatellitesSystems; i++){
					Rectangle rectangle = new Rectangle((int) (-colourGuideBoxLength / 2), (int) (i * (colourGuideBoxHeight + colourGuideSpacingHeight)), (int) colourGuideBoxLength, (int) colourGuideBoxHeight);
					e.gc.setBackground(legendColours[i]);
					e.gc.fillRectangle(rectangle);
					e.gc.setForeground(main.display.getSystemColor(SWT.COLOR_WHITE));
					drawCentredText(e, legendLabels[i], 0, i * (colourGuideBoxHeight + colourGuideSpacingHeight) + colourGuideBoxHeight / 2);
				}
		        			
				tr.setElements(savedTransform[0], savedTransform[1], savedTransform[2], savedTransform[3], savedTransform[4], savedTransform[5]);
				e.gc.setTransform(tr);
			}
			
			synchronized(syncLock){				
				// The transform is disposed on this early return as well as at the end.
				if(satellites == null || satellites.size() == 0){
					tr.dispose();
					return;
				}
				
				// draw satellites				
				final double satelliteRadius = 0.025 * length;
				// Iterates in reverse, so the satellites first in sorted order are painted last
				// and end up on top where markers overlap.
				for(int i = satellites.size() - 1; i >= 0; i--){		
					
					// get colour
					Color colour = getSatelliteSystemColour(satellites.get(i).navigationSystem);
					
					// Skips unknown systems, elevations of 0 or above 90, and non-positive SNR.
					if(colour == null || satellites.get(i).elevation == 0 || satellites.get(i).elevation > 90 || satellites.get(i).primary_snr <= 0 ) continue;
					
					// calculate where to draw the satellite
					int magnitude = (int) (((90.0 - satellites.get(i).elevation) / 90) * (3 * circleRadiusDifference));
					
					tr.getElements(savedTransform);
					
					// Same rotate, translate and rotate-back pattern as the azimuth labels, which
					// keeps the PRN text upright.
					tr.rotate(satellites.get(i).azimuth);
					tr.translate(0, -magnitude);
					tr.rotate(-satellites.get(i).azimuth);

					e.gc.setTransform(tr);
					
					// draw outline
					e.gc.setBackground(COLOUR_OUTLINE);
					// A slightly larger oval in COLOUR_OUTLINE is drawn first so every marker gets
					// a ring around it.
					e.gc.fillOval((int) (-1.2 * satelliteRadius), (int) (-1.2 * satelliteRadius), (int) (2.4 * satelliteRadius), (int) (2.4 * satelliteRadius));
					
					// draw satellite
					e.gc.setBackground(colour);
					e.gc.fillOval((int) (-satelliteRadius), (int) (-satelliteRadius), (int) (2 * satelliteRadius), (int) (2 * satelliteRadius));
					e.gc.setForeground(main.display.getSystemColor(SWT.COLOR_WHITE));
					drawCentredText(e, String.valueOf(satellites.get(i).prn), 0, 0);
								
					tr.setElements(savedTransform[0], savedTransform[1], savedTransform[2], savedTransform[3], savedTransform[4], savedTransform[5]);
					e.gc.setTransform(tr);
				}
			}
			
			tr.dispose();
		}
		
		void drawCentredText(PaintEvent e, String text, double x, double y){
	    	Point textSize = e.gc.textExtent(text);
	    	// Drawn transparently so the marker or legend colour shows behind the text.
	    	e.gc.drawText(text, (int) (x - textSize.x / 2), (int) (y - textSize.y / 2), SWT.DRAW_TRANSPARENT);
		}
		
		void drawCentredString(PaintEvent e, String text, double x, double y){
			Point textSize = e.gc.textExtent(text);
			e.gc.drawString(text, (int) (x - textSize.x / 2), (int) (y - textSize.y / 2));
		}
		
		/**
		 * System codes 5, 6 and 9 share the SBAS colour, and 7 and 8 share the OmniSTAR colour;
		 * any other code returns null and is skipped by the sky plot.
		 */
		Color getSatelliteSystemColour(int satelliteSystem){
			Color colour = null;
			switch (satelliteSystem) {
				case 1:		colour = COLOUR_GPS;		break;
				case 2:		colour = COLOUR_GLONASS;	break;
				case 3:		colour = COLOUR_BEIDOU;		break;
				case 4:		colour = COLOUR_GALILEO;	break;
				case 10:	colour = COLOUR_NAVIC;		break;
				case 5:
				case 6:
				case 9:		colour = COLOUR_SBAS;		break;
				case 7:
				case 8:		colour = COLOUR_OMNISTAR;	break;
			}
			
			return colour;
		}
	}
	
	/**
	 * Draws SNR bars against a grid of 12 rows of 5 dBHz and 20 columns, with bars in slots 1 to
	 * 19. Example at 800x600: margin 30, colourGuideHeight 45, gridWidth (800-60-60)/20 = 34,
	 * gridHeight (600-60-60-60)/12 = 35, grid rows from y 135 to 555.
	 */
	private class GraphPaintListener implements PaintListener{
		 public void paintControl(PaintEvent e){		 
			e.gc.setBackground(main.display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			e.gc.setAntialias(SWT.ON);
			e.gc.setTextAntialias(SWT.ON);
			e.gc.setLineWidth(3);
			e.gc.setFont(tahoma16);
		    			
			Rectangle r = tabFolder.getClientArea();
			
			final double margin = 0.05 * r.height; // space for titles
			final double titleHeight = 2 * margin;
			final double yAxisLabelWidth = 2 * margin;
			final double xAxisLabelHeight = 2 * margin;
			final double maxSnr = 60d;	// dBHz
			final double numGridsVertical = (maxSnr / 5) + 0;	// creates grids between SNR  values
			final double maxSatellitesDrawn = 19d;	// maximum number of satellites to graph
			final double numGridsHorizontal = maxSatellitesDrawn + 1;
			final double gridWidth = (r.width - (2 * margin) - yAxisLabelWidth) / numGridsHorizontal;
			final double gridHeight = (r.height - (2 * margin) - titleHeight - xAxisLabelHeight) / 12;
			final int numSatelliteSystems = 7;
			// Seven legend boxes of 7 units with six gaps of 1 unit fill the width between the
			// margins: 55 units in all.
			final double colourGuideSpacing = (r.width - (2 * margin)) / ((7 * numSatelliteSystems) + (numSatelliteSystems - 1));
			final double colourGuideHeight = 1.5 * margin;
			final double colourGuideWidth = 7 * colourGuideSpacing;
			
			// draw graph grid
			for(int i = 0; i <= numGridsVertical; i++){
				e.gc.drawLine((int) (margin + yAxisLabelWidth), (int) (margin + titleHeight + colourGuideHeight + i * gridHeight), (int) (r.width - margin), (int) (margin + titleHeight + colourGuideHeight + i * gridHeight));
			}
			
			for(int i = 0; i <= numGridsHorizontal; i++){
				e.gc.drawLine((int) (margin + yAxisLabelWidth + i * gridWidth), (int) (margin + colourGuideHeight + titleHeight), (int) (margin + yAxisLabelWidth + i * gridWidth), (int) (r.height - colourGuideHeight));
			}
			
			// draw graph title
			String text = "SNR vs PRN";
		    Point textSize = e.gc.textExtent(text);
		    // The x expression reduces to the midpoint of the grid span, from margin +
		    // yAxisLabelWidth to width - margin; y centres the title in the band below the legend.
		    e.gc.drawText(text, (int) ((((margin + yAxisLabelWidth) + margin + yAxisLabelWidth + r.width - (2 * margin) - yAxisLabelWidth) / 2) - textSize.x / 2), (int) (margin + colourGuideHeight + titleHeight / 2 - textSize.y / 2), SWT.DRAW_TRANSPARENT);
		    
		    // draw colour guide
			e.gc.setForeground(main.display.getSystemColor(SWT.COLOR_WHITE));
			Rectangle rectangle = new Rectangle((int) margin, (int) margin, (int) colourGuideWidth, (int) colourGuideHeight);
			for(int i = 0; i < legendColours.length; i++){
				e.gc.setBackground(legendColours[i]);
				e.gc.fillRectangle(rectangle);
			    e.gc.setFont(tahoma12);
	    		text= legendLabels[i];
			    textSize = e.gc.textExtent(text);
			    // A label that would fill more than 80% of its box is measured again and drawn at
			    // 10 points.
			    if(textSize.x > 0.8 * rectangle.width){
				    e.gc.setFont(tahoma10);
				    textSize = e.gc.textExtent(text);
			    }
			    e.gc.drawText(text, rectangle.x + rectangle.width / 2 - textSize.x / 2, rectangle.y + rectangle.height / 2 - textSize.y / 2, SWT.DRAW_TRANSPARENT);
				rectangle.x = (int) (rectangle.x + colourGuideWidth + colourGuideSpacing);
			}
			
			e.gc.setFont(tahoma16);
			e.gc.setBackground(main.display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			e.gc.setForeground(main.display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
			
			// draw y-axis labels
			for(int i = (int) numGridsVertical; i >= 0; i--){
				// Only even grid lines are labelled, giving 0, 10 and so on up to 60. Math.abs(i -
				// 12) places 60 at the top line and 0 at the bottom.
				text = i % 2 == 0 ? String.valueOf(i * 5) : "";
			    textSize = e.gc.textExtent(text);
			    e.gc.drawText(text, (int) (margin + yAxisLabelWidth / 2 - textSize.x / 2), (int) (margin + titleHeight + colourGuideHeight + Math.abs(i - 12) * gridHeight - textSize.y / 2), SWT.DRAW_TRANSPARENT);
			}

			synchronized(syncLock){
				if(satellites == null) return;
			
				// draw bars
				final double barWidth = 2.0 / 3 * gridWidth;
				// j counts the bars actually drawn; a skipped satellite undoes its j++ so the next
				// bar reuses the slot, and drawing stops after 19 bars.
				for(int i = 0, j = 0; i < satellites.size() && j < maxSatellitesDrawn; i++, j++){
					
					if(satellites.get(i).elevation == 0 || satellites.get(i).elevation > 90 || satellites.get(i).primary_snr <= 0){
						j--;
						continue;
					}
					
					text = String.valueOf(satellites.get(i).prn);
				    textSize = e.gc.textExtent(text);
				    // A system code with no case below keeps this widget background as its bar
				    // colour.
				    e.gc.setBackground(main.display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				    e.gc.drawText(text, (int) (margin + yAxisLabelWidth + (j + 1) * gridWidth - textSize.x / 2), (int) (r.height - xAxisLabelHeight / 2 - textSize.y / 2), SWT.DRAW_TRANSPARENT);
					
					switch (satellites.get(i).navigationSystem) {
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
						case 10:
							e.gc.setBackground(COLOUR_NAVIC);
							break;
						case 5:
						case 6:
						case 9:
							e.gc.setBackground(COLOUR_SBAS);
							break;
						case 7:
						case 8:
							e.gc.setBackground(COLOUR_OMNISTAR);
							break;
					}
					// The bar rises from the grid's bottom line. Example: SNR 45 with gridHeight
					// 35 gives 45/60 × 420 = 315 px.
					e.gc.fillRectangle((int) (margin + yAxisLabelWidth + (j + 1) * gridWidth - barWidth / 2), (int) (r.height - colourGuideHeight - (satellites.get(i).primary_snr / maxSnr) * (12 * gridHeight)), (int) barWidth, (int) ((satellites.get(i).primary_snr / maxSnr) * (12 * gridHeight)));
				}
			}
		}
	}

	/**
	 * Wraps a packet 31 as a single-part packet 84. The satellite's SNR becomes primary_snr; the
	 * secondary SNR and the used-in flags are not set here.
	 */
	private static ANPacket84 anPacket31ToAnPacket84(ANPacket31 packet){
		ANPacket84 anPacket84 = new ANPacket84();
		anPacket84.totalPackets = 1;
		anPacket84.packetIndex = 1;
		anPacket84.satellites = new ANPacket84.SatelliteExt[packet.satellites.length];
		int index = 0;
		for(ANPacket31.Satellite sat : packet.satellites){
			anPacket84.satellites[index] = new SatelliteExt();
			anPacket84.satellites[index].navigationSystem = sat.navigationSystem;
			anPacket84.satellites[index].prn = sat.prn;
			anPacket84.satellites[index].l1_c = sat.l1_c;
			anPacket84.satellites[index].l1_ca = sat.l1_ca;
			anPacket84.satellites[index].l1_m = sat.l1_m;
			anPacket84.satellites[index].l1_p = sat.l1_p;
			anPacket84.satellites[index].l2_c = sat.l2_c;
			anPacket84.satellites[index].l2_m = sat.l2_m;
			anPacket84.satellites[index].l2_p = sat.l2_p;
			anPacket84.satellites[index].l5 = sat.l5;
			anPacket84.satellites[index].elevation = sat.elevation;
			anPacket84.satellites[index].azimuth = sat.azimuth;
			anPacket84.satellites[index].primary_snr = sat.snr;
			index++;
		}
		
		return anPacket84;
	}
}
