package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket0;
import com.nordania.anPackets.ANPacket2;
import com.nordania.anPackets.ANPacket7;
import com.nordania.anPackets.ANPacket8;
import com.nordania.anPackets.ANPacket9;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Random;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This window drives a firmware update. It requests a boot mode with packet 2, watches
 * acknowledgements in packet 0 and boot mode reports in packet 2, then sends a packet 7 header and
 * packet 9 data chunks, each acknowledged by packet 8.
 */
public class FirmwareUpdate extends Window {

    public static final int BOOTLOADER_BAUDRATE = 115200; //default baudrate to restore after an update
    public static final int ARIES_BOOTLOADER_BAUDRATE = 2000000;

    public static final int FIRST_PACKET_FIRMWARE_TIMEOUT_MS = 3000; //amount of time to wait for a response after sending first firmware packet
    public static final int GNSS_COMPASS_FIRST_PACKET_FIRMWARE_TIMEOUT_MS = 10000; //amount of time to wait for a response after sending first firmware packet

    public static final int ONGOING_PACKETS_FIRMWARE_TIMEOUT_MS = 1000; //amount of time to wait for a response after sending each subsequent firmware packet
    public static final int GNSS_COMPASS_ONGOING_PACKETS_FIRMWARE_TIMEOUT_MS = 3000; //amount of time to wait for a response after sending each subsequent firmware packet
    public static final int FIRST_PACKET_BOOTLOADER_DELAY_MS = 300;

    public static final int MAXIMUM_RETRIES_FOR_ENHANCED_BOOTLOADER = 3; //maximum number of failed attempts to request enhanced bootloader before disabling it

    private ProgressBar progressBar;
    private Button btnUpload;
    private Button btnSendBootmode;
    private Button btnSelectFile;
    private Text textFilePath;
    private Label lblFirmwareStatus;
    private Label lblVersion;
    private Label lblDate;
    private Label compassDhcpWarning;

    private String firmwareFilename = "";
    private boolean connected = false; //true when a device is connected and therefore a firmware update can be performed

    private boolean showDhcpWarning = false;

    //info used during update process
    private ANPacket[] firmwarePackets; //Stores packets to be sent to the bootloader, null if no firmware update is in progress
    private int packetIndex; //index of the current packet in firmwarePackets
    private int firmwareID; //unique ID for this firmware update
    private long firmwareTimeout; //time at which a timeout will occur
    private int enhanced_bootloader_retries = 0; //Number of retries to enter enhanced bootloader
    private int currentBootloaderMode = 1; //Mode that the device is currently in, not necessarily the desired mode
    private int desiredBootloaderMode = 1; //The mode that the updater would like the device to enter
    private int restoreBaudRate; //baudrate to restore after the update

    private long firmwareUpdateStartTime; //time the update was started, used for debug timing output
    private boolean firstPacketSent; //true once the first firmware packet has been sent
    private int firstPacketFirmwareTimeoutMillis; //device specific
    private int ongoingPacketsFirmwareTimeoutMillis; //device specific

    /**
     * Creates the firmware update window
     */
    public FirmwareUpdate(Main main) {
        this.main = main;

        //set initial values for these, they are overridden on redraw
        this.firstPacketFirmwareTimeoutMillis = FIRST_PACKET_FIRMWARE_TIMEOUT_MS;
        this.ongoingPacketsFirmwareTimeoutMillis = ONGOING_PACKETS_FIRMWARE_TIMEOUT_MS;
    }

    /**
     * Used to disable/enable controls when a device is connected/disconnected.
     *
     * @param enabled true if a device is connected
     */
    public void setConnected(boolean enabled) {
        connected = enabled;
        // Losing the connection mid-update drops the packet list and resets the wanted mode, so no
        // further packets are sent.
        if (!connected && updateInProgress()) {
            //abort update
            desiredBootloaderMode = 1;
            firmwarePackets = null;
            updateComponents(null, main.messages.getString("firmware_update_cancelled"));
        } else {
            updateComponents(null, null);
        }
    }

