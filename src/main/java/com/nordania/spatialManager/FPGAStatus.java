/*
 * Shows a status window for the FPGA: while it is open, a repeating timer asks for packet 178
 * about once a second unless one arrived recently, and each incoming 178 is turned into SLED icon
 * states, a streamer error count and per-axis failure text on the UI thread. createContents builds
 * the widgets and starts the timer, so updates only touch widgets once the shell exists. The
 * shared fpgaStatusTimeout field links the receive path to the timer. clear() returns the widgets
 * to the same placeholders that createContents sets.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket178;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class FPGAStatus extends Window {
	/**
	 * Milliseconds between timer runs, passed to timerExec.
	 */
	private static final int PACKET_REQUEST_PERIOD = 1000;
	//Packet timeout, this is less than the request period
	private static final int PACKET_TIMEOUT = 900;
	
	StatusIcon sledTempGood;
	StatusIcon mpdGood;
	StatusIcon itecGood;
	Label lblStreamerCount;
	Label lblStreamerFailure;
	Label lblAxisErrorCount[];
	Label lblLastAxisFailure[];
	
	public FPGAStatus(Main main) {
		this.main = main;
	}
	
	@Override
	public void update(ANPacket packet) {
		switch(packet.id) {
		case 178:
			ANPacket178 anPacket178 = new ANPacket178(packet);
			update(anPacket178);
			break;
		}
	}
	
	// Timeout is used to tell if the packets are still getting sent
	private long fpgaStatusTimeout = 0;
	/**
	 * Each received packet pushes the deadline 900 ms ahead, which suppresses the timer's next
	 * request while packets keep arriving. For example, a packet at t=5500 sets the deadline to
	 * 6400, so the timer run at 6000 sends nothing.
	 */
	private void update(ANPacket178 anPacket178) {
		fpgaStatusTimeout = System.currentTimeMillis() + PACKET_TIMEOUT;
		if (shell != null) {
			// Widgets are touched only inside asyncExec, which runs the block on the display's UI
			// thread. The shell is checked again inside because the window may close before the
			// block runs.
			main.display.asyncExec(() -> {
				if (shell != null) {
					sledTempGood.setState(anPacket178.sledTempGood);
					itecGood.setState(anPacket178.sledITECGood);
					mpdGood.setState(anPacket178.sledMPDGood);
					
					lblStreamerCount.setText(String.format("Count: %d", anPacket178.streamerErrorCount));
					lblStreamerFailure.setText(anPacket178.streamerFailureString());

					// The three indices match the X, Y and Z groups built in createContents, so
					// the packet's axisErrorCount must hold at least three entries.
					for (int i = 0; i < 3; i++) {
						lblAxisErrorCount[i].setText(String.format("Count: %d", anPacket178.axisErrorCount[i]));
						lblLastAxisFailure[i].setText(anPacket178.axisFailureString(i));
					}
					// Resizes the window to fit failure strings that may be longer than the
					// previous text.
					shell.pack();
				}
			});
		}
	}

	@Override
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText("FPGA Status");
		setShellIcon(shell, "/images/an_icon.png");
		// Five equal columns: the description spans all five, then the SLED group, the streamer
		// group and the three axis groups take one column each.
		GridLayout gl_shell = new GridLayout(5, true);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		// Disposing the shell by any route also runs this window's close().
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				FPGAStatus.this.close();
			}
		});
		
		Label descriptionLabel = new Label(shell, SWT.NONE);
		descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
		descriptionLabel.setText("The errors reported in the Streamer and Axes represent the "
				+ "last reported error.\nIf the error count is not increasing, there is no current error.");
		
		Group grpSLED = new Group(shell, SWT.NONE);
		grpSLED.setLayout(new GridLayout(2, false));
		grpSLED.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpSLED.setText("SLED Status");
		
		Label lblSLEDTempGood = new Label(grpSLED, SWT.NONE);
		lblSLEDTempGood.setText("Temp Good");
		
		sledTempGood = new StatusIcon(grpSLED, SWT.NONE);
		sledTempGood.setColour(2);
		
		Label lblMPDGood = new Label(grpSLED, SWT.NONE);
		lblMPDGood.setText("MPD Good");
		
		mpdGood = new StatusIcon(grpSLED, SWT.NONE);
		mpdGood.setColour(2);
		
		Label lblITECGood = new Label(grpSLED, SWT.NONE);
		lblITECGood.setText("ITEC Good");
		
		itecGood = new StatusIcon(grpSLED, SWT.NONE);
		itecGood.setColour(2);
		
		Group grpStreamer = new Group(shell, SWT.NONE);
		grpStreamer.setLayout(new GridLayout(2, false));
		grpStreamer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpStreamer.setText("Streamer Status");
		
		lblStreamerCount = new Label(grpStreamer, SWT.NONE);
		lblStreamerCount.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		lblStreamerCount.setText(String.format("Count: --"));
		lblStreamerFailure = new Label(grpStreamer, SWT.NONE);
		lblStreamerFailure.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		lblStreamerFailure.setText("");
		
		Group[] grpAxisStatus = new Group[3];
		lblAxisErrorCount = new Label[3];
		lblLastAxisFailure = new Label[3];
		for (int i = 0; i < 3; i++) {
			grpAxisStatus[i] = new Group(shell, SWT.NONE);
			grpAxisStatus[i].setLayout(new GridLayout(2, false));
			grpAxisStatus[i].setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			
			switch(i) { 
			case 0:
				grpAxisStatus[i].setText("X Axis Status");
				break;
			case 1:
				grpAxisStatus[i].setText("Y Axis Status");
				break;
			case 2:
				grpAxisStatus[i].setText("Z Axis Status");
				break;
			}
			
			lblAxisErrorCount[i] = new Label(grpAxisStatus[i], SWT.NONE);
			lblAxisErrorCount[i].setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
			lblAxisErrorCount[i].setText(String.format("Count: --"));
			lblLastAxisFailure[i] = new Label(grpAxisStatus[i], SWT.NONE);
			lblLastAxisFailure[i].setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
			lblLastAxisFailure[i].setText("");
		}
		
		// The timer re-arms itself after every run. Because the deadline starts at 0, the first
		// run sends a request at once. Each request carries the single data byte 178 naming the
		// packet wanted.
		timer = new Runnable() {
			@Override
			public void run() {
				if (fpgaStatusTimeout < System.currentTimeMillis()) {
					ANPacket packet = new ANPacket(1, 1);
					packet.data[0] = (byte)178;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
				}
				main.display.timerExec(PACKET_REQUEST_PERIOD, this);
			}
		};
		// Starts the request loop immediately rather than waiting one period.
		timer.run();
	}
	
	@Override
	public void clear() {
		if (shell != null) {
			main.display.asyncExec(() -> {
				if (shell != null) {
					sledTempGood.setState(false);
					mpdGood.setState(false);
					itecGood.setState(false);
					
					lblStreamerCount.setText(String.format("Count: --"));
					lblStreamerFailure.setText("");

					for (int i = 0; i < 3; i++) {
						lblAxisErrorCount[i].setText(String.format("Count: --"));
						lblLastAxisFailure[i].setText("");
					}
				}
			});
		}
	}

	@Override
	public void redraw(int packetId) {
	}
}
