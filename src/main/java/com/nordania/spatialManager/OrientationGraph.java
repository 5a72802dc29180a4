/*
 * Shows a window of live orientation data (roll, pitch, slip, heading, course, angular rates and
 * orientation standard deviations), each as a current-value label beside a rolling chart. A menu
 * selection calls open, which builds the window through createContents on first use and simply
 * re-shows it afterwards. updatePacket20 and updatePacket26 record every incoming value into
 * history buffers whether or not the window exists. If it is open, they then post a UI-thread task
 * that refreshes labels and chart series from the shared fields. updatePacket77 only stores its
 * packet for updatePacket20 to read in development mode, and while the window is open a 500 ms
 * timer requests packet 26 whenever none arrived recently.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket20;
import com.nordania.anPackets.ANPacket77;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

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
 * Serves as the selection listener of whatever control opens this window, so each selection shows
 * it.
 */
public class OrientationGraph extends SelectionAdapter {
	public void widgetSelected(SelectionEvent evt) {
        open();
    }
	
	/**
	 * Null before the first open and again after the window is disposed; every UI update checks it
	 * before touching widgets.
	 */
	private Shell shell =  null;
	private Main main;
	private Label textRoll;
	private Label textPitch;
	private Label textSlip;
	private Label textHeading;
	private Label textCourse;
	private Label textX;
	private Label textY;
	private Label textZ;
	private Label textRollStandardDeviation;
	private Label textPitchStandardDeviation;
	private Label textHeadingStandardDeviation;
	private Chart attitudeChart;
	private Chart headingChart;
	private Chart angularVelocityChart;
	private Chart orientationStandardDeviationChart;
	
	/**
	 * Chart buffers, all in degrees: attitude holds roll, pitch and slip; headingCourse holds
	 * heading, course and, in development mode only, three packet 77 traces; angularVelocity holds
	 * X, Y and Z rates; orientationStandardDeviation holds roll, pitch and heading deviations.
	 */
	private LinkedList[] attitudeHistory;
	private LinkedList[] headingCourseHistory;
	private LinkedList[] angularVelocityHistory;
	private LinkedList[] orientationStandardDeviationHistory;
	
	/**
	 * Latest packet 20; it starts as a freshly constructed packet so createContents has values to
	 * format before real data arrives.
	 */
	private ANPacket20 anPacket20;
	/**
	 * Latest roll, pitch and heading standard deviations in radians, as decoded from packet 26.
	 */
	private float[] orientationStandardDeviation;
	/**
	 * Capacity given to every history buffer, which is the number of points each chart line holds.
	 */
	private static final int historySamples = 50;
	/**
	 * Course lies in [0, 2π) radians and slip (course minus heading) in [-π, π]; both persist
	 * between packets because the low-speed branch of updatePacket20 reuses the last slip.
	 */
	private double course = 0.;
	private double slip = 0.;
	ANPacket77 anPacket77;
	/**
	 * Periodic request task; it is created in createContents and cancelled by the dispose
	 * listener.
	 */
	private Runnable timer;
	/**
	 * Epoch milliseconds until which the last packet 26 counts as fresh; the initial 0 makes the
	 * first timer run send a request.
	 */
	private long orientationStandardDeviationTimeout = 0L;
	
	/**
	 * Allocates every buffer up front so updates can record history before the window is ever
	 * opened.
	 */
	public OrientationGraph(Main main) {
		this.main = main;
		
		anPacket20 = new ANPacket20();
		orientationStandardDeviation = new float[3];
		
		// Only slots 0 and 1 of headingCourseHistory are filled in the loop; slots 2 to 4 are
		// created only in development mode, stay null otherwise, and every use of them is guarded
		// by the same flag.
		attitudeHistory = new LinkedList[3];
		headingCourseHistory = new LinkedList[5];
		angularVelocityHistory = new LinkedList[3];
		orientationStandardDeviationHistory = new LinkedList[3];
		for(int i = 0; i < 3; i++) {
			orientationStandardDeviation[i] = 0.f;
			
			attitudeHistory[i] = new LinkedList(historySamples);
			if(i < 2) {
				headingCourseHistory[i] = new LinkedList(historySamples);
			}
			angularVelocityHistory[i] = new LinkedList(historySamples);
			orientationStandardDeviationHistory[i] = new LinkedList(historySamples);
		}
		if(Main.development) {
			for(int i = 2; i < 5; i++) {
				headingCourseHistory[i] = new LinkedList(historySamples);
			}
		}
	}
	
