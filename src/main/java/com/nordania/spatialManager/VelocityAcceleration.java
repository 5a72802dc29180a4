/*
 * Shows three rolling graphs, fed only by packet 20: velocity (north, east, down), acceleration
 * (X, Y, Z) and g-force. The graphs are built in the constructor, before any window exists, so
 * they can take data at any time. createContents later attaches their widgets to the shell, and
 * clear wipes all three.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket20;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;

public class VelocityAcceleration extends Window
{
	private static final int DEFAULT_WINDOW_WIDTH = 800;
	private static final int DEFAULT_WINDOW_HEIGHT = 800;
	private static final int MINIMUM_WINDOW_WIDTH = 400;
	private static final int MINIMUM_WINDOW_HEIGHT = 500;
	/**
	 * Passed to every graph as its history length.
	 */
	private static final int HISTORY_SAMPLES = 50;
	
	private Graph accelerationGraph;
	private Graph velocityGraph;
	private Graph gForceGraph;
	
	public VelocityAcceleration(Main main)
	{
		this.main = main;
		
		// Initialise graphs
		String[] velocityLabels = new String[] {main.messages.getString("north"), main.messages.getString("east"), main.messages.getString("down")};
		velocityGraph = new Graph(main.messages.getString("velocity"), main.messages.getString("metres_per_second"), "m/s", velocityLabels, null, HISTORY_SAMPLES, 3, 3);
		String[] accelerationLabels = new String[] {"X", "Y", "Z"};
		accelerationGraph = new Graph(main.messages.getString("acceleration"), main.messages.getString("metres_per_second_per_second"), "m/s\u00b2", accelerationLabels, null, HISTORY_SAMPLES, 3, 3);
		String[] gForceLabels = new String[] {"g-force"};
		gForceGraph = new Graph(main.messages.getString("g_force"), "g", "g", gForceLabels, null, HISTORY_SAMPLES, 3, 3);
	}
	
	@Override
	public void open()
	{
		super.open(false);
	}

	@Override
	public void update(ANPacket packet)
	{
		switch(packet.id)
		{
		case 20:
			ANPacket20 anPacket20 = new ANPacket20(packet);
			update(anPacket20);
			break;
		default:
			break;
		}
	}
	
	private void update(ANPacket20 anPacket20)
	{
		// Samples are stamped with the local wall clock at arrival, in seconds, rather than with
		// any time carried in the packet.
		double timeSeconds = System.currentTimeMillis()/1000.0;
		velocityGraph.update(anPacket20.velocity, timeSeconds);
		accelerationGraph.update(anPacket20.acceleration, timeSeconds);
		// g-force is a single value, so it is wrapped in a one-element array to match the graph's
		// array input.
		gForceGraph.update(new float[] {anPacket20.gForce}, timeSeconds);
	}
	
	@Override
	protected void createContents()
	{
		// Setup shell
		shell = new Shell(main.shell, SWT.CLOSE | SWT.MAX | SWT.RESIZE);
		shell.setMinimumSize(MINIMUM_WINDOW_WIDTH, MINIMUM_WINDOW_HEIGHT);
		shell.setSize(DEFAULT_WINDOW_WIDTH, DEFAULT_WINDOW_HEIGHT);
		shell.setText(main.messages.getString("velocity_and_acceleration"));
		setShellIcon(shell, "/images/an_icon.png");
		shell.addDisposeListener(event -> this.close());
		shell.setLayout(new GridLayout(1, false));
		
		// Create graphs
		velocityGraph.createContents(shell);
		accelerationGraph.createContents(shell);
		gForceGraph.createContents(shell);
	}

	@Override
	public void clear()
	{
		velocityGraph.clear();
		accelerationGraph.clear();
		gForceGraph.clear();
	}
	
	@Override
	public void redraw(int packetId)
	{
		
	}
}
