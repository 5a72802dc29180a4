/*
 * Displays the packet decoder's counters and derived packet and bit rates in a two-column grid of
 * labels. update(ANPacketDecoder) copies the decoder's counters into fields. About once per second
 * it recomputes the rates from the deltas since the previous rate update, then queues a UI refresh
 * through asyncExec. redrawTimeout throttles the whole update to one pass per REDRAW_PERIOD
 * milliseconds. The packet-rate row exists only when Main.debugging is set, so both creation and
 * refresh test that flag. clear zeroes every field, including the rate baselines.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CommunicationsStatistics extends Window {

    /**
     * Minimum milliseconds between two processed updates.
     */
    private static final int REDRAW_PERIOD = 250;
    private Label textPacketsDecoded;
	private Label textPacketRate;
	private Label textBitRate;
	private Label textBytesDecoded;
	private Label textBytesDiscarded;
	private Label textLRCErrors;
	private Label textCRCErrors;
	/**
	 * Epoch milliseconds until which calls to update are skipped entirely. A value of 0 lets the
	 * next call through at once.
	 */
	private long redrawTimeout = 0;
	private int packetsDecoded = 0;
    /**
     * Packet count, timestamp and byte total at the last rate computation; the next rate is
     * measured as the change from these baselines.
     */
    private int previousPacketsDecoded = 0;
    private long previousRateUpdateTimeMillis = 0;
    private int previousBytesReceived = 0;
	private float packetRate = 0.0f;
	private int bitRate = 0;
	private int bytesDecoded = 0;
	private int bytesDiscarded = 0;
	private int lrcErrors = 0;
	private int crcErrors = 0;
	
	public CommunicationsStatistics(Main main)
    {
        this.main = main;
    }

    @Override
    public void update(ANPacket packet)
    {
        // Does nothing.
    }

    /**
     * Throttled calls return without copying anything, so while throttled the fields keep the
     * values from the last processed call. Example: a call at t=10,000 sets redrawTimeout to
     * 10,250, calls up to and including 10,250 are skipped, and 10,251 is processed.
     */
    public void update(ANPacketDecoder packetDecoder)
    {
        long currentTime = System.currentTimeMillis();
        if (shell != null && redrawTimeout < currentTime) {
            packetsDecoded = packetDecoder.packetsDecoded;
            bytesDecoded = packetDecoder.bytesDecoded;
            bytesDiscarded = packetDecoder.bytesDiscarded;
            lrcErrors = packetDecoder.lrcErrors;
            crcErrors = packetDecoder.crcErrors;

            // Rates use the real elapsed time, which can exceed one second when calls are sparse.
            // Example: 500 new packets over 1000 ms gives 500.0 packets/s. When the baseline time
            // is 0, on the first call after construction or clear, the elapsed time is the whole
            // epoch time and both rates come out near zero until the next second.
            if(currentTime >= previousRateUpdateTimeMillis + 1000l) {
                long timeElapsedMillis = currentTime - previousRateUpdateTimeMillis;
                packetRate = 1000.0f * (packetsDecoded - previousPacketsDecoded) / (float) timeElapsedMillis;
                previousPacketsDecoded = packetsDecoded;
                
                // Discarded bytes still crossed the link, so they count toward the bit rate.
                int totalBytesReceived = bytesDecoded + bytesDiscarded;
                int bitsPerByte = 8;
                if(main.serialConnected){
                    bitsPerByte = 10; // Count start and stop bits on serial links.
                }
                // Example: 1200 new bytes in 1000 ms gives 9600 bits/s over a non-serial link, or
                // 12000 bits/s over serial with 10 bits per byte. The float factor keeps the
                // multiplication out of int arithmetic.
                bitRate = Math.round(1000.0f * (totalBytesReceived - previousBytesReceived) * bitsPerByte / (float) timeElapsedMillis);
                previousBytesReceived = totalBytesReceived;

                previousRateUpdateTimeMillis = currentTime;
            }

            if (shell != null){
                main.display.asyncExec(
                        () -> {
                    if (shell != null){
                        textPacketsDecoded.setText(Integer.toString(packetsDecoded));
                        textBytesDecoded.setText(Integer.toString(bytesDecoded));
                        textBytesDiscarded.setText(Integer.toString(bytesDiscarded));
                        textLRCErrors.setText(Integer.toString(lrcErrors));
                        textCRCErrors.setText(Integer.toString(crcErrors));
                        // textPacketRate is only created when debugging, so it must not be touched
                        // otherwise.
                        if(Main.debugging){
                            textPacketRate.setText(String.format(Locale.ENGLISH, "%.1f", packetRate));
                        }
                        textBitRate.setText(Integer.toString(bitRate));
                    }
                });
                // The throttle window starts from the moment a refresh was queued.
                redrawTimeout = currentTime + REDRAW_PERIOD;
            }
        }
    }

    @Override
    public void redraw(int packetId) {
        // Does nothing.
    }
    
    @Override
    protected void createContents() {
        shell = new Shell(main.shell);
        shell.setText("Communications Statistics");
        setShellIcon(shell, "/images/an_icon.png");

        GridLayout gl_shell = new GridLayout(2, false);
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

        Label lblPacketsDecoded = new Label(shell, SWT.NONE);
        lblPacketsDecoded.setText("Packets Decoded:");

        textPacketsDecoded = new Label(shell, SWT.NONE);
        GridData gd_textPacketsDecoded = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        // Gives the value column a preferred width of 100 pixels, so the grid does not size it to
        // the initial short "0".
        gd_textPacketsDecoded.widthHint = 100;
        textPacketsDecoded.setLayoutData(gd_textPacketsDecoded);
        textPacketsDecoded.setText(Integer.toString(packetsDecoded));

        // The label and its value are added together, which keeps the two-column grid pairs
        // aligned whether or not this row exists.
        if(Main.debugging){
            Label lblPacketRate = new Label(shell, SWT.NONE);
            lblPacketRate.setText("Packets/s:");

            textPacketRate = new Label(shell, SWT.NONE);
            textPacketRate.setLayoutData(
                    new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
            textPacketRate.setText(String.format(Locale.ENGLISH, "%.1f", packetRate));
        }

        Label lblBitRate = new Label(shell, SWT.NONE);
        lblBitRate.setText("Bits/s:");

        textBitRate = new Label(shell, SWT.NONE);
        textBitRate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        textBitRate.setText(Integer.toString(bitRate));

        Label lblBytesDecoded = new Label(shell, SWT.NONE);
        lblBytesDecoded.setText("Bytes Decoded:");

        textBytesDecoded = new Label(shell, SWT.NONE);
        textBytesDecoded.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        textBytesDecoded.setText(Integer.toString(bytesDecoded));

        Label lblBytesDiscarded = new Label(shell, SWT.NONE);
        lblBytesDiscarded.setText("Bytes Discarded:");

        textBytesDiscarded = new Label(shell, SWT.NONE);
        textBytesDiscarded.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        textBytesDiscarded.setText(Integer.toString(bytesDiscarded));

        Label lblLrcErrors = new Label(shell, SWT.NONE);
        lblLrcErrors.setText("LRC Errors:");

        textLRCErrors = new Label(shell, SWT.NONE);
        textLRCErrors.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        textLRCErrors.setText(Integer.toString(lrcErrors));

        Label lblCrcErrors = new Label(shell, SWT.NONE);
        lblCrcErrors.setText("CRC Errors:");

        textCRCErrors = new Label(shell, SWT.NONE);
        textCRCErrors.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        textCRCErrors.setText(Integer.toString(crcErrors));
    }

    @Override
	public void clear() {
	    // Zeroing redrawTimeout lets the next update through immediately, and zeroing
	    // previousRateUpdateTimeMillis forces a rate computation on that call.
	    redrawTimeout = 0;
	    packetsDecoded = 0;
	    previousPacketsDecoded = 0;
	    previousBytesReceived = 0;
        previousRateUpdateTimeMillis = 0;
        packetRate = 0.0f;
        bitRate = 0;
        bytesDecoded = 0;
        bytesDiscarded = 0;
        lrcErrors = 0;
        crcErrors = 0;
        if(shell != null){
            main.display.asyncExec(
                    () -> {
                        if (shell != null){
                            textPacketsDecoded.setText("0");
                            textBytesDecoded.setText("0");
                            textBytesDiscarded.setText("0");
                            textBitRate.setText("0");
                            textLRCErrors.setText("0");
                            textCRCErrors.setText("0");
                            if(Main.debugging){
                                // Shows "0" rather than the "%.1f" form used by update, until the
                                // next refresh replaces it.
                                textPacketRate.setText("0");
                            }
                        }
                    });
        }
	}
}
