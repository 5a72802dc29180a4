/*
 * Shows the gimbal's current azimuth and lets the user send a new angle or a new encoder
 * resolution, converting between degrees on screen and radians in packets. Packet 72 updates the
 * displayed angle, and packet 199 fills the resolution field and the permanent checkbox; both are
 * applied on the UI thread. A timer started in createContents requests packet 72 every 500 ms, and
 * also requests 199 while upToDate is false. Receiving 199 sets the flag, and saving a resolution
 * clears it so the new value is read back.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket199;
import com.nordania.anPackets.ANPacket72;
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

public class GimbalConfiguration extends ConfigurationWindow {
	/** PACKET_REQUEST_PERIOD */
	private static final int PACKET_REQUEST_PERIOD = 500;
	
	/** Button */
	private Button btnSaveGimbalAngle;
	
	/** upToDate */
	private boolean upToDate;
	/** Label */
	private Label textGimbalAngle;
	/** Label */
	private Label lblDegrees;
	/** Group */
	private Group grpSetGimbalAngle;
	/** Text */
	private Text textSetGimbalAngle;
	/** Label */
	private Label lblDegrees_1;
	/** Group */
	private Group grpEncoderResolution;
	/** Text */
	private Text textEncoderResolution;
	/** Label */
	private Label lblDegreespulse;
	/** Button */
	private Button btnPermanent;
	/** Button */
	private Button btnSaveEncoderResolution;

	/**
	 * Create the application window.
	 */
	public GimbalConfiguration(final Main main) {
		// Only stores main; widgets and the timer are created in createContents.
		this.main = main;
	}
	
	/**
	 * Packets other than 72 and 199 are ignored.
	 */
	@Override
	public void update(final ANPacket packet) {
		switch (packet.id) {
			case 72:
				final ANPacket72 anPacket72 = new ANPacket72(packet);
				update(anPacket72);
				break;
			case 199:
				final ANPacket199 anPacket199 = new ANPacket199(packet);
				update(anPacket199);
				break;
			default:
				// Do nothing
				break;
		}
	}
		
	/**
	 * Update fields related to the packet
	 * 
	 * @param anPacket72 packet
	 */
	private void update(final ANPacket72 anPacket72) {
		if (shell != null) {
			main.display.asyncExec(() -> {
				if (shell != null) {
					// Show angle in degrees
					float currentAngle = anPacket72.azimuthAngle;
					// If the angle is below 0 wrap it into the range 0 to 2 pi
					if (currentAngle < 0) {
						currentAngle = (float)(currentAngle + Math.PI * 2);
					}
					// Radians become degrees with three decimals, so -π/2, after wrapping to 3π/2,
					// shows as 270.000.
					textGimbalAngle
					.setText(String.format(Locale.ENGLISH, "%.3f", currentAngle * 180.0f / Math.PI));
				}
			});
		}
	}
	
	/**
	 * Update fields related to the packet
	 * 
	 * @param anPacket199 packet
	 */
	private void update(final ANPacket199 anPacket199) {
		if (shell != null) {
			main.display.asyncExec(() -> {
				// Resolution arrives in radians per pulse and is shown in degrees with six
				// decimals, so 0.001 shows as 0.057296.
				if (shell != null) {
					// display the encoder resolution
					textEncoderResolution.setText(String.format(Locale.ENGLISH, "%.6f", anPacket199.encoderResolution * 180.0f / Math.PI));
					// Set the checkbox to the value received in the packet
					if (btnPermanent != null) { 
						btnPermanent.setSelection(anPacket199.permanent);
					}
					// Enables editing and stops the timer from asking for 199 again.
					setUpToDate(true);
				}
			});
		}
	}
	
	/**
	 * Only the encoder resolution controls follow the flag; the angle entry and its button stay
	 * enabled. The timer is not touched here, because it checks the flag on each run.
	 */
	@Override
	protected void setUpToDate(final boolean upToDate) {
		this.upToDate = upToDate;
		// Enable or disable textbox and save button
		textEncoderResolution.setEnabled(upToDate);
		if (btnPermanent != null) {
			btnPermanent.setEnabled(upToDate);
		}
		btnSaveEncoderResolution.setEnabled(upToDate);
	}

	/**
	 * Create contents of the application window.
	 */
	@Override
	protected void createContents() {
		// Single-column layout stacking the current angle, set angle and encoder resolution
		// groups.
		shell = new Shell(main.shell);
		shell.setText("Gimbal");
		setShellIcon(shell, "/images/an_icon.png");
		final GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(final DisposeEvent disposeEvent) {
				close();
			}
		});

		final Group grpGimbalAngle = new Group(shell, SWT.NONE);
		grpGimbalAngle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpGimbalAngle.setText("Gimbal Angle");
		grpGimbalAngle.setLayout(new GridLayout(2, false));

		textGimbalAngle = new Label(grpGimbalAngle, SWT.NONE);
		textGimbalAngle.setText("0.0");
		textGimbalAngle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		lblDegrees = new Label(grpGimbalAngle, SWT.NONE);
		lblDegrees.setText("Degrees");

		grpSetGimbalAngle = new Group(shell, SWT.NONE);
		grpSetGimbalAngle.setLayout(new GridLayout(2, false));
		grpSetGimbalAngle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		grpSetGimbalAngle.setText("Set Gimbal Angle");

		textSetGimbalAngle = new Text(grpSetGimbalAngle, SWT.BORDER);
		textSetGimbalAngle.setText("0.0");
		textSetGimbalAngle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		lblDegrees_1 = new Label(grpSetGimbalAngle, SWT.NONE);
		lblDegrees_1.setText("Degrees");

		btnSaveGimbalAngle = new Button(grpSetGimbalAngle, SWT.NONE);
		btnSaveGimbalAngle.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSaveGimbalAngle.setText(main.messages.getString("save"));
		btnSaveGimbalAngle.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				final float angle;
				try {
					angle = Float.parseFloat(textSetGimbalAngle.getText());
				} catch (final NumberFormatException exception) {
					showError(shell, "", "Invalid gimbal angle.");
					return;
				}
				// Construct the request packet and send to the device
				final ANPacket packet = new ANPacket(8, 72);
				// Degrees entered are sent as radians, so 90 becomes about 1.5708. Text that is
				// not a number shows an error before anything is sent.
				TypeConversion.floatToBytes(
						packet.data, 0, 
						(float)(angle * Math.PI / 180.0));
				// Bytes 4 to 7 of the 8-byte payload are zero.
				for (int i = 4; i < 8; i++) {
					packet.data[i] = 0;
				}
				// No read-back is started here; the new angle appears through the regular packet
				// 72 requests.
				main.transmitData(ANPacketDecoder.packetEncode(packet));
			}
		});

		grpEncoderResolution = new Group(shell, SWT.NONE);
		grpEncoderResolution.setLayout(new GridLayout(2, false));
		grpEncoderResolution.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		grpEncoderResolution.setText("Encoder Resolution");

		textEncoderResolution = new Text(grpEncoderResolution, SWT.BORDER);
		textEncoderResolution.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		lblDegreespulse = new Label(grpEncoderResolution, SWT.NONE);
		lblDegreespulse.setText("Degrees/Pulse");

		// testing and debugging extra option
		if (Main.debugging) {
			// Exists only when debugging; without it every resolution save is sent with byte 0 set
			// to 1.
			btnPermanent = new Button(grpEncoderResolution, SWT.CHECK);
			btnPermanent.setEnabled(false);
			btnPermanent.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
			btnPermanent.setText("Permanent");
			// select the permanent checkbox by default
			btnPermanent.setSelection(true);
		}

		btnSaveEncoderResolution = new Button(grpEncoderResolution, SWT.NONE);
		btnSaveEncoderResolution.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				final float resolution;
				try {
					resolution = Float.parseFloat(textEncoderResolution.getText());
				} catch (final NumberFormatException exception) {
					showError(shell, "", "Invalid encoder resolution.");
					return;
				}
				// Construct the request packet and send to the device
				final ANPacket packet = new ANPacket(65, 199);
				// Byte 0 is the permanent flag. Bytes 1 to 4 hold the resolution as a float in
				// radians per pulse, so 0.05 degrees goes out as about 0.00087266. Bytes 5 to 64
				// are zero.
				packet.data[0] = (byte)(((btnPermanent != null) && !btnPermanent.getSelection()) ? 0 : 1);
				TypeConversion.floatToBytes(
						packet.data, 1, 
						(float)(resolution * Math.PI / 180.0));
				for (int i = 5; i < 65; i++) {
					packet.data[i] = 0;
				}
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				// Disables the resolution controls and makes the timer request packet 199 until
				// the saved value comes back.
				setUpToDate(false);
			}
		});
		btnSaveEncoderResolution.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSaveEncoderResolution.setText("Save");

		timer = new Runnable() {
			@Override
			public void run() {
				// Request packet 199 while not up to date, and packet 72 always, every 500 ms.
				if (!upToDate) {
					final ANPacket packet = new ANPacket(1, 1);
					packet.data[0] = (byte)199;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
				}
				final ANPacket packet = new ANPacket(1, 1);
				packet.data[0] = (byte)72;
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				main.display.timerExec(PACKET_REQUEST_PERIOD, this);
			}
		};
		// The flag is cleared before the first run, so the immediate run requests 199 as well as
		// 72; the timer then reschedules itself every 500 ms.
		setUpToDate(false);
		timer.run();
	}

	@Override
	public void clear() {
		if (shell != null) {
			main.display.asyncExec(() -> {
				if (shell != null) {
					// Resets the displayed text and marks the resolution stale, so 199 is
					// requested again and its controls stay disabled until it arrives.
					textEncoderResolution.setText("0");
					// The angle label is reset too; the next packet 72 replaces it.
					textGimbalAngle.setText("0");
					setUpToDate(false);
				}
			});
		}
	}

	
}
