package com.nordania.spatialManager;

import java.text.DecimalFormat;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swtchart.Chart;
import org.eclipse.swtchart.ILineSeries;
import org.eclipse.swtchart.ILineSeries.PlotSymbolType;
import org.eclipse.swtchart.ISeries.SeriesType;

/**
 * Generic class to manage the graphing of sensor values
 * <p>
 * The graph and its legend are placed inside a {@link org.eclipse.swt.widgets.Group Group}.
 * <p>
 * Graphing is done by using <a href="https://github.com/eclipse/swtchart" target="_blank" rel="noreferrer noopener">SWTChart</a>
 * <p>
 *
 */
public class Graph {
	protected Group group;
	protected String title;
	protected Chart chart;
	protected String yAxisUnits;
	protected String labelUnits;
	protected String labels[];
	protected boolean hideLine[];
	protected int integerDigits;
	protected int fractionalDigits;
	private Label[] lineColour;
	protected Label[] legendLabel;
	protected Label[] legendValue;
	protected Label[] legendUnits;

	/**
	 * One list per label and one shared list of x values, all the same length, so index k of
	 * timeSerie is the time of index k in every series.
	 */
	protected LinkedList[] series;
	protected LinkedList timeSerie;
	/**
	 * Subtracted from each timestamp so the x axis starts near zero at the first update after
	 * construction or clear.
	 */
	protected double initialTime;
	/**
	 * Set for lines hidden with setLineVisible; update and clear then leave their legend value and
	 * chart series untouched.
	 */
	private boolean[] skipped;

	/*
	 * System colours used for each line, in order:
	 * 		Display.getCurrent().getSystemColor(XX)
	 * where XX is one of the SWT.COLOR_* constants.
	 */
	private static final int AXES_COLOURS[] = { SWT.COLOR_RED, SWT.COLOR_GREEN, SWT.COLOR_BLUE,
		    SWT.COLOR_CYAN, SWT.COLOR_MAGENTA, SWT.COLOR_YELLOW, SWT.COLOR_BLACK,
		    SWT.COLOR_GRAY, SWT.COLOR_DARK_RED, SWT.COLOR_DARK_GREEN, SWT.COLOR_DARK_BLUE, SWT.COLOR_DARK_CYAN,
		    SWT.COLOR_DARK_MAGENTA, SWT.COLOR_DARK_YELLOW};
	
	/**
	 * Class constructor.
	 * <p>
	 * @param title the graph title.
	 * @param yAxisUnits the units for Y axis, usually the raw values label text.
	 * @param labelUnits the units of the raw data as displayed after the value
	 * @param labels array with the strings with the label for each line in the legend.
	 * @param hideLine array of booleans, one for each line, with which series should not be automatically graphed.
	 * @param timePoints the number of points to store for each series.
	 * @param integerDigits number of integer digits that can be displayed in the legend.
	 * @param fractionalDigits number of fractional digits to display for each series.
	 */
	public Graph(String title, String yAxisUnits, String labelUnits, String[] labels, boolean[] hideLine, int timePoints, int integerDigits, int fractionalDigits) {
		this.title = title;
		this.yAxisUnits = yAxisUnits;
		this.labelUnits = labelUnits;
		this.labels = labels;
		// A null or empty array means every line is graphed.
		if(hideLine != null && hideLine.length != 0) {
			this.hideLine = hideLine;
		} else {
			this.hideLine = new boolean[labels.length];
		}
		// Negative digit counts are clamped to zero, which keeps the format string and the legend
		// width valid.
		this.integerDigits = integerDigits > 0 ? integerDigits : 0;
		this.fractionalDigits = fractionalDigits > 0 ? fractionalDigits : 0;

		this.series = new LinkedList[labels.length];
		for (int i = 0; i < series.length; i++)
			series[i] = new LinkedList(timePoints);
		this.timeSerie = new LinkedList(timePoints);

		this.skipped = new boolean[labels.length];
		this.lineColour = new Label[labels.length];
		this.legendLabel = new Label[labels.length];
		this.legendValue = new Label[labels.length];
		this.legendUnits = new Label[labels.length];
	}

	/**
	 * Method that generates the graph contents within the given parent.
	 * <p>
	 * This method creates a graph that occupies a single grid space.
	 * <p>
	 * @param parent the parent control where to display the graph.
	 */
	public void createContents(Composite parent) {
		createContents(parent, SWT.NONE, 1, 1);
	}