    /**
     * Sends a boot mode request for the desired mode
     */
    private void requestBootMode() {
        //after too many attempts at the enhanced bootloader, fall back to mode 0
        if (desiredBootloaderMode == 3) {
            enhanced_bootloader_retries++;
            if (enhanced_bootloader_retries > MAXIMUM_RETRIES_FOR_ENHANCED_BOOTLOADER)
                desiredBootloaderMode = 0;
        }

        //perform the request
        Main.printDebug(System.currentTimeMillis() + " ms: Sending boot mode packet, mode=" + desiredBootloaderMode);
        ANPacket2 bootModePacket = new ANPacket2();
        bootModePacket.bootMode = (byte) desiredBootloaderMode;
        main.transmitData(ANPacketDecoder.packetEncode(bootModePacket.toANPacket())); //send packet using UART or Network


        //when requesting mode 0, switch to the device's default baudrate on our end
        if (desiredBootloaderMode == 0) {
            try {
                Thread.sleep(100); //wait a moment for the mode change to happen
            } catch (InterruptedException e) {

            }
            main.changeBaudRate(main.deviceInformation.getDefaultBaudRate());
        }
    }

    @Override
    public void update(ANPacket packet) {
        switch (packet.id) {
            case 0:
                update(new ANPacket0(packet));
                break;
            case 2:
                update(new ANPacket2(packet));
                break;
            case 8:
                update(new ANPacket8(packet));
                break;
            case 11: // System State
                // Only a change in the warning's visibility triggers a redraw, not every system
                // state packet.
                boolean newShowDhcpWarning = main.deviceInformation.isGNSSCompass();

                if (showDhcpWarning != newShowDhcpWarning) {
                    showDhcpWarning = newShowDhcpWarning;
                    redraw(packet.id);
                }

                break;
        }
    }

    private void update(ANPacket0 anPacket0) {
        //handle acknowledgements of boot mode requests, falling back to mode 0 when the requested mode is refused
        if (anPacket0.packetIdBeingAcknowledged == 2 && shell != null) { //we've likely received an acknowledge packet in response to a request to change boot mode
            // The order of these tests matters. Result 5 and result 4 are handled first. While
            // mode 3 is wanted, any other nonzero result, including 7 and 3, falls back to mode 0
            // rather than ending the update.
            if (anPacket0.acknowledgeResult == 5) {
                updateComponents(0, main.messages.getString("firmware_update_not_ready"));

            } else if (anPacket0.acknowledgeResult == 4) {

            } else if (anPacket0.acknowledgeResult != 0 && desiredBootloaderMode == 3) { //enhanced bootloader is not supported, try default bootloader
                desiredBootloaderMode = 0;
                requestBootMode();
            } else if (anPacket0.acknowledgeResult == 7) { //port not supported
                exitUpdate(false, main.messages.getString("firmware_update_error") + " Port Not Supported");


            } else if (anPacket0.acknowledgeResult == 3 && desiredBootloaderMode != 1) { //boot mode not supported, fall back to mode 0
                Main.printDebug("Boot mode not supported: " + desiredBootloaderMode);
                desiredBootloaderMode = 0;
                requestBootMode();
            } else if (anPacket0.acknowledgeResult == 0 && updateInProgress()) { //successful boot mode acknowledgement packet
                Main.printDebug((System.currentTimeMillis() - firmwareUpdateStartTime) + " ms: Received Successful Boot Mode Acknowledgement");
            }

        }
    }

    private void update(ANPacket2 anPacket2) {
        // A boot mode report other than 1 during an update only starts the transfer. That happens
        // when the report matches the wanted mode and the header has not gone out yet, so later
        // reports never resend the header.
        if (updateInProgress() && anPacket2.bootMode != 1) {   //currently in bootloader mode
            if (anPacket2.bootMode == desiredBootloaderMode && updateInProgress() && !firstPacketSent) {     //We've successfully entered the requested bootloader mode, start sending packets
                Main.printDebug((System.currentTimeMillis() - firmwareUpdateStartTime) + " ms: Entered Bootloader Mode " + anPacket2.bootMode);
                sendFirmwarePacket(); //Send the first firmware packet!
            }
        }
        //device is not in the desired mode, so request that mode again
        else if (anPacket2.bootMode != desiredBootloaderMode && anPacket2.bootMode != 2) {
            requestBootMode();
        }

        // This is stored after the checks above. The timer then uses the latest reported mode to
        // choose between retrying the boot request and resending a packet.
        currentBootloaderMode = anPacket2.bootMode;
    }

