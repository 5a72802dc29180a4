/*
 * Shows the device's filter settings from packet 186 as a vehicle combo and a column of
 * checkboxes, and sends edited settings back. Replies enter through update(ANPacket), which queues
 * a UI-thread task that copies the packet fields into the widgets and then calls
 * setUpToDate(true). setUpToDate is the single switch for both enabling the controls and running
 * the request timer: false disables everything and sends a one-byte request for 186 every second,
 * true re-enables the controls and cancels the timer. Saving, clear() and redraw(3) all drop back
 * to the out-of-date state, so the window re-reads the device after each change.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket186;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Configuration window for the filter options in packet 186. Edits stay locked until the device
 * has reported its current settings.
 */
public class FilterOptions extends ConfigurationWindow {
	/**
	 * Delay in milliseconds between repeated requests for packet 186 while the settings are out of
	 * date.
	 */
	private static final int PACKET_REQUEST_PERIOD = 1000;
	
	/**
	 * The selected index is the vehicle type number itself, both when filling from a reply and
	 * when saving.
	 */
	private Combo comboVehicle;
	private Label lblInternalGnssEnabled;
	private Button btnInternalGnssEnabled;
	private Label lblMagneticHeadingEnabled;
	private Button btnMagneticHeadingEnabled;
	private Label lblAtmosphericAltitudeEnabled;
	private Button btnAtmosphericAltitudeEnabled;
	private Label lblVelocityHeadingEnabled;
	private Button btnVelocityHeadingEnabled;
	private Label lblReversingDetectionEnabled;
	private Button btnReversingDetectionEnabled;
	private Label lblMotionAnalysisEnabled;
	private Button btnMotionAnalysisEnabled;
	private Label lblAutomaticMagneticCalibration;
	private Button btnAutomaticMagneticCalibration;
	private Label lblDisableDualAntennaHeading;
	private Button btnDisableDualAntennaHeading;
	private Label lblDisableNavigation;
	private Button btnDisableNavigation;
	/**
	 * Null unless Main.debugging was set when createContents ran, so update, setUpToDate and the
	 * save handler each check for null before using it.
	 */
	private Button btnPermanent;
	private Button btnSave;
	
	/**
	 * True once a 186 reply has filled the controls. While false, the controls are disabled and
	 * the timer keeps requesting the packet.
	 */
	private boolean upToDate;
	
	/**
	 * Only main is stored here; the widgets exist only after createContents, which is why every
	 * widget access below is guarded by a shell check.
	 */
	public FilterOptions(Main main) {
		this.main = main;
	}
	
	@Override
	public void update(ANPacket packet) {
		// Only id 186 is handled; any other packet passed here is ignored.
		switch(packet.id) {
		case 186:
			ANPacket186 anPacket186 = new ANPacket186(packet);
			update(anPacket186);
			break;
		}
	}
	
	/**
	 * Widget access is deferred to the UI thread through asyncExec, and nothing is touched if the
	 * shell is null at either the outer or the inner check.
	 */
	private void update(ANPacket186 anPacket186) {
		if (shell != null) {
			main.display.asyncExec(() -> {
				if (shell != null) {
					// A vehicle type beyond the combo's entries falls back to the first entry
					// instead of leaving a stale selection.
					if(anPacket186.vehicleType < comboVehicle.getItemCount()) {
						// With the fifteen entries set in createContents, a vehicle type of 9
						// selects small_boat, while any value of 15 or more takes the else branch
						// and shows index 0.
						comboVehicle.select(anPacket186.vehicleType);
					} else {
						comboVehicle.select(0);
					}
					// Each checkbox takes its boolean directly, and the names do not always match;
					// for example, magnetometersEnabled drives btnMagneticHeadingEnabled. Hidden
					// checkboxes are filled too.
					btnInternalGnssEnabled.setSelection(anPacket186.internalGNSSEnabled);
					btnMagneticHeadingEnabled.setSelection(anPacket186.magnetometersEnabled);
					btnAtmosphericAltitudeEnabled.setSelection(anPacket186.atmosphericAltitudeEnabled);
					btnVelocityHeadingEnabled.setSelection(anPacket186.velocityHeadingEnabled);
					btnReversingDetectionEnabled.setSelection(anPacket186.reversingDetectionEnabled);
					btnMotionAnalysisEnabled.setSelection(anPacket186.motionAnalysisEnabled);
					btnAutomaticMagneticCalibration.setSelection(anPacket186.automaticMagneticCalibrationEnabled);
					btnDisableDualAntennaHeading.setSelection(anPacket186.disableDualAntennaHeading);
					btnDisableNavigation.setSelection(anPacket186.disableNavigation);
					// btnPermanent exists only when Main.debugging is set.
					if(btnPermanent != null) {
						// Mirrors the device's reported permanent flag, replacing the checked
						// default set in createContents.
						btnPermanent.setSelection(anPacket186.permanent);
					}
					// This enables editing and cancels the pending request timer.
					setUpToDate(true);
				}
			});
		}
	}
	
