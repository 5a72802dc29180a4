/*
 * Runs a dialog that shows and changes the baud rates and RS232/RS422 modes of a device's primary,
 * auxiliary and GPIO 1/2 ports. While the dialog holds no current settings, every control is
 * disabled and a UI timer sends a one-byte request packet each second. update() fills the controls
 * from a 17-byte packet 182 and stops the polling. Saving encodes the chosen values into a packet
 * 182, sends it, moves the host serial link to the new primary rate and returns to polling, so the
 * dialog refreshes from the device's answer. Closing the window cancels the timer and clears
 * shell, so the next open() rebuilds it.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket182;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import java.io.IOException;
import java.io.InputStream;

public class PortConfiguration {
    private Shell shell = null;
    private Main main;
    private Combo comboPrimaryMode;
    private Combo comboAuxiliaryMode;
    private Combo comboPrimaryBaud;
    private Combo comboGpio12Baud;
    private Combo comboAuxiliaryBaud;
    private Button btnPermanent;
    private Button btnSave;
    private Runnable timer;
    /**
     * Null until createContents runs setUpToDate(false); false means the controls are locked and
     * the timer keeps polling.
     */
    private Boolean upToDate;

    public PortConfiguration(Main main)
    {
        this.main = main;
    }

    /**
     * Builds the window only on first use or after it was disposed; otherwise it reopens the
     * existing shell.
     */
    public void open() {
        if (shell == null) {
            createContents();
            shell.pack();
            shell.open();
            shell.layout();
        } else {
            shell.open();
        }
    }

    /**
     * Callable from any thread with any decoded packet. The outer shell check avoids queueing work
     * for a closed dialog, and the inner check, on the UI thread, catches a close that happened
     * after the work was queued. Packets other than id 182 with 17 bytes are ignored.
     */
    public void update(final ANPacket anPacket)
    {
        if (shell != null)
        {
            main.display.asyncExec(
                    new Runnable() {public void run() {
                        if (shell == null)
                        {
                            return;
                        }
                        if (anPacket.id == 182 && anPacket.length == 17)
                        {
                            ANPacket182 packet182 = new ANPacket182(anPacket, 28);
                            btnPermanent.setSelection(packet182.permanent);

                            int index = 0;
                            // Starts at 1 to skip the localized unknown entry. When no listed rate
                            // equals the device's rate, index stays 0 and the combo shows unknown,
                            // which then blocks Save. For example, 115200 selects index 6 in the
                            // primary list.
                            for (int i = 1; i < comboPrimaryBaud.getItemCount(); i++)
                            {
                                if (packet182.primaryBaudRate == Long.parseLong(comboPrimaryBaud.getItem(i)))
                                {
                                    index = i;
                                    break;
                                }
                            }
                            comboPrimaryBaud.select(index);
                            // Index 1 is RS232 and index 0 is RS422, matching the item order set
                            // in createContents.
                            comboPrimaryMode.select(packet182.primary232Mode ? 1 : 0);

                            index = 0;
                            for (int i = 1; i < comboAuxiliaryBaud.getItemCount(); i++)
                            {
                                if (packet182.auxiliaryBaudRate == Long.parseLong(comboAuxiliaryBaud.getItem(i)))
                                {
                                    index = i;
                                    break;
                                }
                            }
                            comboAuxiliaryBaud.select(index);
                            comboAuxiliaryMode.select(packet182.auxiliary232Mode ? 1 : 0);

                            index = 0;
                            for (int i = 1; i < comboGpio12Baud.getItemCount(); i++)
                            {
                                if (packet182.gpio1And2BaudRate == Long.parseLong(comboGpio12Baud.getItem(i)))
                                {
                                    index = i;
                                    break;
                                }
                            }
                            comboGpio12Baud.select(index);

                            // Unlocks the controls and cancels the polling timer now that the
                            // controls reflect the device.
                            setUpToDate(true);
                        }
                    }}
            );
        }
    }

    /**
     * Assigns the field before running the timer, because the timer reads it to decide whether to
     * resend and reschedule. Passing true cancels any pending timer run through timerExec(-1).
     */
    private void setUpToDate(Boolean upToDate)
    {
        this.upToDate = upToDate;
        comboPrimaryBaud.setEnabled(upToDate);
        comboGpio12Baud.setEnabled(upToDate);
        comboAuxiliaryBaud.setEnabled(upToDate);
        btnPermanent.setEnabled(upToDate);
        btnSave.setEnabled(upToDate);
        comboPrimaryMode.setEnabled(upToDate);
        comboAuxiliaryMode.setEnabled(upToDate);
        if (!upToDate)
        {
            // Runs once right away; the timer then reschedules itself every 1000 ms while upToDate
            // stays false.
            timer.run();
        }
        else
        {
            main.display.timerExec(-1, timer);
        }
    }

    /**
     * Reads the window icon from the classpath and closes the stream whether or not the Image
     * constructor throws; the caller owns the returned image and must dispose it.
     */
    private Image loadIcon() {
        InputStream stream = Main.class.getResourceAsStream("/images/an_icon.png");
        try {
            return new Image(main.display, stream);
        } finally {
            if (stream != null) {
                try { stream.close(); } catch (IOException ignored) {}
            }
        }
    }

    protected void createContents() {
        shell = new Shell(main.shell);
        shell.setText(main.messages.getString("ports_and_bauds"));
        final Image icon = loadIcon();
        shell.setImage(icon);
        // Cancels polling, frees the icon and nulls shell, so open() builds a fresh dialog and
        // pending update() work returns early.
        shell.addDisposeListener(new DisposeListener() {public void widgetDisposed(DisposeEvent disposeEvent) {
            main.display.timerExec(-1, timer);
            icon.dispose();
            shell.dispose();
            shell = null;
        }});

        Label lblPrimaryPort = new Label(shell, SWT.NONE);
        lblPrimaryPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblPrimaryPort.setText(main.messages.getString("primary_port") + ":");


        // Three columns per row: label, baud combo, mode combo. The GPIO row fills its third cell
        // with an empty label to keep the grid aligned.
        GridLayout gl_shell = new GridLayout(3, false);
        gl_shell.horizontalSpacing = 10;
        gl_shell.verticalSpacing = 10;
        gl_shell.marginTop = 10;
        gl_shell.marginRight = 10;
        gl_shell.marginLeft = 10;
        gl_shell.marginBottom = 10;
        shell.setLayout(gl_shell);

        comboPrimaryBaud = new Combo(shell, SWT.NONE);
        comboPrimaryBaud.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // Editable combo. Index 0 is the localized unknown entry, and the rest are rates parsed as
        // numbers on load and on save. The auxiliary and GPIO lists differ from this one, so a
        // rate listed here may show as unknown there.
        comboPrimaryBaud.setItems(new String[] {main.messages.getString("unknown"), "4800", "9600", "19200", "38400", "57600", "115200", "230400", "250000",
                "460800", "500000", "800000", "921600", "1000000","1250000", "2000000", "4000000"});
        comboPrimaryBaud.select(0);

        comboPrimaryMode = new Combo(shell, SWT.READ_ONLY);
        comboPrimaryMode.setItems(new String[] {"RS422", "RS232"});
        comboPrimaryMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        comboPrimaryMode.select(0);

        Label lblGpio = new Label(shell, SWT.NONE);
        lblGpio.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblGpio.setText(main.messages.getString("gpio_1_2") + ":");


        comboGpio12Baud = new Combo(shell, SWT.NONE);
        comboGpio12Baud.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        comboGpio12Baud.setItems(new String[] {main.messages.getString("unknown"), "4800", "9600", "19200", "38400", "57600", "115200", "230400", "250000"});
        comboGpio12Baud.select(0);

        Label blank = new Label(shell, SWT.NONE);
        blank.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

        Label lblAuxiliaryPort = new Label(shell, SWT.NONE);
        lblAuxiliaryPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblAuxiliaryPort.setText(main.messages.getString("auxiliary_port") + ":");

        comboAuxiliaryBaud = new Combo(shell, SWT.NONE);
        comboAuxiliaryBaud.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        comboAuxiliaryBaud.setItems(new String[] {main.messages.getString("unknown"), "4800", "9600", "19200", "38400", "57600", "115200", "230400", "250000",
                "460800", "500000", "800000", "921600", "1000000", "2000000", "4000000"});
        comboAuxiliaryBaud.select(0);

        comboAuxiliaryMode = new Combo(shell, SWT.READ_ONLY);
        comboAuxiliaryMode.setItems(new String[] {"RS422", "RS232"});
        comboAuxiliaryMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        comboAuxiliaryMode.select(0);


        // Device type 26 with subtype 2 or 3 hides both mode combos; they still exist, and the
        // save handler still reads their selected index.
        if ((main.anppDeviceType == 26l && (main.anppDeviceSubType == 2l || main.anppDeviceSubType == 3l))) {
            comboPrimaryMode.setVisible(false);
            comboAuxiliaryMode.setVisible(false);
        }

        btnPermanent = new Button(shell, SWT.CHECK);
        btnPermanent.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
        btnPermanent.setText(main.messages.getString("permanent"));

        btnSave = new Button(shell, SWT.NONE);
        btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
        btnSave.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // Save does nothing while any baud combo is at index 0 (unknown), so a port the
                // device reported with an unlisted rate must be set by hand first.
                if (comboPrimaryBaud.getSelectionIndex() > 0 && comboGpio12Baud.getSelectionIndex() > 0 && comboAuxiliaryBaud.getSelectionIndex() > 0)
                {
                    try
                    {
                        ANPacket182 packet182 = new ANPacket182(28);

                        packet182.permanent = btnPermanent.getSelection();
                        // The combo text is parsed rather than the index. Text that is not a
                        // number throws, and the catch below prints the exception before anything
                        // is transmitted.
                        packet182.primaryBaudRate = Long.parseLong(comboPrimaryBaud.getText());
                        packet182.gpio1And2BaudRate = Long.parseLong(comboGpio12Baud.getText());
                        packet182.auxiliaryBaudRate = Long.parseLong(comboAuxiliaryBaud.getText());
                        packet182.primary232Mode = (comboPrimaryMode.getSelectionIndex() == 1);
                        packet182.auxiliary232Mode = (comboAuxiliaryMode.getSelectionIndex() == 1);

                        ANPacket packet = packet182.toANPacket();
                        main.transmitData(ANPacketDecoder.packetEncode(packet));
                        // Queued on the UI thread after the packet is sent. It waits 50 ms, then
                        // selects the new primary rate in the main window's baud combo at this
                        // combo's index minus one, skipping this combo's unknown entry. If
                        // connected, it reconfigures the serial port to that rate with 8, 1 and 0
                        // as the data bits, stop bits and parity arguments.
                        main.display.asyncExec(() -> {if (shell != null) {
                                                            try {
                                                                Thread.sleep(50);
                                                                main.comboBaudRate.select(comboPrimaryBaud.getSelectionIndex() - 1);
                                                                if (main.serialConnected == true){
                                                                    main.serialPort.setComPortParameters(Integer.parseInt(comboPrimaryBaud.getText()), 8, 1, 0);

                                                                }

                                                            } catch (InterruptedException ignored) {}
                        }} );

                        // Locks the controls and restarts polling, so the dialog shows what the
                        // device reports after the change.
                        setUpToDate(false);
                    } catch (Exception exception) {
                        System.out.println(exception);
                    }
                }
            }
        });

        btnSave.setText(main.messages.getString("save"));

        // Sends a one-byte request packet and reschedules itself 1000 ms later only while upToDate
        // is false. Once upToDate turns true, a pending run sends nothing and stops.
        timer = new Runnable() {public void run() {
            if (upToDate == false)
            {
                ANPacket packet = new ANPacket(1,1);
                packet.data[0] = -74;
                main.transmitData(ANPacketDecoder.packetEncode(packet));
                main.display.timerExec(1000,this);
            }
        }};

        // Must follow the timer assignment, since setUpToDate(false) runs the timer at once. It
        // also disables every control until the first packet 182 arrives.
        setUpToDate(false);
    }
}