    private void update(ANPacket8 anPacket8) {
        if (updateInProgress()) {
            Main.printDebug((System.currentTimeMillis() - firmwareUpdateStartTime) + " ms: Received file transfer acknowledge packet ID " + anPacket8.uniqueId + " Index " + anPacket8.dataIndex + " Response " + anPacket8.getResponseString()); //DEBUGGING
            if (anPacket8.uniqueId == firmwareID) {
                if (anPacket8.responseCode == 1 || anPacket8.responseCode == 2) {

                    // The device's acknowledged dataIndex picks the packet to send next, so a
                    // repeated index resends the same packet. Every packet carries 224 file bytes,
                    // so index = dataIndex / 224; for example dataIndex 448 gives packet 2.
                    packetIndex = (int) (anPacket8.dataIndex / 224);
                    // An index past the end is reported as an overflow instead of being sent. For
                    // a 10-packet file, dataIndex 2240 gives index 10, which is rejected.
                    if (packetIndex < firmwarePackets.length) {
                        sendFirmwarePacket();
                        int completion;
                        //calculate how much progress was made based on the index of the packet
                        completion = updateInProgress() ? (int) (100 * packetIndex / (double) firmwarePackets.length) : 0;
                        updateComponents(completion, null);
                    } else {
                        exitUpdate(false, main.messages.getString("firmware_update_error") + " Overflow Error");
                    }
                } else if (anPacket8.responseCode == 0) { //update successful
                    exitUpdate(true, main.messages.getString("firmware_update_complete"));

                } else { //error return message
                    exitUpdate(false, main.messages.getString("firmware_update_error") + " " + anPacket8.getResponseString());
                }
            } else { //Wrong ID
                exitUpdate(false, main.messages.getString("firmware_update_error") + " Wrong firmware ID");
            }
        }
    }

    /**
     * reads file info from a file and determines if it is a valid ANFW file
     *
     * @param firmwareFile a file having an extension .anfw
     * @return true when the given file is a valid firmware file
     */
    private boolean checkFirmwareFile(File firmwareFile) {
        boolean success = false;
        String versionString = main.messages.getString("invalid_firmware_file");
        String dateString = main.messages.getString("invalid_firmware_file");
        //max length is 2MB for connected devices without ANFWv2 support, otherwise 10MB
        int max_length;

        // With no device connected, or with ANFWv2 support, the limit is 10000000 bytes; otherwise
        // it is 2000000.
        if (!main.deviceConnection || main.deviceInformation.hasANFWv2()) //ANFWv2 or no device connection
            max_length = 10000000;
        else
            max_length = 2000000;

        long firmwareFileLength = firmwareFile.length();

        if (firmwareFileLength > max_length) { //firmware file too large
            versionString = main.messages.getString("firmware_too_large");
            dateString = main.messages.getString("firmware_too_large");
        } else { //firmware filesize acceptable
            try (FileInputStream stream = new FileInputStream(firmwareFile)) {
                byte[] data = new byte[16];
                stream.read(data);
                String identifier = new String(data, 0, 4, StandardCharsets.US_ASCII);
                // The header is read as follows. Bytes 0 to 3 must read "ANFW". Bytes 8 to 11 hold
                // the version in thousandths, so 1234 shows as 1.234. Bytes 12 to 15 hold seconds
                // since the epoch, scaled to milliseconds for Date.
                float version = TypeConversion.bytesToUInt32(data, 8) / 1000.0f;
                long timestamp = TypeConversion.bytesToUInt32(data, 12);
                Date date = new Date(timestamp * 1000);
                if (identifier.equals("ANFW")) {
                    versionString = Float.toString(version);
                    dateString = date.toString();
                    success = true;
                }
            } catch (Exception e) {
            }
        }

        lblVersion.setText(main.messages.getString("version") + ": " + versionString);
        lblDate.setText(main.messages.getString("date") + ": " + dateString);
        return success;
    }