	/**
	 * Widgets are built only while shell is null; disposal resets it to null, so the next call
	 * rebuilds the window around the histories this object kept.
	 */
	public void open() {
		if(shell == null) {
			createContents();
			shell.open();
			shell.layout();
		}
		else {
			shell.open();
		}
	}
	
	/**
	 * Only stores the reference; the next updatePacket20 call reads it, and only in development
	 * mode.
	 */
	public void updatePacket77(ANPacket77 anPacket77) {
		this.anPacket77 = anPacket77;
	}
	
	/**
	 * Derives course and slip, appends every plotted value to its history, then refreshes the open
	 * window on the UI thread.
	 */
	public void updatePacket20(ANPacket20 anPacket20) {
		this.anPacket20 = anPacket20;
		// When the speed from the first two velocity components exceeds 1.15, course comes from
		// the velocity direction and slip is recomputed. Below that, slip keeps its last value and
		// course is rebuilt from it and the current heading, so course follows heading changes.
		if(Math.sqrt(anPacket20.velocity[0] * anPacket20.velocity[0] + anPacket20.velocity[1] * anPacket20.velocity[1]) > 1.15) {
			// atan2 returns (-π, π]; adding 2π to negatives maps it into [0, 2π). Example:
			// velocity (-1, -1) gives speed 1.414 > 1.15 and atan2 = -3π/4, so course = 5π/4
			// (225°).
			course = Math.atan2(anPacket20.velocity[1], anPacket20.velocity[0]);
			if(course < 0.) {
				course += 2 * Math.PI;
			}
			// One 2π step folds slip into [-π, π]. Example: course 5π/4 ≈ 3.927 with heading 0.1
			// gives 3.827 > π, so slip ≈ -2.456 rad (about -140.7°).
			slip = course - anPacket20.orientation[2];
			if(slip > Math.PI) {
				slip -= 2 * Math.PI;
			}
			else if(slip < -Math.PI) {
				slip += 2 * Math.PI;
			}
		}
		else {
			// Example: held slip -10° with heading 5° gives -5°, which the wrap below turns into
			// 355°.
			course = slip + anPacket20.orientation[2];
			if(course > 2 * Math.PI) {
				course -= 2 * Math.PI;
			}
			else if(course < 0.) {
				course += 2 * Math.PI;
			}
		}

		// History values are converted from radians to degrees before storage, so every chart
		// plots degrees.
		attitudeHistory[2].pushPop(slip * 180. / Math.PI);
		headingCourseHistory[0].pushPop(anPacket20.orientation[2] * 180.f / Math.PI);
		headingCourseHistory[1].pushPop(course * 180. / Math.PI);
		// The packet 77 heading is pushed unconverted while its residual is converted from
		// radians, so the heading is treated as degrees. The two extra traces are heading plus and
		// minus the residual, and nothing is pushed until a packet 77 has arrived.
		if(Main.development) {
			if(anPacket77 != null) {
				headingCourseHistory[2].pushPop(anPacket77.heading);
				headingCourseHistory[3].pushPop(anPacket77.heading + anPacket77.residual * 180.f / Math.PI);
				headingCourseHistory[4].pushPop(anPacket77.heading - anPacket77.residual * 180.f / Math.PI);
			}
		}
		// Roll and pitch go to attitude slots 0 and 1 (slot 2 already got slip above); all three
		// angular rates are pushed.
		for(int i = 0; i < 3; i++) {
			if(i < 2) {
				attitudeHistory[i].pushPop(anPacket20.orientation[i] * 180.f / Math.PI);
			}
			angularVelocityHistory[i].pushPop(anPacket20.angularVelocity[i] * 180.f / Math.PI);
		}
		if(shell != null) {
			// SWT widgets may only be touched on the UI thread, so the refresh is posted there;
			// shell is checked again inside because the window may be disposed before the task
			// runs.
			main.display.asyncExec(new Runnable() {
				public void run() {
					if(shell != null) {
						// The task reads the fields when it runs, so it may show a newer packet,
						// course and slip than the ones that triggered it.
						textRoll.setText(String.format(Locale.ENGLISH, "%.4f", OrientationGraph.this.anPacket20.orientation[0] * 180.f / Math.PI));
						textPitch.setText(String.format(Locale.ENGLISH, "%.4f", OrientationGraph.this.anPacket20.orientation[1] * 180.f / Math.PI));
						textSlip.setText(String.format(Locale.ENGLISH, "%.4f", slip * 180. / Math.PI));
						textHeading.setText(String.format(Locale.ENGLISH, "%.4f", OrientationGraph.this.anPacket20.orientation[2] * 180.f / Math.PI));
						textCourse.setText(String.format(Locale.ENGLISH, "%.4f", course * 180. / Math.PI));
						textX.setText(String.format(Locale.ENGLISH, "%.4f", OrientationGraph.this.anPacket20.angularVelocity[0] * 180.f / Math.PI));
						textY.setText(String.format(Locale.ENGLISH, "%.4f", OrientationGraph.this.anPacket20.angularVelocity[1] * 180.f / Math.PI));
						textZ.setText(String.format(Locale.ENGLISH, "%.4f", OrientationGraph.this.anPacket20.angularVelocity[2] * 180.f / Math.PI));
						
						// These names must match the series created in createContents; getSeries
						// looks them up by name within each chart.
						attitudeChart.getSeriesSet().getSeries("R").setYSeries(attitudeHistory[0].getArray());
						attitudeChart.getSeriesSet().getSeries("P").setYSeries(attitudeHistory[1].getArray());
						attitudeChart.getSeriesSet().getSeries("S").setYSeries(attitudeHistory[2].getArray());
						// adjustRange refits the axes to the new data before the redraw.
						attitudeChart.getAxisSet().adjustRange();
						attitudeChart.redraw();
						
						headingChart.getSeriesSet().getSeries("H").setYSeries(headingCourseHistory[0].getArray());
						headingChart.getSeriesSet().getSeries("C").setYSeries(headingCourseHistory[1].getArray());
						// The development series exist only when the same flag was set in
						// createContents, so these lookups stay in step with creation.
						if(Main.development) {
							headingChart.getSeriesSet().getSeries("R").setYSeries(headingCourseHistory[2].getArray());
							headingChart.getSeriesSet().getSeries("A").setYSeries(headingCourseHistory[3].getArray());
							headingChart.getSeriesSet().getSeries("B").setYSeries(headingCourseHistory[4].getArray());
						}
						
						headingChart.getAxisSet().adjustRange();
						headingChart.redraw();
						
						angularVelocityChart.getSeriesSet().getSeries("X").setYSeries(angularVelocityHistory[0].getArray());
						angularVelocityChart.getSeriesSet().getSeries("Y").setYSeries(angularVelocityHistory[1].getArray());
						angularVelocityChart.getSeriesSet().getSeries("Z").setYSeries(angularVelocityHistory[2].getArray());
						angularVelocityChart.getAxisSet().adjustRange();
						angularVelocityChart.redraw();
					}
				}
			});
		}
		
	}
	
