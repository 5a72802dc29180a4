/*
 * Plots attitude, heading, course, angular velocity and orientation standard deviation against
 * wall-clock time in four stacked graphs. Packets 20 and 26 arrive through update(ANPacket), and
 * each is drawn straight into its graphs. A self-rescheduling timer started in createContents asks
 * the device for packet 26 whenever that packet has not arrived recently. Course and slip are kept
 * between packets, so course can still be estimated while the horizontal speed is too low to give
 * a reliable direction.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket20;
import com.nordania.anPackets.ANPacket26;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;

public class Orientation extends Window
{
	private static final int DEFAULT_WINDOW_WIDTH = 800;
	private static final int DEFAULT_WINDOW_HEIGHT = 800;
	private static final int MINIMUM_WINDOW_WIDTH = 400;
	private static final int MINIMUM_WINDOW_HEIGHT = 500;
	/**
	 * The timer fires every 500 ms, but each packet 26 received pushes the request deadline 250 ms
	 * ahead, so no request is sent while packet 26 is already arriving at least that often.
	 */
	private static final int PACKET_REQUEST_PERIOD = 500;
	private static final int ORIENTATION_PACKET_TIMEOUT = 250;
	private static final int HISTORY_SAMPLES = 50;
	
	private Graph attitudeGraph, headingCourseGraph, angularVelocityGraph, orientationStandardDeviationGraph;
	/**
	 * Course and slip are radians, kept across packets: at low speed the last slip is reused to
	 * derive course from heading.
	 */
	private double course = 0.0;
	private double slip = 0.0;
	/**
	 * Epoch milliseconds before which the timer sends no packet 26 request; zero makes the first
	 * timer run send one.
	 */
	private long orientationStandardDeviationTimeout = 0;
	
	public Orientation(Main main)
	{
		this.main = main;
		String attitudeTraceLabels[] = {main.messages.getString("roll"), main.messages.getString("pitch"), "Slip"};
		attitudeGraph = new Graph(main.messages.getString("orientation"), main.messages.getString("degrees"), "\u00B0", attitudeTraceLabels, null, HISTORY_SAMPLES, 4, 4);
		String headingCourseTraceLabels[] = {main.messages.getString("heading"), "Course"};
		headingCourseGraph = new Graph("Heading and Course", main.messages.getString("degrees"), "\u00B0", headingCourseTraceLabels, null, HISTORY_SAMPLES, 4, 4);
		String angularVelocityTraceLabels[] = {"X", "Y", "Z"};
		angularVelocityGraph = new Graph(main.messages.getString("angular_velocity"), main.messages.getString("degrees_per_second"), "\u00B0/s", angularVelocityTraceLabels, null, HISTORY_SAMPLES, 5, 4);
		String orientationStandardDeviationTraceLabels[] = {main.messages.getString("roll"), main.messages.getString("pitch"), main.messages.getString("heading")};
		orientationStandardDeviationGraph = new Graph("Orientation Standard Deviation", main.messages.getString("degrees"), "\u00B0", orientationStandardDeviationTraceLabels, null, HISTORY_SAMPLES, 4, 4);
	}
	
	public void open()
	{
		// Only the standard deviation graph is emptied on open, so its history restarts whenever
		// the window is shown again.
		orientationStandardDeviationGraph.clear();
		super.open(false);
	}
	
	public void update(ANPacket packet)
	{
		long currentTime = System.currentTimeMillis();
		// Packet ids other than 20 and 26 are ignored.
		switch(packet.id)
		{
			case 20:
				ANPacket20 anPacket20 = new ANPacket20(packet);
				update(anPacket20);
				break;
			case 26:
				ANPacket26 anPacket26 = new ANPacket26(packet);
				update(anPacket26);
				orientationStandardDeviationTimeout = currentTime + ORIENTATION_PACKET_TIMEOUT;
				break;
		}
	}
	
	void update(ANPacket20 anPacket20)
	{
		double timeSeconds = System.currentTimeMillis() / 1000.0;
		// Course is taken from velocity only when the magnitude of the first two velocity
		// components exceeds 1.15; otherwise the direction of motion is not used.
		if(Math.sqrt(anPacket20.velocity[0] * anPacket20.velocity[0] + anPacket20.velocity[1] * anPacket20.velocity[1]) > 1.15)
		{
			course = Math.atan2(anPacket20.velocity[1], anPacket20.velocity[0]);
			if(course < 0)
				course += 2.0 * Math.PI;
			// Slip is course minus heading, folded into [-π, π]; e.g. course 0.1 and heading 6.2
			// give -6.1, which becomes about 0.18 after adding 2π.
			slip = course - anPacket20.orientation[2];
			if(slip > Math.PI)
				slip -= 2.0 * Math.PI;
			else if(slip < -Math.PI)
				slip += 2.0 * Math.PI;
		}
		else
		{
			// At low speed course is rebuilt as heading plus the last slip and wrapped back into
			// 0..2π, so it turns with the heading.
			course = slip + anPacket20.orientation[2];
			if(course > (2.0 * Math.PI))
				course -= 2.0 * Math.PI;
			else if(course < 0.0)
				course += 2.0 * Math.PI;
		}
		// Graph values are assembled in radians and converted with Graph.toDegrees before
		// plotting, matching the degree units given to each graph.
		float attitudeData[] = {anPacket20.orientation[0], anPacket20.orientation[1], (float)slip};
		attitudeGraph.update(Graph.toDegrees(attitudeData), timeSeconds);
		float headingCourseData[] = {anPacket20.orientation[2], (float)course};
		headingCourseGraph.update(Graph.toDegrees(headingCourseData), timeSeconds);
		angularVelocityGraph.update(Graph.toDegrees(anPacket20.angularVelocity), timeSeconds);
	}
	
	private void update(ANPacket26 anPacket26)
	{
		double timeSeconds = System.currentTimeMillis() / 1000.0;
		orientationStandardDeviationGraph.update(Graph.toDegrees(anPacket26.orientationStandardDeviation), timeSeconds);
	}
	
	protected void createContents()
	{
		shell = new Shell(main.shell, SWT.CLOSE | SWT.MAX | SWT.RESIZE);
		shell.setMinimumSize(MINIMUM_WINDOW_WIDTH, MINIMUM_WINDOW_HEIGHT);
		shell.setSize(DEFAULT_WINDOW_WIDTH, DEFAULT_WINDOW_HEIGHT);
		shell.setText(main.messages.getString("orientation"));
		setShellIcon(shell, "/images/an_icon.png");
		shell.setLayout(new GridLayout(1, false));
		shell.addDisposeListener(event -> {
			close();
		});
		
		attitudeGraph.createContents(shell);
		headingCourseGraph.createContents(shell);
		angularVelocityGraph.createContents(shell);
		orientationStandardDeviationGraph.createContents(shell);
		
		timer = new Runnable()
		{
			@Override
			public void run()
			{
				// The request is a one-byte packet of id 1 whose payload names packet 26.
				if(orientationStandardDeviationTimeout < System.currentTimeMillis())
				{
					ANPacket packet = new ANPacket(1, 1);
					packet.data[0] = 26;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
				}
				// The runnable reschedules itself on every run whether or not it sent a request;
				// the direct run() below sends the first request at once.
				main.display.timerExec(PACKET_REQUEST_PERIOD, this);
			}
		};
		timer.run();
	}
	
	public void redraw(int packetId)
	{}
	
	public void clear()
	{
		attitudeGraph.clear();
		headingCourseGraph.clear();
		angularVelocityGraph.clear();
		orientationStandardDeviationGraph.clear();
	}
}
