/*
 * Shows a window of live raw sensor readings: three-axis accelerometer, gyroscope and magnetometer
 * values plus pressure and two temperatures, each as text labels and as line charts of recent
 * samples. Packets of type 28 arrive through update(ANPacket28), which feeds per-axis histories
 * even while the window is closed and then, if it is open, queues a display-thread refresh of
 * labels and charts. Opening the window builds the widgets, wires a dispose listener that tears
 * them down, and starts a 250 ms timer that asks for packet 28 whenever none has arrived within
 * the last 250 ms. The shell field doubles as the open/closed flag checked by open, update and the
 * queued refresh.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket28;
import com.nordania.anPackets.ANPacket74;
import com.nordania.anPackets.ANPacket77;
import com.nordania.anPackets.ANPacketDecoder;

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
import org.swtchart.ILineSeries.PlotSymbolType;
import org.swtchart.ISeries.SeriesType;

/**
 * Extends SelectionAdapter so any selectable widget can open the window; one instance holds all
 * state, shared between the packet callbacks and the display thread.
 */
public class RawSensorsGraph extends SelectionAdapter {

	/**
	 * Capacity argument passed to each of the ten history lists (three per sensor plus one for
	 * pressure) when the constructor builds them.
	 */
	private static final int historySamples = 50;

	/**
	 * A selection on whatever widget this listener is attached to opens the window, or re-shows it
	 * if it already exists.
	 */
	public void widgetSelected(SelectionEvent e) {
		open();
	}
	
	/**
	 * Null while the window is closed; set by createContents and cleared by the dispose listener,
	 * so widgets exist only while it is non-null.
	 */
	private Shell shell = null;
	private Main main;
	/**
	 * Value labels, created in createContents and rewritten from the newest packet on each queued
	 * refresh.
	 */
	private Label gyroscopeXText;
	private Label gyroscopeYText;
	private Label gyroscopeZText;
	private Label accelerometerXText;
	private Label accelerometerYText;
	private Label accelerometerZText;
	private Label magnetometerXText;
	private Label magnetometerYText;
	private Label magnetometerZText;
	private Label pressureText;
	private Label pressureTemperatureText;
	private Label imuTemperatureText;

	/**
	 * Charts, created in createContents; update(ANPacket28) looks up their series by name, so they
	 * must exist before any refresh runs.
	 */
	private Chart accelerometersChart;
	private Chart gyroscopesChart;
	private Chart magnetometersChart;
	private Chart pressureChart;

	/**
	 * One history per axis, index 0 to 2 for X, Y and Z, matching the series names and colours set
	 * up in createContents.
	 */
	private LinkedList[] accelerometersHistory;
	private LinkedList[] gyroscopesHistory;
	private LinkedList[] magnetometersHistory;
	private LinkedList pressureHistory;

	/**
	 * Newest raw sensor packet; the constructor seeds it so createContents can fill the labels
	 * before any packet has arrived.
	 */
	private ANPacket28 anPacket28;
	private ANPacket77 anPacket77;
	/**
	 * Gyroscope bias, applied to the plotted gyroscope history only when Main.development is set
	 * and setBias has been called.
	 */
	private ANPacket74 anPacket74;

	/**
	 * Request task, created in createContents and cancelled by the dispose listener.
	 */
	private Runnable timer;
	/**
	 * Wall-clock deadline in milliseconds: each packet 28 pushes it 250 ms ahead, and the timer
	 * sends a request only once it has passed. Starting at 0 means a timer run before any packet
	 * always sends one.
	 */
	private long sensorTimeout = 0;

	/**
	 * Builds empty histories and a default packet so the window can be drawn before data arrives.
	 */
	public RawSensorsGraph(Main main) {
		this.main = main;

		anPacket28 = new ANPacket28();

		accelerometersHistory = new LinkedList[3];
		gyroscopesHistory = new LinkedList[3];
		magnetometersHistory = new LinkedList[3];
		pressureHistory = new LinkedList(historySamples);
		
		for(int i = 0; i < 3; i++) {
			accelerometersHistory[i] = new LinkedList(historySamples);
			gyroscopesHistory[i] = new LinkedList(historySamples);
			magnetometersHistory[i] = new LinkedList(historySamples);
		}
	}