	@Override
	protected void setUpToDate(boolean upToDate) {
		// The field is set before the timer call at the end, because timer.run() reads it to
		// decide whether to send a request and reschedule.
		this.upToDate = upToDate;
		// Every editable control and Save follow the flag, so nothing can be saved while the
		// widgets hold defaults from clear() instead of values reported by the device.
		comboVehicle.setEnabled(upToDate);
		btnInternalGnssEnabled.setEnabled(upToDate);
		btnMagneticHeadingEnabled.setEnabled(upToDate);
		btnAtmosphericAltitudeEnabled.setEnabled(upToDate);
		btnVelocityHeadingEnabled.setEnabled(upToDate);
		btnReversingDetectionEnabled.setEnabled(upToDate);
		btnMotionAnalysisEnabled.setEnabled(upToDate);
		btnAutomaticMagneticCalibration.setEnabled(upToDate);
		btnDisableDualAntennaHeading.setEnabled(upToDate);
		btnDisableNavigation.setEnabled(upToDate);
		btnSave.setEnabled(upToDate);
		if(btnPermanent != null) {
			btnPermanent.setEnabled(upToDate);
		}
		// A negative delay cancels the timer if it is queued. The else branch sends a request at
		// once and starts polling again.
		if(upToDate) {
			main.display.timerExec(-1, timer);
		} else {
			timer.run();
		}
	}

