/*
 * Shows the device's heading coarse-alignment progress in a child window. createContents builds a
 * status label, a progress bar and a warning label, then starts a self-rescheduling timer that
 * transmits a request packet once per PACKET_REQUEST_PERIOD. Incoming packets arrive through
 * update(ANPacket); only id 71 is handled, and it is rendered on the UI thread through the
 * display's asyncExec. clear puts the widgets back to an unknown state in the same way.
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

public class CoarseAlignmentStatus extends Window{

    /**
     * Milliseconds between request transmissions, because it is passed straight to
     * Display.timerExec.
     */
    private static final int PACKET_REQUEST_PERIOD = 1000;
    private Label lblStatus;
    private Label lblWarning;
    private ProgressBar progressBarTotalCompletion;

    /**
     * Create the application window.
     */
    public CoarseAlignmentStatus(Main main)
    {
        this.main = main;
    }
    
    @Override
    public void update(ANPacket packet)
    {
        // Any packet id other than 71 falls through the switch and is ignored.
        switch (packet.id) {
        case 71:
            ANPacket71 anPacket71 = new ANPacket71(packet);
            update(anPacket71);
            break;
        }
    }

    private void update(ANPacket71 anPacket71)
    {
        // The outer check avoids queuing UI work when there is no shell. The inner check on the UI
        // thread repeats it, because the shell may have changed between queuing and running.
        if (shell != null){
            main.display.asyncExec(
                    () -> {
                if (shell != null){
                    // The first matching branch wins, so the order sets the priority. Example:
                    // when northSeekingInitialised is set with quadrantCount[0] of 100, the status
                    // reads complete; with 40 it reads alternate source. The position and restart
                    // flags are only consulted when neither initialised case matched.
                    if (anPacket71.northSeekingInitialised && anPacket71.quadrantCount[0] == 100){
                        lblStatus.setText("Heading coarse alignment complete");
                        if(anPacket71.invalidLatitude){
                            lblWarning.setText("Warning - Check latitude, value out of range");
                        } else {
                            lblWarning.setText("");
                        }
                    } else if (anPacket71.northSeekingInitialised && anPacket71.quadrantCount[0] < 100){
                        lblStatus.setText("Heading initialised from alternate source");
                        lblWarning.setText("");
                    } else if (anPacket71.positionNotReady){
                        lblStatus.setText("Awaiting position via GNSS or manual input...");
                        lblWarning.setText("");
                    } else if (anPacket71.excessiveMovement){
                        lblStatus.setText("Initialising...");
                        lblWarning.setText("Initialisation restarted - Excessive motion detected");
                    } else if (anPacket71.changeLeverArm){
                        lblStatus.setText("Initialising...");
                        lblWarning.setText("Initialisation restarted - Change in COG lever arm detected");
                    } else if (anPacket71.changeLatitude){
                        lblStatus.setText("Initialising...");
                        lblWarning.setText("Initialisation restarted - Change in latitude detected");
                    } else if (!anPacket71.northSeekingInitialised && anPacket71.quadrantCount[0] > 0){
                        lblStatus.setText("Initialising...");
                        lblWarning.setText("");
                    } else {
                        lblStatus.setText("System warmup in progress, this can take up to 3 minutes. Please wait...");
                        lblWarning.setText("");
                    }
                    
                    // An SWT ProgressBar defaults to a 0 to 100 range, so a count of 100 fills the
                    // bar and 50 shows it half full.
                    progressBarTotalCompletion.setSelection(anPacket71.quadrantCount[0]);
                }
            });
        }
    }
    
    @Override
    public void redraw(int packetId) {
        // Does nothing.
    }
    
    /**
     * Configure the shell.
     */
    @Override
    protected void createContents() {
        // The shell is parented to the main window's shell.
        shell = new Shell(main.shell);
        shell.setMinimumSize(500, 130);
        shell.setText("Coarse Heading Alignment");
        setShellIcon(shell, "/images/an_icon.png");
        // Disposing the shell, for example through its close box, routes through this window's
        // close() so its own cleanup runs.
        shell.addDisposeListener(new DisposeListener(){

            @Override
            public void widgetDisposed(DisposeEvent disposeEvent) {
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

        Group grpCoarseNorthSeeking = new Group(shell, SWT.SHADOW_IN);
        grpCoarseNorthSeeking.setLayout(new GridLayout(1, false));
        grpCoarseNorthSeeking.setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        
        lblStatus = new Label(grpCoarseNorthSeeking, SWT.CENTER);
        lblStatus.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        lblStatus.setText("Status unknown");
        
        progressBarTotalCompletion = new ProgressBar(grpCoarseNorthSeeking, SWT.NONE);
        progressBarTotalCompletion.setLayoutData(
                new GridData(SWT.CENTER, SWT.FILL, false, false, 1, 1));
        
        lblWarning = new Label(grpCoarseNorthSeeking, SWT.CENTER);
        lblWarning.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        // This text stays visible until the first packet 71 arrives or clear runs, so it only
        // shows while no status has been received.
        lblWarning.setText("Initialisation error - Unable to receive initialisation status from device");

        // Each run builds a packet with ANPacket(1, 1), sets its first data byte, encodes and
        // transmits it, then reschedules itself, giving one request per second while the display
        // keeps running it.
        timer = new Runnable() {
            @Override
            public void run() {
                ANPacket packet = new ANPacket(1, 1);
                packet.data[0] = 0x47;
                main.transmitData(ANPacketDecoder.packetEncode(packet));
                main.display.timerExec(PACKET_REQUEST_PERIOD, this);
            }
        };
        
        // Runs the timer directly so the first request goes out at once instead of after one
        // period.
        timer.run();
    }
    
    @Override
    public void clear() {
        // Same queue-then-recheck pattern as the packet update. It resets the status text, blanks
        // the warning and empties the progress bar.
        if(shell != null){
            main.display.asyncExec(
                    () -> {
                        if (shell != null){
                            lblStatus.setText("Status unknown");
                            lblWarning.setText("");
                            progressBarTotalCompletion.setSelection(0);
                        }
                    });
        }
    }
}
