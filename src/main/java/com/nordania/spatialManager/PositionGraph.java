/*
 * Plots a device's horizontal track as north and east metres from a start point, with latitude,
 * longitude, north and east shown beside the chart. The constructor stores labels, units and digit
 * counts, and createContents builds the chart, a legend row per label and the reset button from
 * the inherited north and east histories. update converts each packet's radian position into
 * metres using scale factors fixed when the start point is chosen, pushes them into those
 * histories, then refreshes widgets on the display thread. clear drops the start point so the next
 * initialised packet sets a new one.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket20;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swtchart.Chart;
import org.eclipse.swtchart.ILineSeries;
import org.eclipse.swtchart.ISeries;

public class PositionGraph extends Graph
{
	private static final double WGS84_SEMIMAJOR = 6378137.0;
	private static final double WGS84_SEMIMINOR = 6356752.3142;
	/**
	 * Flattening from the two semi-axes, about 0.0033528.
	 */
	private static final double WGS84_FLATTENING = (WGS84_SEMIMAJOR - WGS84_SEMIMINOR) / WGS84_SEMIMAJOR;
	/**
	 * First eccentricity squared, e² = 2f − f², about 0.0066944, used by both radii of curvature
	 * in setStartPosition.
	 */
	private static final double WGS84_ECCENTRICITY2 = (2 * WGS84_FLATTENING) - (WGS84_FLATTENING * WGS84_FLATTENING);

	private static final String SERIES_NAME = "P";

	private Button btnClear;
	private String xAxisUnits;
	private String[] legendLabelNames;
	private String[] legendUnitNames;
	private String buttonName;
	private int[] integerDigits;
	private int[] fractionalDigits;
	private double latitude;
	private double longitude;
	/**
	 * Latest north and east offsets in metres; the legend shows them and setStartPosition zeroes
	 * them.
	 */
	private double positionMeters[] = new double[2];
	/**
	 * Null until an initialised packet arrives and again after clear; update uses null to choose
	 * between setting the origin and plotting.
	 */
	private double startPosition[]; // latitude, longitude
	private double geodeticScaling[]; // metres per radian of latitude, longitude

	public PositionGraph(String title, String yAxisUnits, String xAxisUnits, String labels[], String legendUnitNames[], String buttonName, int points, int integerDigits[], int fractionalDigits[])
	{
		// The superclass gets the third unit and labels 2 and 3 as series names, so series[0]
		// holds north and series[1] east; it also gets the first digit counts.
		super(title, yAxisUnits, legendUnitNames[2], Arrays.stream(labels, 2, 4).toArray(String[]::new), null, points, integerDigits[0], fractionalDigits[0]);

		this.xAxisUnits = xAxisUnits;
		this.legendLabelNames = labels;
		this.legendUnitNames = legendUnitNames;
		this.buttonName = buttonName;
		this.integerDigits = integerDigits;
		this.fractionalDigits = fractionalDigits;

		// Legend arrays are resized to every label, not just the two series, so createContents can
		// add latitude and longitude rows.
		legendLabel = new Label[labels.length];
		legendValue = new Label[labels.length];
		legendUnits = new Label[labels.length];
	}

	@Override
	public void createContents(Composite parent)
	{
		Label spacer;

		group = new Group(parent, SWT.NONE);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		group.setLayout(new GridLayout(4, false));
		group.setText(title);

		Color foregroundColor = group.getForeground();
		FontData fontData = group.getFont().getFontData()[0];
		// Fonts made here are owned by this widget tree and freed by the dispose listener below.
		Font axisTitleFont = new Font(group.getDisplay(), fontData.getName(), fontData.getHeight(), SWT.NORMAL);
		Font axisLabelsFont = new Font(group.getDisplay(), fontData.getName(), fontData.getHeight() - 2, SWT.NORMAL);
		group.addDisposeListener(e ->
		{
			axisTitleFont.dispose();
			axisLabelsFont.dispose();
		});

		chart = new Chart(group, SWT.NONE);
		// In the four-column grid the chart fills column one across seven rows: spacer, four
		// legend rows, button, spacer; the legend uses the other three columns.
		chart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 7));
		chart.getTitle().setVisible(false);
		chart.getLegend().setVisible(false);
		chart.getAxisSet().getXAxis(0).getTitle().setText(xAxisUnits);
		chart.getAxisSet().getXAxis(0).getTitle().setForeground(foregroundColor);
		chart.getAxisSet().getXAxis(0).getTitle().setFont(axisTitleFont);
		chart.getAxisSet().getXAxis(0).getTick().setForeground(foregroundColor);
		chart.getAxisSet().getXAxis(0).getTick().setFont(axisLabelsFont);
		chart.getAxisSet().getYAxis(0).getTitle().setText(yAxisUnits);
		chart.getAxisSet().getYAxis(0).getTitle().setForeground(foregroundColor);
		chart.getAxisSet().getYAxis(0).getTitle().setFont(axisTitleFont);
		chart.getAxisSet().getYAxis(0).getTick().setForeground(foregroundColor);
		chart.getAxisSet().getYAxis(0).getTick().setFont(axisLabelsFont);

		ILineSeries<?> lineSeries = (ILineSeries<?>)chart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, SERIES_NAME);
		lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(group.getDisplay().getSystemColor(SWT.COLOR_RED));
		// East goes on the x axis and north on the y axis so the track reads like a map.
		lineSeries.setXSeries(series[1].getArray());
		lineSeries.setYSeries(series[0].getArray());
		chart.getAxisSet().adjustRange();

		spacer = new Label(group, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 3, 1));

		double values[] = { latitude, longitude, series[0].peek(), series[1].peek() };
		// Initial hemisphere suffixes; update switches them to S or W by the sign of the packet
		// position.
		String units[] = { legendUnitNames[0] + "N", legendUnitNames[1] + "E", legendUnitNames[2], legendUnitNames[3] };

		for(int i = 0; i < legendLabelNames.length; i++)
		{
			// Each legend row gets its own monospaced font, each freed when the group is disposed.
			Font monospacedFont = new Font(group.getDisplay(), "Monospaced", fontData.getHeight(), SWT.NORMAL);
			group.addDisposeListener(e -> monospacedFont.dispose());

			legendLabel[i] = new Label(group, SWT.NONE);
			legendLabel[i].setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
			legendLabel[i].setFont(monospacedFont);
			legendLabel[i].setText(legendLabelNames[i]);

			// The average character width is measured once per row and the GC freed at once.
			GC gc = new GC(legendLabel[i]);
			double fontCharacterWidth = Math.ceil(gc.getFontMetrics().getAverageCharacterWidth());
			gc.dispose();

			legendValue[i] = new Label(group, SWT.RIGHT);
			GridData gd_legendValue = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
			// With 4 integer and 7 fractional digits the field reserves 1 + 4 + 1 + 7 = 13
			// character widths.
			gd_legendValue.widthHint = (int)(fontCharacterWidth * (1 + integerDigits[i] + 1 + fractionalDigits[i])); // sign + integer + '.' + fraction
			legendValue[i].setLayoutData(gd_legendValue);
			legendValue[i].setFont(monospacedFont);
			legendValue[i].setText(numberFormat(values[i], fractionalDigits[i]));

			legendUnits[i] = new Label(group, SWT.NONE);
			legendUnits[i].setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
			legendUnits[i].setFont(monospacedFont);
			legendUnits[i].setText(units[i]);
		}

		btnClear = new Button(group, SWT.NONE);

		btnClear.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 3, 1));
		btnClear.setText(buttonName);

		spacer = new Label(group, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 3, 1));
	}

	public void update(ANPacket20 anPacket20)
	{
		if(startPosition == null)
		{
			// The origin is taken only once the INS filter reports initialised; earlier packets
			// just refresh the legend.
			if(anPacket20.status.insFilterInitialised)
				setStartPosition(anPacket20);
		}
		else
		{
			// Radian differences times metres per radian; at the equator, 1e-6 rad of latitude
			// gives about 6.34 m north.
			double north = (anPacket20.position[0] - startPosition[0]) * geodeticScaling[0];
			double east = (anPacket20.position[1] - startPosition[1]) * geodeticScaling[1];

			// Uses the previously stored offset; past 10 km this packet becomes the new origin and
			// is not plotted, while the history stays.
			if(Math.sqrt(positionMeters[0] * positionMeters[0] + positionMeters[1] * positionMeters[1]) > 10000)
			{
				setStartPosition(anPacket20);
			}
			else
			{
				positionMeters[0] = north;
				positionMeters[1] = east;

				series[0].pushPop(north);
				series[1].pushPop(east);
			}
		}

		if(group != null && !group.isDisposed())
		{
			// Widgets may only be touched on the display thread; the inner check covers disposal
			// between posting and running.
			group.getDisplay().asyncExec(() ->
			{
				if(group != null && !group.isDisposed())
				{
					// Latitude and longitude are shown as unsigned degrees, e.g. −0.5 rad gives
					// 28.6478898 with an S suffix.
					double values[] = { Math.toDegrees(Math.abs(anPacket20.position[0])), Math.toDegrees(Math.abs(anPacket20.position[1])), positionMeters[0], positionMeters[1] };
					for(int i = 0; i < legendValue.length; i++)
						legendValue[i].setText(numberFormat(values[i], fractionalDigits[i]));

					legendUnits[0].setText(legendUnitNames[0] + (anPacket20.position[0] >= 0 ? "N" : "S"));
					legendUnits[1].setText(legendUnitNames[1] + (anPacket20.position[1] >= 0 ? "E" : "W"));

					chart.getSeriesSet().getSeries(SERIES_NAME).setXSeries(series[1].getArray());
					chart.getSeriesSet().getSeries(SERIES_NAME).setYSeries(series[0].getArray());
					chart.getAxisSet().adjustRange();
					chart.redraw();
				}
			});
		}
	}

	private void setStartPosition(ANPacket20 anPacket20)
	{
		startPosition = new double[2];
		geodeticScaling = new double[2];

		startPosition[0] = anPacket20.position[0];
		startPosition[1] = anPacket20.position[1];

		// Radii of curvature at the start latitude, each raised by the packet height position[2].
		double sinLatitude = Math.sin(startPosition[0]);
		double rm = WGS84_SEMIMAJOR * (1 - WGS84_ECCENTRICITY2);
		// Meridian radius a(1−e²)/(1−e²sin²φ)^1.5 + h; at the equator this is about 6 335 439 m +
		// h per radian.
		geodeticScaling[0] = rm / Math.pow(1 - WGS84_ECCENTRICITY2 * sinLatitude * sinLatitude, 1.5) + anPacket20.position[2];
		// Prime-vertical radius a/√(1−e²sin²φ) + h, scaled by cos φ for east; at the equator, 6
		// 378 137 m + h.
		geodeticScaling[1] = Math.cos(startPosition[0]) * (WGS84_SEMIMAJOR / Math.sqrt(1 - WGS84_ECCENTRICITY2 * sinLatitude * sinLatitude) + anPacket20.position[2]);
		positionMeters[0] = 0;
		positionMeters[1] = 0;
	}

	public Button getButton()
	{
		return btnClear;
	}

	@Override
	public void clear()
	{
		// With no origin, the next initialised packet in update sets a fresh one.
		startPosition = null;

		for(int i = 0; i < series.length; i++)
		{
			int points = series[i].getSize();
			// Each history is replaced by an empty list of the same capacity.
			series[i] = new LinkedList(points);
		}

		if(group != null && !group.isDisposed())
		{
			group.getDisplay().asyncExec(() ->
			{
				if(group != null && !group.isDisposed())
				{
					for(int i = 0; i < legendValue.length; i++)
						legendValue[i].setText(numberFormat(0, fractionalDigits[i]));

					chart.getSeriesSet().getSeries(SERIES_NAME).setXSeries(series[1].getArray());
					chart.getSeriesSet().getSeries(SERIES_NAME).setYSeries(series[0].getArray());
					chart.getAxisSet().adjustRange();
					chart.redraw();
				}
			});
		}
	}
}
