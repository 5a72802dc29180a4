/*
 * Configuration window with a single save button whose enabled state tracks whether packet 3 has
 * been received. Setting the window out of date disables save and starts a timer that transmits a
 * request each second. When packet 3 arrives, the window is set up to date on the UI thread, which
 * enables save and cancels the timer. Creation, pressing save and clear all set it out of date, so
 * the device is polled again.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket3;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

public class ConfigurationTemplate extends ConfigurationWindow {

    private static final int PACKET_REQUEST_PERIOD = 1000;
    private Button btnSave;
    /**
     * Read by the timer on each tick, so polling stops rescheduling itself once this becomes true.
     */
    private boolean upToDate;

    /**
     * Create the application window.
     */
    public ConfigurationTemplate(Main main)
    {
        this.main = main;
    }

    @Override
    public void update(ANPacket packet)
    {
        switch (packet.id)
        {
        case 3:
            ANPacket3 anPacket3 = new ANPacket3(packet);
            update(anPacket3);
            break;
        }
    }

    /**
     * Marks the configuration as up to date once packet 3 has been received.
     */
    private void update(ANPacket3 anPacket3)
    {
        // Queued through asyncExec because setUpToDate touches btnSave, which must be changed on
        // the UI thread.
        if (shell != null){
            main.display.asyncExec(
                () -> {
                    if (shell != null){
                        setUpToDate(true);
                    }
                });
        }
    }

    /**
     * Requires createContents to have run first, since btnSave and timer are created there.
     */
    @Override
    protected void setUpToDate(boolean upToDate)
    {
        this.upToDate = upToDate;
        btnSave.setEnabled(upToDate);
        if(upToDate)
        {
            // A negative delay cancels any pending run of the timer in SWT.
            main.display.timerExec(-1, timer);
        } else {
            // Sends a request at once, and the timer then keeps rescheduling itself every second
            // until upToDate is true.
            timer.run();
        }
    }

    /**
     * Configure the shell.
     */
    @Override
    protected void createContents()
    {
        shell = new Shell(main.shell);
        shell.setText(main.messages.getString("sensor_configuration"));
        setShellIcon(shell, "/images/an_icon.png");
        GridLayout gl_shell = new GridLayout(1, false);
        gl_shell.verticalSpacing = 10;
        gl_shell.marginTop = 10;
        gl_shell.marginRight = 10;
        gl_shell.marginLeft = 10;
        gl_shell.marginBottom = 10;
        gl_shell.horizontalSpacing = 10;
        shell.setLayout(gl_shell);

        shell.addDisposeListener(new DisposeListener(){
            @Override
            public void widgetDisposed(DisposeEvent disposeEvent) {
                close();
            }
        });

        btnSave = new Button(shell, SWT.NONE);
        btnSave.setText(main.messages.getString("save"));
        btnSave.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent selectionEvent) {
                // Pressing save only resets the state, which disables the button and restarts
                // polling.
                setUpToDate(false);
            }
        });

        // Each tick checks upToDate first, so a tick that fires after packet 3 arrived does
        // nothing and does not reschedule.
        timer = new Runnable() {
            @Override
            public void run() {
                if(!upToDate){
                    ANPacket packet = new ANPacket(1, 1);
                    packet.data[0] = (byte) 0xb8;
                    main.transmitData(ANPacketDecoder.packetEncode(packet));
                    main.display.timerExec(PACKET_REQUEST_PERIOD, this);
                }
            }
        };

        // Starts in the out-of-date state: save disabled and the first request sent immediately.
        setUpToDate(false);
    }

	@Override
    public void clear() {
	    if(shell != null){
            main.display.asyncExec(
                () -> {
                    if (shell != null){
                        setUpToDate(false);
                    }
                });
        }
	}
}
