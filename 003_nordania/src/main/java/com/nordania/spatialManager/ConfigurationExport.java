/*
 * Provides an SWT window that exports a device's configuration to an .anpp file and imports one
 * back over the serial link. Export sends one request listing the wanted packet IDs. update() then
 * collects the matching replies on the display thread and writes the file once every required ID
 * has arrived. Import decodes the file into a list and sends it one packet at a time, and update()
 * advances packetIndex on each positive acknowledgement. The shared exportingActive flag decides
 * which path update() and the timeout task take, and a java.util.Timer with one retry guards both
 * paths.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Serves as a selection listener, so selecting the widget it is attached to opens the window.
 */
public class ConfigurationExport extends SelectionAdapter {

    /**
     * Per-packet wait for an acknowledgement during import; each accepted packet restarts it.
     */
    protected static final long CONFIGURATION_IMPORT_TIMEOUT_MS = 1000;
    /**
     * Wait for the whole set of export replies after the request is sent.
     */
    protected static final long CONFIGURATION_EXPORT_TIMEOUT_MS = 10000;
    /**
     * Number of resends allowed before the timeout shows request_timed_out; with 1, a request or
     * packet goes out at most twice.
     */
    protected static final int CONFIGURATION_RETRIES = 1;

    public void widgetSelected(SelectionEvent e) {
        open();
    }

    /**
     * Null whenever the window is closed; open() rebuilds the window on null and update() drops
     * packets while it is null.
     */
    private Shell shell = null;
    private Main main;

    /**
     * Shared by both paths: export writes to this name, and import stores the chosen file here,
     * which also prefills the next import dialog.
     */
    private String configurationFilename = "";
    private Label lblImportStatus;

    private Timer configTimer;
    /**
     * Set by Export and cleared by Import; selects the collect-replies branch of update() and of
     * the timeout task.
     */
    private boolean exportingActive;
    /**
     * Index into configurationPackets of the packet currently awaiting acknowledgement during
     * import.
     */
    private int packetIndex;
    private int retries = 0;

    /**
     * During export, required replies in arrival order; during import, the packets decoded from
     * the file in send order.
     */
    private ArrayList<ANPacket> configurationPackets = new ArrayList<ANPacket>();
    private ArrayList<ANPacket> optionalConfigurationPackets = new ArrayList<ANPacket>();

    /**
     * Stays empty unless the constructor's switch assigns a list; optional packets are requested
     * and saved but are never needed to finish an export.
     */
    private int[] optionalPacketIDs = new int [] {};
    private int[] configurationPacketIDs = new int [] {
            182, 180, 181, 184, 185, 186, 188, 189, 192, 194, 195, 196, 3, 198, 199
    };

    private int[] compassOptionalConfigurationPacketIDs = new int [] {
            182, 11, 202
    };

    private int[] compassConfigurationPacketIDs = new int [] {
            181, 184, 185, 186, 188, 69, 194, 195, 3
    };

    private int[] spatialDualConfigurationPacketIDs = new int [] {
            182, 180, 181, 184, 185, 186, 188, 189, 192, 194, 195, 196, 3, 198, 69, 199
    };

    private int[] spatialFOGConfigurationPacketIDs = new int [] {
            182, 180, 181, 185, 186, 188, 189, 192, 194, 195, 196, 3, 198, 69, 199
    };

    /**
     * Parallel to configurationPacketIDs; marks IDs already received so a repeated reply is
     * neither stored twice nor counted toward completion.
     */
    private boolean packetCompleted[];
    private boolean optionalPacketCompleted[];

    public ConfigurationExport(Main main) {

        this.main = main;

        // device type (19 = GNSS Compass)
        switch (19) {
            case 4:
            case 6:
                configurationPacketIDs = spatialFOGConfigurationPacketIDs;
                break;
            case 5:
                configurationPacketIDs = spatialDualConfigurationPacketIDs;
                break;
            case 19:
                configurationPacketIDs = compassConfigurationPacketIDs;
                optionalPacketIDs = compassOptionalConfigurationPacketIDs;
                break;
        }

        // Sized after the switch so the flags match the chosen lists; the switch selector is the
        // constant 19, so the compass lists apply, giving 9 required and 3 optional flags.
        packetCompleted = new boolean [configurationPacketIDs.length];
        optionalPacketCompleted = new boolean [optionalPacketIDs.length];

    }

    /**
     * Builds the window only on first open or after disposal; otherwise it reopens the existing
     * shell.
     */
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

