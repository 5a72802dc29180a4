/*
 * Drives a firmware upload to a Trimble GNSS receiver from an SWT dialog, tunnelling Trimble
 * packets inside packets of id 0x37. Selecting a .timg file splits it into 240-byte write packets.
 * Pressing Update sends a cancel-upload request, and the one-second poll keeps asking for
 * installation status, so an idle or pending reply sends the first chunk while no packet has yet
 * been accepted. Each acknowledgement carries a byte offset that selects the next packet, while a
 * 300 ms timer resends the current one. Installation status replies then finish or abort the
 * update through cancel, which also resets the widgets and stops the resend timer.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket69;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.trimblePackets.TrimbleEfilePacket;
import com.nordania.trimblePackets.TrimblePacket;
import com.nordania.trimblePackets.TrimblePacketDecoder;
import com.nordania.trimblePackets.TypeConversion;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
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

// Update a Trimble GNSS receiver
public class TrimbleBDFirmwareUpdate extends Window {
    /**
     * Number of firmware file bytes carried per write packet; packet i starts at file offset i *
     * 240, and acknowledgement offsets are divided by this value to find a packet index.
     */
    public static final int TRIMBLE_FIRMWARE_UPDATE_PAYLOAD_SIZE = 240;
    /**
     * Header bytes ahead of the payload in each write packet: command, qualifier and a four-byte
     * file offset, so a full packet is 246 bytes long.
     */
    private static final int TRIMBLE_FIRMWARE_PACKET_OVERHEAD = 6;
    /**
     * Delay before packetTimeoutTimer resends the current packet when no acknowledgement has
     * arrived.
     */
    private static final int TRIMBLE_PACKET_TIMEOUT_MS = 300;
    /**
     * sendCurrentTrimblePacket aborts once packetRetries exceeds this, so one packet is sent at
     * most 11 times (the first send plus 10 resends) before the update is cancelled.
     */
    private static final int MAXIMUM_PACKET_RETRIES = 10;
    /**
     * How long a message shown by cancel stays before an idle status reply may overwrite it.
     */
    private static final int UTILITY_MESSAGE_DURATION_MS = 3000;

    private Label textStatus;
    private Text textFirmwareName;
    private Button btnSelectFirmware;
    private ProgressBar progressBar;
    private Button btnUpdate;

    /**
     * Path picked in the file dialog; it is null when the dialog was dismissed or the path was
     * invalid, and the Update button then starts nothing.
     */
    private String firmwarePath;
    /**
     * Set only when loadFirmware succeeds, and required by updateButtonStatus to enable Update.
     */
    private boolean goodFirmware;
    /**
     * Accumulates bytes from 0x37 packets across calls, because one Trimble packet may be split
     * over several of them or several may share one.
     */
    private TrimblePacketDecoder packetDecoder;
    /**
     * One prebuilt write packet per 240-byte chunk of the firmware file, filled by loadFirmware.
     */
    private TrimbleEfilePacket[] trimbleFirmwarePackets;
    /**
     * Resend timer: each firing counts a retry and resends the current packet. It is armed after
     * every send and cleared with timerExec(-1, ...).
     */
    private Runnable packetTimeoutTimer;
    /**
     * Index of the packet awaiting acknowledgement; 0 also tells the status handler that no chunk
     * has been accepted yet, which is when it sends the first one.
     */
    private int currentPacketIndex;
    private int packetRetries;
    /**
     * updateInProgress is this program's own upload state, while installationActive mirrors the
     * flag in the receiver's status replies; either one turns the button into Cancel.
     */
    private boolean updateInProgress;
    private int installationStatus;
    private boolean installationActive;
    /**
     * Wall-clock millisecond time before which idle status replies do not replace the status
     * label.
     */
    private long utilityMessageTimeout;

    /**
     * Last decoded packet 0x45; its gnssReceiverModel must be above zero for Update to be enabled.
     */
    private ANPacket69 anPacket69;

    /**
     * Create the dialog.
     *
     */
    public TrimbleBDFirmwareUpdate(Main main)
    {
        this.main = main;
        packetDecoder = new TrimblePacketDecoder();
    }

    /**
     * Closes the dialog on the display thread; returns false when the shell was never created or
     * is already disposed.
     */
    public boolean closeShell()
    {
        if(shell != null && !shell.isDisposed())
        {
            main.display.asyncExec(() -> shell.close());
            return true;
        }

        return false;
    }

    /**
     * Ends an upload on the UI side: stops the resend timer, shows the message, zeroes the
     * progress bar and re-enables file selection. The message is held for
     * UTILITY_MESSAGE_DURATION_MS so the next idle status poll does not hide it. It leaves
     * updateInProgress unchanged; the upload paths that call it clear that flag afterwards.
     */
    protected void cancel(String message)
    {
        main.display.asyncExec(() ->
        {
            if(shell == null)
            {
                return;
            }

            if(packetTimeoutTimer != null)
            {
                main.display.timerExec(-1, packetTimeoutTimer);
            }
            textStatus.setText(message);
            progressBar.setSelection(0);
            utilityMessageTimeout = System.currentTimeMillis() + UTILITY_MESSAGE_DURATION_MS;
            btnSelectFirmware.setEnabled(true);
            updateButtonStatus();
        });
    }

    @Override
    public void update(ANPacket packet)
    {
        // Packets of id 0x37 carry tunnelled Trimble data and are handled only while the dialog
        // exists; 0x45 (69 decimal) is decoded and kept for the button checks.
        switch(packet.id)
        {
            case 0x37:
                if(shell != null)
                {
                    updateTrimble(packet);
                }
                break;

            case 0x45:
                anPacket69 = new ANPacket69(packet);
                update(anPacket69);
                break;
        }
    }

    /**
     * Only a report with a receiver model above zero refreshes the button, so Update stays
     * disabled until one arrives.
     */
    private void update(ANPacket69 anPacket69)
    {
        if(anPacket69.gnssReceiverModel > 0)
        {
            main.display.asyncExec(() ->
            {
                if(shell != null)
                {
                    updateButtonStatus();
                }
            });
        }
    }

    /**
     * Appends the tunnelled bytes to the decoder buffer and handles every complete Trimble packet
     * it yields: efile results for the upload command drive the packet sequence, and those for the
     * installation status command drive the status text, the start, completion and failure.
     */
    private void updateTrimble(ANPacket anPacket)
    {
        // Buffer the data contained in the packet
        for(int i = 0; i < anPacket.length; i++)
        {
            // Bytes that do not fit in the decoder buffer are dropped.
            if(packetDecoder.bufferLength < packetDecoder.buffer.length)
            {
                packetDecoder.buffer[packetDecoder.bufferLength++] = anPacket.data[i];
            }
        }

        TrimblePacket trimblePacket = null;

        // Search the buffer for valid Trimble packets
        while((trimblePacket = packetDecoder.packetDecode()) != null)
        {
            if(trimblePacket.id == TrimblePacket.PACKET_ID_EFILE_RESULT)
            {
                // data[0] is the command the result answers; more than two bytes are needed before
                // data[1] and data[2] are read.
                if(trimblePacket.length > 2 && trimblePacket.data[0] == TrimbleEfilePacket.FIRMWARE_UPLOAD_COMMAND) // ReceiverAcknowledged Firmware Packet
                {
                    if(trimblePacket.data[1] == 2) // Upload cancelled by receiver
                    {
                        Main.printDebug(System.currentTimeMillis() +": Trimble fwupd - cancel request recvd");
                        continue;
                    }

                    // A 7-byte acknowledgement holds command, qualifier, result code and a
                    // four-byte byte offset read from data[3].
                    if(trimblePacket.length == 7)
                    {
                        if(trimblePacket.data[2] == TrimbleEfilePacket.FIRMWARE_UPLOAD_NO_ERROR)
                        {
                            long offset = TypeConversion.bytesToUInt32(trimblePacket.data, 3);
                            // Maps the acknowledged offset back to a packet index, e.g. offset 480
                            // gives 480 / 240 = 2, so packet 3 is sent next.
                            int acknowledgedPacketIndex = (int)(offset / TRIMBLE_FIRMWARE_UPDATE_PAYLOAD_SIZE);

                            // When the acknowledged packet is the last one, e.g. index 4 of 5
                            // packets, nothing more is sent: the bar is filled and resends stop,
                            // and the end of the update comes from the installation status
                            // replies.
                            if (acknowledgedPacketIndex + 1 >= trimbleFirmwarePackets.length)
                            {
                                main.display.asyncExec(() ->
                                {
                                    if(shell != null)
                                    {
                                        progressBar.setSelection(1000);
                                        main.display.timerExec(-1, packetTimeoutTimer);
                                    }
                                });
                                continue;
                            }
                            currentPacketIndex = acknowledgedPacketIndex + 1;
                            // A new packet starts with a fresh retry count so earlier timeouts do
                            // not count against it.
                            packetRetries = 0;
                            sendCurrentTrimblePacket();

                            // Progress counts the packets before the one being sent, e.g. 3 of 5
                            // gives 60.00% and a bar value of 600 on the 0 to 1000 scale.
                            double percentage = 100.0 * currentPacketIndex / trimbleFirmwarePackets.length;
                            main.display.asyncExec(() ->
                            {
                                if(shell != null)
                                {
                                    textStatus.setText(String.format("Firmware Update in Progress %.2f%%", percentage));
                                    progressBar.setSelection((int)(percentage * 10));
                                }
                            });
                        }
                        else
                        {
                            // A non-zero result code only logs; the resend timer keeps resending
                            // the current packet until it is acknowledged or the retry limit is
                            // reached.
                            Main.printDebug(System.currentTimeMillis() +": Trimble fwupd - out of sequence");
                        }
                    }
                }
                else if(trimblePacket.length > 4 && trimblePacket.data[0] == TrimbleEfilePacket.INSTALLATION_STATUS_COMMAND) // Installation Status Data
                {
                    // Status replies carry the active flag at data[2], the state at data[3] and
                    // text from data[4] to the end.
                    installationActive = (trimblePacket.data[2] > 0);
                    installationStatus = trimblePacket.data[3];
                    String status = new String(trimblePacket.data, 4,
                            trimblePacket.length - 4, StandardCharsets.US_ASCII);
                    // Set when the receiver's text should replace the status label.
                    boolean updateMessage = false;

                    // Check what installationStatus the receiver is in
                    switch(installationStatus)
                    {
                        // Ready to install
                        case TrimbleEfilePacket.INSTALLATION_STATUS_IDLE:
                        {
                            // After Update is pressed, an idle reply with no active installation
                            // and nothing accepted yet sends packet 0; this repeats on each poll
                            // until packet 0 is acknowledged.
                            if (updateInProgress && !installationActive && currentPacketIndex == 0)
                            {
                                // Begin sending upload packets
                                sendCurrentTrimblePacket();
                            }
                            else if(System.currentTimeMillis() > utilityMessageTimeout)
                            {
                                updateMessage = true;

                                // The receiver's idle text is shown as Ready.
                                if(status.trim().equals("Idle"))
                                {
                                    status = "Ready";
                                }
                            }
                            break;
                        }
                        case TrimbleEfilePacket.INSTALLATION_STATUS_PENDING:
                        {
                            // A pending installation that is already active also starts the upload
                            // while nothing has been accepted; otherwise its text is shown.
                            if (updateInProgress && installationActive && currentPacketIndex == 0)
                            {
                                sendCurrentTrimblePacket();
                            }
                            else
                            {
                                updateMessage = true;
                            }
                            break;
                        }
                        // While uploading, the progress text comes from the acknowledgement
                        // handler, so the receiver's text is not shown.
                        case TrimbleEfilePacket.INSTALLATION_STATUS_UPLOADING:
                            break;
                        case TrimbleEfilePacket.INSTALLATION_STATUS_DONE:
                        {
                            // Completion is reported only when this program started the upload;
                            // cancel shows the message and resets the dialog.
                            updateMessage = false;
                            if(updateInProgress)
                            {
                                cancel("Firmware Update Completed Successfully");
                                updateInProgress = false;
                            }
                            break;
                        }
                        case TrimbleEfilePacket.INSTALLATION_STATUS_FAILED:
                        {
                            updateMessage = true;

                            // A failure text such as "Error 12" becomes "Error: " plus the message
                            // getInstallationStatusErrorMessage returns for 12 and a power-cycle
                            // hint; text that does not parse is kept as received.
                            if(status.startsWith("Error "))
                            {
                                try
                                {
                                    int errorNumber = Integer.parseInt(status.trim().split(" ")[1]);

                                    status = "Error: "
                                            + TrimbleEfilePacket.getInstallationStatusErrorMessage(errorNumber)
                                            + ". Power-Cycle the Device.";
                                }
                                catch (NumberFormatException | IndexOutOfBoundsException ignored) {}
                            }

                            // A failure during this program's upload or any active installation is
                            // passed to cancel, which shows the text itself, so the plain label
                            // update is skipped.
                            if(updateInProgress || installationActive)
                            {
                                updateMessage = false;
                                cancel(status);
                                updateInProgress = false;
                            }
                            break;
                        }
                        default:
                        {
                            updateMessage = true;
                            break;
                        }
                    }

                    if(updateMessage)
                    {
                        String receiverStatus = status.trim();
                        main.display.asyncExec(() ->
                        {
                            if(shell != null)
                            {
                                textStatus.setText(receiverStatus);
                            }
                        });
                    }
                    // The button is refreshed after every status reply because installationStatus
                    // and installationActive feed its enabled state.
                    main.display.asyncExec(() ->
                    {
                        if(shell != null)
                        {
                            updateButtonStatus();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void createContents()
    {
        shell = new Shell(main.shell);
        shell.setText("GNSS Firmware Update");
        setShellIcon(shell, "/images/an_icon.png");
        GridLayout gl_shell = new GridLayout(2, false);
        gl_shell.verticalSpacing = 10;
        gl_shell.marginTop = 10;
        gl_shell.marginRight = 10;
        gl_shell.marginLeft = 10;
        gl_shell.marginBottom = 10;
        gl_shell.horizontalSpacing = 10;
        shell.setLayout(gl_shell);
        // Closing the window stops the resend timer and releases the window through close.
        shell.addDisposeListener((DisposeEvent e) ->
        {
            cancel("Ready");
            close();
        });

        textStatus = new Label(shell, SWT.NONE);
        textStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        textStatus.setText("Checking Receiver Type");

        textFirmwareName = new Text(shell, SWT.BORDER);
        textFirmwareName.setEnabled(false);
        textFirmwareName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        textFirmwareName.setText("Select GNSS Firmware File");

        btnSelectFirmware = new Button(shell, SWT.NONE);
        // Picking a file builds all packets at once; dismissing the dialog clears the selection
        // and leaves goodFirmware false.
        btnSelectFirmware.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                FileDialog dialog = new FileDialog(shell, SWT.OPEN);
                dialog.setFilterExtensions(new String[] { "*" + ".timg" });
                goodFirmware = false;

                firmwarePath = dialog.open();

                if(firmwarePath == null)
                {
                    textFirmwareName.setText("Select GNSS Firmware File");
                }
                else
                {
                    try
                    {
                        Path path = Paths.get(firmwarePath);
                        // Only the last part of the path is shown.
                        textFirmwareName.setText(path.getFileName().toString());

                        goodFirmware = loadFirmware();
                    }
                    catch (InvalidPathException ipe)
                    {
                        firmwarePath = null;
                        textFirmwareName.setText("Invalid Path");
                    }
                }

                updateButtonStatus();
            }
        });
        btnSelectFirmware.setText("Select File");

        progressBar = new ProgressBar(shell, SWT.NONE);
        progressBar.setMinimum(0);
        progressBar.setMaximum(1000);
        GridData gd_progressBar = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
        gd_progressBar.minimumHeight = 20;
        gd_progressBar.widthHint = 350;
        progressBar.setLayoutData(gd_progressBar);

        btnUpdate = new Button(shell, SWT.NONE);
        btnUpdate.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        btnUpdate.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                btnUpdate.setEnabled(false);

                // The same button starts an upload when none is running and cancels one otherwise;
                // it is disabled at once and re-enabled by updateButtonStatus on a later status
                // reply.
                if (!updateInProgress)
                {
                    if(firmwarePath != null)
                    {
                        main.display.asyncExec(() ->
                        {
                            if(shell != null)
                            {
                                textStatus.setText("Firmware Update Started");
                                progressBar.setSelection(0);
                                btnSelectFirmware.setEnabled(false);
                                btnUpdate.setText("Cancel");
                            }
                        });
                        updateInProgress = true;
                        currentPacketIndex = 0;
                        packetRetries = 0;
                        // No firmware packet is sent here; the cancel-upload request goes first,
                        // and the status handler sends packet 0 once the receiver reports idle or
                        // pending.
                        sendTrimbleCancelUpload();

                        Main.printDebug(System.currentTimeMillis() +": Started Trimble Firmware Update");
                    }
                }
                else
                {
                    updateInProgress = false;
                    // installationStatus is overwritten here until the next status reply replaces
                    // it, which changes the button checks in the meantime.
                    installationStatus = 4;
                    sendTrimbleCancelUpload();
                }
            }
        });
        btnUpdate.setText("Update");
        btnUpdate.setEnabled(false);

        // Poll that runs every 1000 ms while the dialog exists: it sends a one-byte packet of id 1
        // carrying 69, the id decoded as 0x45 in update, then requests installation status. Those
        // replies drive the start of each upload.
        timer = new Runnable()
        {
            @Override
            public void run()
            {
                if(shell != null)
                {
                    ANPacket packet = new ANPacket(1, 1);
                    packet.data[0] = 69;
                    main.transmitData(ANPacketDecoder.packetEncode(packet));

                    sendTrimbleInstallationStatusRequest();

                    main.display.timerExec(1000, this);
                }
            }
        };
        // Running it once sends the first poll immediately; each run schedules the next.
        timer.run();;

        packetTimeoutTimer = new Runnable()
        {
            @Override
            public void run()
            {
                if(shell != null && updateInProgress)
                {
                    packetRetries++;
                    sendCurrentTrimblePacket();
                }
            }
        };
    }

    /**
     * Encodes the Trimble packet and copies the bytes into the payload of a 0x37 packet. Being
     * synchronized, concurrent calls on this object transmit one after another.
     */
    private synchronized void sendTrimblePacket(TrimblePacket packet)
    {
        byte[] packetData = TrimblePacketDecoder.commPacketEncode(packet);
        ANPacket anPacket = new ANPacket(packetData.length, 0x37);

        for(int i = 0; i < packetData.length; i++)
        {
            anPacket.data[i] = packetData[i];
        }
        main.transmitData(ANPacketDecoder.packetEncode(anPacket));
    }

    private void sendTrimbleInstallationStatusRequest()
    {
        sendTrimblePacket(TrimbleEfilePacket.getInstallationStatusRequestPacket());
    }

    private void sendTrimbleCancelUpload()
    {
        // Stops the resend timer on the display thread so a pending timeout does not resend a
        // packet after the cancel request.
        main.display.asyncExec(() ->
        {
            if(shell != null)
            {
                main.display.timerExec(-1, packetTimeoutTimer);
            }
        });

        sendTrimblePacket(TrimbleEfilePacket.getCancelUploadRequestPacket());
        Main.printDebug(System.currentTimeMillis() +": Sent cancel upload");
    }

    /**
     * Sends the packet at currentPacketIndex and arms the 300 ms resend timer; once retries exceed
     * the limit it sends a cancel-upload request, reports the failing index and ends the upload.
     */
    private void sendCurrentTrimblePacket()
    {
        if(packetRetries > MAXIMUM_PACKET_RETRIES)
        {
            sendTrimbleCancelUpload();
            cancel("Error Sending Firmware Packet " + currentPacketIndex);
            updateInProgress = false;
            return;
        }
        sendTrimblePacket(trimbleFirmwarePackets[currentPacketIndex]);
        Main.printDebug(System.currentTimeMillis() +": Trimble fwupd - "
                + currentPacketIndex
                + (packetRetries > 0 ? " resent" : " sent"));

        main.display.asyncExec(() ->
        {
            if(shell != null)
            {
                main.display.timerExec(TRIMBLE_PACKET_TIMEOUT_MS, packetTimeoutTimer);
            }
        });
    }

    /**
     * Splits the selected file into write packets, e.g. a 1000-byte file gives (1000 + 239) / 240
     * = 5 packets, the last holding 40 bytes with a length of 46. Returns false and shows the
     * error through cancel if the file cannot be read.
     */
    private boolean loadFirmware()
    {
        File firmwareFile = new File(firmwarePath);

        try(BufferedInputStream firmwareFileStream =
                    new BufferedInputStream(new FileInputStream(firmwareFile)))
        {
            long firmwareFileLength = firmwareFile.length();
            // Ceiling division so a partial final chunk still gets its own packet.
            int totalPackets = (int)((firmwareFileLength + TRIMBLE_FIRMWARE_UPDATE_PAYLOAD_SIZE - 1) / TRIMBLE_FIRMWARE_UPDATE_PAYLOAD_SIZE);

            trimbleFirmwarePackets = new TrimbleEfilePacket[totalPackets];

            for(int i = 0; i < totalPackets; i++)
            {
                trimbleFirmwarePackets[i] = new TrimbleEfilePacket(TRIMBLE_FIRMWARE_UPDATE_PAYLOAD_SIZE
                        + TRIMBLE_FIRMWARE_PACKET_OVERHEAD, TrimblePacket.PACKET_ID_EFILE_WRITE);
                trimbleFirmwarePackets[i].data[0] = TrimbleEfilePacket.FIRMWARE_UPLOAD_COMMAND;
                trimbleFirmwarePackets[i].data[1] = TrimbleEfilePacket.FIRMWARE_UPLOAD_QUALIFIER_FAILSAFE;
                // Bytes 2 to 5 hold the chunk's file offset, the value updateTrimble divides by
                // 240 to map an acknowledgement to a packet.
                TypeConversion.int32ToBytes(trimbleFirmwarePackets[i].data,
                        2, i * TRIMBLE_FIRMWARE_UPDATE_PAYLOAD_SIZE);

                // The packet length is the bytes actually read plus the 6-byte header, so the
                // final packet can be shorter than the others.
                trimbleFirmwarePackets[i].length =
                        firmwareFileStream.read(trimbleFirmwarePackets[i].data, 6,
                                TRIMBLE_FIRMWARE_UPDATE_PAYLOAD_SIZE) + TRIMBLE_FIRMWARE_PACKET_OVERHEAD;
            }
            return true;
        }
        catch (IOException e)
        {
            cancel(e.getMessage());
            return false;
        }
    }

    /**
     * While an upload or installation is running the button reads Cancel and is enabled only in
     * the uploading state; otherwise it reads Update and needs loaded firmware, a status other
     * than failed and a receiver model above zero.
     */
    private void updateButtonStatus()
    {
        btnUpdate.setText(updateInProgress || installationActive ? "Cancel" : "Update");

        boolean canUpdate = goodFirmware && installationStatus != TrimbleEfilePacket.INSTALLATION_STATUS_FAILED && anPacket69 != null && anPacket69.gnssReceiverModel > 0;
        boolean canCancel = installationStatus == TrimbleEfilePacket.INSTALLATION_STATUS_UPLOADING;

        boolean buttonEnabled = updateInProgress || installationActive ? canCancel : canUpdate;

        btnUpdate.setEnabled(buttonEnabled);
    }

    /**
     * Resets the dialog through cancel, showing Ready.
     */
    @Override
    public void clear()
    {
        cancel("Ready");
    }

    /**
     * Nothing is redrawn here; the widgets change as packets arrive.
     */
    @Override
    public void redraw(int packetId)
    {

    }
}
