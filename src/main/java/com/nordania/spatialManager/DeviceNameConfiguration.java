/*
 * Provides a small dialog for reading and writing a device name over the packet link.
 * createContents builds the text field and save button, then calls setUpToDate(false), which
 * disables both and starts a display-thread timer that requests packet 204 every
 * PACKET_REQUEST_PERIOD milliseconds. When update receives a 204 packet, the name is copied into
 * the field on the UI thread and the flag becomes true, which enables editing and cancels the
 * timer. Saving transmits a 204 packet carrying the typed name and goes back to polling until the
 * device answers. clear empties the field and then also goes back to polling.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket204;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Create configuration window that allows you to edit the device name value.
 *
 */
public class DeviceNameConfiguration extends ConfigurationWindow
{
    /**
     * Delay in milliseconds between repeated requests for packet 204, passed to timerExec while
     * the window waits for the device's reply.
     */
    private static final int PACKET_REQUEST_PERIOD = 1000;

    private Button btnSave;
    /**
     * True once a 204 reply has filled the field since the window was built or last saved or
     * cleared; it gates editing and decides whether the request timer keeps rescheduling itself.
     */
    private boolean upToDate;
    private Text textDeviceName;

    /**
     * Simple constructor passes on the parent reference.
     * @param main parent reference
     */
    public DeviceNameConfiguration(Main main)
    {
        this.main = main;
    }

    /**
     * Called anytime there is a packet to decode
     * @param packet packet to decode
     */
    @Override
    public void update(ANPacket packet)
    {
        // Only packet 204 is decoded here; every other id falls through the switch and is ignored.
        switch (packet.id)
        {
        case 204: // device name packet
            ANPacket204 anPacket204 = new ANPacket204(packet);
            update(anPacket204);
            break;
        }
    }

    private void update(ANPacket204 anPacket204)
    {
        if (shell != null)
        {
            // The packet is handed over off the UI thread, so the widget update is posted to the
            // display thread; shell is checked again inside because the window may close before
            // the runnable runs.
            main.display.asyncExec(() ->
            {
                if (shell != null)
                {
                    textDeviceName.setText(anPacket204.getDeviceName());
                    setUpToDate(true);
                }
            });
        }
    }

    /**
     * Set the up to date flag and set enabled correctly
     * @param upToDate -
     */
    @Override
    protected void setUpToDate(boolean upToDate)
    {
        // Requires createContents to have run first, since the text field, the button and the
        // timer are all built there.
        this.upToDate = upToDate;
        // While out of date the field and the save button stay disabled, so the user cannot edit a
        // value the device has not yet confirmed.
        textDeviceName.setEnabled(upToDate);
        btnSave.setEnabled(upToDate);
        if (upToDate)
        {
            main.display.timerExec(-1, timer); // cancel timer
        } else
        {
            timer.run(); // timer sends GET request for command
        }
    }

    /**
     * draw all of the shell's UI
     */
    @Override
    protected void createContents()
    {
        shell = new Shell(main.shell);
        shell.setText("Device Name Configuration");
        setShellIcon(shell, "/images/an_icon.png");
        GridLayout gl_shell = new GridLayout(2, false);
        gl_shell.verticalSpacing = 10;
        gl_shell.marginTop = 10;
        gl_shell.marginRight = 10;
        gl_shell.marginLeft = 10;
        gl_shell.marginBottom = 10;
        gl_shell.horizontalSpacing = 10;
        shell.setLayout(gl_shell);
        shell.addDisposeListener(new DisposeListener()
        {

            @Override
            public void widgetDisposed(DisposeEvent arg0)
            {
                close();
            }

        });

        // name configuration 
        Label lblNameLabel  = new Label(shell, SWT.NONE);
        lblNameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblNameLabel.setText("Device Name:");

        textDeviceName= new Text(shell, SWT.BORDER);
        textDeviceName.setEnabled(false);
        GridData gdTextDeviceName = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gdTextDeviceName.minimumWidth = 300;
        textDeviceName.setLayoutData(gdTextDeviceName);                
        textDeviceName.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent arg0) {
                // Re-applies the current flag: when up to date this changes nothing, but while
                // still waiting it fires an extra request straight away through timer.run.
                setUpToDate(upToDate);                
            }
        });

        btnSave = new Button(shell, SWT.NONE);
        btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));        
        btnSave.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent arg0) 
            {
                try
                {                    
                    // After sending the edited name, setUpToDate(false) disables the controls and
                    // polls until the device reports its name back, so the field ends up showing
                    // the value the device returns.
                    ANPacket204 anPacket204 = new ANPacket204();
                    anPacket204.setDeviceName(textDeviceName.getText());                    
                    main.transmitData(ANPacketDecoder.packetEncode(anPacket204.toANPacket()));
                    setUpToDate(false);
                } catch (Exception e) 
                {
                    e.printStackTrace();
                }
            }
        });
        btnSave.setText(main.messages.getString("save"));        

        // setup timer here since variable is declared above
        timer = new Runnable() 
        {
            public void run() 
            {
                if (!upToDate) 
                {
                    // A one-byte request whose only data byte is 204, the same id that update()
                    // decodes; the runnable reschedules itself each period and stops as soon as
                    // upToDate is true.
                    ANPacket packet = new ANPacket(1, 1);
                    packet.data[0] = (byte) 204;
                    main.transmitData(ANPacketDecoder.packetEncode(packet));
                    main.display.timerExec(PACKET_REQUEST_PERIOD, this);
                }
            }
        };

        // not up to date by default
        setUpToDate(false);
    }

    /**
     * Clear sets the device name to an empty string
     */
    @Override
    public void clear() 
    {
        if (shell != null) 
        {
            main.display.asyncExec(() ->
            {
                if (shell != null)
                {
                    // Empties the field and restarts polling, so the next 204 reply fills it
                    // again.
                    textDeviceName.setText("");
                    setUpToDate(false);
                }
            });
        }
    }

}
