/*
 * Displays five groups of three float values from ANPacket115 packets, indexed as values[g*3+i],
 * each group as a three-line chart beside six labels. update stores every packet and pushes each
 * finite value into the matching history, even while the window is closed. When the window is
 * open, it also posts a refresh to the display thread that rewrites the labels and chart series.
 * open builds the window lazily. The dispose listener clears shell, so reopening rebuilds the
 * widgets while the histories built in the constructor persist.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket115;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.swtchart.Chart;
import org.swtchart.ILineSeries;
import org.swtchart.ISeries;

public class FOGDebugging extends SelectionAdapter {
	@Override
	public void widgetSelected(SelectionEvent e) {
		open();
	}
	
	/**
	 * Passed to each history's constructor.
	 */
	private static final int historySamples = 50;
	
	private Shell shell = null;
	private Main main;
	private ANPacket115 anPacket115;
	private int num = 5;
	private Chart[] charts;
	private LinkedList[][] historys;
	private Label[][] labels;
	
	public FOGDebugging(Main main) {
		this.main = main;
		
		// Gives createContents values to show before any packet arrives.
		anPacket115 = new ANPacket115();
		
		charts = new Chart[num];
		labels = new Label[num][6];
		historys = new LinkedList[num][3];
		for(int g=0;g<num;g++) for(int i=0;i<3;i++) historys[g][i] = new LinkedList(historySamples);
	}
	
	public void open() {
		if (shell == null) {
			createContents();
			shell.open();
			shell.layout();
		} else {
			shell.open();
		}
	}
	
	public void update(ANPacket115 anPacket115) {
		int g=0;
		try {
			this.anPacket115 = anPacket115;
			// NaN and infinite values are skipped for the charts but still reach the labels, where
			// the int cast turns NaN into 0.
			for(g=0;g<num;g++) for(int i=0;i<3;i++) if(!Float.isInfinite(anPacket115.values[(g*3)+i]) && !Float.isNaN(anPacket115.values[(g*3)+i])) historys[g][i].pushPop(anPacket115.values[(g*3)+i]);
			if(shell != null) {
				main.display.asyncExec(new Runnable() {
					public void run() {
						// Reads the field at run time, so it shows the latest packet stored, not
						// necessarily the one that queued this refresh.
						if(shell == null) return;
						int g=0;
						try {
							for(g=0;g<num;g++) {
								for(int i=0;i<3;i++) {
									// Labels 0–2 show hex and 3–5 show decimal of the same value
									// truncated toward zero: 3.7f gives "0x00000003" and "3", and
									// -1.5f gives "0xffffffff" and "-1".
									labels[g][i+0].setText(String.format(Locale.ENGLISH, "0x%08x", (int)FOGDebugging.this.anPacket115.values[(g*3)+i]));
									labels[g][i+3].setText(String.format(Locale.ENGLISH, "%d", (int)FOGDebugging.this.anPacket115.values[(g*3)+i])); 
								}
								// The names "a", "b" and "c" must match those created in
								// createContents; any exception skips the rest of the refresh.
								charts[g].getSeriesSet().getSeries("a").setYSeries(historys[g][0].getArray());
								charts[g].getSeriesSet().getSeries("b").setYSeries(historys[g][1].getArray());
								charts[g].getSeriesSet().getSeries("c").setYSeries(historys[g][2].getArray());
								
								charts[g].getAxisSet().adjustRange();
								charts[g].redraw();
							}
						} catch(Exception e) {
						}
					}
				});
			}
		} catch(Exception e) {
		}
	}
	
	protected void createContents() {
		shell = new Shell(main.shell, SWT.SHELL_TRIM);
		shell.setSize(800, 800);
		shell.setText(main.messages.getString("raw_sensors"));
		Window.setShellIcon(shell, "/com/nordania/images/an_icon.png");
		// Nulling shell makes open rebuild and makes pending refreshes return early.
		shell.addDisposeListener(new DisposeListener() { public void widgetDisposed(DisposeEvent disposeEvent) {shell.dispose(); shell = null;} });
		shell.setLayout(new GridLayout(1, false));
		
		for(int g=0;g<num;g++) {
			Group group = new Group(shell, SWT.NONE);
			group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			group.setLayout(new GridLayout(2, false));
			charts[g] = new Chart(group, SWT.NONE);
			// Spans six rows so the chart sits in the left column beside the six stacked labels.
			charts[g].setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 6));
			charts[g].getTitle().setVisible(false);
			charts[g].getAxisSet().getXAxis(0).getTitle().setVisible(false);
			charts[g].getAxisSet().getYAxis(0).getTitle().setVisible(false);
			 
			labels[g][0] = new Label(group, SWT.NONE);
			GridData gd_accelerometerXText = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
			gd_accelerometerXText.widthHint = 200;
			labels[g][0].setLayoutData(gd_accelerometerXText);
			
			labels[g][1] = new Label(group, SWT.NONE);
			GridData gd_accelerometerYText = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
			gd_accelerometerYText.widthHint = 200;
			labels[g][1].setLayoutData(gd_accelerometerYText);
			
			labels[g][2] = new Label(group, SWT.NONE);
			GridData gd_accelerometerZText = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
			gd_accelerometerZText.widthHint = 200;
			labels[g][2].setLayoutData(gd_accelerometerZText);
			
			labels[g][3] = new Label(group, SWT.NONE);
			GridData gd_accelerometerXTexta = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
			gd_accelerometerXTexta.widthHint = 200;
			labels[g][3].setLayoutData(gd_accelerometerXTexta);
			
			labels[g][4] = new Label(group, SWT.NONE);
			GridData gd_accelerometerYTexta = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
			gd_accelerometerYTexta.widthHint = 200;
			labels[g][4].setLayoutData(gd_accelerometerYTexta);
			
			labels[g][5] = new Label(group, SWT.NONE);
			GridData gd_accelerometerZTexta = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
			gd_accelerometerZTexta.widthHint = 200;
			labels[g][5].setLayoutData(gd_accelerometerZTexta);
			
			for(int i=0;i<3;i++) {
				labels[g][i+0].setText(String.format(Locale.ENGLISH, "0x%08x", (int)anPacket115.values[(g*3)+i]));
				labels[g][i+3].setText(String.format(Locale.ENGLISH, "%d", (int)anPacket115.values[(g*3)+i])); 
			}
			
			ILineSeries lineSeries;
			// One line series per channel: red for index 0, green for 1 and blue for 2, looked up
			// by name in update.
			lineSeries = (ILineSeries)charts[g].getSeriesSet().createSeries(ISeries.SeriesType.LINE, "a");
			lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
			lineSeries.setAntialias(SWT.ON);
			lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
			lineSeries.setYSeries(historys[g][0].getArray());
			lineSeries = (ILineSeries)charts[g].getSeriesSet().createSeries(ISeries.SeriesType.LINE, "b");
			lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
			lineSeries.setAntialias(SWT.ON);
			lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_GREEN));
			lineSeries.setYSeries(historys[g][1].getArray());
			lineSeries = (ILineSeries)charts[g].getSeriesSet().createSeries(ISeries.SeriesType.LINE, "c");
			lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
			lineSeries.setAntialias(SWT.ON);
			lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_BLUE));
			lineSeries.setYSeries(historys[g][2].getArray());
			
			// Rescales both axes to fit the current history data.
			charts[g].getAxisSet().adjustRange();
			
			group.pack();
		}
	}
}