    /**
     * Create contents of the window.
     */
    @Override
    protected void createContents() {
        shell = new Shell(main.shell);
        shell.setText(main.messages.getString("firmware_update"));
        setShellIcon(shell, "/images/an_icon.png");
        // Closing the window cancels any update in the same way as a disconnect.
        shell.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent disposeEvent) {
                firmwarePackets = null;
                desiredBootloaderMode = 1;
                close();
            }
        });

        GridLayout gl_shell = new GridLayout(2, false);
        gl_shell.horizontalSpacing = 10;
        gl_shell.verticalSpacing = 10;
        gl_shell.marginTop = 10;
        gl_shell.marginRight = 10;
        gl_shell.marginLeft = 10;
        gl_shell.marginBottom = 10;
        shell.setLayout(gl_shell);

        // set restore baud rate to default, this value doesn't matter unless a valid
        //   baud rate is not being sent by the device
        restoreBaudRate = BOOTLOADER_BAUDRATE;

        compassDhcpWarning = new Label(shell, SWT.NONE);
        compassDhcpWarning.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        compassDhcpWarning.setText(main.messages.getString("compass_dhcp_warning"));
        compassDhcpWarning.setForeground(main.display.getSystemColor(SWT.COLOR_BLACK));
        compassDhcpWarning.setBackground(main.display.getSystemColor(SWT.COLOR_YELLOW));
        setControlVisible(compassDhcpWarning, null, false);

        lblFirmwareStatus = new Label(shell, SWT.NONE);
        lblFirmwareStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        lblFirmwareStatus.setText(main.messages.getString("status") + ": " + (firmwareFilename.isEmpty() ? main.messages.getString("no_file_selected") : main.messages.getString("firmware_update_ready")));

        textFilePath = new Text(shell, SWT.BORDER);
        GridData gd_textFilePath = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_textFilePath.widthHint = 300;
        textFilePath.setLayoutData(gd_textFilePath);
        textFilePath.setText(firmwareFilename);

        btnSelectFile = new Button(shell, SWT.NONE);
        btnSelectFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        btnSelectFile.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                FileDialog dialog = new FileDialog(shell, SWT.OPEN);
                dialog.setFilterExtensions(new String[]{"*.anfw"});
                dialog.setFileName(firmwareFilename);
                String path = dialog.open();
                if (path != null) {
                    firmwareFilename = path;
                    textFilePath.setText(path);
                    checkFirmwareFile(new File(path));
                } else { //file selection cancelled
                    lblVersion.setText(main.messages.getString("version") + ": " + main.messages.getString("no_file_selected"));
                    lblDate.setText(main.messages.getString("date") + ": " + main.messages.getString("no_file_selected"));
                }
                updateComponents(0, main.messages.getString("firmware_update_ready"));

            }
        });
        btnSelectFile.setText(main.messages.getString("select_file"));

        lblVersion = new Label(shell, SWT.NONE);
        lblVersion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        lblVersion.setText(main.messages.getString("version") + ": " + main.messages.getString("no_file_selected"));

        lblDate = new Label(shell, SWT.NONE);
        lblDate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        lblDate.setText(main.messages.getString("date") + ": " + main.messages.getString("no_file_selected"));

        new Label(shell, SWT.NONE); //empty grid cell

        progressBar = new ProgressBar(shell, SWT.NONE);
        progressBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        btnUpload = new Button(shell, SWT.NONE);
        btnUpload.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        btnUpload.setEnabled(connected);
        btnUpload.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                uploadButtonAction();
            }
        });
        btnUpload.setText(main.messages.getString("upload"));

        btnSendBootmode = new Button(shell, SWT.NONE);
        btnSendBootmode.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
        btnSendBootmode.setEnabled(connected);
        btnSendBootmode.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                //toggle the desired mode between 1 and 0
                if (desiredBootloaderMode == 1) {
                    desiredBootloaderMode = 0;
                } else {
                    desiredBootloaderMode = 1;
                }

                requestBootMode();
            }
        });
        btnSendBootmode.setText("Toggle Boot Mode");

        timer = new Runnable() {
            @Override
            public synchronized void run() { //check if update has timed out
                // On timeout the deadline is pushed forward first, so each retry waits a full
                // ongoing period. If the device still reports mode 1, the boot request is retried;
                // otherwise the current packet is resent.
                if (updateInProgress() && firmwareTimeout < System.currentTimeMillis()) { //timeout occurred, send packet again if waiting or retry to enter boot mode if this process has timed out
                    firmwareTimeout = System.currentTimeMillis() + ongoingPacketsFirmwareTimeoutMillis; //wait for another timeout period
                    // Mode 3 is retried until the retry limit is reached. Any other wanted mode is
                    // forced to 0.
                    if (currentBootloaderMode == 1) {//requested boot mode but didn't enter it, so retry
                        //jump straight to retrying the default bootloader
                        if (desiredBootloaderMode != 3)
                            desiredBootloaderMode = 0;
                        requestBootMode(); //counts enhanced bootloader retries

                    } else { //in boot mode (or entering boot mode), send next packet
                        sendFirmwarePacket();

                    }
                }
                // The check reschedules itself on the display thread at the ongoing timeout
                // interval, whether or not an update is running.
                main.display.timerExec(ongoingPacketsFirmwareTimeoutMillis, this); //schedule a timer to check for timeout once again
            }
        };

        updateVisibility();
        // The first call starts the self-rescheduling timeout check.
        timer.run();


        //check if firmware file text field has firmware filename on opening
        if (firmwareFilename.compareTo("") != 0) {
            checkFirmwareFile(new File(textFilePath.getText()));
        }
    }

    /**
     * Called when upload button pressed
     */
    private void uploadButtonAction() {
        if (!updateInProgress()) {
            File firmwareFile = new File(textFilePath.getText());
            if (!checkFirmwareFile(firmwareFile)) { //invalid firmware file
                //do nothing
            } else if (!loadFirmware(firmwareFile)) { //error loading firmware file
                //do nothing
            } else {
                updateComponents(0, main.messages.getString("firmware_update_in_progress"));
                firstPacketSent = false; //no packets have been sent yet
                firmwareUpdateStartTime = System.currentTimeMillis(); //used to calculate time required
                firmwareTimeout = System.currentTimeMillis() + firstPacketFirmwareTimeoutMillis; //wait for firstPacketFirmwareTimeout period before trying again
                // The device connection deadline is set 1000 ms past the first firmware timeout so
                // the link is not treated as lost while the device changes mode.
                main.deviceConnectionTimeout = firmwareTimeout + 1000;
                // A device that already reports a boot mode other than 1 skips the boot request,
                // and the header packet is sent straight away.
                if (currentBootloaderMode == 1) {
                    //devices with an application bootloader try the enhanced bootloader first
                    if (main.deviceInformation.hasApplicationBootloader() && !Main.forceBootloaderUpdate)
                        desiredBootloaderMode = 3; //try the enhanced bootloader
                    else
                        desiredBootloaderMode = 0;

                    enhanced_bootloader_retries = 0;

                    //determine the baudrate to restore to after update (only required if connected via serial)
                    if (main.networkConnection == null) {
                        //Check the currently selected baudrate so that it can be restored after the update
                        try {
                            // The baudrate to restore comes from the selected combo entry. A
                            // non-numeric entry falls back to the device's bootloader default.
                            restoreBaudRate = Integer.parseInt(main.comboBaudRate.getItem(main.comboBaudRate.getSelectionIndex()));
                        } catch (NumberFormatException nfe) { //no valid number found
                            // set default restoreBaudRate based on device
                            restoreBaudRate = BOOTLOADER_BAUDRATE;
                            if (main.deviceInformation.isAries()) {
                                // Aries uses a 2M baudrate
                                restoreBaudRate = ARIES_BOOTLOADER_BAUDRATE;
                            }
                        }
                    }

                    Main.printDebug("restoreBaudRate: " + restoreBaudRate);

                    //request update
                    requestBootMode();
                } else { //device is already in a boot mode, go straight to packet transmission
                    sendFirmwarePacket();
                }
            }
        } else { //update cancelled
            exitUpdate(false, main.messages.getString("firmware_update_cancelled"));
        }

    }


    /**
     * Loads a list of firmware packets in ANPacket types from the specified file
     *
     * @param firmwareFile a file having an extension .anfw
     * @return true for a successful load
     */
    private boolean loadFirmware(File firmwareFile) {
        boolean success = false;
        Random generator = new Random();
        // This ID tags every packet of this transfer. An acknowledgement carrying another ID ends
        // the update.
        firmwareID = Math.abs(generator.nextInt());

        try (BufferedInputStream firmwareFileStream = new BufferedInputStream(new FileInputStream(firmwareFile))) {
            //calculate how many packets will be sent to the bootloader
            int totalPackets = (int) (firmwareFile.length() / 224);
            if (firmwareFile.length() % 224 > 0) {
                totalPackets++; //an extra packet for the leftover
            }

            firmwarePackets = new ANPacket[totalPackets];

            //create the first packet and prepare to send it
            ANPacket7 firstPacket = new ANPacket7();
            firstPacket.uniqueId = firmwareID;
            firstPacket.dataIndex = 0;
            firstPacket.totalSize = firmwareFile.length();
            firstPacket.dataEncoding = 1; //bin
            firstPacket.metadataType = 3; //configuration / firmware file
            // The header packet carries 48 metadata bytes and 176 data bytes, 224 file bytes in
            // total. This keeps packet i starting at file offset i * 224, matching dataIndex.
            firstPacket.metadata = new byte[48];
            firmwareFileStream.read(firstPacket.metadata, 0, 48); //read the metadata from the fw file
            firstPacket.packetData = new byte[176];
            firmwareFileStream.read(firstPacket.packetData, 0, 176); //read the firmware file data into the packet
            firmwarePackets[0] = firstPacket.toANPacket();

            //create the subsequent packets and prepare all for sending
            for (int i = 1; i < totalPackets; i++) {
                ANPacket9 ongoingPacket = new ANPacket9();
                ongoingPacket.uniqueId = firmwareID;
                ongoingPacket.dataIndex = i * 224;
                ongoingPacket.packetData = new byte[224];

                int dataLength = firmwareFileStream.read(ongoingPacket.packetData, 0, 224); //read the firmware file data into the packet
                firmwarePackets[i] = ongoingPacket.toANPacket();
                // Each packet 9 buffer holds 224 bytes, but only dataLength of them come from the
                // file, so the length is set to the 8 bytes ahead of the data plus the bytes read.
                // A 104-byte last chunk gives length 112.
                firmwarePackets[i].length = 8 + dataLength; //a bit of a hack - we need to set the length here since we are not filling all the bytes with data, therefore it will be encoded incorrectly
            }
            packetIndex = 0;
            success = true;
        } catch (IOException e) {
            updateComponents(0, main.messages.getString("cant_read_file"));
        }
        return success;
    }

    /**
     * Sends the firmware packet indicated by the packetIndex index
     */
    private void sendFirmwarePacket() {
        Main.printDebug((System.currentTimeMillis() - firmwareUpdateStartTime) + " ms: Transmitting firmware file transfer packet " + packetIndex * 224); //FOR DEBUGGING
        // The header packet gets the longer first-packet timeout, and the device connection
        // deadline is moved with it.
        if (packetIndex == 0) { //send header packet and wait for a thorough timeout period, adjust the device connection timeout
            main.transmitData(ANPacketDecoder.packetEncode(firmwarePackets[0]));
            firstPacketSent = true;
            long currentTime = System.currentTimeMillis();
            firmwareTimeout = currentTime + firstPacketFirmwareTimeoutMillis;
            main.deviceConnectionTimeout = currentTime + firstPacketFirmwareTimeoutMillis;
        } else if (packetIndex < firmwarePackets.length) {
            main.transmitData(ANPacketDecoder.packetEncode(firmwarePackets[packetIndex])); //send packet using UART or Network
            firmwareTimeout = System.currentTimeMillis() + ongoingPacketsFirmwareTimeoutMillis; //set the timeout which is refreshed after every packet received, this is used to indicate failure
        } else {
            Main.printDebug("Error: firmware packet out of bounds");
        }


    }

    /**
     * Cleans up and sets window elements to indicate that the update process has ended.
     *
     * @param success indicates that the update succeeded if true.
     */
    private void exitUpdate(boolean success, String status) {
        // The order here is significant. Clearing firmwarePackets ends the update before the UI
        // refresh. Setting the mode to 1 makes requestBootMode ask for the application mode, and
        // the baudrate is restored after that request.
        desiredBootloaderMode = 1;
        firmwarePackets = null; //cancel the update
        updateComponents(success ? 100 : null, status);

        //after success, or on devices with an application bootloader, request mode 1 and restore the baudrate
        if (success || main.deviceInformation.hasApplicationBootloader()) {
            requestBootMode();
            main.changeBaudRate(restoreBaudRate);
        }

    }

    /**
     * Updates the elements on the window.
     *
     * @param progress set to the amount completion until 100% if not null
     * @param status   the text to be displayed next to "Status:", if null, this is not changed
     */
    private void updateComponents(Integer progress, String status) {
        if (shell != null) {
            // The widgets are touched only on the display thread. The shell is checked again
            // inside because the window may be disposed before this runs.
            main.display.asyncExec(() -> { //run this on the main thread to avoid crashes and weirdness
                if (shell != null) {
                    btnUpload.setEnabled(connected);
                    btnSendBootmode.setEnabled(connected);
                    textFilePath.setEnabled(!updateInProgress());
                    btnSelectFile.setEnabled(!updateInProgress());
                    btnUpload.setText(main.messages.getString(connected && updateInProgress() ? "cancel" : "upload"));
                    if (progress != null) progressBar.setSelection(progress);
                    if (status != null) lblFirmwareStatus.setText(main.messages.getString("status") + ": " + status);
                    shell.pack();
                    shell.layout();
                }
            });
        }
    }

    /**
     * If a firmware update is in progress
     *
     * @return true if the update is in progress
     */
    public boolean updateInProgress() {
        // A non-null packet list is the only marker of an update in progress; every path that ends
        // an update sets it to null.
        return firmwarePackets != null;
    }

    private void updateVisibility() {
        setControlVisible(btnSendBootmode, null, main.deviceInformation.isAries());
        setControlVisible(compassDhcpWarning, null, showDhcpWarning);
        repack(); // Adjust the window size to the minimum
    }

    /**
     * Clears fields in the window
     */
    @Override
    public void clear() {
        showDhcpWarning = false;
        if (shell != null) {
            main.display.asyncExec(() -> {
                if (shell != null) {
                    setControlVisible(btnSendBootmode, null, false);
                    setControlVisible(compassDhcpWarning, null, false);

                    repack();
                }
            });
        }
    }

    @Override
    public void redraw(int packetId) {
        // While an update is running, the timeouts and restore baudrate stay fixed so the transfer
        // keeps the values it started with.
        if (updateInProgress()) return;

        // update the firmware packet timeouts based on
        //  what device is connected
        if (main.deviceInformation.isGNSSCompass()) {
            firstPacketFirmwareTimeoutMillis = GNSS_COMPASS_FIRST_PACKET_FIRMWARE_TIMEOUT_MS;
            ongoingPacketsFirmwareTimeoutMillis = GNSS_COMPASS_ONGOING_PACKETS_FIRMWARE_TIMEOUT_MS;
        } else {
            firstPacketFirmwareTimeoutMillis = FIRST_PACKET_FIRMWARE_TIMEOUT_MS;
            ongoingPacketsFirmwareTimeoutMillis = ONGOING_PACKETS_FIRMWARE_TIMEOUT_MS;
        }

        // Aries uses a 2M baudrate
        if (main.deviceInformation.isAries()) {
            restoreBaudRate = ARIES_BOOTLOADER_BAUDRATE;
        } else {
            restoreBaudRate = BOOTLOADER_BAUDRATE;
        }

        // The visibility of the boot mode button and the warning is updated only for packets 3 and
        // 11.
        if (shell != null && (packetId == 3 || packetId == 11)) {
            main.display.asyncExec(() -> {
                if (shell != null) {
                    updateVisibility();
                }
            });
        }
    }
}