	/**
	 * Method that generates the graph contents within the given parent.
	 * <p>
	 * The parent should use a <i>GridLayout</i> so if the properties are defined, it works correctly.
	 * <p>
	 * @param parent the parent control where to display the graph.
	 * @param style the style of the Group that will be created internally.
	 * @param numHorizontalGridSpaces number of horizontal grid spaces that this graph should occupy.
	 * @param numVerticalGridSpaces number of vertical grid spaces that this graph should occupy.
	 */
	public void createContents(Composite parent, int style, int numHorizontalGridSpaces, int numVerticalGridSpaces) {
		group = new Group(parent, style);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, numHorizontalGridSpaces, numVerticalGridSpaces));
		group.setLayout(new GridLayout(5, false));
		group.setText(title);
		group.addListener(SWT.Resize, event -> {setTimeAxisTitle();}); //Update the time axis title when the group is resized

		//Generate colours and fonts
		Color foregroundColour = group.getForeground();
		FontData fontData = group.getFont().getFontData()[0];
		Font titleFont = new Font(group.getDisplay(), fontData.getName(), fontData.getHeight(), SWT.NONE);
		Font labelsFont = new Font(group.getDisplay(), fontData.getName(), fontData.getHeight()-2, SWT.NONE);
		group.addListener(SWT.Dispose, event -> {titleFont.dispose(); labelsFont.dispose();});

		//Create SWT Chart
		chart = new Chart(group, SWT.NONE);
		// The chart takes the first of the five grid columns and spans one row per legend entry
		// plus the spacer rows above and below them.
		chart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, labels.length+2));
		chart.getTitle().setVisible(false);
		chart.getLegend().setVisible(false);
		chart.getAxisSet().getXAxis(0).getTitle().setForeground(foregroundColour);
		chart.getAxisSet().getXAxis(0).getTitle().setFont(titleFont);
		chart.getAxisSet().getXAxis(0).getTick().setVisible(false);
		chart.getAxisSet().getYAxis(0).getTitle().setText(yAxisUnits);
		chart.getAxisSet().getYAxis(0).getTitle().setForeground(foregroundColour);
		chart.getAxisSet().getYAxis(0).getTitle().setFont(titleFont);
		chart.getAxisSet().getYAxis(0).getTick().setForeground(foregroundColour);
		chart.getAxisSet().getYAxis(0).getTick().setFont(labelsFont);

		//Series
		for (int i = 0; i < series.length; i++) {
			// Hidden lines get no chart series at all, so any later lookup by label must first
			// check hideLine.
			if(!hideLine[i]) {
				// Series are looked up by label in update, clear and setLineVisible, so each label
				// should name a single line.
				ILineSeries<?> iLineSeries = (ILineSeries<?>) chart.getSeriesSet().createSeries(SeriesType.LINE, labels[i]);
				iLineSeries.setSymbolType(PlotSymbolType.NONE);
				iLineSeries.setAntialias(SWT.ON);
				// The colour follows the line index, so there can be at most as many labels as
				// AXES_COLOURS entries; the legend dash uses the same index so the colours match.
				iLineSeries.setLineColor(group.getDisplay().getSystemColor(AXES_COLOURS[i]));
				iLineSeries.setYSeries(series[i].getArray());
				iLineSeries.setXSeries(timeSerie.getArray());
			}
		}
		chart.getAxisSet().adjustRange();
		setTimeAxisTitle();

		//Fill legend
		Label label = new Label(group, SWT.NONE);
		// The spacer rows above and below the legend grab spare height and span the four legend
		// columns, keeping the entries vertically centred beside the chart.
		label.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 4, 1));
		for(int i = 0; i < labels.length; i++) {
			//Create legend elements
			lineColour[i] = new Label(group, SWT.NONE);
			lineColour[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			Font lineFont = new Font(group.getDisplay(), fontData.getName(), fontData.getHeight(), SWT.BOLD);
			lineColour[i].setFont(lineFont);
			lineColour[i].setText("\u2014");
			lineColour[i].setForeground(group.getDisplay().getSystemColor(AXES_COLOURS[i]));
			// A monospaced font gives every character the average width measured below, so the
			// width hint fits any value of the expected length.
			Font monoFont = new Font(group.getDisplay(), "Monospaced", fontData.getHeight(), SWT.NONE);
			group.addListener(SWT.Dispose, event -> {lineFont.dispose(); monoFont.dispose();});
			legendLabel[i] = new Label(group, SWT.NONE);
			legendLabel[i].setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
			legendLabel[i].setFont(monoFont);
			legendLabel[i].setText(labels[i]);
			GC gc = new GC(legendLabel[i]);
			double charSize = Math.ceil(gc.getFontMetrics().getAverageCharacterWidth());
			gc.dispose();
			legendValue[i] = new Label(group, SWT.RIGHT);
			GridData gd_legendValue = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
			// For example, integerDigits 3, fractionalDigits 2 and a 7 px character give 7 * (1 +
			// 3 + 1 + 2) = 49 px.
			gd_legendValue.widthHint = (int) (charSize*(1 + integerDigits + 1 + fractionalDigits)); //sign + integer part + decimal point + fractional part
			legendValue[i].setLayoutData(gd_legendValue);
			legendValue[i].setFont(monoFont);
			legendValue[i].setText(numberFormat(series[i].peek()));
			legendUnits[i] = new Label(group, SWT.NONE);
			legendUnits[i].setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
			legendUnits[i].setFont(monoFont);
			if(labelUnits != null && !labelUnits.isEmpty())
				legendUnits[i].setText(labelUnits);
		}
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 4, 1));
	}

	/**
	 * Adds a new set of values to the graph.
	 * <p>
	 * This method will display a message in the <i>stdout</i> stream if the size of the given array isn't
	 * the same as the used when creating the graph object.
	 * <p>
	 * @param point one value for each series to be added to the graph.
	 * @param time timestamp to be shown in the X axis.
	 */
	public void update(double[] point, double time) {
		if(point.length != series.length) {
			System.out.println("Error updating graph with incorrect amount of data");
			return;
		}
		// Legend values are copied per call so each queued UI task shows its own call's values,
		// while the chart reads whatever the lists hold when the task runs.
		double[] dataLabel = new double[point.length];
		// A newest time of zero only happens on a fresh or cleared list, since every stored time
		// is offset to stay non-zero.
		if (timeSerie.peek() == 0) {
			// For example, a first time of 10.0 gives initialTime 9.999; that point is stored at x
			// = -0.001 and a later time of 10.5 at x = 0.501.
			initialTime = time - 0.001;
			for (int i = 0; i < series.length; i++) {
				// Filling with the first point draws a flat line across the whole window instead
				// of a ramp up from zero.
				series[i].fill(point[i]);
				dataLabel[i] = point[i];
			}
			timeSerie.fill(-0.001);
		} else {
			for (int i = 0; i < series.length; i++) {
				series[i].pushPop(point[i]);
				dataLabel[i] = point[i];
			}
			timeSerie.pushPop(time - initialTime);
		}
		// Widget work is queued to the display thread so update can be called from other threads;
		// the group is checked again inside because it can be disposed before the task runs.
		if (group != null && group.isDisposed() == false)
			group.getDisplay().asyncExec(() -> {
				// While the group is hidden the data keeps accumulating, but the legend and chart
				// are not refreshed.
				if (group != null && group.isDisposed() == false && group.isVisible()) {
					for (int i = 0; i < series.length; i++) {
						if (skipped[i] == false) {
							legendValue[i].setText(numberFormat(dataLabel[i]));
							if (!hideLine[i]) {
								chart.getSeriesSet().getSeries(labels[i]).setYSeries(series[i].getArray());
								chart.getSeriesSet().getSeries(labels[i]).setXSeries(timeSerie.getArray());
							}
						}
					}
					chart.getAxisSet().adjustRange();
					setTimeAxisTitle();
					chart.redraw();
				}
			});
	}

	/**
	 * Adds a new set of values to the graph.
	 * <p>
	 * This method will display a message in the <i>stdout</i> stream if the size of the given array isn't
     * the same as the used when creating the graph object.
	 * <p>
	 * @param point one value for each series to be added to the graph.
	 * @param time timestamp to be shown in the X axis.
	 */
	public void update(float[] point, double time) {
		double[] doublePoint = new double[point.length];
		for (int i = 0; i < point.length; i++)
			doublePoint[i] = point[i];
		update(doublePoint, time);
	}

	/**
	 * Clears all the values from the graph.
	 * <p>
	 * The size of the graph is kept, only the saved values are discarded.
	 */
	public void clear() {
		// New zero-filled lists make the next update take the first-point path and pick a new
		// initialTime.
		int timePoints = timeSerie.getSize();
		for (int i = 0; i < series.length; i++)
			series[i] = new LinkedList(timePoints);
		timeSerie = new LinkedList(timePoints);
		if (group != null && group.isDisposed() == false)
			group.getDisplay().asyncExec(() -> {
				if (group != null && group.isDisposed() == false) {
					for (int i = 0; i < series.length; i++) {
						if (skipped[i] == false) {
							legendValue[i].setText(numberFormat(0));
							if (!hideLine[i]) {
								chart.getSeriesSet().getSeries(labels[i]).setYSeries(series[i].getArray());
								chart.getSeriesSet().getSeries(labels[i]).setXSeries(timeSerie.getArray());
							}
						}
					}
					chart.getAxisSet().adjustRange();
					setTimeAxisTitle();
					chart.redraw();
				}
			});
	}

	/**
	 * Method to manually update the Group layout.
	 */
	public void layout() {
		if (group != null && group.isDisposed() == false) {
			group.layout();
		}
	}

	/**
	 * Set the group composite as visible or not visible.
	 * <p>
	 * When it is hidden, it is excluded from the grid system and doesn't
	 * occupy any space in the window.
	 * <p>
	 * @param visible if <i>true</i> then the group is going to be made visible, if it is <i>false</i> it will be hidden.
	 */
	public void setVisible(boolean visible) {
		if (group != null && group.isDisposed() == false) {
			GridData gridData = (GridData) group.getLayoutData();
			// exclude only takes effect when the parent is laid out again.
			gridData.exclude = !visible;
			group.setVisible(visible);
		}
	}

	/**
	 * Set the visible property for a single line from the graph and it's legend.
	 * <p>
	 * The graph will not update this line while it's not visible.
	 * <p>
	 * @param line the line number to set visible/not visible.
	 * @param visible if <i>true</i> then the line and legend items are going to be made visible, if <i>false</i> they will be hidden.
	 */
	public void setLineVisible(int line, boolean visible) {
		if (line < 0 || line >= labels.length || group == null || group.isDisposed())
			return;
		Window.setControlVisible(lineColour[line], null, visible);
		Window.setControlVisible(legendLabel[line], null, visible);
		Window.setControlVisible(legendValue[line], null, visible);
		Window.setControlVisible(legendUnits[line], null, visible);
		// Only graphed lines have a chart series to show or hide.
		if (hideLine[line] == false)
			chart.getSeriesSet().getSeries(labels[line]).setVisible(visible);
		skipped[line] = !visible;
	}

	/**
	 * Formats a value to a string, to be used in the graph.
	 * <p>
	 * @param num number to be formatted.
	 * @return the number string.
	 */
	protected String numberFormat(double num) {
	    // Locale.ENGLISH keeps the decimal point as '.' whatever the default locale, so the text
	    // matches the width computed in createContents; with 2 digits, 3.14159 becomes "3.14".
	    return String.format(Locale.ENGLISH, "%." + fractionalDigits + "f", num);
	}

	/**
	 * Formats a value to a string with a given number of fractional digits
	 * <p>
	 * This method is a static way to keep the same format as {@link Graph#numberFormat}.
	 * <p>
	 * @param num number to be formatted.
	 * @param digits number of fractional digits for number to be formatted.
	 * @return the number string.
	 */
	protected static String numberFormat(double num, int digits) {
		return String.format(Locale.ENGLISH, "%." + digits + "f", num);
	}

	/**
	 * Sets the x-axis title to the interval between its ticks, in seconds.
	 */
	private void setTimeAxisTitle() {
		String units;
		// Tick labels are hidden, so the title carries the spacing between the last two ticks
		// instead; it is recomputed on resize because that spacing depends on the chart size.
		double ticks[] = chart.getAxisSet().getXAxis(0).getTick().getTickLabelValues();
		if (ticks.length > 1) {
			double deltaTicks = ticks[ticks.length - 1] - ticks[ticks.length - 2];
			// For example, ticks 0.5 apart give "0.5 Seconds"; a spacing within 0.0001 of one
			// gives plain "Seconds", as does having fewer than two ticks.
			if (Math.abs(deltaTicks - 1) < 0.0001)
				units = "Seconds";
			else {
				DecimalFormat df = new DecimalFormat("0.### Seconds");
				units = df.format(deltaTicks);
			}
		} else
			units = "Seconds";
		chart.getAxisSet().getXAxis(0).getTitle().setText(units);
	}
	
	/**
	 * Convert from radians to degrees.
	 * 
	 * <p>
	 * 
	 * @param data angle in radians to be converted.
	 * @return converted angle in degrees.
	 */
	public static double[] toDegrees(float[] data) {
		// Each float is widened to double before conversion.
		double dataDeg[] = new double[data.length];
		for(int i = 0; i < data.length; i++)
			dataDeg[i] = Math.toDegrees(data[i]);
		return dataDeg;
	}
}
