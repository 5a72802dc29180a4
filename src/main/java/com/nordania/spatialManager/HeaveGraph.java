/*
 * Shows a resizable window that charts and prints the heave at four points from incoming packets.
 * The constructor sets up four sample histories. update() decodes each packet as ANPacket58 and
 * pushes its four heave values into them whether or not the window exists; if it does exist, it
 * posts a label and chart refresh to the UI thread. open() builds the window lazily through
 * createContents() or re-shows it. Disposal resets the shell field to null, so the next open()
 * rebuilds the window from the retained history.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket58;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.swtchart.Chart;
import org.swtchart.ILineSeries;
import org.swtchart.ISeries;

public class HeaveGraph {
	private Shell shell = null;
	private Main main;
	
	/**
	 * Length passed to each history; every chart series plots this many points against their
	 * index.
	 */
	private static final int historySamples = 50;
	private Chart heaveChart;
	/**
	 * One history per heave point, indexed 0 to 3 like ANPacket58.heave; they belong to this
	 * object rather than the window, so closing and reopening keeps past samples.
	 */
	private LinkedList[] heaveHistory;
	
	/**
	 * Value readouts written by update(); they are only usable while shell is non-null.
	 */
	private Label textHeavePoint1;
	private Label textHeavePoint2;
	private Label textHeavePoint3;
	private Label textHeavePoint4;
	
	public HeaveGraph(Main main){
		this.main = main;
		// create a linked list for heave point history
		heaveHistory = new LinkedList[4];
		for(int i = 0; i < 4; i++){
			heaveHistory[i] = new LinkedList(historySamples);
		}
	}
	
	/**
	 * Open the window.
	 */
	public void open() {
		// A null shell means the window was never opened or has been disposed, so its widgets must
		// be rebuilt; otherwise the existing window is just opened again.
		if(shell == null){
			createContents();
			shell.open();
			shell.layout();
		}else{
			shell.open();
		}
	}
	
	/**
	 * Handle packet received events
	 * @param anPacket
	 */
	public void update(ANPacket anPacket){
		ANPacket58 anPacket58 = new ANPacket58(anPacket);
		
		// update the heave history for each point
		for(int i = 0; i < 4; i++){
			// Pushed before the shell check so the history keeps accumulating while the window is
			// closed.
			heaveHistory[i].pushPop(anPacket58.heave[i]);
		}
				
		// update the text and graph if open
		if(shell != null){
			// update the text in the main thread
			main.display.asyncExec(new Runnable() {
				public void run() {
					// check that the window has not been closed while the thread had
					// been waiting to run
					if(shell != null){
						// log the heave values
						textHeavePoint1.setText(String.format(Locale.ENGLISH, "%.3f", anPacket58.heave[0]));
						textHeavePoint2.setText(String.format(Locale.ENGLISH, "%.3f", anPacket58.heave[1]));
						textHeavePoint3.setText(String.format(Locale.ENGLISH, "%.3f", anPacket58.heave[2]));
						textHeavePoint4.setText(String.format(Locale.ENGLISH, "%.3f", anPacket58.heave[3]));
	
						// update the heave point series
						heaveChart.getSeriesSet().getSeries("1").setYSeries(heaveHistory[0].getArray());
						heaveChart.getSeriesSet().getSeries("2").setYSeries(heaveHistory[1].getArray());
						heaveChart.getSeriesSet().getSeries("3").setYSeries(heaveHistory[2].getArray());
						heaveChart.getSeriesSet().getSeries("4").setYSeries(heaveHistory[3].getArray());
	
						// Rescaling on every packet lets the y axis follow the current range of
						// heave values.
						heaveChart.getAxisSet().adjustRange();
						heaveChart.redraw();
					}
				}
			});
		}
	}
	
	/**
	 * Create contents of the dialog.
	 */
	protected void createContents() {
		shell = new Shell(main.shell, SWT.MIN | SWT.MAX | SWT.TITLE | SWT.RESIZE | SWT.CLOSE);
		shell.setSize(800, 400);
		shell.setText("Heave");
		
		Window.setShellIcon(shell, "/com/nordania/images/an_icon.png");
			
		// free memory when window is closed and reset the shell variable
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				shell.dispose();
				// Clearing the field is what makes open() rebuild the window and update() stop
				// posting refreshes.
				shell = null;
			}
		});
		
		// Three columns: the chart sits in the first and spans six rows, names go in the second
		// and values in the third; the rows are a top spacer, the four heave points and a bottom
		// spacer.
		shell.setLayout(new GridLayout(3, false));
		
		heaveChart = new Chart(shell, SWT.NONE);
		heaveChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 6));
		
		// turn off the chart title since the window has a title
		heaveChart.getTitle().setVisible(false);				
		
		// turn off the x axis title
		heaveChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
		
		// set the y axis title
		heaveChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("metres"));
		
		Label lbl = new Label(shell, SWT.NONE);
		// This spacer and the matching one after the fourth readout both grab excess vertical
		// space, so the four readout rows stay centred beside the chart.
		lbl.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));
	
		// Empty filler for the third cell of the top row, keeping each name and value pair on its
		// own row.
		lbl = new Label(shell, SWT.NONE);		
				
		Label lblHeavePoint1 = new Label(shell, SWT.NONE);
		lblHeavePoint1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHeavePoint1.setText("Heave Point 1:");
		
		textHeavePoint1 = new Label(shell, SWT.NONE);
		GridData gd_textHeavePoint1 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		// A GridLayout column is as wide as its widest cell, so this hint reserves room for all
		// four value labels in the third column.
		gd_textHeavePoint1.widthHint = 80;
		textHeavePoint1.setLayoutData(gd_textHeavePoint1);
		// Locale.ENGLISH keeps the decimal mark a point whatever the default locale, and "%.3f"
		// turns 0.12345 into "0.123"; seeding from the history shows stored data instead of
		// leaving the label blank until the next packet.
		textHeavePoint1.setText(String.format(Locale.ENGLISH, "%.3f", heaveHistory[0].peek()));
		
		Label lblHeavePoint2 = new Label(shell, SWT.NONE);
		lblHeavePoint2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHeavePoint2.setText("Heave Point 2:");
		
		textHeavePoint2 = new Label(shell, SWT.NONE);
		textHeavePoint2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		textHeavePoint2.setText(String.format(Locale.ENGLISH, "%.3f", heaveHistory[1].peek()));
		
		Label lblHeavePoint3 = new Label(shell, SWT.NONE);
		lblHeavePoint3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHeavePoint3.setText("Heave Point 3:");
		
		textHeavePoint3 = new Label(shell, SWT.NONE);
		textHeavePoint3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		textHeavePoint3.setText(String.format(Locale.ENGLISH, "%.3f", heaveHistory[2].peek()));
		
		Label lblHeavePoint4 = new Label(shell, SWT.NONE);
		lblHeavePoint4.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHeavePoint4.setText("Heave Point 4:");
		
		textHeavePoint4 = new Label(shell, SWT.NONE);
		textHeavePoint4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		textHeavePoint4.setText(String.format(Locale.ENGLISH, "%.3f", heaveHistory[3].peek()));
		
		lbl = new Label(shell, SWT.NONE);
		lbl.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));
	
		lbl = new Label(shell, SWT.NONE);
				
		// setup heave point 1 series
		ILineSeries lineSeries = (ILineSeries)heaveChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "1");
		lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
		lineSeries.setYSeries(heaveHistory[0].getArray());
		
		// setup heave point 2 series
		lineSeries = (ILineSeries)heaveChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "2");
		lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_GREEN));
		lineSeries.setYSeries(heaveHistory[1].getArray());
				
		// setup heave point 3 series
		lineSeries = (ILineSeries)heaveChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "3");
		lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_BLUE));
		lineSeries.setYSeries(heaveHistory[2].getArray());
		
		// setup heave point 4 series
		lineSeries = (ILineSeries)heaveChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "4");
		lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_YELLOW));
		lineSeries.setYSeries(heaveHistory[3].getArray());
		
		// Fits the axes to the stored history so the first draw is scaled before any new packet
		// arrives.
		heaveChart.getAxisSet().adjustRange();
	}
}