	/**
	 * Decodes three floats at byte offsets 0, 4 and 8 of the payload as roll, pitch and heading
	 * standard deviations, stores them in degrees in the histories, and refreshes the window the
	 * same way updatePacket20 does.
	 */
	public void updatePacket26(ANPacket anPacket) {
		// Marks the data fresh for 250 ms so the timer skips its request; with a 500 ms tick, a
		// request goes out only when no packet 26 arrived in the last 250 ms before that tick.
		orientationStandardDeviationTimeout = System.currentTimeMillis() + 250L;
		
		orientationStandardDeviation[0] = TypeConversion.bytesToFloat(anPacket.data, 0);
		orientationStandardDeviation[1] = TypeConversion.bytesToFloat(anPacket.data, 4);
		orientationStandardDeviation[2] = TypeConversion.bytesToFloat(anPacket.data, 8);
		for(int i = 0; i < 3; i++) {
			orientationStandardDeviationHistory[i].pushPop(orientationStandardDeviation[i] * 180.f / Math.PI);
		}
		if(shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					if(shell != null) {
						// Labels are converted from the stored radian values, while the histories
						// already hold degrees.
						textRollStandardDeviation.setText(String.format(Locale.ENGLISH, "%.4f", orientationStandardDeviation[0] * 180.f / (float)Math.PI));
						textPitchStandardDeviation.setText(String.format(Locale.ENGLISH, "%.4f", orientationStandardDeviation[1] * 180.f / (float)Math.PI));
						textHeadingStandardDeviation.setText(String.format(Locale.ENGLISH, "%.4f", orientationStandardDeviation[2] * 180.f / (float)Math.PI));
						orientationStandardDeviationChart.getSeriesSet().getSeries("R").setYSeries(orientationStandardDeviationHistory[0].getArray());
						orientationStandardDeviationChart.getSeriesSet().getSeries("P").setYSeries(orientationStandardDeviationHistory[1].getArray());
						orientationStandardDeviationChart.getSeriesSet().getSeries("H").setYSeries(orientationStandardDeviationHistory[2].getArray());
						orientationStandardDeviationChart.getAxisSet().adjustRange();
						orientationStandardDeviationChart.redraw();
					}
				}
			});
		}
	}
	
	/**
	 * Builds the window as a child of the main shell with four stacked groups. Each group is a
	 * three-column grid, with a chart spanning five rows on the left and label/value pairs on the
	 * right. It must run only while shell is null, which open ensures.
	 */
	protected void createContents() {
		shell = new Shell(main.shell, SWT.SHELL_TRIM);
		shell.setSize(800, 800);
		shell.setText(main.messages.getString("orientation"));
		Window.setShellIcon(shell, "/com/nordania/images/an_icon.png");
		shell.setLayout(new GridLayout(1, false));
		// On disposal the timer is cancelled (timerExec with a negative delay removes it) and
		// shell is set to null. This stops pending UI tasks from writing to disposed widgets and
		// lets open rebuild the window.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});
		
		//Attitude
		Group grpAttitude = new Group(shell, SWT.NONE);
		grpAttitude.setLayout(new GridLayout(3, false));
		grpAttitude.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpAttitude.setText(main.messages.getString("orientation"));

		attitudeChart = new Chart(grpAttitude, SWT.NONE);
		// The chart spans five rows: a top spacer, three value rows and a bottom spacer in the two
		// right-hand columns.
		attitudeChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 5));
		attitudeChart.getTitle().setVisible(false);
		attitudeChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
		attitudeChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("degrees"));
		
		// The empty label fills the middle column, and the spacer below it grabs vertical space so
		// the value rows sit centred beside the chart.
		new Label(grpAttitude, SWT.NONE);
		Label spacer = new Label(grpAttitude, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		
		Label lblRoll = new Label(grpAttitude, SWT.NONE);
		lblRoll.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblRoll.setText(main.messages.getString("roll") + ":");
		
		textRoll = new Label(grpAttitude, SWT.NONE);
		GridData gd_textRoll = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textRoll.widthHint = 80;
		textRoll.setLayoutData(gd_textRoll);
		// Initial text uses three decimals; later updates write four.
		textRoll.setText(String.format(Locale.ENGLISH, "%.3f", anPacket20.orientation[0] * 180.f / (float)Math.PI));
		
		Label lblPitch = new Label(grpAttitude, SWT.NONE);
		lblPitch.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPitch.setText(main.messages.getString("pitch") + ":");
		
		textPitch = new Label(grpAttitude, SWT.NONE);
		GridData gd_textPitch = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textPitch.widthHint = 80;
		textPitch.setLayoutData(gd_textPitch);
		textPitch.setText(String.format(Locale.ENGLISH, "%.3f", anPacket20.orientation[1] * 180.f / (float)Math.PI));
		
		Label lblSlip = new Label(grpAttitude, SWT.NONE);
		lblSlip.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSlip.setText("Slip:");
		
		textSlip = new Label(grpAttitude, SWT.NONE);
		GridData gd_textSlip = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textSlip.widthHint = 80;
		textSlip.setLayoutData(gd_textSlip);
		// Shows the slip held in this object, so a reopened window starts from the last computed
		// value.
		textSlip.setText(String.format(Locale.ENGLISH, "%.3f", slip * 180 / (float)Math.PI));
				
		
		new Label(grpAttitude, SWT.NONE);
		spacer = new Label(grpAttitude, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		
		// Each series is seeded with the current history contents, so a reopened window shows data
		// gathered while it was closed.
		ILineSeries lineSeries = (ILineSeries)attitudeChart.getSeriesSet().createSeries(SeriesType.LINE, "R");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
		lineSeries.setYSeries(attitudeHistory[0].getArray());
		
		lineSeries = (ILineSeries)attitudeChart.getSeriesSet().createSeries(SeriesType.LINE, "P");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_GREEN));
		lineSeries.setYSeries(attitudeHistory[1].getArray());
		
		lineSeries = (ILineSeries)attitudeChart.getSeriesSet().createSeries(SeriesType.LINE, "S");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_BLUE));
		lineSeries.setYSeries(attitudeHistory[2].getArray());
		
		attitudeChart.getAxisSet().adjustRange();
		
		// Heading and Course
		Group grpHeadingCourse = new Group(shell, SWT.NONE);
		grpHeadingCourse.setLayout(new GridLayout(3, false));
		grpHeadingCourse.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpHeadingCourse.setText("Heading and Course");

		headingChart = new Chart(grpHeadingCourse, SWT.NONE);
		headingChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 5));
		headingChart.getTitle().setVisible(false);
		headingChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
		headingChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("degrees"));
		
		new Label(grpHeadingCourse, SWT.NONE);
		spacer = new Label(grpHeadingCourse, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		
		Label lblHeading = new Label(grpHeadingCourse, SWT.NONE);
		lblHeading.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHeading.setText(main.messages.getString("heading") + ":");
		
		textHeading = new Label(grpHeadingCourse, SWT.NONE);
		GridData gd_textHeading = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textHeading.widthHint = 80;
		textHeading.setLayoutData(gd_textHeading);
		textHeading.setText(String.format(Locale.ENGLISH, "%.3f", anPacket20.orientation[2] * 180.f / (float)Math.PI));

		Label lblCourse = new Label(grpHeadingCourse, SWT.NONE);
		lblCourse.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblCourse.setText("Course:");
		
		textCourse = new Label(grpHeadingCourse, SWT.NONE);
		GridData gd_textCourse = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textCourse.widthHint = 80;
		textCourse.setLayoutData(gd_textCourse);
		textCourse.setText(String.format(Locale.ENGLISH, "%.3f", course * 180 / (float)Math.PI));
		
		new Label(grpHeadingCourse, SWT.NONE);
		spacer = new Label(grpHeadingCourse, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		
		lineSeries = (ILineSeries)headingChart.getSeriesSet().createSeries(SeriesType.LINE, "H");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
		lineSeries.setYSeries(headingCourseHistory[0].getArray());
		
		lineSeries = (ILineSeries)headingChart.getSeriesSet().createSeries(SeriesType.LINE, "C");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_GREEN));
		lineSeries.setYSeries(headingCourseHistory[1].getArray());
		
		// Created only in development mode; the matching pushes and series updates are guarded by
		// the same flag.
		if(Main.development) {
			// This "R" belongs to the heading chart; series names are scoped per chart, so it does
			// not clash with the attitude roll series.
			lineSeries = (ILineSeries)headingChart.getSeriesSet().createSeries(SeriesType.LINE, "R");
			lineSeries.setSymbolType(PlotSymbolType.NONE);
			lineSeries.setAntialias(SWT.ON);
			lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_BLACK));
			lineSeries.setYSeries(headingCourseHistory[2].getArray());
			
			lineSeries = (ILineSeries)headingChart.getSeriesSet().createSeries(SeriesType.LINE, "A");
			lineSeries.setSymbolType(PlotSymbolType.NONE);
			lineSeries.setAntialias(SWT.ON);
			lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_BLACK));
			lineSeries.setYSeries(headingCourseHistory[3].getArray());
			
			lineSeries = (ILineSeries)headingChart.getSeriesSet().createSeries(SeriesType.LINE, "B");
			lineSeries.setSymbolType(PlotSymbolType.NONE);
			lineSeries.setAntialias(SWT.ON);
			lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_BLACK));
			lineSeries.setYSeries(headingCourseHistory[4].getArray());
		}

		headingChart.getAxisSet().adjustRange();
	
		//Angular Velocity
		Group grpAngularVelocity = new Group(shell, SWT.NONE);
		grpAngularVelocity.setLayout(new GridLayout(3, false));
		grpAngularVelocity.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpAngularVelocity.setText(main.messages.getString("angular_velocity"));

		angularVelocityChart = new Chart(grpAngularVelocity, SWT.NONE);
		// Unlike the other charts, this one also grabs excess vertical space (fourth argument
		// true).
		angularVelocityChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 5));
		angularVelocityChart.getTitle().setVisible(false);
		angularVelocityChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
		angularVelocityChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("degrees_per_second"));		
		
		new Label(grpAngularVelocity, SWT.NONE);
		spacer = new Label(grpAngularVelocity, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		
		Label lblX = new Label(grpAngularVelocity, SWT.NONE);
		lblX.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblX.setText("X:");
		
		textX = new Label(grpAngularVelocity, SWT.NONE);
		GridData gd_textX = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textX.widthHint = 80;
		textX.setLayoutData(gd_textX);
		textX.setText(String.format(Locale.ENGLISH, "%.3f", anPacket20.angularVelocity[0] * 180.f / (float)Math.PI));
		
		Label lblY = new Label(grpAngularVelocity, SWT.NONE);
		lblY.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblY.setText("Y:");
		
		textY = new Label(grpAngularVelocity, SWT.NONE);
		GridData gd_textY = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textY.widthHint = 80;
		textY.setLayoutData(gd_textY);
		textY.setText(String.format(Locale.ENGLISH, "%.3f", anPacket20.angularVelocity[1] * 180.f / (float)Math.PI));

		Label lblZ = new Label(grpAngularVelocity, SWT.NONE);
		lblZ.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblZ.setText("Z:");
		
		textZ = new Label(grpAngularVelocity, SWT.NONE);
		GridData gd_textZ = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textZ.widthHint = 80;
		textZ.setLayoutData(gd_textZ);
		textZ.setText(String.format(Locale.ENGLISH, "%.3f", anPacket20.angularVelocity[2] * 180.f / (float)Math.PI));
		
		new Label(grpAngularVelocity, SWT.NONE);
		spacer = new Label(grpAngularVelocity, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
				
		lineSeries = (ILineSeries)angularVelocityChart.getSeriesSet().createSeries(SeriesType.LINE, "X");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
		lineSeries.setYSeries(angularVelocityHistory[0].getArray());
		
		lineSeries = (ILineSeries)angularVelocityChart.getSeriesSet().createSeries(SeriesType.LINE, "Y");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_GREEN));
		lineSeries.setYSeries(angularVelocityHistory[1].getArray());
		
		lineSeries = (ILineSeries)angularVelocityChart.getSeriesSet().createSeries(SeriesType.LINE, "Z");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_BLUE));
		lineSeries.setYSeries(angularVelocityHistory[2].getArray());
		
		angularVelocityChart.getAxisSet().adjustRange();
		
		//Orientation standard deviation
		Group grpOrientationStandardDeviation = new Group(shell, SWT.NONE);
		grpOrientationStandardDeviation.setLayout(new GridLayout(3, false));
		grpOrientationStandardDeviation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));
		grpOrientationStandardDeviation.setText("Orientation Standard Deviation");

		orientationStandardDeviationChart = new Chart(grpOrientationStandardDeviation, SWT.NONE);
		orientationStandardDeviationChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 5));
		orientationStandardDeviationChart.getTitle().setVisible(false);
		orientationStandardDeviationChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
		orientationStandardDeviationChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("degrees"));
		
		new Label(grpOrientationStandardDeviation, SWT.NONE);
		spacer = new Label(grpOrientationStandardDeviation, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		
		// The label variables from the attitude and heading groups are reused here for new widgets
		// in this group.
		lblRoll = new Label(grpOrientationStandardDeviation, SWT.NONE);
		lblRoll.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblRoll.setText(main.messages.getString("roll") + ":");
		
		textRollStandardDeviation = new Label(grpOrientationStandardDeviation, SWT.NONE);
		GridData gd_textRollStandardDeviation = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textRollStandardDeviation.widthHint = 80;
		textRollStandardDeviation.setLayoutData(gd_textRollStandardDeviation);
		textRollStandardDeviation.setText(String.format(Locale.ENGLISH, "%.3f", orientationStandardDeviation[0] * 180.f / (float)Math.PI));

		lblPitch = new Label(grpOrientationStandardDeviation, SWT.NONE);
		lblPitch.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPitch.setText(main.messages.getString("pitch") + ":");
		
		textPitchStandardDeviation = new Label(grpOrientationStandardDeviation, SWT.NONE);
		GridData gd_textPitchStandardDeviation = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textPitchStandardDeviation.widthHint = 80;
		textPitchStandardDeviation.setLayoutData(gd_textPitchStandardDeviation);
		textPitchStandardDeviation.setText(String.format(Locale.ENGLISH, "%.3f", orientationStandardDeviation[1] * 180.f / (float)Math.PI));
		
		lblHeading = new Label(grpOrientationStandardDeviation, SWT.NONE);
		lblHeading.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHeading.setText(main.messages.getString("heading") + ":");
		
		textHeadingStandardDeviation = new Label(grpOrientationStandardDeviation, SWT.NONE);
		GridData gd_textHeadingStandardDeviation = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textHeadingStandardDeviation.widthHint = 80;
		textHeadingStandardDeviation.setLayoutData(gd_textHeadingStandardDeviation);
		textHeadingStandardDeviation.setText(String.format(Locale.ENGLISH, "%.3f", orientationStandardDeviation[2] * 180.f / (float)Math.PI));
		
		new Label(grpOrientationStandardDeviation, SWT.NONE);
		spacer = new Label(grpOrientationStandardDeviation, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		
		// These R, P and H names must match the lookups in updatePacket26.
		lineSeries = (ILineSeries)orientationStandardDeviationChart.getSeriesSet().createSeries(SeriesType.LINE, "R");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
		lineSeries.setYSeries(orientationStandardDeviationHistory[0].getArray());
		
		lineSeries = (ILineSeries)orientationStandardDeviationChart.getSeriesSet().createSeries(SeriesType.LINE, "P");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_GREEN));
		lineSeries.setYSeries(orientationStandardDeviationHistory[1].getArray());
		
		lineSeries = (ILineSeries)orientationStandardDeviationChart.getSeriesSet().createSeries(SeriesType.LINE, "H");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_BLUE));
		lineSeries.setYSeries(orientationStandardDeviationHistory[2].getArray());
		
		orientationStandardDeviationChart.getAxisSet().adjustRange();
		
		// Requests packet 26 whenever no fresh standard deviation has arrived
		timer = new Runnable() {
			public void run() {
				// The timeout starts at 0, so the first run sends a request at once.
				if(orientationStandardDeviationTimeout < System.currentTimeMillis()) {
					// Builds a request whose first data byte holds 26, then encodes it and hands
					// it to main for transmission.
					ANPacket packet = new ANPacket(1, 1);
					packet.data[0] = 26;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
				}
				// Reschedules itself every 500 ms regardless of the check; only the dispose
				// listener's timerExec(-1, timer) ends the loop.
				main.display.timerExec(500, this);
			}
        };
        // Runs the first check immediately on the UI thread instead of waiting 500 ms.
        timer.run();
	}
}
