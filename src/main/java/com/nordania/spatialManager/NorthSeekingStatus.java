/*
 * Shows the device's north-seeking progress in a child window, using packet 0x47 (decoded as
 * ANPacket71). A timer created in createContents asks the device for that packet every second.
 * Each reply goes through update, which hands the work to the display thread to refresh a status
 * line, five progress bars and the gyroscope bias labels. Widget fields are only set by
 * createContents, so updates are skipped while shell is null.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket71;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class NorthSeekingStatus extends Window {
	/**
	 * Delay in milliseconds between timerExec reschedules of the request timer.
	 */
	private static final int PACKET_REQUEST_PERIOD = 1000;
	private Label lblStatus;
	private ProgressBar progressBarTotalCompletion;
	private ProgressBar progressBarQuadrant1;
	private ProgressBar progressBarQuadrant2;
	private ProgressBar progressBarQuadrant3;
	private ProgressBar progressBarQuadrant4;
	private Label textXBias;
	private Label textYBias;
	private Label textZBias;
	private Label textError;
	
	public NorthSeekingStatus(Main main){
		this.main = main;
	}
	
	@Override
	public void update(ANPacket packet) {
		// Only packet 0x47 is handled; every other packet ID falls through the switch and is
		// ignored.
		switch(packet.id){
			case 0x47:
				ANPacket71 anPacket71 = new ANPacket71(packet);
				update(anPacket71);
				break;
		}
	}
	
	/**
	 * Refreshes every display widget from one decoded packet, working on the display thread rather
	 * than the caller's thread.
	 */
	private void update(final ANPacket71 anPacket71){
		if (shell!=null){
			// SWT widgets may only be touched on the display thread, so the refresh is queued with
			// asyncExec instead of run directly.
			main.display.asyncExec(() -> {
                // Checked again because the queued code can run after the window has closed and
                // shell has been cleared.
                if (shell!=null){
                    //Set status message
                    if(anPacket71.northSeekingInitialised){
                        // Flags are tested in priority order, so completion wins over any pause
                        // reason, and a position wait wins over roll, pitch or movement.
                        lblStatus.setText("North seeking complete");
                    }else if(anPacket71.positionNotReady){
                        lblStatus.setText("Waiting: Position Not Ready");
                    }else if(anPacket71.excessiveRoll){
                        lblStatus.setText("Paused: Excessive Roll Angle");
                    }else if(anPacket71.excessivePitch){
                        lblStatus.setText("Paused: Excessive Pitch Angle");
                    }else if(anPacket71.excessiveMovement){
                        lblStatus.setText("Paused: Excessive Movement");
                    }else if(anPacket71.quadrantCount[anPacket71.currentQuadrant]>=100){
                        //Work out how to rotate to the next quadrant that needs data collecting
                        int rotationAngle = 0;
                        // Looks at the other quadrants clockwise from the current one: offset 1
                        // gives 90, 2 gives 180 and 3 gives -90 (a quarter turn back rather than
                        // 270). Example: current 2 with counts [40,100,100,100] reaches index 0 at
                        // i=2, so it says rotate 180.
                        for(int i = 1; i < 4; ++i){
                            if(anPacket71.quadrantCount[(anPacket71.currentQuadrant+i)%4]<100){
                                if(i<3){
                                    rotationAngle = 90*i;
                                }else{
                                    rotationAngle = -90;
                                }
                                break;
                            }
                        }
                        // When all four quadrants have 100 or more the angle stays 0 and the label
                        // keeps its previous text.
                        if(rotationAngle != 0){
                            lblStatus.setText("Rotate unit "+rotationAngle+" degrees");
                        }
                    }else{
                        lblStatus.setText("Collecting data in Quadrant "+(anPacket71.currentQuadrant+1));
                    }

                    //Update progress bars
                    int completion = Math.min(anPacket71.quadrantCount[0],100)+
                                        Math.min(anPacket71.quadrantCount[1],100)+
                                        Math.min(anPacket71.quadrantCount[2],100)+
                                        Math.min(anPacket71.quadrantCount[3],100);
                    // Each quadrant adds at most 100, so the sum is at most 400 and is scaled to a
                    // 0-100 percentage. Example: counts 100, 100, 50, 0 give 250, which is 62.5
                    // and rounds to 63.
                    completion = Math.round(completion*100f/400f);
                    progressBarTotalCompletion.setSelection(completion);
                    // Individual bars get the raw counts; no range is set on them, so they use the
                    // SWT default range of 0 to 100.
                    progressBarQuadrant1.setSelection(anPacket71.quadrantCount[0]);
                    progressBarQuadrant2.setSelection(anPacket71.quadrantCount[1]);
                    progressBarQuadrant3.setSelection(anPacket71.quadrantCount[2]);
                    progressBarQuadrant4.setSelection(anPacket71.quadrantCount[3]);

                    //Update gyroscope bias
                    textXBias.setText(Float.toString(anPacket71.biasEstimate[0]*3600f*180f/(float)Math.PI));
                    // Same conversion as the X axis: multiplying by 180/π turns radians into
                    // degrees, and 3600 turns per second into per hour, matching the °/hour label.
                    // Example: 1e-5 gives about 2.06.
                    textYBias.setText(Float.toString(anPacket71.biasEstimate[1]*3600f*180f/(float)Math.PI));
                    textZBias.setText(Float.toString(anPacket71.biasEstimate[2]*3600f*180f/(float)Math.PI));
                    // The error value is shown unscaled beside the "%" label.
                    textError.setText(Float.toString(anPacket71.biasEstimateError));
                }
            });
		}
	}

	protected void createContents() {
		// Parented to the main shell so it opens as a child of the main window.
		shell = new Shell(main.shell);
		shell.setText("North Seeking Status");
		setShellIcon(shell, "/images/an_icon.png");
		// Closing the window by any means runs close(), keeping the inherited state in step with
		// the disposed shell.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent arg0) {
				close();
			}
		});
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		
		// Two columns: a caption beside its progress bar, while the status label spans both.
		Group grpCoarseNorthSeeking = new Group(shell, SWT.NONE);
		grpCoarseNorthSeeking.setLayout(new GridLayout(2, false));
		grpCoarseNorthSeeking.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		grpCoarseNorthSeeking.setText("Coarse North Seeking Progress");
		
		lblStatus = new Label(grpCoarseNorthSeeking, SWT.NONE);
		lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		lblStatus.setText("Collecting data in Quadrant 1");
		
		Label lblCompletion = new Label(grpCoarseNorthSeeking, SWT.NONE);
		lblCompletion.setText("Completion:");
		
		progressBarTotalCompletion = new ProgressBar(grpCoarseNorthSeeking, SWT.NONE);
		progressBarTotalCompletion.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		Label lblQuadrant1 = new Label(grpCoarseNorthSeeking, SWT.NONE);
		lblQuadrant1.setText("Quadrant 1:");
		
		progressBarQuadrant1 = new ProgressBar(grpCoarseNorthSeeking, SWT.NONE);
		progressBarQuadrant1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		Label lblQuadrant2 = new Label(grpCoarseNorthSeeking, SWT.NONE);
		lblQuadrant2.setText("Quadrant 2:");
		
		progressBarQuadrant2 = new ProgressBar(grpCoarseNorthSeeking, SWT.NONE);
		progressBarQuadrant2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		Label lblQuadrant3 = new Label(grpCoarseNorthSeeking, SWT.NONE);
		lblQuadrant3.setText("Quadrant 3:");
		
		progressBarQuadrant3 = new ProgressBar(grpCoarseNorthSeeking, SWT.NONE);
		progressBarQuadrant3.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		Label lblQuadrant4 = new Label(grpCoarseNorthSeeking, SWT.NONE);
		lblQuadrant4.setText("Quadrant 4:");
		
		progressBarQuadrant4 = new ProgressBar(grpCoarseNorthSeeking, SWT.NONE);
		progressBarQuadrant4.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		Group grpCurrentGyroscopeBias = new Group(shell, SWT.NONE);
		// Three columns per row: axis name, value, unit.
		grpCurrentGyroscopeBias.setLayout(new GridLayout(3, false));
		grpCurrentGyroscopeBias.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		grpCurrentGyroscopeBias.setText("Current Gyroscope Bias Estimate");
		
		Label lblX = new Label(grpCurrentGyroscopeBias, SWT.NONE);
		lblX.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblX.setText("X:");
		
		textXBias = new Label(grpCurrentGyroscopeBias, SWT.NONE);
		textXBias.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblDegreesPerHourX = new Label(grpCurrentGyroscopeBias, SWT.NONE);
		lblDegreesPerHourX.setText("°/hour");
		
		Label lblY = new Label(grpCurrentGyroscopeBias, SWT.NONE);
		lblY.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblY.setText("Y:");
		
		textYBias = new Label(grpCurrentGyroscopeBias, SWT.NONE);
		textYBias.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblDegreesPerHourY = new Label(grpCurrentGyroscopeBias, SWT.NONE);
		lblDegreesPerHourY.setText("°/hour");
		
		Label lblZ = new Label(grpCurrentGyroscopeBias, SWT.NONE);
		lblZ.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblZ.setText("Z:");
		
		textZBias = new Label(grpCurrentGyroscopeBias, SWT.NONE);
		textZBias.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblDegreesPerHourZ = new Label(grpCurrentGyroscopeBias, SWT.NONE);
		lblDegreesPerHourZ.setText("°/hour");
		
		Label lblError = new Label(grpCurrentGyroscopeBias, SWT.NONE);
		lblError.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblError.setText("Error:");
		
		textError = new Label(grpCurrentGyroscopeBias, SWT.NONE);
		textError.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblPercentage = new Label(grpCurrentGyroscopeBias, SWT.NONE);
		lblPercentage.setText("%");

		// Requests packet 0x47 by sending a request packet whose first data byte is the wanted
		// packet ID.
		timer =  new Runnable() {
			public void run() {
				ANPacket packet = new ANPacket(0x01,0x01);
				packet.data[0] = 0x47;
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				// Rescheduling from inside run keeps the request repeating every
				// PACKET_REQUEST_PERIOD milliseconds.
				main.display.timerExec(PACKET_REQUEST_PERIOD, this);
			}
		};
		// Runs once now so the first request goes out at once, without waiting one period.
		timer.run();
	}

	public void clear() {
		//This window has no user changeable parameters
	}

	/**
	 * Does nothing; the widgets change only when a 0x47 packet arrives through update.
	 */
	public void redraw(int packetId) {
	}
}
