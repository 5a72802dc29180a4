/*
 * Shows a vehicle-profile combo and five hidden checkboxes that mirror a device's filter settings,
 * and sends edits back over main.transmitData. On first open, createContents builds the shell and
 * ends with setUpToDate(false), which greys out the controls and starts the timer request loop.
 * update, called with a reply packet, posts to the display thread, copies data bytes 1, 2 and 4–7
 * into the controls, and calls setUpToDate(true) to re-enable them and cancel the loop. Save sends
 * the settings and returns to the not-up-to-date state, so the loop fetches them again.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.IOException;
import java.io.InputStream;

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

/**
 * Registered as a selection listener, so selecting the owning widget runs widgetSelected, which
 * opens or raises this dialog.
 */
public class FilterOptions extends SelectionAdapter {

	@Override
	public void widgetSelected(SelectionEvent e) {
		open();
	}

	private Shell shell = null;
	private Main main;
	private Combo comboVehicle;
	private Button btnInternalGnssEnabled;
	private Button btnMagneticHeadingEnabled;
	private Button btnAtmosphericAltitudeEnabled;
	private Button btnVelocityHeadingEnabled;
	private Button btnReversingDetectionEnabled;
	private Button btnMotionAnalysisEnabled;
	private Button btnAutomaticMagneticCalibration;
	private Button btnSave;
	private Runnable timer;
	/**
	 * Stays null until createContents calls setUpToDate(false); the timer unboxes it, so the timer
	 * must not run before that call.
	 */
	private Boolean upToDate;

	public FilterOptions(Main main) {
		this.main = main;
	}

	/**
	 * The dispose listener sets shell back to null, so the next call after closing builds a fresh
	 * window.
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

	public void update(final ANPacket packet) {
		if(shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					// Rechecked on the display thread because the window may be disposed between
					// posting and running.
					if(shell == null) return;
					
					// Masking makes the byte 0..255, and any index past the 14 items falls back to
					// item 0; for example, byte 0x03 selects item 3, while 0xFF (255) selects item
					// 0.
					if((packet.data[1] & 0xff) < comboVehicle.getItemCount())
						comboVehicle.select((int)(packet.data[1] & 0xff));
					else
						comboVehicle.select(0);
					btnInternalGnssEnabled.setSelection(packet.data[2] != 0x00);
					btnAtmosphericAltitudeEnabled.setSelection(packet.data[4] != 0x00);
					btnVelocityHeadingEnabled.setSelection(packet.data[5] != 0x00);
					btnReversingDetectionEnabled.setSelection(packet.data[6] != 0x00);
					btnMotionAnalysisEnabled.setSelection(packet.data[7] != 0x00);
					
					setUpToDate(true);
				}
			});
		}
	}

	/**
	 * The controls stay disabled while a reply is awaited. False runs the timer at once to send
	 * the first request, and true cancels any scheduled run.
	 */
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;

		comboVehicle.setEnabled(upToDate);
		btnInternalGnssEnabled.setEnabled(upToDate);
		btnAtmosphericAltitudeEnabled.setEnabled(upToDate);
		btnVelocityHeadingEnabled.setEnabled(upToDate);
		btnReversingDetectionEnabled.setEnabled(upToDate);
		btnMotionAnalysisEnabled.setEnabled(upToDate);
		btnSave.setEnabled(upToDate);