	public void open() {
		// A null shell means never opened or closed since, so the widgets are rebuilt; a
		// still-open window is just re-shown by shell.open().
		if(shell == null) {
			createContents();
			shell.open();
			// layout() after opening sizes the grid children to the 800 by 800 shell.
			shell.layout();
		} else {
			shell.open();
		}
	}

	/**
	 * Only stores the packet: the labels are written from packet 28 in update(ANPacket28).
	 */
	public void update(ANPacket77 anPacket77) {
		this.anPacket77 = anPacket77;
		
		// Brings a heading just over 360 back into range with one subtraction, e.g. 370 becomes
		// 10; it changes the caller's packet in place, and a value above 720 stays above 360 (725
		// gives 365).
		if(anPacket77.heading > 360) anPacket77.heading -= 360;
	}

	/**
	 * Keeps the latest bias packet; update(ANPacket28) reads its gyroscopeBias array only in
	 * development mode.
	 */
	public void setBias(ANPacket74 anPacket74) {
		this.anPacket74 = anPacket74;
	}

	/**
	 * Works in two stages: the histories and deadline are updated on the calling thread whether or
	 * not the window is open, then the widget refresh is queued to the display thread. Exceptions
	 * in either stage are swallowed, so a bad packet only loses that refresh.
	 */
	public void update(ANPacket28 anPacket28) {
		try {
			this.anPacket28 = anPacket28;
			// Moving the deadline 250 ms ahead stops the request timer from asking for packets
			// while they keep arriving at least that often.
			sensorTimeout = System.currentTimeMillis()+250;
			
			// Infinite or NaN readings go into the histories as 0.0 so one bad sample cannot wreck
			// a chart's axis range; the text labels still format the raw value.
			for(int i = 0; i < 3; i++) {
				// Accelerometers
				if(Float.isInfinite(anPacket28.accelerometers[i]) || Float.isNaN(anPacket28.accelerometers[i])) accelerometersHistory[i].pushPop(0.0);
				else accelerometersHistory[i].pushPop(anPacket28.accelerometers[i]);

				// Gyroscopes
				if(Float.isInfinite(anPacket28.gyroscopes[i]) || Float.isNaN(anPacket28.gyroscopes[i])) gyroscopesHistory[i].pushPop(0.0);
				else {
					// With a bias packet present, the bias is subtracted in radians per second
					// before conversion; the gyroscope labels below are formatted from the reading
					// without it.
					if(Main.development && anPacket74 != null) {
						gyroscopesHistory[i].pushPop((anPacket28.gyroscopes[i]-anPacket74.gyroscopeBias[i])*180.0f/Math.PI);	
					} else {
						// Converts radians per second to degrees per second to match the chart's
						// axis title, e.g. 0.5 rad/s times 180/π gives about 28.65 deg/s.
						gyroscopesHistory[i].pushPop(anPacket28.gyroscopes[i]*180.0f/Math.PI);
					}
				}

				// Magnetometers
				if(Float.isInfinite(anPacket28.magnetometers[i]) || Float.isNaN(anPacket28.magnetometers[i])) magnetometersHistory[i].pushPop(0.0);
				else magnetometersHistory[i].pushPop(anPacket28.magnetometers[i]);
			}

			// Pressure has a single history, feeding the one series on the pressure chart.
			pressureHistory.pushPop(anPacket28.pressure);

			// With no window there is nothing to redraw, but the histories above stay current so
			// the charts start filled when the window is next opened.
			if(shell == null) return;

			// SWT widgets may only be touched on the display thread, so the refresh is queued
			// there instead of running on the caller's thread.
			main.display.asyncExec(new Runnable() {
				public void run() {

					// The window can be closed between queuing and running, and the dispose
					// listener then nulls shell, so the check is repeated here.
					if(shell == null) return;

					try {

						// Reads the field rather than the method argument, so a refresh that runs
						// late shows the newest packet received.
						gyroscopeXText.setText(String.format(Locale.ENGLISH, "%.4f", RawSensorsGraph.this.anPacket28.gyroscopes[0]*180.0f/(float) Math.PI));
						gyroscopeYText.setText(String.format(Locale.ENGLISH, "%.4f", RawSensorsGraph.this.anPacket28.gyroscopes[1]*180.0f/(float) Math.PI));
						gyroscopeZText.setText(String.format(Locale.ENGLISH, "%.4f", RawSensorsGraph.this.anPacket28.gyroscopes[2]*180.0f/(float) Math.PI));

						accelerometerXText.setText(String.format(Locale.ENGLISH, "%.4f", RawSensorsGraph.this.anPacket28.accelerometers[0]));
						accelerometerYText.setText(String.format(Locale.ENGLISH, "%.4f", RawSensorsGraph.this.anPacket28.accelerometers[1]));
						accelerometerZText.setText(String.format(Locale.ENGLISH, "%.4f", RawSensorsGraph.this.anPacket28.accelerometers[2]));

						magnetometerXText.setText(String.format(Locale.ENGLISH, "%.2f", RawSensorsGraph.this.anPacket28.magnetometers[0]));
						magnetometerYText.setText(String.format(Locale.ENGLISH, "%.2f", RawSensorsGraph.this.anPacket28.magnetometers[1]));
						magnetometerZText.setText(String.format(Locale.ENGLISH, "%.2f", RawSensorsGraph.this.anPacket28.magnetometers[2]));

						// Series are found by the names given in createContents; each getArray
						// result replaces the plotted data, then adjustRange rescales the axes
						// before the redraw.
						accelerometersChart.getSeriesSet().getSeries("X").setYSeries(accelerometersHistory[0].getArray());
						accelerometersChart.getSeriesSet().getSeries("Y").setYSeries(accelerometersHistory[1].getArray());
						accelerometersChart.getSeriesSet().getSeries("Z").setYSeries(accelerometersHistory[2].getArray());
						accelerometersChart.getAxisSet().adjustRange();
						accelerometersChart.redraw();

						gyroscopesChart.getSeriesSet().getSeries("X").setYSeries(gyroscopesHistory[0].getArray());
						gyroscopesChart.getSeriesSet().getSeries("Y").setYSeries(gyroscopesHistory[1].getArray());
						gyroscopesChart.getSeriesSet().getSeries("Z").setYSeries(gyroscopesHistory[2].getArray());
						gyroscopesChart.getAxisSet().adjustRange();
						gyroscopesChart.redraw();

						magnetometersChart.getSeriesSet().getSeries("X").setYSeries(magnetometersHistory[0].getArray());
						magnetometersChart.getSeriesSet().getSeries("Y").setYSeries(magnetometersHistory[1].getArray());
						magnetometersChart.getSeriesSet().getSeries("Z").setYSeries(magnetometersHistory[2].getArray());
						magnetometersChart.getAxisSet().adjustRange();
						magnetometersChart.redraw();

						pressureChart.getSeriesSet().getSeries("P").setYSeries(pressureHistory.getArray());
						pressureChart.getAxisSet().adjustRange();
						pressureChart.redraw();

						pressureText.setText(String.format(Locale.ENGLISH, "%.2f", RawSensorsGraph.this.anPacket28.pressure));
						imuTemperatureText.setText(String.format(Locale.ENGLISH, "%.2f", RawSensorsGraph.this.anPacket28.imuTemperature));
						pressureTemperatureText.setText(String.format(Locale.ENGLISH, "%.2f", RawSensorsGraph.this.anPacket28.pressureTemperature));

					} catch(Exception e) {}
				}
			});
		} catch(Exception e) {};
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		// Child of the main shell; SHELL_TRIM gives the usual title bar with resize and close
		// controls.
		shell = new Shell(main.shell, SWT.SHELL_TRIM);
		shell.setSize(800, 800);
		shell.setText(main.messages.getString("raw_sensors"));
		Window.setShellIcon(shell, "/com/nordania/images/an_icon.png");
		// Closing the window cancels the request timer (timerExec with -1 removes a pending run)
		// and nulls shell, so open rebuilds and update stops queuing refreshes.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});
		// One column, so the four sensor groups stack vertically, each grabbing an equal share of
		// extra space.
		shell.setLayout(new GridLayout(1, false));

		Group grpAccelerometers = new Group(shell, SWT.NONE);
		grpAccelerometers.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Three columns: the chart spans five rows on the left, and the two columns beside it hold
		// a spacer row, the X, Y and Z caption/value rows, then another spacer row.
		grpAccelerometers.setLayout(new GridLayout(3, false));
		grpAccelerometers.setText(main.messages.getString("accelerometers"));

		accelerometersChart = new Chart(grpAccelerometers, SWT.NONE);
		accelerometersChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 5));
		accelerometersChart.getTitle().setVisible(false);
		accelerometersChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
		accelerometersChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("metres_per_second_per_second"));

		// This spacer grabs vertical space and the bare Label fills the row's third cell; with the
		// matching pair after Z they keep the value rows centred beside the chart.
		Label spacer = new Label(grpAccelerometers, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));

		new Label(grpAccelerometers, SWT.NONE);

		Label lblAX = new Label(grpAccelerometers, SWT.NONE);
		lblAX.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAX.setText("X:");

		accelerometerXText = new Label(grpAccelerometers, SWT.NONE);
		GridData gd_accelerometerXText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		// A fixed width hint keeps the label from resizing as the number of digits in the value
		// changes.
		gd_accelerometerXText.widthHint = 80;
		accelerometerXText.setLayoutData(gd_accelerometerXText);
		// Seeded from the current packet, which is the constructor's default one until
		// update(ANPacket28) has run.
		accelerometerXText.setText(String.format(Locale.ENGLISH, "%.4f", anPacket28.accelerometers[0]));

		Label lblAY = new Label(grpAccelerometers, SWT.NONE);
		lblAY.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAY.setText("Y:");

		accelerometerYText = new Label(grpAccelerometers, SWT.NONE);
		GridData gd_accelerometerYText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_accelerometerYText.widthHint = 80;
		accelerometerYText.setLayoutData(gd_accelerometerYText);
		accelerometerYText.setText(String.format(Locale.ENGLISH, "%.4f", anPacket28.accelerometers[1]));

		Label lblAZ = new Label(grpAccelerometers, SWT.NONE);
		lblAZ.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAZ.setText("Z:");

		accelerometerZText = new Label(grpAccelerometers, SWT.NONE);
		GridData gd_accelerometerZText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_accelerometerZText.widthHint = 80;
		accelerometerZText.setLayoutData(gd_accelerometerZText);
		accelerometerZText.setText(String.format(Locale.ENGLISH, "%.4f", anPacket28.accelerometers[2]));

		spacer = new Label(grpAccelerometers, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));

		new Label(grpAccelerometers, SWT.NONE);

		// The names X, Y and Z must match the getSeries lookups in update(ANPacket28); red, green
		// and blue follow the same axis order on each three-axis chart.
		ILineSeries lineSeries = (ILineSeries) accelerometersChart.getSeriesSet().createSeries(SeriesType.LINE, "X");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(1);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
		lineSeries.setYSeries(accelerometersHistory[0].getArray());

		lineSeries = (ILineSeries) accelerometersChart.getSeriesSet().createSeries(SeriesType.LINE, "Y");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(1);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_GREEN));
		lineSeries.setYSeries(accelerometersHistory[1].getArray());

		lineSeries = (ILineSeries) accelerometersChart.getSeriesSet().createSeries(SeriesType.LINE, "Z");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(1);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_BLUE));
		lineSeries.setYSeries(accelerometersHistory[2].getArray());

		// Fits the axes to the seeded history so the chart is scaled on its first paint.
		accelerometersChart.getAxisSet().adjustRange();

		Group grpGyroscopes = new Group(shell, SWT.NONE);
		grpGyroscopes.setLayout(new GridLayout(3, false));
		grpGyroscopes.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpGyroscopes.setText(main.messages.getString("gyroscopes"));

		gyroscopesChart = new Chart(grpGyroscopes, SWT.NONE);
		gyroscopesChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 5));
		gyroscopesChart.getTitle().setVisible(false);
		gyroscopesChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
		gyroscopesChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("degrees_per_second"));

		spacer = new Label(grpGyroscopes, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));

		new Label(grpGyroscopes, SWT.NONE);

		Label lblGX = new Label(grpGyroscopes, SWT.NONE);
		lblGX.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGX.setText("X:");

		gyroscopeXText = new Label(grpGyroscopes, SWT.NONE);
		GridData gd_gyroscopeXText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_gyroscopeXText.widthHint = 80;
		gyroscopeXText.setLayoutData(gd_gyroscopeXText);
		// Shown in degrees per second using the same 180/π factor as the plotted history.
		gyroscopeXText.setText(String.format(Locale.ENGLISH, "%.4f", anPacket28.gyroscopes[0]*180.0f/(float) Math.PI));

		Label lblGY = new Label(grpGyroscopes, SWT.NONE);
		lblGY.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGY.setText("Y:");

		gyroscopeYText = new Label(grpGyroscopes, SWT.NONE);
		GridData gd_gyroscopeYText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_gyroscopeYText.widthHint = 80;
		gyroscopeYText.setLayoutData(gd_gyroscopeYText);
		gyroscopeYText.setText(String.format(Locale.ENGLISH, "%.4f", anPacket28.gyroscopes[1]*180.0f/(float) Math.PI));

		Label lblGZ = new Label(grpGyroscopes, SWT.NONE);
		lblGZ.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGZ.setText("Z:");

		gyroscopeZText = new Label(grpGyroscopes, SWT.NONE);
		GridData gd_gyroscopeZText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_gyroscopeZText.widthHint = 80;
		gyroscopeZText.setLayoutData(gd_gyroscopeZText);
		gyroscopeZText.setText(String.format(Locale.ENGLISH, "%.4f", anPacket28.gyroscopes[2]*180.0f/(float) Math.PI));

		spacer = new Label(grpGyroscopes, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));

		new Label(grpGyroscopes, SWT.NONE);

		lineSeries = (ILineSeries) gyroscopesChart.getSeriesSet().createSeries(SeriesType.LINE, "X");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(1);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
		lineSeries.setYSeries(gyroscopesHistory[0].getArray());

		lineSeries = (ILineSeries) gyroscopesChart.getSeriesSet().createSeries(SeriesType.LINE, "Y");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(1);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_GREEN));
		lineSeries.setYSeries(gyroscopesHistory[1].getArray());

		lineSeries = (ILineSeries) gyroscopesChart.getSeriesSet().createSeries(SeriesType.LINE, "Z");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(1);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_BLUE));
		lineSeries.setYSeries(gyroscopesHistory[2].getArray());

		gyroscopesChart.getAxisSet().adjustRange();

		Group grpMagnetometers = new Group(shell, SWT.NONE);
		grpMagnetometers.setLayout(new GridLayout(3, false));
		grpMagnetometers.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpMagnetometers.setText(main.messages.getString("magnetometers"));

		magnetometersChart = new Chart(grpMagnetometers, SWT.NONE);
		magnetometersChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 5));
		magnetometersChart.getTitle().setVisible(false);
		magnetometersChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
		magnetometersChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("milligauss"));

		spacer = new Label(grpMagnetometers, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));

		new Label(grpMagnetometers, SWT.NONE);

		Label lblMX = new Label(grpMagnetometers, SWT.NONE);
		lblMX.setText("X:");

		magnetometerXText = new Label(grpMagnetometers, SWT.NONE);
		GridData gd_magnetometerXText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_magnetometerXText.widthHint = 80;
		magnetometerXText.setLayoutData(gd_magnetometerXText);
		magnetometerXText.setText(String.format(Locale.ENGLISH, "%.2f", anPacket28.magnetometers[0]));

		Label lblMY = new Label(grpMagnetometers, SWT.NONE);
		lblMY.setText("Y:");

		magnetometerYText = new Label(grpMagnetometers, SWT.NONE);
		GridData gd_magnetometerYText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_magnetometerYText.widthHint = 80;
		magnetometerYText.setLayoutData(gd_magnetometerYText);
		magnetometerYText.setText(String.format(Locale.ENGLISH, "%.2f", anPacket28.magnetometers[1]));

		Label lblMZ = new Label(grpMagnetometers, SWT.NONE);
		lblMZ.setText("Z:");

		magnetometerZText = new Label(grpMagnetometers, SWT.NONE);
		GridData gd_magnetometerZText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_magnetometerZText.widthHint = 80;
		magnetometerZText.setLayoutData(gd_magnetometerZText);
		magnetometerZText.setText(String.format(Locale.ENGLISH, "%.2f", anPacket28.magnetometers[2]));

		spacer = new Label(grpMagnetometers, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));

		new Label(grpMagnetometers, SWT.NONE);

		lineSeries = (ILineSeries) magnetometersChart.getSeriesSet().createSeries(SeriesType.LINE, "X");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(1);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
		lineSeries.setYSeries(magnetometersHistory[0].getArray());

		lineSeries = (ILineSeries) magnetometersChart.getSeriesSet().createSeries(SeriesType.LINE, "Y");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(1);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_GREEN));
		lineSeries.setYSeries(magnetometersHistory[1].getArray());

		lineSeries = (ILineSeries) magnetometersChart.getSeriesSet().createSeries(SeriesType.LINE, "Z");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(1);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_BLUE));
		lineSeries.setYSeries(magnetometersHistory[2].getArray());

		magnetometersChart.getAxisSet().adjustRange();

		Group grpPressureTemperatures = new Group(shell, SWT.NONE);
		grpPressureTemperatures.setLayout(new GridLayout(3, false));
		grpPressureTemperatures.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpPressureTemperatures.setText(main.messages.getString("pressure_and_temperatures"));

		pressureChart = new Chart(grpPressureTemperatures, SWT.NONE);
		pressureChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 5));
		pressureChart.getTitle().setVisible(false);
		// With only one series, the pressure chart hides its legend.
		pressureChart.getLegend().setVisible(false);
		pressureChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
		pressureChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("pascals"));

		spacer = new Label(grpPressureTemperatures, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));

		new Label(grpPressureTemperatures, SWT.NONE);

		Label lblP = new Label(grpPressureTemperatures, SWT.NONE);
		lblP.setText("P:");

		pressureText = new Label(grpPressureTemperatures, SWT.NONE);
		GridData gd_pressureText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_pressureText.widthHint = 80;
		pressureText.setLayoutData(gd_pressureText);
		pressureText.setText(String.format(Locale.ENGLISH, "%.2f", anPacket28.pressure));

		Label lblTIMU = new Label(grpPressureTemperatures, SWT.NONE);
		// The temperature captions come from the message bundle, unlike the fixed X, Y and Z
		// captions.
		lblTIMU.setText(main.messages.getString("t_imu")+":");

		imuTemperatureText = new Label(grpPressureTemperatures, SWT.NONE);
		GridData gd_imuTemperatureText_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_imuTemperatureText_1.widthHint = 80;
		imuTemperatureText.setLayoutData(gd_imuTemperatureText_1);
		imuTemperatureText.setText(String.format(Locale.ENGLISH, "%.2f", anPacket28.imuTemperature));

		Label lblTP = new Label(grpPressureTemperatures, SWT.NONE);
		lblTP.setText(main.messages.getString("t_p")+":");

		pressureTemperatureText = new Label(grpPressureTemperatures, SWT.NONE);
		GridData gd_pressureTemperatureText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_pressureTemperatureText.widthHint = 80;
		pressureTemperatureText.setLayoutData(gd_pressureTemperatureText);
		pressureTemperatureText.setText(String.format(Locale.ENGLISH, "%.2f", anPacket28.pressureTemperature));

		spacer = new Label(grpPressureTemperatures, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));

		new Label(grpPressureTemperatures, SWT.NONE);

		lineSeries = (ILineSeries) pressureChart.getSeriesSet().createSeries(SeriesType.LINE, main.messages.getString("p"));
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(1);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
		lineSeries.setYSeries(pressureHistory.getArray());

		pressureChart.getAxisSet().adjustRange();
		
		// Requests raw sensor packets while none have arrived recently
		timer = new Runnable() {
			// Compares the deadline set by update(ANPacket28) with the clock; once it has passed,
			// an encoded request whose first data byte is 28, the number of the packet this window
			// shows, is sent on every run until packets resume.
			public void run() {
				if(sensorTimeout < System.currentTimeMillis()) {
					ANPacket anPacket = new ANPacket(1, 1);
					anPacket.data[0] = 28;
					main.transmitData(ANPacketDecoder.packetEncode(anPacket));
				}
				
				// Rescheduled on every run whatever the outcome, so only the dispose listener ends
				// the loop.
				main.display.timerExec(250, this);
			}
		};
		// The first run happens at once on the thread calling createContents, so if no packet came
		// in the last 250 ms a request goes out without waiting for the first delay.
		timer.run();
	}
}
