/*
 * Shows the contents of GNSS packets (id 29) in an SWT window: a "GNSS Status" group of twelve
 * status icons for the packet's flags, and a "GNSS Values" group of caption/value label pairs for
 * time, position, velocity, deviations, tilt, heading and fix type. Packets arrive through
 * update(ANPacket) on the caller's thread, are parsed into ANPacket29, throttled to one refresh
 * per REDRAW_PERIOD, and the widget changes are posted to the display thread with asyncExec. The
 * shell inherited from Window is the shared state every path checks: createContents must build it
 * before anything is drawn. clear() blanks the values, and redraw for packet id 3 repacks and
 * greys the icons until the next packet.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket23;
import com.nordania.anPackets.ANPacket29;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class RawGNSS extends Window {
	/**
	 * Milliseconds, compared with System.currentTimeMillis(); packets arriving inside one period
	 * are dropped, not queued, so the window shows at most one packet per 100 ms.
	 */
	private static final int REDRAW_PERIOD = 100;
	private Label lblVelocityValid;
	private Label lblTimeValid;
	private Label lblExternalGNSS;
	private Label lblTiltValid;
	private Label lblHeadingValid;
	private Label lblFloatingHeading;
	private Label lblAntenna1Disconnected;
	private Label lblAntenna2Disconnected;
	private Label lblAntenna1Short;
	private Label lblAntenna2Short;
	private Label lblGNSS1Failure;
	private Label lblGNSS2Failure;
	/**
	 * Status icons, each paired with the caption label beside it. createContents gives the five
	 * validity flags colour 2 and the seven floating, antenna and failure flags colour 1.
	 */
	private StatusIcon icVelocityValid;
	private StatusIcon icTimeValid;
	private StatusIcon icExternalGNSS;
	private StatusIcon icTiltValid;
	private StatusIcon icHeadingValid;
	private StatusIcon icFloatingHeading;
	private StatusIcon icAntenna1Disconnected;
	private StatusIcon icAntenna2Disconnected;
	private StatusIcon icAntenna1Short;
	private StatusIcon icAntenna2Short;
	private StatusIcon icGnss1Failure;
	private StatusIcon icGnss2Failure;
	private Label lblTime;
	private Label lblUnixTimeStamp;
	private Label lblMicroseconds;
	private Label lblPositionLatRad;
	private Label lblPositionLonRad;
	private Label lblPositionLatDeg;
	private Label lblPositionLonDeg;
	private Label lblPositionAlt;
	private Label lblVelocityN;
	private Label lblVelocityE;
	private Label lblVelocityD;
	private Label lblPositionStandardDeviationN;
	private Label lblPositionStandardDeviationE;
	private Label lblPositionStandardDeviationD;
	private Label lblTiltRad;
	private Label lblHeadingRad;
	private Label lblTiltStandardDeviationRad;
	private Label lblHeadingStandardDeviationRad;
	private Label lblTiltDeg;
	private Label lblHeadingDeg;
	private Label lblTiltStandardDeviationDeg;
	private Label lblHeadingStandardDeviationDeg;
	private Label lblFixType;
	/**
	 * Value labels (Label widgets, not editable fields) filled from each packet. They start at
	 * "0", or "None" for the fix type, and clear() sets them to "".
	 */
	private Label txtTime;
	private Label txtUnixTimeStamp;
	private Label txtMicroseconds;
	private Label txtPositionLatRad;
	private Label txtPositionLonRad;
	private Label txtPositionLatDeg;
	private Label txtPositionLonDeg;
	private Label txtPositionAlt;
	private Label txtVelocityN;
	private Label txtVelocityE;
	private Label txtVelocityD;
	private Label txtPositionStandardDeviationN;
	private Label txtPositionStandardDeviationE;
	private Label txtPositionStandardDeviationD;
	private Label txtTiltRad;
	private Label txtHeadingRad;
	private Label txtTiltStandardDeviationRad;
	private Label txtHeadingStandardDeviationRad;
	private Label txtTiltDeg;
	private Label txtHeadingDeg;
	private Label txtTiltStandardDeviationDeg;
	private Label txtHeadingStandardDeviationDeg;
	private Label txtFixType;

	/**
	 * Epoch milliseconds until which further packets are skipped. It starts at 0, so the first
	 * packet after the window opens always gets through. It is written only on the thread calling
	 * update, never inside the queued runnable.
	 */
	private long redrawTimeout;

	/**
	 * Only stores the owner; no widgets exist until createContents runs, so shell and every widget
	 * field stay null until then, which is what the shell null checks guard against.
	 */
	public RawGNSS(Main m) {
		main = m;
	}

	/**
	 * Enables or disables all twelve icons as a group without changing their on/off state. It is
	 * true once a packet has been shown, and false after creation, after clear() and after a
	 * packet-3 redraw. The value labels are not touched.
	 */
	private void setUpToDate(boolean upToDate) {
		if (shell != null) {
			StatusIcon.setIconEnabled(icVelocityValid, upToDate);
			StatusIcon.setIconEnabled(icTimeValid, upToDate);
			StatusIcon.setIconEnabled(icExternalGNSS, upToDate);
			StatusIcon.setIconEnabled(icTiltValid, upToDate);
			StatusIcon.setIconEnabled(icHeadingValid, upToDate);
			StatusIcon.setIconEnabled(icFloatingHeading, upToDate);
			StatusIcon.setIconEnabled(icAntenna1Disconnected, upToDate);
			StatusIcon.setIconEnabled(icAntenna2Disconnected, upToDate);
			StatusIcon.setIconEnabled(icAntenna1Short, upToDate);
			StatusIcon.setIconEnabled(icAntenna2Short, upToDate);
			StatusIcon.setIconEnabled(icGnss1Failure, upToDate);
			StatusIcon.setIconEnabled(icGnss2Failure, upToDate);
		}
	}

	@Override
	public void update(ANPacket packet) {
		// Every other packet id is ignored. Parsing into ANPacket29 happens here for each id-29
		// packet, before the throttle check, so packets that are later skipped are still parsed.
		if (packet.id == 29) {
			ANPacket29 packet29 = new ANPacket29(packet);
			update(packet29);
		}
	}

	private void update(ANPacket29 packet29) {
		long currentTime = System.currentTimeMillis();
		// A packet is drawn only if the window exists and the period has expired. Example: a
		// packet at t=1000 passes and sets the timeout to 1100; packets at 1050 and at 1100 are
		// skipped because the test is strict; one at 1101 passes.
		if (shell != null && redrawTimeout < currentTime) {

			// SWT widgets may only be changed on the display thread, so the whole refresh is
			// queued there; the runnable captures this packet29 and runs some time after update
			// returns.
			main.display.asyncExec(() -> {
				// Checked again because the window may have closed between queuing and running.
				if (shell != null) {
					StatusIcon.setIconState(icVelocityValid, packet29.dopplerVelocityValid);
					StatusIcon.setIconState(icTimeValid, packet29.timeValid);
					StatusIcon.setIconState(icExternalGNSS, packet29.externalGNSS);
					StatusIcon.setIconState(icTiltValid, packet29.tiltValid);
					StatusIcon.setIconState(icHeadingValid, packet29.headingValid);
					StatusIcon.setIconState(icFloatingHeading, packet29.floatingHeading);
					StatusIcon.setIconState(icAntenna1Disconnected, packet29.antenna1Disconnected);
					StatusIcon.setIconState(icAntenna2Disconnected, packet29.antenna2Disconnected);
					StatusIcon.setIconState(icAntenna1Short, packet29.antenna1Short);
					StatusIcon.setIconState(icAntenna2Short, packet29.antenna2Short);
					StatusIcon.setIconState(icGnss1Failure, packet29.gnss1Failure);
					StatusIcon.setIconState(icGnss2Failure, packet29.gnss2Failure);

					// Joins whole seconds and microseconds into epoch milliseconds; the
					// microsecond part is an integer (it is printed with %d), so its division
					// truncates. Example: 1000 s and 123456 µs give 1000000 + 123 = 1000123 ms,
					// losing the last 456 µs.
					long unixTimeMilliseconds = packet29.unixTimeStamp*1000 + packet29.microseconds/1000;
					// Shown in UTC, so the Z in the pattern prints the offset as +0000.
					ZonedDateTime dt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(unixTimeMilliseconds), ZoneOffset.UTC);
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS Z");
					String formattedDateTime = formatter.format(dt);
					
					txtTime.setText(formattedDateTime);
					txtUnixTimeStamp.setText(String.format("%d", packet29.unixTimeStamp));
					// Zero-padded to six digits so the value reads as a fraction of the second,
					// e.g. 5023 shows as 005023.
					txtMicroseconds.setText(String.format("%06d", packet29.microseconds));
					// %f prints six decimals. Index 0 is latitude and 1 is longitude, in radians;
					// the degree rows multiply by 180/π, so 0.5 rad shows as 28.647890.
					txtPositionLatRad.setText(String.format("%f", packet29.position[0]));
					txtPositionLonRad.setText(String.format("%f", packet29.position[1]));
					txtPositionLatDeg.setText(String.format("%f", packet29.position[0] * 180 / Math.PI));
					txtPositionLonDeg.setText(String.format("%f", packet29.position[1] * 180 / Math.PI));
					txtPositionAlt.setText(String.format("%f", packet29.position[2]));
					// Velocity indices 0, 1 and 2 are shown as the north, east and down rows.
					txtVelocityN.setText(String.format("%f", packet29.velocity[0]));
					txtVelocityE.setText(String.format("%f", packet29.velocity[1]));
					txtVelocityD.setText(String.format("%f", packet29.velocity[2]));
					txtPositionStandardDeviationN.setText(String.format("%f", packet29.positionStandardDeviation[0]));
					txtPositionStandardDeviationE.setText(String.format("%f", packet29.positionStandardDeviation[1]));
					txtPositionStandardDeviationD.setText(String.format("%f", packet29.positionStandardDeviation[2]));
					txtTiltRad.setText(String.format("%f", packet29.tilt));
					txtHeadingRad.setText(String.format("%f", packet29.heading));
					txtTiltStandardDeviationRad.setText(String.format("%f", packet29.tiltStandardDeviation));
					txtHeadingStandardDeviationRad.setText(String.format("%f", packet29.headingStandardDeviation));
					txtTiltDeg.setText(String.format("%f", packet29.tilt * 180.0 / Math.PI));
					txtHeadingDeg.setText(String.format("%f", packet29.heading * 180.0 / Math.PI));
					txtTiltStandardDeviationDeg.setText(String.format("%f", packet29.tiltStandardDeviation * 180.0 / Math.PI));
					txtHeadingStandardDeviationDeg.setText(String.format("%f", packet29.headingStandardDeviation * 180.0 / Math.PI));
					// The fix type text comes from the helper on ANPacket23, so both packet types
					// share one mapping.
					txtFixType.setText(ANPacket23.gnssFixString(packet29.fixType));

					// Runs after all values are set, so the icons are re-enabled only once this
					// packet's data is on screen.
					setUpToDate(true);
				}
			});
			// Set on the caller's thread right after queuing, so the throttle counts from when a
			// packet was accepted, not from when the display thread drew it.
			redrawTimeout = currentTime + REDRAW_PERIOD;
		}
	}

	/**
	 * Create contents of the window.
	 */
	@Override
	protected void createContents() {
		// A child shell of the main window, titled from the "raw_gnss" key of the message bundle.
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("raw_gnss"));
		setShellIcon(shell, "/images/an_icon.png");
		final GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);

		// Closing or disposing the shell goes through close() inherited from Window, so the
		// window's own shutdown runs however the shell is disposed.
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				close();
			}
		});

		// Two columns, so each icon is followed by its caption on the same row; the rows appear in
		// creation order.
		Group grpGNSSStatus = new Group(shell, SWT.NONE);
		GridLayout gl_grpGNSSStatus = new GridLayout(2, false);
		gl_grpGNSSStatus.marginTop = 5;
		gl_grpGNSSStatus.marginRight = 5;
		gl_grpGNSSStatus.marginLeft = 5;
		gl_grpGNSSStatus.marginBottom = 5;
		grpGNSSStatus.setLayout(gl_grpGNSSStatus);
		grpGNSSStatus.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpGNSSStatus.setText("GNSS Status");

		icVelocityValid = new StatusIcon(grpGNSSStatus, SWT.NONE);
		icVelocityValid.setColour(2);

		lblVelocityValid = new Label(grpGNSSStatus, SWT.SHADOW_NONE);
		lblVelocityValid.setText("Velocity Valid");

		icTimeValid = new StatusIcon(grpGNSSStatus, SWT.NONE);
		icTimeValid.setColour(2);

		lblTimeValid = new Label(grpGNSSStatus, SWT.SHADOW_NONE);
		lblTimeValid.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblTimeValid.setText("Time Valid");

		icExternalGNSS = new StatusIcon(grpGNSSStatus, SWT.NONE);
		icExternalGNSS.setColour(2);

		lblExternalGNSS = new Label(grpGNSSStatus, SWT.SHADOW_NONE);
		lblExternalGNSS.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblExternalGNSS.setText("External GNSS");

		icTiltValid = new StatusIcon(grpGNSSStatus, SWT.NONE);
		icTiltValid.setColour(2);

		lblTiltValid = new Label(grpGNSSStatus, SWT.SHADOW_NONE);
		lblTiltValid.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblTiltValid.setText("Tilt Valid");

		icHeadingValid = new StatusIcon(grpGNSSStatus, SWT.NONE);
		icHeadingValid.setColour(2);

		lblHeadingValid = new Label(grpGNSSStatus, SWT.SHADOW_NONE);
		lblHeadingValid.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblHeadingValid.setText("Heading Valid");

		icFloatingHeading = new StatusIcon(grpGNSSStatus, SWT.NONE);
		icFloatingHeading.setColour(1);

		lblFloatingHeading = new Label(grpGNSSStatus, SWT.SHADOW_NONE);
		lblFloatingHeading.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblFloatingHeading.setText("Floating Heading");

		icAntenna1Disconnected = new StatusIcon(grpGNSSStatus, SWT.NONE);
		icAntenna1Disconnected.setColour(1);

		lblAntenna1Disconnected = new Label(grpGNSSStatus, SWT.SHADOW_NONE);
		lblAntenna1Disconnected.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblAntenna1Disconnected.setText("Antenna 1 Disconnected");

		icAntenna2Disconnected = new StatusIcon(grpGNSSStatus, SWT.NONE);
		icAntenna2Disconnected.setColour(1);

		lblAntenna2Disconnected = new Label(grpGNSSStatus, SWT.SHADOW_NONE);
		lblAntenna2Disconnected.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblAntenna2Disconnected.setText("Antenna 2 Disconnected");

		icAntenna1Short = new StatusIcon(grpGNSSStatus, SWT.NONE);
		icAntenna1Short.setColour(1);

		lblAntenna1Short = new Label(grpGNSSStatus, SWT.SHADOW_NONE);
		lblAntenna1Short.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblAntenna1Short.setText("Antenna 1 Short");

		icAntenna2Short = new StatusIcon(grpGNSSStatus, SWT.NONE);
		icAntenna2Short.setColour(1);

		lblAntenna2Short = new Label(grpGNSSStatus, SWT.SHADOW_NONE);
		lblAntenna2Short.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblAntenna2Short.setText("Antenna 2 Short");

		icGnss1Failure = new StatusIcon(grpGNSSStatus, SWT.NONE);
		icGnss1Failure.setColour(1);

		lblGNSS1Failure = new Label(grpGNSSStatus, SWT.SHADOW_NONE);
		lblGNSS1Failure.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblGNSS1Failure.setText("GNSS 1 Failure");

		icGnss2Failure = new StatusIcon(grpGNSSStatus, SWT.NONE);
		icGnss2Failure.setColour(1);

		lblGNSS2Failure = new Label(grpGNSSStatus, SWT.SHADOW_NONE);
		lblGNSS2Failure.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblGNSS2Failure.setText("GNSS 2 Failure");

		Group grpGNSSvals = new Group(shell, SWT.NONE);
		GridLayout gl_grpGNSSvals = new GridLayout(2, false);
		gl_grpGNSSvals.marginTop = 5;
		gl_grpGNSSvals.marginRight = 5;
		gl_grpGNSSvals.marginLeft = 5;
		gl_grpGNSSvals.marginBottom = 5;
		grpGNSSvals.setLayout(gl_grpGNSSvals);
		grpGNSSvals.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpGNSSvals.setText("GNSS Values");

		// Same two-column scheme: each caption is followed by its value label, one row per field.
		lblTime = new Label(grpGNSSvals, SWT.NONE);
		lblTime.setText("Time UTC");

		txtTime = new Label(grpGNSSvals, SWT.NONE);
		txtTime.setText("0");
		// The width hint reserves room for the longest value, the formatted date; every value
		// label below reuses this same GridData object.
		GridData gd_txtTime = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_txtTime.widthHint = 250;
		txtTime.setLayoutData(gd_txtTime);

		lblUnixTimeStamp = new Label(grpGNSSvals, SWT.NONE);
		lblUnixTimeStamp.setText("Unix Time (seconds)");
		
		txtUnixTimeStamp = new Label(grpGNSSvals, SWT.NONE);
		txtUnixTimeStamp.setText("0");
		txtUnixTimeStamp.setLayoutData(gd_txtTime);
		
		lblMicroseconds = new Label(grpGNSSvals, SWT.NONE);
		lblMicroseconds.setText("Unix Time (microseconds)");
		
		txtMicroseconds = new Label(grpGNSSvals, SWT.NONE);
		txtMicroseconds.setText("0");
		txtMicroseconds.setLayoutData(gd_txtTime);
		
		lblPositionLatRad = new Label(grpGNSSvals, SWT.NONE);
		lblPositionLatRad.setText("PositionLat (rad)");
		
		txtPositionLatRad = new Label(grpGNSSvals, SWT.NONE);
		txtPositionLatRad.setText("0");
		txtPositionLatRad.setLayoutData(gd_txtTime);
		
		lblPositionLonRad = new Label(grpGNSSvals, SWT.NONE);
		lblPositionLonRad.setText("PositionLon (rad)");
		
		txtPositionLonRad = new Label(grpGNSSvals, SWT.NONE);
		txtPositionLonRad.setText("0");
		txtPositionLonRad.setLayoutData(gd_txtTime);
		
		lblPositionLatDeg = new Label(grpGNSSvals, SWT.NONE);
		lblPositionLatDeg.setText("PositionLat (deg)");
		
		txtPositionLatDeg = new Label(grpGNSSvals, SWT.NONE);
		txtPositionLatDeg.setText("0");
		txtPositionLatDeg.setLayoutData(gd_txtTime);
		
		lblPositionLonDeg = new Label(grpGNSSvals, SWT.NONE);
		lblPositionLonDeg.setText("PositionLon (deg)");
		
		txtPositionLonDeg = new Label(grpGNSSvals, SWT.NONE);
		txtPositionLonDeg.setText("0");
		txtPositionLonDeg.setLayoutData(gd_txtTime);
		
		lblPositionAlt = new Label(grpGNSSvals, SWT.NONE);
		lblPositionAlt.setText("PositionAlt (m)");
		
		txtPositionAlt = new Label(grpGNSSvals, SWT.NONE);
		txtPositionAlt.setText("0");
		txtPositionAlt.setLayoutData(gd_txtTime);
		
		lblVelocityN = new Label(grpGNSSvals, SWT.NONE);
		lblVelocityN.setText("VelocityN (m/s)");
		
		txtVelocityN = new Label(grpGNSSvals, SWT.NONE);
		txtVelocityN.setText("0");
		txtVelocityN.setLayoutData(gd_txtTime);
		
		lblVelocityE = new Label(grpGNSSvals, SWT.NONE);
		lblVelocityE.setText("VelocityE (m/s)");
		
		txtVelocityE = new Label(grpGNSSvals, SWT.NONE);
		txtVelocityE.setText("0");
		txtVelocityE.setLayoutData(gd_txtTime);
		
		lblVelocityD = new Label(grpGNSSvals, SWT.NONE);
		lblVelocityD.setText("VelocityD (m/s)");
		
		txtVelocityD = new Label(grpGNSSvals, SWT.NONE);
		txtVelocityD.setText("0");
		txtVelocityD.setLayoutData(gd_txtTime);
		
		lblPositionStandardDeviationN = new Label(grpGNSSvals, SWT.NONE);
		lblPositionStandardDeviationN.setText("PositionStandardDeviationN (m)");
		
		txtPositionStandardDeviationN = new Label(grpGNSSvals, SWT.NONE);
		txtPositionStandardDeviationN.setText("0");
		txtPositionStandardDeviationN.setLayoutData(gd_txtTime);
		
		lblPositionStandardDeviationE = new Label(grpGNSSvals, SWT.NONE);
		lblPositionStandardDeviationE.setText("PositionStandardDeviationE (m)");
		
		txtPositionStandardDeviationE = new Label(grpGNSSvals, SWT.NONE);
		txtPositionStandardDeviationE.setText("0");
		txtPositionStandardDeviationE.setLayoutData(gd_txtTime);
		
		lblPositionStandardDeviationD = new Label(grpGNSSvals, SWT.NONE);
		lblPositionStandardDeviationD.setText("PositionStandardDeviationD (m)");
		
		txtPositionStandardDeviationD = new Label(grpGNSSvals, SWT.NONE);
		txtPositionStandardDeviationD.setText("0");
		txtPositionStandardDeviationD.setLayoutData(gd_txtTime);
		
		lblTiltRad = new Label(grpGNSSvals, SWT.NONE);
		lblTiltRad.setText("Tilt (rad)");
		
		txtTiltRad = new Label(grpGNSSvals, SWT.NONE);
		txtTiltRad.setText("0");
		txtTiltRad.setLayoutData(gd_txtTime);
		
		lblHeadingRad = new Label(grpGNSSvals, SWT.NONE);
		lblHeadingRad.setText("Heading (rad)");
		
		txtHeadingRad = new Label(grpGNSSvals, SWT.NONE);
		txtHeadingRad.setText("0");
		txtHeadingRad.setLayoutData(gd_txtTime);

		lblTiltStandardDeviationRad = new Label(grpGNSSvals, SWT.NONE);
		lblTiltStandardDeviationRad.setText("TiltStandardDeviation (rad)");
		
		txtTiltStandardDeviationRad = new Label(grpGNSSvals, SWT.NONE);
		txtTiltStandardDeviationRad.setText("0");
		txtTiltStandardDeviationRad.setLayoutData(gd_txtTime);

		lblHeadingStandardDeviationRad = new Label(grpGNSSvals, SWT.NONE);
		lblHeadingStandardDeviationRad.setText("HeadingStandardDeviation (rad)");
		
		txtHeadingStandardDeviationRad = new Label(grpGNSSvals, SWT.NONE);
		txtHeadingStandardDeviationRad.setText("0");
		txtHeadingStandardDeviationRad.setLayoutData(gd_txtTime);

		lblTiltDeg = new Label(grpGNSSvals, SWT.NONE);
		lblTiltDeg.setText("Tilt (deg)");
		
		txtTiltDeg = new Label(grpGNSSvals, SWT.NONE);
		txtTiltDeg.setText("0");
		txtTiltDeg.setLayoutData(gd_txtTime);

		lblHeadingDeg = new Label(grpGNSSvals, SWT.NONE);
		lblHeadingDeg.setText("Heading (deg)");
		
		txtHeadingDeg = new Label(grpGNSSvals, SWT.NONE);
		txtHeadingDeg.setText("0");
		txtHeadingDeg.setLayoutData(gd_txtTime);

		lblTiltStandardDeviationDeg = new Label(grpGNSSvals, SWT.NONE);
		lblTiltStandardDeviationDeg.setText("TiltStandardDeviation (deg)");
		
		txtTiltStandardDeviationDeg = new Label(grpGNSSvals, SWT.NONE);
		txtTiltStandardDeviationDeg.setText("0");
		txtTiltStandardDeviationDeg.setLayoutData(gd_txtTime);

		lblHeadingStandardDeviationDeg = new Label(grpGNSSvals, SWT.NONE);
		lblHeadingStandardDeviationDeg.setText("HeadingStandardDeviation (deg)");
		
		txtHeadingStandardDeviationDeg = new Label(grpGNSSvals, SWT.NONE);
		txtHeadingStandardDeviationDeg.setText("0");
		txtHeadingStandardDeviationDeg.setLayoutData(gd_txtTime);
		
		lblFixType = new Label(grpGNSSvals, SWT.NONE);
		lblFixType.setText("FixType");

		txtFixType = new Label(grpGNSSvals, SWT.NONE);
		// The fix type starts as "None" rather than "0" like the numeric fields.
		txtFixType.setText("None");
		txtFixType.setLayoutData(gd_txtTime);
		
		// The layout is packed after all widgets exist, and the icons stay disabled until the
		// first packet arrives.
		updateVisibility();
		setUpToDate(false);
	}

	/**
	 * Only repacks the shell. It is called once at creation and again for every packet-3 redraw.
	 */
	private void updateVisibility() {
		repack();
	}

	@Override
	public void clear() {
		if (shell != null) {
			StatusIcon.setIconState(icVelocityValid, false);
			StatusIcon.setIconState(icTimeValid, false);
			StatusIcon.setIconState(icExternalGNSS, false);
			StatusIcon.setIconState(icTiltValid, false);
			StatusIcon.setIconState(icHeadingValid, false);
			StatusIcon.setIconState(icFloatingHeading, false);
			StatusIcon.setIconState(icAntenna1Disconnected, false);
			StatusIcon.setIconState(icAntenna2Disconnected, false);
			StatusIcon.setIconState(icAntenna1Short, false);
			StatusIcon.setIconState(icAntenna2Short, false);
			StatusIcon.setIconState(icGnss1Failure, false);
			StatusIcon.setIconState(icGnss2Failure, false);

			txtTime.setText("");
			txtUnixTimeStamp.setText("");
			txtMicroseconds.setText("");
			txtPositionLatRad.setText("");
			txtPositionLonRad.setText("");
			txtPositionLatDeg.setText("");
			txtPositionLonDeg.setText("");
			txtPositionAlt.setText("");
			txtVelocityN.setText("");
			txtVelocityE.setText("");
			txtVelocityD.setText("");
			txtPositionStandardDeviationN.setText("");
			txtPositionStandardDeviationE.setText("");
			txtPositionStandardDeviationD.setText("");
			txtTiltRad.setText("");
			txtHeadingRad.setText("");
			txtTiltStandardDeviationRad.setText("");
			txtHeadingStandardDeviationRad.setText("");
			txtTiltDeg.setText("");
			txtHeadingDeg.setText("");
			txtTiltStandardDeviationDeg.setText("");
			txtHeadingStandardDeviationDeg.setText("");
			txtFixType.setText("");
			
			setUpToDate(false);
		}
	}

	@Override
	public void redraw(int packetId) {
		// Only packet id 3 does anything here; the work is queued on the display thread, and the
		// shell is checked again inside because it may be gone by the time the runnable runs.
		if (shell != null && packetId == 3) {
			main.display.asyncExec(() -> {
				if (shell != null) {
					updateVisibility();
					setUpToDate(false);
				}
			});
		}
	}
}
