/*
 * Shows the device clock as a Unix timestamp with UTC and local renderings, plus an up-time row
 * that is shown only in debugging builds. Packets with id 20 or 21 carry seconds plus microseconds
 * and feed updateTime, while id 49 feeds the running-time overload. Each path throttles itself
 * with its own timeout field, so at most one label update is queued per REDRAW_PERIOD and packets
 * in between are dropped, not queued. Label text is written only on the display thread, and clear
 * restores the same placeholders that createContents sets.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket20;
import com.nordania.anPackets.ANPacket21;
import com.nordania.anPackets.ANPacket49;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class Time extends Window {
    private static final boolean SHOW_RUN_TIME = Main.debugging;
	private static final int REDRAW_PERIOD = 100; // Controls on screen refresh frequency: for every REDRAW_PERIOD ms no more than one update will be made

	private Label lblRunTime;
	private Label textRunTime;
	private Label lblUnixTime;
	private Label textUnixTime;
	private Label lblUTCTime;
	private Label textFormattedTimeUTC;
	private Label lblLocalTime;
	private Label textFormattedTimeLocal;

	/**
	 * Epoch-millisecond deadline before which further clock packets are ignored; 0 at start, so
	 * the first packet always passes.
	 */
	private long timeRedrawTimeout;
	private long runningTimeRedrawTimeout;
	
	public Time(Main main) {
		this.main=main;
	}

	@Override
	public void update(ANPacket packet) {
		switch (packet.id) {
		case 20: // Unix time stamp
			ANPacket20 anPacket20 = new ANPacket20(packet);
			updateTime(anPacket20.unixTimeStamp + anPacket20.microseconds/1e6);
			break;
		case 21: // Unix time stamp
			ANPacket21 anPacket21 = new ANPacket21(packet);
			updateTime(anPacket21.unixTimeStamp + anPacket21.microseconds/1e6);
			break;
		case 49: // Running time
			ANPacket49 anPacket49 = new ANPacket49(packet);
			// Resolves to the ANPacket49 overload below, not back to this method.
			update(anPacket49);
			break;
		default:
			break;
		}
	}

	private void update(ANPacket49 anPacket49) {
		long currentTime = System.currentTimeMillis();
		// Strict less-than: with a timeout of 1100, a packet at 1100 ms is dropped and one at 1101
		// ms is drawn.
		if (shell!=null && runningTimeRedrawTimeout < currentTime) {
			main.display.asyncExec(() -> {
				if (shell!=null) {
					// Fractional seconds are truncated. For example, 90061 s gives d=1, leaving
					// 3661, then h=1, leaving 61, then m=1 and s=1, shown as "1d 1h 1m 1s".
					int s = (int) (anPacket49.runningTimeSeconds + anPacket49.microseconds/1e6);
					int d = s/(24*60*60);
					s -= d*24*60*60;
					int h = s/(60*60);
					s -= h*60*60;
					int m = s/60;
					s -= m*60;
					textRunTime.setText(String.format("%dd %dh %dm %ds", d, h, m, s));
				}
			});
			// Set after scheduling, so the throttle counts from when an update was queued, not
			// from when it was drawn.
			runningTimeRedrawTimeout = currentTime + REDRAW_PERIOD;
		}
	}
	
	private void updateTime(double unixTime) {
		long currentTime = System.currentTimeMillis();
		if (shell!=null && timeRedrawTimeout < currentTime) {
			main.display.asyncExec(() -> {
				if (shell!=null) {
				    // Width 14 matches the 14-character placeholder "0000000000.000".
				    textUnixTime.setText(String.format("%14.3f", unixTime));
					// Multiplying by 1e3 and casting truncates to whole milliseconds; 1.5 becomes
					// 1500 ms, shown as "1970-01-01 00:00:01.500 +0000".
					ZonedDateTime dt = ZonedDateTime.ofInstant(Instant.ofEpochMilli((long)(unixTime*1e3)), ZoneOffset.UTC);
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS Z");
					String formattedDateTime = formatter.format(dt);
					textFormattedTimeUTC.setText(formattedDateTime);
					// Same instant and pattern again, but in the JVM's default zone, so the Z
					// field shows the local offset.
					dt = ZonedDateTime.ofInstant(Instant.ofEpochMilli((long)(unixTime*1e3)), ZoneId.systemDefault());
					formattedDateTime = formatter.format(dt);
					textFormattedTimeLocal.setText(formattedDateTime);
				}
			});
			timeRedrawTimeout = currentTime + REDRAW_PERIOD;
		}
	}

	@Override
    protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText("Time");
		setShellIcon(shell, "/images/an_icon.png");
		// Two columns, so each caption is followed by its value label; the creation order below
		// decides the row pairing.
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);

		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				close();
			}
		});

		{
			
			lblUnixTime = new Label(shell, SWT.NONE);
			lblUnixTime.setText("Unix:");
	
			textUnixTime = new Label(shell, SWT.NONE);
            // Placeholder text also gives the label an initial width before the first timestamp
            // arrives.
            textUnixTime.setText("0000000000.000");
			GridData gd_textUnixTime = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
			gd_textUnixTime.widthHint = 250;
			textUnixTime.setLayoutData(gd_textUnixTime);
			
			lblUTCTime = new Label(shell, SWT.NONE);
			lblUTCTime.setText("UTC:");
	
			textFormattedTimeUTC = new Label(shell, SWT.NONE);
			textFormattedTimeUTC.setText("0000-00-00 00:00:00.000");
			GridData gd_textFormattedTimeUTC = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
			gd_textFormattedTimeUTC.widthHint = 250;
			textFormattedTimeUTC.setLayoutData(gd_textFormattedTimeUTC);
			
			lblLocalTime = new Label(shell, SWT.NONE);
			lblLocalTime.setText("Local:");

			textFormattedTimeLocal = new Label(shell, SWT.NONE);
			textFormattedTimeLocal.setText("0000-00-00 00:00:00.000");
			GridData gd_textFormattedTimeLocal = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
			gd_textFormattedTimeLocal.widthHint = 250;
			textFormattedTimeLocal.setLayoutData(gd_textFormattedTimeLocal);
			
			lblRunTime = new Label(shell, SWT.NONE);
			lblRunTime.setText("Up Time:");
			GridData gd_lblRunTime = new GridData(SWT.FILL, SWT.FILL, true, true);
			lblRunTime.setLayoutData(gd_lblRunTime);

			textRunTime = new Label(shell, SWT.NONE);
			textRunTime.setText("0d 0h 0m 0s");
			GridData gd_textRunTime = new GridData(SWT.FILL, SWT.FILL, true, true);
			textRunTime.setLayoutData(gd_textRunTime);
	
		}
		// Applies SHOW_RUN_TIME to the up-time row, then repacks so the shell size fits the
		// visible rows.
		updateVisibility();
	}

	private void updateVisibility() {
		setControlVisible(textRunTime, lblRunTime, SHOW_RUN_TIME);
		repack();
	}

	@Override
	public void clear() {
		if (shell!=null) {
			main.display.asyncExec(() -> {
				if (shell!=null) {
					textUnixTime.setText("0000000000.000");
					textFormattedTimeUTC.setText("0000-00-00 00:00:00.000");
					textFormattedTimeLocal.setText("0000-00-00 00:00:00.000");
					textRunTime.setText("0d 0h 0m 0s");
				}
			});
		}
	}

	@Override
	public void redraw(int packetId) {
		// Fields are updated directly as time packets arrive
	}
}
