/*
 * Shows live odometer readings and lets the user read and write the odometer pulse length
 * settings. Packet 0x33 (ANPacket51) carries pulse count, distance and speed, and packet 0xC0
 * (ANPacket192) carries the pulse length configuration. A 200 ms timer requests either packet only
 * when needed: state when it has not streamed in recently, and configuration until the form is up
 * to date or while automatic calibration runs. The upToDate flag, shared by the timer, the packet
 * handlers, Save and clear, stops incoming configuration from overwriting the user's edits once it
 * has been loaded.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket192;
import com.nordania.anPackets.ANPacket51;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class OdometerConfiguration extends ConfigurationWindow {
	private static final int PACKET_REQUEST_PERIOD = 200;
	/**
	 * How long after a state packet the timer holds back its own state request, in milliseconds.
	 */
	private static final int ODOMETER_PACKET_TIMEOUT = 150;
	private Text textPulseLength;
	private Button btnAutomaticPulseLength;
	private Label textPulseCount;
	private Label textDistance;
	private Label textSpeed;
	private Button btnPermanent;
	private Button btnSave;
	/**
	 * True once the form holds the device's configuration; while false, controls are disabled and
	 * the timer keeps polling 0xC0.
	 */
	private boolean upToDate;
	private boolean calibrationInProgress = false;
	/**
	 * Time in milliseconds before which no state request is sent; 0 makes the first timer tick
	 * request at once.
	 */
	private long odometerStatePacketTimeout = 0;

	public OdometerConfiguration(Main main) {
		this.main = main;
	}

	public void update(ANPacket packet) {
		switch (packet.id) {
		case 0x33:
			// Each state packet pushes the deadline 150 ms ahead. Example: a packet at 1000 sets
			// 1150, so a tick at 1100 sends nothing and a tick at 1300 requests again.
			odometerStatePacketTimeout = System.currentTimeMillis() + ODOMETER_PACKET_TIMEOUT;
			ANPacket51 anPacket51 = new ANPacket51(packet);
			update(anPacket51);
			break;
		case 0xC0:
			ANPacket192 anPacket192 = new ANPacket192(packet);
			update(anPacket192);
			break;
		}
	}

	/**
	 * Shows pulse count, distance and speed from a state packet on the display thread.
	 */
	private void update(final ANPacket51 anPacket51) {
		if (shell != null) {
			main.display.asyncExec(() -> {
				if (shell != null) {	
					textPulseCount.setText(Integer.toString(anPacket51.pulseCount));
					textDistance.setText(String.format("%.3f", anPacket51.distance));
					textSpeed.setText(String.format("%.3f", anPacket51.speed));
				}
			});
		}
	}

	private void update(final ANPacket192 anPacket192) {
		if (shell != null) {
			main.display.asyncExec(() -> {
				// A configuration packet is applied only when the form is not up to date, or when
				// a calibration has been seen running and the device now reports it finished. Any
				// other packet is ignored, so the user's edits are not overwritten.
				if (shell != null && (!upToDate || (calibrationInProgress && !anPacket192.automaticPulseMeasurementActive))) {
					if (!anPacket192.automaticPulseMeasurementActive) {
						btnAutomaticPulseLength.setSelection(false);
						textPulseLength.setEnabled(true);
						calibrationInProgress = false;
					} else {
						btnAutomaticPulseLength.setSelection(true);
						textPulseLength.setEnabled(false);
						calibrationInProgress = true;
					}

					// Locale.ENGLISH keeps a decimal point, so Float.parseFloat in the Save
					// handler can read the value back.
					textPulseLength.setText(String.format(Locale.ENGLISH, "%.6f", anPacket192.pulseLength));

					// The Permanent checkbox only exists when Main.debugging is set.
					if (btnPermanent != null) {
						btnPermanent.setSelection(anPacket192.permanent);
					}
					
					setUpToDate(true);
				}
			});
		}
	}

	/**
	 * Enables the editing controls only while the configuration is known. The pulse length field
	 * is editable only when up to date and automatic calibration is unchecked.
	 */
	protected void setUpToDate(boolean upToDate) {
		this.upToDate = upToDate;
		btnAutomaticPulseLength.setEnabled(upToDate);
		if (upToDate && !btnAutomaticPulseLength.getSelection()) {
			textPulseLength.setEnabled(true);
		} else {
			textPulseLength.setEnabled(false);
		}

		if (btnPermanent != null) {
			btnPermanent.setEnabled(upToDate);
		}
		btnSave.setEnabled(upToDate);
	}

	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("odometer"));
		setShellIcon(shell, "/images/an_icon.png");
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);

		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent arg0) {
				close();
			}
		});

		Group grpPulseLength = new Group(shell, SWT.NONE);
		grpPulseLength.setLayout(new GridLayout(3, false));
		grpPulseLength.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpPulseLength.setText(main.messages.getString("pulse_length"));

		btnAutomaticPulseLength = new Button(grpPulseLength, SWT.CHECK);
		// Automatic calibration and a typed pulse length exclude each other, so checking the box
		// locks the field.
		btnAutomaticPulseLength.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				if (btnAutomaticPulseLength.getSelection()) {
					textPulseLength.setEnabled(false);
				} else {
					textPulseLength.setEnabled(true);
				}
			}
		});
		btnAutomaticPulseLength.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		btnAutomaticPulseLength.setText(main.messages.getString("automatic_pulse_length_calibration"));

		Label lblPulseLength = new Label(grpPulseLength, SWT.NONE);
		lblPulseLength.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPulseLength.setText(main.messages.getString("pulse_length") + ":");

		textPulseLength = new Text(grpPulseLength, SWT.BORDER);
		textPulseLength.setText("0");
		textPulseLength.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblMetres = new Label(grpPulseLength, SWT.NONE);
		lblMetres.setText(main.messages.getString("metres"));

		// Without this checkbox every save is sent as permanent.
		if (Main.debugging) {
			btnPermanent = new Button(grpPulseLength, SWT.CHECK);
			btnPermanent.setEnabled(false);
			btnPermanent.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 3, 1));
			btnPermanent.setText("Permanent");
			btnPermanent.setSelection(true);
		}

		btnSave = new Button(grpPulseLength, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 3, 1));
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				try {
					ANPacket packet = new ANPacket(0x08, 0xC0);

					// Byte 0 is the permanent flag: 1 unless the debugging checkbox exists and is
					// unchecked.
					packet.data[0] = (byte) ((btnPermanent != null && !btnPermanent.getSelection()) ? 0 : 1);

					// Byte 1 requests automatic pulse length measurement.
					if (btnAutomaticPulseLength.getSelection()) {
						packet.data[1] = 1;
					} else {
						packet.data[1] = 0;
					}
					// Bytes 2 and 3 are sent as zero; the pulse length float starts at byte 4.
					packet.data[2] = 0x00;
					packet.data[3] = 0x00;

					try {
						TypeConversion.floatToBytes(packet.data, 4, Float.parseFloat(textPulseLength.getText()));
					} catch (Exception e) {
						// A pulse length that does not parse stops the save; nothing is sent and
						// the form stays up to date.
						showError(shell, main.messages.getString("odometer"), "Invalid pulse length: " + textPulseLength.getText());
						return;
					}

					main.transmitData(ANPacketDecoder.packetEncode(packet));

					// Marking the form out of date disables it and makes the timer poll 0xC0, so
					// the device's new configuration is read back into the form.
					setUpToDate(false);
				} catch (Exception e) {

				}
			}
		});
		btnSave.setText(main.messages.getString("save"));

		Group grpState = new Group(shell, SWT.NONE);
		grpState.setLayout(new GridLayout(3, false));
		grpState.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		grpState.setText(main.messages.getString("state"));

		Label lblPulseCount = new Label(grpState, SWT.NONE);
		lblPulseCount.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPulseCount.setText(main.messages.getString("pulse_count") + ":");

		textPulseCount = new Label(grpState, SWT.NONE);
		textPulseCount.setText("0");
		GridData gd_textPulseCount = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textPulseCount.widthHint = 80;
		textPulseCount.setLayoutData(gd_textPulseCount);
		// Empty filler cell that keeps the three-column grid aligned because pulse count has no
		// unit.
		new Label(grpState, SWT.NONE);

		Label lblDistance = new Label(grpState, SWT.NONE);
		lblDistance.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDistance.setText(main.messages.getString("distance") + ":");

		textDistance = new Label(grpState, SWT.NONE);
		textDistance.setText("0");
		textDistance.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblMetresState = new Label(grpState, SWT.NONE);
		lblMetresState.setText(main.messages.getString("metres"));

		Label lblSpeed = new Label(grpState, SWT.NONE);
		lblSpeed.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSpeed.setText(main.messages.getString("speed") + ":");

		textSpeed = new Label(grpState, SWT.NONE);
		textSpeed.setText("0");
		textSpeed.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblMetresPerSecond = new Label(grpState, SWT.NONE);
		lblMetresPerSecond.setText(main.messages.getString("metres_per_second"));

		timer = new Runnable() {
			public void run() {
				// Request odometer state and configuration
				if (odometerStatePacketTimeout < System.currentTimeMillis()) {
					// Sent only when no state packet has arrived within the last
					// ODOMETER_PACKET_TIMEOUT milliseconds.
					ANPacket packet = new ANPacket(0x01, 0x01);
					packet.data[0] = 0x33;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
				}

				// Configuration is polled until it has been loaded, and throughout a calibration
				// so the final pulse length is picked up when it ends.
				if (!upToDate || calibrationInProgress) {
					ANPacket packet = new ANPacket(0x01, 0x01);
					packet.data[0] = (byte) 0xC0;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
				}

				main.display.timerExec(PACKET_REQUEST_PERIOD, this);
			}
		};

		// Controls start disabled, and this must come before timer.run so the first tick already
		// requests the configuration.
		setUpToDate(false);
		timer.run();
	}

	/**
	 * Resets the readings to zero and marks the configuration out of date, so the timer requests
	 * it again and reloads the form.
	 */
	public void clear() {
		if (shell != null) {
			main.display.asyncExec(() -> {
				if (shell != null) {
					textPulseCount.setText("0");
					textDistance.setText("0");
					textSpeed.setText("0");

					setUpToDate(false);
				}
			});
		}
	}
}
