/*
 * Opens a sensor-configuration window with a Save button and, while its upToDate flag is false,
 * sends a one-byte request naming 184 once a second. setUpToDate() ties the button state to that
 * flag and starts or cancels the polling runnable through Display.timerExec. Closing the window
 * cancels polling and frees the icon.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

import java.io.IOException;
import java.io.InputStream;

public class ConfigurationTemplate {

    private Shell shell = null;
    private Main main;

    private Button btnSave;

    private Image icon;

    private Runnable timer;
    /**
     * Null until createContents() calls setUpToDate(false); the polling runnable unboxes it, so it
     * must be set before that runnable first runs.
     */
    private Boolean upToDate;

    public ConfigurationTemplate(Main main) {

        this.main = main;
    }

    public void open() {

        if (shell == null) {
            createContents();
            shell.pack();
            shell.open();
            shell.layout();
        }
        else {
            shell.open();
        }
    }

    public void update(final ANPacket packet) {

        if (shell == null)
            return;

        main.display.asyncExec(new Runnable() {
            public void run() {



            }
        });

    }

    /**
     * A delay of -1 cancels a pending timerExec of the same runnable; false disables Save and
     * schedules the first poll after 250 ms.
     */
    private void setUpToDate(Boolean upToDate) {
        this.upToDate = upToDate;
        btnSave.setEnabled(upToDate);
        if (!upToDate)
            main.display.timerExec(250, timer);
        else
            main.display.timerExec(-1, timer);
    }

    protected void createContents() {

        shell = new Shell(main.shell);
        shell.setText(main.messages.getString("sensor_configuration"));
        // try-with-resources closes the stream after the image is built; an IOException from
        // closing is ignored.
        try (InputStream iconStream = Main.class.getResourceAsStream("/com/nordania/images/an_icon.png")) {
            icon = new Image(main.display, iconStream);
        } catch (IOException e) {
        }
        shell.setImage(icon);

        GridLayout gl_shell = new GridLayout(1, false);
        gl_shell.verticalSpacing = 10;
        gl_shell.marginTop = 10;
        gl_shell.marginRight = 10;
        gl_shell.marginLeft = 10;
        gl_shell.marginBottom = 10;
        gl_shell.horizontalSpacing = 10;
        shell.setLayout(gl_shell);

        shell.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent disposeEvent) {

                // Cancels any pending poll so the runnable cannot run after the window is gone.
                main.display.timerExec(-1, timer);

                if (icon != null) {
                    icon.dispose();
                    icon = null;
                }

                shell.dispose();
                shell = null;
            }
        });

        btnSave = new Button(shell, SWT.NONE);
        btnSave.setText(main.messages.getString("save"));
        btnSave.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {

            }
        });

        // request packet 184 until up to date
        timer = new Runnable () {
            // Reschedules itself every 1000 ms only while the flag is false, so setting the flag
            // to true ends the loop after one more check.
            public void run () {
                if (!upToDate) {
                    ANPacket packet = new ANPacket(0x01, 0x01);
                    packet.data[0x00] = (byte) 184;
                    main.transmitData(ANPacketDecoder.packetEncode(packet));
                    main.display.timerExec(1000, this);
                }
            }
        };

        // Must run after timer and btnSave are assigned, because timerExec rejects a null runnable
        // and setEnabled needs the button.
        setUpToDate(false);
    }
}