		if(!upToDate) {
			timer.run();
		} else {
			main.display.timerExec(-1, timer);
		}
	}

	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("filter_options"));
		final InputStream iconStream = Main.class.getResourceAsStream("/com/nordania/images/an_icon.png");
		final Image icon = new Image(main.display, iconStream);
		// Once the Image is built from the stream, the stream is no longer needed; the icon itself
		// is disposed in the dispose listener.
		try { iconStream.close(); } catch (IOException ex) {}
		shell.setImage(icon);
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		// Cancels the request loop so it cannot keep firing after close, and clears shell so open
		// rebuilds.
		shell.addDisposeListener(new DisposeListener() { public void widgetDisposed(DisposeEvent disposeEvent) {main.display.timerExec(-1, timer); icon.dispose(); shell.dispose(); shell = null;} });

		Label lblVehicleProfile = new Label(shell, SWT.NONE);
		lblVehicleProfile.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblVehicleProfile.setText(main.messages.getString("vehicle_profile") + ":");

		comboVehicle = new Combo(shell, SWT.READ_ONLY);
		comboVehicle.setItems(new String[] {	main.messages.getString("unlimited"),
				main.messages.getString("bicycle"),
				main.messages.getString("car"),
				main.messages.getString("hovercraft"),
				main.messages.getString("submarine"),
				main.messages.getString("3d_underwater_vehicle"),
				main.messages.getString("fixed_wing_plane"),
				main.messages.getString("3d_aircraft"),
				main.messages.getString("human"),
				main.messages.getString("small_boat"),
				main.messages.getString("ship"),
				main.messages.getString("stationary"),
				"Stunt Plane",
				"Race Car"
		});
		comboVehicle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboVehicle.select(0);

		// Empty label fills the left column of the two-column grid so the checkbox lands in the
		// right column.
		new Label(shell, SWT.NONE);
		btnInternalGnssEnabled = new Button(shell, SWT.CHECK);
		GridData gd_btnInternalGnssEnabled;
		btnInternalGnssEnabled.setLayoutData(gd_btnInternalGnssEnabled = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnInternalGnssEnabled.setText(main.messages.getString("internal_gnss_enabled"));

		new Label(shell, SWT.NONE);
		btnAtmosphericAltitudeEnabled = new Button(shell, SWT.CHECK);
		GridData gd_btnAtmosphericAltitudeEnabled;
		btnAtmosphericAltitudeEnabled.setLayoutData(gd_btnAtmosphericAltitudeEnabled = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnAtmosphericAltitudeEnabled.setText(main.messages.getString("atmospheric_altitude_enabled"));

		new Label(shell, SWT.NONE);
		btnVelocityHeadingEnabled = new Button(shell, SWT.CHECK);
		GridData gd_btnVelocityHeadingEnabled;
		btnVelocityHeadingEnabled.setLayoutData(gd_btnVelocityHeadingEnabled = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnVelocityHeadingEnabled.setText(main.messages.getString("velocity_heading_enabled"));

		new Label(shell, SWT.NONE);
		btnReversingDetectionEnabled = new Button(shell, SWT.CHECK);
		GridData gd_btnReversingDetectionEnabled;
		btnReversingDetectionEnabled.setLayoutData(gd_btnReversingDetectionEnabled = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnReversingDetectionEnabled.setText(main.messages.getString("reversing_detection_enabled"));

		new Label(shell, SWT.NONE);
		btnMotionAnalysisEnabled = new Button(shell, SWT.CHECK);
		GridData gd_btnMotionAnalysisEnabled;
		btnMotionAnalysisEnabled.setLayoutData(gd_btnMotionAnalysisEnabled = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnMotionAnalysisEnabled.setText(main.messages.getString("motion_analysis_enabled"));
		
		// Excluding from layout keeps the hidden checkboxes from taking space; their selections
		// are still read by update and Save.
		gd_btnInternalGnssEnabled.exclude = true;
		gd_btnAtmosphericAltitudeEnabled.exclude = true;
		gd_btnMotionAnalysisEnabled.exclude = true;
		gd_btnReversingDetectionEnabled.exclude = true;
		gd_btnVelocityHeadingEnabled.exclude = true;
		
		btnInternalGnssEnabled.setVisible(false);
		btnAtmosphericAltitudeEnabled.setVisible(false);
		btnMotionAnalysisEnabled.setVisible(false);
		btnReversingDetectionEnabled.setVisible(false);
		btnVelocityHeadingEnabled.setVisible(false);

		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.addSelectionListener(new SelectionAdapter() { public void widgetSelected(SelectionEvent e) {try {
			ANPacket packet = new ANPacket(0x11, 186);
			packet.data[0] = 0x01;
			// The combo is read-only and starts at item 0, so the index is 0..13 and fits in a
			// byte.
			packet.data[1] = (byte) comboVehicle.getSelectionIndex();
			if(btnInternalGnssEnabled.getSelection()) packet.data[2] = 0x01; else packet.data[2] = 0x00;
			packet.data[3] = 0x00;
			if(btnAtmosphericAltitudeEnabled.getSelection()) packet.data[4] = 0x01; else packet.data[4] = 0x00;
			if(btnVelocityHeadingEnabled.getSelection()) packet.data[5] = 0x01; else packet.data[5] = 0x00;
			if(btnReversingDetectionEnabled.getSelection()) packet.data[6] = 0x01; else packet.data[6] = 0x00;
			if(btnMotionAnalysisEnabled.getSelection()) packet.data[7] = 0x01; else packet.data[7] = 0x00;
			packet.data[8] = 0x00;
			for(int i=9;i<17;i++) packet.data[i] = 0x00;
			main.transmitData(ANPacketDecoder.packetEncode(packet));
			// If encoding or transmitting throws, this line is skipped, so the controls stay
			// enabled and no re-request starts.
			setUpToDate(false); 
		} catch(Exception e1) {}}});
		btnSave.setText(main.messages.getString("save"));
		
		// Re-requests the filter options every second until a reply arrives
		timer = new Runnable() { public void run() {
			// Guards a run that was already dispatched when setUpToDate(true) cancelled the
			// schedule; only then does it stop rescheduling.
			if(!upToDate) {
				ANPacket packet = new ANPacket(0x01, 0x01);
				packet.data[0] = (byte) 0xba;
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				main.display.timerExec(1000, this);
			}
		}};
		
		// Must follow the timer assignment, because setUpToDate(false) calls timer.run().
		setUpToDate(false);
	}
}