	@Override
	protected void createContents() {
		shell = new Shell(main.shell);
		// The title and all visible texts come from the main.messages bundle, apart from the
		// debug-only Permanent box.
		shell.setText(main.messages.getString("filter_options"));
		setShellIcon(shell, "/images/an_icon.png");
		// Two columns: the first holds the profile label or an empty placeholder label, and the
		// second holds the combo or a checkbox.
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		// Disposing the shell by any route still runs close(), so the window's cleanup happens
		// once whichever way it is closed.
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				FilterOptions.this.close();
			}
		});	
		
		Label lblVehicleProfile = new Label(shell, SWT.NONE);
		lblVehicleProfile.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblVehicleProfile.setText(main.messages.getString("vehicle_profile")+":");
		// READ_ONLY limits the choice to the listed entries, so a saved index always falls within
		// the device numbering that the list mirrors.
		comboVehicle = new Combo(shell, SWT.READ_ONLY);
		comboVehicle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The item order must match the device's vehicle type numbering. The index is selected
		// directly from the packet and sent back unchanged on save.
		comboVehicle.setItems(new String[] {
				main.messages.getString("unlimited"),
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
				main.messages.getString("stunt_plane"),
				main.messages.getString("race_car"),
				main.messages.getString("train")
		});
		// Starting at index 0 means getSelectionIndex on save returns a listed entry rather than
		// -1.
		comboVehicle.select(0);
		
		// These empty labels fill the first grid column. Each gives setControlVisible a label and
		// button pair to hide together.
		lblInternalGnssEnabled = new Label(shell, SWT.NONE);
		// A default GridData gives each placeholder its own layout data for setControlVisible to
		// work with.
		lblInternalGnssEnabled.setLayoutData(new GridData());
		btnInternalGnssEnabled = new Button(shell, SWT.CHECK);
		btnInternalGnssEnabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnInternalGnssEnabled.setText(main.messages.getString("internal_gnss_enabled"));
		
		lblMagneticHeadingEnabled = new Label(shell, SWT.NONE);
		lblMagneticHeadingEnabled.setLayoutData(new GridData());
		btnMagneticHeadingEnabled = new Button(shell, SWT.CHECK);
		btnMagneticHeadingEnabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnMagneticHeadingEnabled.setText(main.messages.getString("magnetic_heading_enabled"));
		
		lblAtmosphericAltitudeEnabled = new Label(shell, SWT.NONE);
		lblAtmosphericAltitudeEnabled.setLayoutData(new GridData());
		btnAtmosphericAltitudeEnabled = new Button(shell, SWT.CHECK);
		btnAtmosphericAltitudeEnabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnAtmosphericAltitudeEnabled.setText(main.messages.getString("atmospheric_altitude_enabled"));
		
		lblVelocityHeadingEnabled = new Label(shell, SWT.NONE);
		lblVelocityHeadingEnabled.setLayoutData(new GridData());
		btnVelocityHeadingEnabled = new Button(shell, SWT.CHECK);
		btnVelocityHeadingEnabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnVelocityHeadingEnabled.setText(main.messages.getString("velocity_heading_enabled"));
		
		lblReversingDetectionEnabled = new Label(shell, SWT.NONE);
		lblReversingDetectionEnabled.setLayoutData(new GridData());
		btnReversingDetectionEnabled = new Button(shell, SWT.CHECK);
		btnReversingDetectionEnabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnReversingDetectionEnabled.setText(main.messages.getString("reversing_detection_enabled"));
		
		lblMotionAnalysisEnabled = new Label(shell, SWT.NONE);
		lblMotionAnalysisEnabled.setLayoutData(new GridData());
		btnMotionAnalysisEnabled = new Button(shell, SWT.CHECK);
		btnMotionAnalysisEnabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnMotionAnalysisEnabled.setText(main.messages.getString("motion_analysis_enabled"));
		
		lblAutomaticMagneticCalibration = new Label(shell, SWT.NONE);
		lblAutomaticMagneticCalibration.setLayoutData(new GridData());
		btnAutomaticMagneticCalibration = new Button(shell, SWT.CHECK);
		btnAutomaticMagneticCalibration.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnAutomaticMagneticCalibration.setText(main.messages.getString("automatic_magnetic_calibration_enabled"));
		
		lblDisableDualAntennaHeading = new Label(shell, SWT.NONE);
		lblDisableDualAntennaHeading.setLayoutData(new GridData());
		btnDisableDualAntennaHeading = new Button(shell, SWT.CHECK);
		btnDisableDualAntennaHeading.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnDisableDualAntennaHeading.setText(main.messages.getString("dual_antenna_heading_disabled"));
		
		lblDisableNavigation = new Label(shell, SWT.NONE);
		lblDisableNavigation.setLayoutData(new GridData());
		btnDisableNavigation = new Button(shell, SWT.CHECK);
		btnDisableNavigation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnDisableNavigation.setText(main.messages.getString("navigation_disabled"));
		
		// In debug builds this box lets a save be non-permanent. It starts checked, so the default
		// matches the non-debug behaviour.
		if(Main.debugging) {
			// Disabled at creation, like the other controls, until the first 186 reply calls
			// setUpToDate(true).
			btnPermanent = new Button(shell, SWT.CHECK);
			btnPermanent.setEnabled(false);
			// Spans both columns so it sits centred on its own row above Save.
			btnPermanent.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
			btnPermanent.setText("Permanent");
			btnPermanent.setSelection(true);
		}
		
		// Save also spans both columns and is disabled by setUpToDate(false) at the end of
		// createContents.
		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					// The packet is built from the current widget state alone; no field is carried
					// over from the last reply, so hidden checkboxes are sent with whatever value
					// they hold.
					ANPacket186 packet = new ANPacket186();
					// Without the checkbox, every save is sent as permanent.
					packet.permanent = btnPermanent == null || btnPermanent.getSelection();
					// The combo index is sent unchanged as the vehicle type, relying on the item
					// order matching the device numbering.
					packet.vehicleType = comboVehicle.getSelectionIndex();
					packet.internalGNSSEnabled = btnInternalGnssEnabled.getSelection();
					packet.magnetometersEnabled = btnMagneticHeadingEnabled.getSelection();
					packet.atmosphericAltitudeEnabled = btnAtmosphericAltitudeEnabled.getSelection();
					packet.velocityHeadingEnabled = btnVelocityHeadingEnabled.getSelection();
					packet.reversingDetectionEnabled = btnReversingDetectionEnabled.getSelection();
					packet.motionAnalysisEnabled = btnMotionAnalysisEnabled.getSelection();
					packet.automaticMagneticCalibrationEnabled = btnAutomaticMagneticCalibration.getSelection();
					packet.disableDualAntennaHeading = btnDisableDualAntennaHeading.getSelection();
					packet.disableNavigation = btnDisableNavigation.getSelection();
					// Any exception from building, encoding or transmitting skips
					// setUpToDate(false) below, so the controls stay enabled with the user's
					// edits.
					main.transmitData(ANPacketDecoder.packetEncode(packet.toANPacket()));
					// After sending, the controls are locked and the settings polled until the
					// device reports them back. This shows whether the change took effect.
					setUpToDate(false);
				} catch(Exception exception) {
					// The error text is the exception's string form, shown under the localised
					// save title.
					showError(shell, main.messages.getString("save"), String.valueOf(exception));
				}
			}
		});
		btnSave.setText(main.messages.getString("save"));
		
		// This timer reschedules itself only while the settings are out of date, so the first 186
		// reply stops it.
		timer = new Runnable() {
			@Override
			public void run() {
				// Once upToDate is true, the run neither sends nor reschedules, which ends the
				// polling chain.
				if(!upToDate) {
					ANPacket packet = new ANPacket(1, 1);
					// The single data byte is the id of the packet being requested.
					packet.data[0] = (byte)186;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					// Rescheduling happens only inside the out-of-date branch, one period after
					// each request.
					main.display.timerExec(PACKET_REQUEST_PERIOD, this);
				}
			}
		};
		// The order matters here. setUpToDate(false) calls timer.run(), so the timer must be
		// assigned first. It starts the first request and disables the controls.
		updateVisibility();
		setUpToDate(false);
	}
	
	/**
	 * Hides the options the connected device does not support, then repacks the shell to the
	 * remaining rows.
	 */
	private void updateVisibility() {
		// Each option's visibility comes from a capability check on main.deviceInformation, and
		// the placeholder label is hidden with its checkbox so the rows stay aligned.
		setControlVisible(btnInternalGnssEnabled, lblInternalGnssEnabled, main.deviceInformation.hasInternalGNSSFilter());
		setControlVisible(btnMagneticHeadingEnabled, lblMagneticHeadingEnabled, main.deviceInformation.hasMagneticHeadingFilter());
		setControlVisible(btnAtmosphericAltitudeEnabled, lblAtmosphericAltitudeEnabled, main.deviceInformation.hasAtmosphericAltitudeFilter());
		setControlVisible(btnVelocityHeadingEnabled, lblVelocityHeadingEnabled, main.deviceInformation.hasVelocityHeadingFilter());
		setControlVisible(btnReversingDetectionEnabled, lblReversingDetectionEnabled, main.deviceInformation.hasReversingDetectionFilter());
		setControlVisible(btnMotionAnalysisEnabled, lblMotionAnalysisEnabled, main.deviceInformation.hasMotionAnalysisFilter());
		setControlVisible(btnAutomaticMagneticCalibration, lblAutomaticMagneticCalibration, main.deviceInformation.hasAutomaticMagneticCalibrationFilter());
		setControlVisible(btnDisableDualAntennaHeading, lblDisableDualAntennaHeading, main.deviceInformation.hasDualAntennaHeadingFilter());
		setControlVisible(btnDisableNavigation, lblDisableNavigation, main.deviceInformation.hasDisableNavigationFilter());
		// Repacking once after all the visibility changes resizes the shell to the rows that
		// remain.
		repack();
	}
	
	@Override
	public void clear() {
		if(shell != null) {
			main.display.asyncExec(() -> {
				if (shell != null) {
					// Restores the creation defaults: index 0 and every option unchecked.
					// btnPermanent keeps its current state.
					comboVehicle.select(0);
					btnInternalGnssEnabled.setSelection(false);
					btnMagneticHeadingEnabled.setSelection(false);
					btnAtmosphericAltitudeEnabled.setSelection(false);
					btnVelocityHeadingEnabled.setSelection(false);
					btnReversingDetectionEnabled.setSelection(false);
					btnMotionAnalysisEnabled.setSelection(false);
					btnAutomaticMagneticCalibration.setSelection(false);
					btnDisableDualAntennaHeading.setSelection(false);
					btnDisableNavigation.setSelection(false);
					// Locking and re-requesting afterwards prevents these placeholder values from
					// being saved and refills them once the device replies.
					setUpToDate(false);
				}
			});
		}
	}

	@Override
	public void redraw(int packetId) {
		// Only packet id 3 triggers this. Visibility is rebuilt from main.deviceInformation, and
		// the settings are requested again.
		if(shell != null && packetId == 3) {
			// Deferred to the UI thread because updateVisibility changes widgets and repacks the
			// shell.
			main.display.asyncExec(() -> {
				if (shell != null) {
					updateVisibility();
					setUpToDate(false);
				}
			});
		}
	}
}
