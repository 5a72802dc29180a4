/*
 * Window showing a position track, height or depth, and position standard deviation from decoded
 * device packets. update sends each packet 20 sample to the four graphs and stores the geoid
 * height from packet 54, which is subtracted from the packet height to plot mean-sea-level height.
 * createContents builds the graphs on a one-column shell, wires the position reset button to
 * clear, and starts a timer that requests packet 54 every two seconds. updateVisibility picks the
 * height or depth graph from device information and reruns when packet 3 arrives or the first
 * geoid height is stored.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket20;
import com.nordania.anPackets.ANPacket54;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;

public class PositionHeight extends Window
{
	private static final int DEFAULT_WINDOW_WIDTH = 800;
	private static final int DEFAULT_WINDOW_HEIGHT = 800;
	private static final int MINIMUM_WINDOW_WIDTH = 400;
	private static final int MINIMUM_WINDOW_HEIGHT = 500;
	private static final int PACKET_REQUEST_PERIOD = 2000;
	private static final int HISTORY_SAMPLES = 300;

	private PositionGraph positionGraph;
	private Graph heightGraph;
	private Graph depthGraph;
	private Graph positionStandardDeviationGraph;
	private float geoidHeight;
	private boolean geoidHeightSet;
	/**
	 * Latest packet 20; it starts as an empty packet so packet 54 handling can read its status
	 * before any packet 20 arrives.
	 */
	private ANPacket20 anPacket20;

	public PositionHeight(Main main)
	{
		this.main = main;

		anPacket20 = new ANPacket20();

		String positionLabels[] = { main.messages.getString("latitude"), main.messages.getString("longitude"), main.messages.getString("north"), main.messages.getString("east") };
		String positionLabelUnits[] = { "\u00B0", "\u00B0", "m", "m" };
		// Digit counts per legend row: latitude and longitude 4 + 7, north and east 8 + 3.
		int integerDigits[] = { 4, 4, 8, 8 };
		int fractionalDigits[] = { 7, 7, 3, 3 };
		positionGraph = new PositionGraph(main.messages.getString("position"), main.messages.getString("metres") + " " + main.messages.getString("north"), main.messages.getString("metres") + " " + main.messages.getString("east"), positionLabels, positionLabelUnits, main.messages.getString("reset"), HISTORY_SAMPLES, integerDigits, fractionalDigits);
		String heightLabels[] = { main.messages.getString("height"), "MSL Height" };
		heightGraph = new Graph(main.messages.getString("height"), main.messages.getString("metres"), "m", heightLabels, new boolean[] { false, true }, HISTORY_SAMPLES, 6, 3);
		String depthLabels[] = { "Depth", "Altitude" };
		depthGraph = new Graph("Depth", main.messages.getString("metres"), "m", depthLabels, null, HISTORY_SAMPLES, 6, 3);
		String positionStandardDeviationLabels[] = { main.messages.getString("north"), main.messages.getString("east"), main.messages.getString("down") };
		positionStandardDeviationGraph = new Graph(main.messages.getString("position_error"), main.messages.getString("metres"), "m", positionStandardDeviationLabels, null, HISTORY_SAMPLES, 4, 3);
	}

	@Override
	public void open()
	{
		super.open(false);
	}

	@Override
	public void update(ANPacket packet)
	{
		// Packet ids other than 20 and 54 are ignored.
		switch(packet.id)
		{
			case 20:
			{
				ANPacket20 anPacket20 = new ANPacket20(packet);
				update(anPacket20);
				break;
			}
			case 54:
			{
				ANPacket54 anPacket54 = new ANPacket54(packet);
				update(anPacket54);
				break;
			}
		}
	}

	private void update(ANPacket54 anPacket54)
	{
		// A geoid height is accepted only while the latest packet 20 reports an initialised
		// filter.
		if(anPacket20.status.insFilterInitialised)
		{
			geoidHeight = anPacket54.geoidHeight;

			// The first accepted value turns on the MSL line once, via the display thread.
			if(!geoidHeightSet)
			{
				geoidHeightSet = true;

				if(shell != null)
				{
					main.display.asyncExec(() ->
					{
						if(shell != null)
							updateVisibility();
					});
				}
			}
		}
	}

	private void update(ANPacket20 anPacket20)
    {
    	double timeSeconds = System.currentTimeMillis() / 1000.0;

		this.anPacket20 = anPacket20;
		positionGraph.update(anPacket20);

		double heightData[] = new double[2];
		heightData[0] = anPacket20.position[2];
		// Until a packet 54 is accepted, geoidHeight is 0 and the MSL value equals the ellipsoid
		// height; its line stays hidden until then.
		heightData[1] = anPacket20.position[2] - geoidHeight;
		heightGraph.update(heightData, timeSeconds);

		// The same array is reused for the depth graph's depth and altitude pair.
		heightData[0] = anPacket20.depth;
		heightData[1] = anPacket20.altitude;
		depthGraph.update(heightData, timeSeconds);

		positionStandardDeviationGraph.update(anPacket20.positionStandardDeviation, timeSeconds);
	}

	@Override
	protected void createContents()
	{
		shell = new Shell(main.shell, SWT.CLOSE | SWT.MAX | SWT.RESIZE);
		shell.setMinimumSize(MINIMUM_WINDOW_WIDTH, MINIMUM_WINDOW_HEIGHT);
		shell.setSize(DEFAULT_WINDOW_WIDTH, DEFAULT_WINDOW_HEIGHT);
		shell.setText(main.messages.getString("position"));
		setShellIcon(shell, "/images/an_icon.png");
		shell.addDisposeListener(event -> close());
		shell.setLayout(new GridLayout(1, false));

		positionGraph.createContents(shell);
		positionGraph.getButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				clear();
			}
		});
		heightGraph.createContents(shell);
		depthGraph.createContents(shell);
		positionStandardDeviationGraph.createContents(shell);

		timer = new Runnable()
		{
			public void run()
			{
				/* Periodically request the geoid height packet */
				ANPacket packet = new ANPacket(1, 1);
				packet.data[0] = 54;
				main.transmitData(ANPacketDecoder.packetEncode(packet));

				main.display.timerExec(PACKET_REQUEST_PERIOD, this);
			}
		};

		updateVisibility();
		// Running the timer at once sends the first request and schedules the next one.
		timer.run();
	}

	private void updateVisibility()
	{
		boolean isSublocus = main.deviceInformation.isSublocus();

		heightGraph.setVisible(!isSublocus);
		depthGraph.setVisible(isSublocus);

		// Sublocus devices show depth with the altitude line; others show height, with the MSL
		// line only once a geoid height is known.
		if(isSublocus)
		{
			depthGraph.setLineVisible(1, true);
			depthGraph.layout();
		}
		else
		{
			heightGraph.setLineVisible(1, geoidHeightSet);
			heightGraph.layout();
		}

		shell.layout();
	}

	@Override
	public void clear()
	{
		positionGraph.clear();
		heightGraph.clear();
		depthGraph.clear();
		positionStandardDeviationGraph.clear();
	}

	@Override
	public void redraw(int packetId)
	{
		/* Packet 3 updates the device information the layout depends on */
		if(shell != null && packetId == 3)
		{
			main.display.asyncExec(() ->
			{
				if(shell != null)
					updateVisibility();
			});
		}
	}
}
