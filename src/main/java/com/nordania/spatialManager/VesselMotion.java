/*
 * Plots heave, and also surge and sway when they are available, choosing the data source by which
 * packets arrive. Packet 89 carries four points each for surge, sway and heave. Packet 58 carries
 * heave alone and is ignored while packet 89 keeps arriving. vesselMotionTimestamp decides which
 * source is active: a change of source clears the history and calls redraw, which posts
 * updateVisibility to show or hide the surge and sway graphs and resize the shell.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket58;
import com.nordania.anPackets.ANPacket89;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;

public class VesselMotion extends Window
{
	private static final int DEFAULT_WINDOW_WIDTH = 800;
	private static final int DEFAULT_WINDOW_HEIGHT_HEAVE = 400;
	private static final int DEFAULT_WINDOW_HEIGHT_VESSEL_MOTION = 800;
	private static final int MINIMUM_WINDOW_WIDTH = 400;
	private static final int MINIMUM_WINDOW_HEIGHT_HEAVE = 200;
	private static final int MINIMUM_WINDOW_HEIGHT_VESSEL_MOTION = 400;
	private static final int HISTORY_SAMPLES = 50;
	/**
	 * Milliseconds after the last packet 89 during which packet 58 is still ignored.
	 */
	private static final int VESSEL_MOTION_PACKET_TIMEOUT = 1500;
	
	private Graph surgeGraph;
	private Graph swayGraph;
	private Graph heaveGraph;
	/**
	 * 0 means no packet 89 is current; otherwise it holds System.currentTimeMillis at the last
	 * packet 89.
	 */
	private long vesselMotionTimestamp;
	
	public VesselMotion(Main main)
	{
		this.main = main;
		
		// Initialise graphs
		String[] surgeLabels = new String[] {"1", "2", "3", "4"};
		surgeGraph = new Graph("Surge", main.messages.getString("metres"), "m", surgeLabels, null, HISTORY_SAMPLES, 3, 3);
		String[] swayLabels = new String[] {"1", "2", "3", "4"};
		swayGraph = new Graph("Sway", main.messages.getString("metres"), "m", swayLabels, null, HISTORY_SAMPLES, 3, 3);
		String[] heaveLabels = new String[] {"1", "2", "3", "4"};
		heaveGraph = new Graph("Heave", main.messages.getString("metres"), "m", heaveLabels, null, HISTORY_SAMPLES, 3, 3);
		clearHistory();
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
		case 58:
			ANPacket58 anPacket58 = new ANPacket58(packet);
			update(anPacket58);
			break;
		case 89:
			ANPacket89 anPacket89 = new ANPacket89(packet);
			update(anPacket89);
			break;
		default:
			break;
		}
	}
	
	private void update(ANPacket58 anPacket58)
	{
		double timeSeconds = System.currentTimeMillis()/1000.0;
		
		// Ignore packet 58 if packet 89 is also being sent
		if(vesselMotionTimestamp != 0)
		{
			// Example: packet 89 arrives at 10000 ms and packet 58 at 11000 ms; 11500 > 11000, so
			// packet 58 is dropped. Packet 58 at 11600 ms falls through and switches the window
			// back to heave only.
			if(vesselMotionTimestamp + VESSEL_MOTION_PACKET_TIMEOUT > System.currentTimeMillis())
			{
				return;
			}
			else
			{
				// Packet 89 hasn't been received for some time
				vesselMotionTimestamp = 0;
				// History from the packet-89 source is cleared so it does not mix with packet-58
				// heave.
				clearHistory();
				redraw(58);
			}
		}
		
		// Update the heave graph
		heaveGraph.update(anPacket58.heave, timeSeconds);
	}
	
	private void update(ANPacket89 anPacket89)
	{
		double timeSeconds = System.currentTimeMillis()/1000.0;
		// Only the first packet 89 after none (timestamp 0) clears the history and reshapes the
		// window; later ones just refresh the timestamp.
		boolean triggerRedraw = (vesselMotionTimestamp == 0);
		vesselMotionTimestamp = System.currentTimeMillis();
		if(triggerRedraw)
		{
			clearHistory();
			redraw(89);
		}
		
		// Update the graphs
		surgeGraph.update(anPacket89.surgePoints, timeSeconds);
		swayGraph.update(anPacket89.swayPoints, timeSeconds);
		heaveGraph.update(anPacket89.heavePoints, timeSeconds);
	}
	
	@Override
	protected void createContents()
	{
		// The title set here from the device's reported capability is replaced by
		// updateVisibility, which goes by whether packet 89 has actually arrived.
		boolean hasVesselMotion = main.deviceInformation.hasVesselMotion();

		// Create shell
		shell = new Shell(main.shell, SWT.CLOSE | SWT.MAX | SWT.RESIZE);
		shell.setMinimumSize(MINIMUM_WINDOW_WIDTH, MINIMUM_WINDOW_HEIGHT_HEAVE);
		shell.setSize(DEFAULT_WINDOW_WIDTH, DEFAULT_WINDOW_HEIGHT_HEAVE);
		shell.setText(hasVesselMotion ? "Vessel Motion" : "Heave");
		setShellIcon(shell, "/images/an_icon.png");
		shell.addDisposeListener(event -> this.close());
		shell.setLayout(new GridLayout(1, false));
		
		// Initialise graphs
		surgeGraph.createContents(shell);
		swayGraph.createContents(shell);
		heaveGraph.createContents(shell);
		// Hides surge and sway unless packet 89 is already current.
		updateVisibility();
	}

	@Override
	public void clear()
	{
		clearHistory();
		
		// Clear the timestamps for the vessel motion packets
		boolean hadVesselMotion = vesselMotionTimestamp != 0;
		vesselMotionTimestamp = 0;
		if(shell != null)
		{
			main.display.asyncExec(() ->
			{
				// shell is checked again when the runnable runs, since it is read then rather than
				// when the runnable is posted.
				if(shell != null)
				{
					if(hadVesselMotion) updateVisibility(); else shell.layout();
				}
			});
		}
	}
	
	/**
	 * Clear the history displayed on the graphs.
	 */
	public void clearHistory()
	{
		// Clear graphs
		surgeGraph.clear();
		swayGraph.clear();
		heaveGraph.clear();
	}
	
	/**
	 * Update the visibility of the shell and graphs based on if packet 89 is
	 * being received.
	 */
	private void updateVisibility()
	{
		boolean hasVesselMotionPacket = vesselMotionTimestamp != 0;
		// Size and minimum size switch together: 800x800 with a minimum of 400x400 for vessel
		// motion, and 800x400 with a minimum of 400x200 for heave only.
		shell.setMinimumSize(MINIMUM_WINDOW_WIDTH, hasVesselMotionPacket ? MINIMUM_WINDOW_HEIGHT_VESSEL_MOTION : MINIMUM_WINDOW_HEIGHT_HEAVE);
		shell.setSize(DEFAULT_WINDOW_WIDTH, hasVesselMotionPacket ? DEFAULT_WINDOW_HEIGHT_VESSEL_MOTION : DEFAULT_WINDOW_HEIGHT_HEAVE);
		shell.setText(hasVesselMotionPacket ? "Vessel Motion" : "Heave");
		surgeGraph.setVisible(hasVesselMotionPacket);
		swayGraph.setVisible(hasVesselMotionPacket);
		shell.layout();
	}
	
	@Override
	public void redraw(int packetId)
	{
		// There is nothing to redraw before createContents has made the shell.
		if(shell == null)
		{
			return;
		}
		
		switch(packetId)
		{
		case 58:
		case 89:
			// Widget changes are posted to the display thread, since update calls this from packet
			// handling.
			main.display.asyncExec(() ->
			{
				if(shell != null)
				{
					updateVisibility();
				}
			});
			break;
		}
	}
}