    /**
     * Called with each decoded packet; the work is queued to the display thread because it touches
     * widgets and the shared lists.
     */
    public void update(final ANPacket packet) {

        if (shell == null )
            return;

        main.display.asyncExec(new Runnable() {
            public void run() {

                // Checked again because the window may be closed between queuing and running.
                if (shell == null )
                    return;

                if (exportingActive) {

                        // Each optional ID is stored once; optional packets never end the export.
                        for (int i = 0; i < optionalPacketIDs.length; i++) {
                            if (packet.id == optionalPacketIDs[i] && optionalPacketCompleted[i] == false) {
                                optionalConfigurationPackets.add(packet);
                                optionalPacketCompleted[i] = true;
                            }
                        }

                    for (int i = 0; i < configurationPacketIDs.length; i++) {

                        if (packet.id == configurationPacketIDs[i] && packetCompleted[i] == false) {

                            configurationPackets.add(packet);
                            packetCompleted[i] = true;

                            // check if we have all packets
                            if (configurationPackets.size() == configurationPacketIDs.length) {

                                // Reached when the count of required packets equals the list
                                // length; because duplicates are kept out, the ninth distinct
                                // required compass ID triggers the write. Only optional packets
                                // received before this point go into the file, and they are
                                // written first.
                                FileOutputStream fileOutStream = null;

                                try {

                                    fileOutStream = new FileOutputStream(configurationFilename);

                                    for (int j = 0; j < optionalConfigurationPackets.size(); j++) {
                                        byte [] data = ANPacketDecoder.packetEncode(optionalConfigurationPackets.get(j));
                                        fileOutStream.write(data);
                                    }

                                    for (int j = 0; j < configurationPackets.size(); j++) {
                                        byte [] data = ANPacketDecoder.packetEncode(configurationPackets.get(j));
                                        fileOutStream.write(data);
                                    }

                                    // Stopping the timer keeps the export timeout from resending
                                    // the request after a successful write.
                                    cancelTimer();
                                    lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("export_successful"));

                                } catch (IOException exception) {
                                    cancelTimer();
                                    lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("unable_to_export_file"));
                                } finally {

                                    // Lists are cleared whether or not the write succeeded;
                                    // exportingActive stays true.
                                    configurationPackets.clear();
                                    optionalConfigurationPackets.clear();

                                    if (fileOutStream != null) {
                                        try {
                                            fileOutStream.close();
                                        } catch (IOException exception) {
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else {

                    // acknowledge packet
                    if (packet.id == 0 && packet.length == 0x04) {

                        // In the acknowledgement, byte 0 holds the acknowledged packet ID and byte
                        // 3 the result, where zero means accepted.
                        if (packet.data[0x03] == 0x00) { // OK

                            // The next packet is sent only after the previous one is accepted.
                            // With three packets, the acks at index 0 and 1 send packets 1 and 2;
                            // the ack at index 2 fails the test and reports success.
                            if (packetIndex < (configurationPackets.size() - 1)) {

                                cancelTimer();
                                packetIndex++;
                                main.transmitData(ANPacketDecoder.packetEncode(configurationPackets.get(packetIndex)));

                                // Each packet gets its own retry allowance and a fresh 1 s
                                // timeout.
                                retries = 0;
                                startTimer(CONFIGURATION_IMPORT_TIMEOUT_MS);
                            }
                            else {
                                cancelTimer();
                                lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("import_successful"));
                            }
                        }
                        else { // Failed

                            // Any nonzero result stops the import at this packet; the remaining
                            // packets are not sent.
                            cancelTimer();
                            lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("configuration_failed"));
                            if (Main.debugging)
                                System.out.println("Acknowledge Failure ID:" + ((int) packet.data[0] & 0xFF) + " Result:" + ((int) packet.data[0x03] & 0xFF));
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a single request whose data holds one byte per wanted ID, optional IDs first; with
     * the compass lists that is 3 + 9 = 12 bytes. Each ID is cast to byte, so values above 127
     * keep only their low eight bits. The export timeout also calls this to resend.
     */
    public void requestConfiguration() {

        ANPacket packet = new ANPacket(configurationPacketIDs.length + optionalPacketIDs.length, 0x01);

        int i = 0;
        for (i = 0; i < optionalPacketIDs.length; i++) {
            packet.data[i] = (byte)optionalPacketIDs[i];
        }

        // After the first loop, i equals optionalPacketIDs.length, so the required IDs follow with
        // no gap.
        for (int j = 0; j < configurationPacketIDs.length; j++ ) {
            packet.data[i + j] = (byte)configurationPacketIDs[j];
        }

        main.transmitData(ANPacketDecoder.packetEncode(packet));
    }

    /**
     * Lays out a two-column grid: the status label spans both columns and the Export and Import
     * buttons sit side by side below it.
     */
    protected void createContents() {

        shell = new Shell(main.shell);
        shell.setText(main.messages.getString("configuration_export"));
        // This image is disposed in the shell's dispose listener.
        shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/com/nordania/images/an_icon.png")));
        shell.setMinimumSize(250, 100);

        GridLayout gl_shell = new GridLayout(2, false);
        gl_shell.verticalSpacing = 10;
        gl_shell.marginTop = 10;
        gl_shell.marginRight = 10;
        gl_shell.marginLeft = 10;
        gl_shell.marginBottom = 10;
        gl_shell.horizontalSpacing = 10;
        shell.setLayout(gl_shell);


        lblImportStatus = new Label(shell, SWT.NONE);
        GridData gd_lblImportStatus = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
        gd_lblImportStatus.widthHint = 300;
        lblImportStatus.setLayoutData(gd_lblImportStatus);
        lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("ready"));

        Button btnExport = new Button(shell, SWT.NONE);
        btnExport.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        btnExport.setText(main.messages.getString("export"));
        btnExport.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {

                lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("ready"));

                // Both actions require a serial connection; otherwise only the status text
                // changes.
                if (main.dataConnectionType == NetworkEvents.ConnectionType.CONNECTION_SERIAL) {

                    // The pattern gives names such as
                    // GNSSCompassConfiguration_yy-MM-dd_HH-mm-ss.anpp, so each name differs to the
                    // second.
                    DateFormat df = new SimpleDateFormat("yy-MM-dd_HH-mm-ss");

                    // device type (19 = GNSS Compass)
                    switch (19) {
                        case 6:
                            configurationFilename = "SublocusConfiguration_" + df.format(new Date()) + ".anpp";
                            break;

                        case 19:
                            configurationFilename = "GNSSCompassConfiguration_" + df.format(new Date()) + ".anpp";
                            break;

                        default:
                            configurationFilename = "SpatialConfiguration_" + df.format(new Date()) + ".anpp";
                            break;
                    }

                    // Work out the folder containing the jar to add to the file name
                    try{
                        // The raw path keeps percent escapes. Plus signs are escaped to %2B before
                        // decoding because URLDecoder would otherwise turn them into spaces.
                        String path=Main.class.getProtectionDomain().getCodeSource().getLocation().toURI().getRawPath();
                        // decode URL escapes such as spaces
                        path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
                        System.out.println(path);
                        // we don't want the file name
                        path = path.substring(0,path.lastIndexOf("/"));
                        // add path to file name
                        configurationFilename = path +"/"+ configurationFilename;
                    } catch (Exception e){

                    }

                    // If any step above threw, the name stays relative and FileOutputStream
                    // resolves it against the process working directory.
                    lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("exporting_file"));

                    // Clearing the flags lets every ID be accepted again for this export.
                    Arrays.fill(packetCompleted, false);
                    Arrays.fill(optionalPacketCompleted, false);

                    exportingActive = true;
                    configurationPackets.clear();
                    optionalConfigurationPackets.clear();

                    retries = 0;
                    // retries starts at zero, so the request can be resent once, 10 s after it is
                    // sent.
                    startTimer(CONFIGURATION_EXPORT_TIMEOUT_MS);
                    requestConfiguration();
                }
                else {
                    lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("no_device_connected"));
                }

            }
        });

        Button btnImport = new Button(shell, SWT.NONE);
        btnImport.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        btnImport.setText(main.messages.getString("import"));
        btnImport.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {

                lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("ready"));

                if (main.dataConnectionType == NetworkEvents.ConnectionType.CONNECTION_SERIAL) {

                    FileDialog openDlg = new FileDialog(shell, SWT.OPEN);
                    openDlg.setText(main.messages.getString("select_configuration_file"));
                    openDlg.setFilterExtensions(new String[] { "*.anpp" } );
                    openDlg.setFileName(configurationFilename);
                    // open() returns null when the dialog is cancelled.
                    configurationFilename = openDlg.open();

                    if (configurationFilename == null) {
                        lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("no_file_selected"));
                        return;
                    }

                    lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("importing_file"));

                    // Switching to import mode and stopping any pending export timer makes later
                    // replies count as acknowledgements.
                    exportingActive = false;
                    cancelTimer();
                    configurationPackets.clear();
                    optionalConfigurationPackets.clear();

                    FileInputStream fileInStream = null;
                    BufferedInputStream bufferInStream = null;
                    packetIndex = 0;

                    try {

                        fileInStream = new FileInputStream(configurationFilename);
                        bufferInStream = new BufferedInputStream(fileInStream);

                        ANPacketDecoder anPacketDecoder = new ANPacketDecoder();

                        int bytesRead;
                        // read some bytes into queue
                        while ((bytesRead = bufferInStream.read(anPacketDecoder.buffer, anPacketDecoder.bufferLength, anPacketDecoder.bufferSpace())) > 0) {

                            // This is reset for each read, so a 182 packet moves to the end of the
                            // packets decoded from that read, not from the whole file.
                            ANPacket baudPacket = null;
                            // New bytes are placed after the bufferLength bytes already held, and
                            // packets are taken from the buffer until packetDecode returns null.
                            anPacketDecoder.bufferLength += bytesRead;

                            ANPacket packet = null;
                            while ((packet = anPacketDecoder.packetDecode()) != null) {

                                // the baud rate packet is sent last
                                if (packet.id == 182) {
                                    baudPacket = packet;
                                }
                                else if (packet.id != 3 && packet.id != 69) {
                                    configurationPackets.add(packet);
                                }
                            }

                            if (baudPacket != null) {
                                configurationPackets.add(baudPacket);
                            }
                        }
                    }
                    catch (IOException exception) {
                        // A read error keeps the packets decoded so far, and the code below still
                        // sends them if there are any.
                        lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("cant_read_file"));
                    }
                    finally {

                        // Only the underlying file stream is closed; that releases the file the
                        // buffered stream reads from.
                        if (fileInStream != null) {
                            try {
                                fileInStream.close();
                            } catch (IOException exception) {
                            }
                        }
                    }

                    // Import starts with packet 0; update() sends the rest as acknowledgements
                    // arrive.
                    if (configurationPackets.size() > 0 ) {
                        retries = 0;
                        main.transmitData(ANPacketDecoder.packetEncode(configurationPackets.get(packetIndex)));
                        startTimer(CONFIGURATION_IMPORT_TIMEOUT_MS);
                    }
                    else {
                        lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("unable_to_import_file"));
                    }
                }
                else {
                    lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("no_device_connected"));
                }
            }
        });

        // Stops the timer, drops collected packets and frees the icon; setting shell to null makes
        // open() rebuild the window and update() ignore packets.
        shell.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent disposeEvent) {

                cancelTimer();

                configurationPackets.clear();
                optionalConfigurationPackets.clear();

                shell.getImage().dispose();
                shell.dispose();
                shell = null;
            }
        });
    }

    /**
     * A cancelled java.util.Timer cannot be reused, so each start creates a new one; cancelling
     * first keeps at most one timeout pending.
     */
    private void startTimer(long delay) {
        cancelTimer();
        configTimer = new Timer();
        configTimer.schedule(new configTimeout(), delay);
    }

    /**
     * The catch absorbs the exception raised when no timer exists yet, as before the first start.
     */
    private void cancelTimer() {
        try {
            configTimer.cancel();
        }
        catch (Exception e) {
        }
    }

    /**
     * Runs on the Timer's background thread, so its work is passed to the display thread, where
     * widgets and lists may be touched.
     */
    class configTimeout extends TimerTask {
        public void run() {

            main.display.asyncExec(new Runnable() {
                public void run() {

                    // Export resends the whole request; import resends only the packet awaiting
                    // acknowledgement. Timeouts never reset retries, so with a limit of 1 the
                    // second timeout shows request_timed_out and schedules nothing further.
                    if (exportingActive && retries < CONFIGURATION_RETRIES) {
                        if (Main.debugging)
                            System.out.println("Configuration Export Retry");
                        requestConfiguration();
                        startTimer(CONFIGURATION_EXPORT_TIMEOUT_MS);
                        retries++;
                    }
                    else if (!exportingActive && retries < CONFIGURATION_RETRIES) {
                        if (Main.debugging)
                            System.out.println("Configuration Import Retry on Packet ID " + configurationPackets.get(packetIndex).id);
                        main.transmitData(ANPacketDecoder.packetEncode(configurationPackets.get(packetIndex)));
                        startTimer(CONFIGURATION_IMPORT_TIMEOUT_MS);
                        retries++;
                    }
                    else {

                        lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("request_timed_out"));
                    }
                }
            });
        }
    }
}
