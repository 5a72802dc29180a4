/*
 * Drives an SWT configuration window for magnetometer calibration: it polls the connected device
 * for status and calibration packets, shows what comes back, and sends calibration commands built
 * from button clicks and edited values. A self-rescheduling timer asks for packets 90 and 191 on
 * every tick, packet 189 only while the shown values are stale, and packet 50 until the filter
 * reports it is initialised. Each incoming packet is decoded in `update(ANPacket)`, and the
 * matching overload posts the widget changes to the display thread with `asyncExec`. The flags
 * `upToDate` and `updateDisabled` are shared by the handlers, the timer and `setUpToDate`, and
 * together they decide whether the hard and soft iron fields can be edited. `createContents` must
 * run before any handler touches a widget; it builds the layout and starts the timer.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket0;
import com.nordania.anPackets.ANPacket189;
import com.nordania.anPackets.ANPacket191;
import com.nordania.anPackets.ANPacket50;
import com.nordania.anPackets.ANPacket90;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
* Main magnetic calibration window
*/
public class MagneticCalibration extends ConfigurationWindow {

	/**
	 * Delay in milliseconds between timer ticks; each tick sends its packet requests and then
	 * schedules the next tick with this delay.
	 */
	private static final int PACKET_REQUEST_PERIOD = 200; // 200 ms

	/**
	 * Command codes written into `data[0]` of the one-byte packet 190 that the buttons send.
	 */
	private static final int ACTION_CANCEL_CALIBRATION = 0;
	private static final int ACTION_STABILISE_HEADING = 1;
	private static final int ACTION_START_2D_CALIBRATION = 2;
	private static final int ACTION_START_3D_CALIBRATION = 3;
	private static final int ACTION_RESET_CALIBRATION = 4;
	private static final int ACTION_REINITIALIZE = 5;
	private static final int ACTION_RESET_AUTOMATIC_CALIBRATION = 6;

	/**
	 * A movement hint is shown once the automatic calibration convergence has stayed within
	 * `MOVEMENT_SUGGESTION_THRESHOLD` of one value for longer than this many milliseconds.
	 */
	private static final int MOVEMENT_SUGGESTION_TIMEOUT_MS = 10000; //10 seconds
	private static final float MOVEMENT_SUGGESTION_THRESHOLD = 0.2f; //0.2 percent 

	/**
	 * Ordered stages of the automatic estimate, compared numerically in `checkForUpdate`; a drop
	 * to a lower number marks the manual values stale.
	 */
	private static final int ESTIMATION_LEVEL_NO_ESTIMATE = 0;
	private static final int ESTIMATION_LEVEL_INITIAL_ESTIMATE = 1;
	private static final int ESTIMATION_LEVEL_INITIAL_FINE = 2;

	/**
	 * Has the same value as `ESTIMATION_LEVEL_INITIAL_FINE`, so `checkForUpdate` sees no change
	 * when the level moves between those two states.
	 */
	private static final int ESTIMATION_LEVEL_COARSE = 2;
	private static final int ESTIMATION_LEVEL_COARSE_UPDATE = 3;
	private static final int ESTIMATION_LEVEL_FINE_UPDATE = 4;

	// Movement suggestions
	private float moveStringConvergence = 0;
	/**
	 * Last convergence value that moved by more than the threshold, and the wall-clock time it was
	 * recorded; only `writeMovementString` uses them.
	 */
	private long moveStringTime = 0;

	/**
	 * Level from the previous packet 90, kept so `checkForUpdate` can detect a restart of the
	 * estimate.
	 */
	private int previousEstimationLevel = ESTIMATION_LEVEL_NO_ESTIMATE;

	// Auto calibration
	private Group grpAutoCalibrationStatus;
	private ProgressBar autoProgressBar;

	// Manual calibration
	private ProgressBar progressBar;
	/**
	 * Colour and enabled state are set from packet 90 and from `setUpToDate`.
	 */
	private StatusIcon icAutoMagCalStatus;
	private Text textHardIronX;
	private Text textHardIronY;
	private Text textHardIronZ;
	private Text textSoftIronXX;
	private Text textSoftIronYX;
	private Text textSoftIronZX;
	private Text textSoftIronXY;
	private Text textSoftIronYY;
	private Text textSoftIronZY;
	private Text textSoftIronXZ;
	private Text textSoftIronYZ;
	private Text textSoftIronZZ;
	private Button btnAutoAdvanced;
	/**
	 * Only created when `Main.debugging` is set; every use is guarded by the same flag.
	 */
	private Button btnAutoReset;
	/**
	 * Only created in debugging builds, so the code checks it for null wherever it is used; when
	 * it is absent, Save sends the permanent flag as 1.
	 */
	private Button btnPermanent;
	private Button btnSave;
	/**
	 * True once packet 189 values have been shown; while it is false (and updates are not
	 * disabled) the timer keeps requesting packet 189.
	 */
	private boolean upToDate;
	/**
	 * True while packet 191 reports a 2D or 3D calibration in progress; it locks the value fields
	 * and stops the 189 requests.
	 */
	private boolean updateDisabled = false;
	/**
	 * Packet 50 is requested while this is true; it is cleared after a packet 50 arrives while the
	 * INS filter is initialised.
	 */
	private boolean updateWMMValues = true;
	private Group grpWorldMagneticModel;
	private Label txtAutoStatus;
	private Label txtStatus;
	/**
	 * Only created when `Main.debugging` is set, and only written to under the same check.
	 */
	private Label lblAutoPercentage;
	private Label txtError;
	private Label lblX_1;
	private Label lblY_1;
	private Label lblZ_1;
	private Label textWMMX;
	private Label textWMMY;
	private Label textWMMZ;
	private Label lblMg;
	private Label lblMg_1;
	private Label lblMg_2;
	private Label lblDeclination;
	private Label lblInclination;
	private Label textWMMDeclination;
	private Label textWMMInclination;
	private Label lblDegrees;
	private Label lblDegrees_1;

	/**
	 * Read by the timer runnable to decide whether to keep rescheduling itself, and written from
	 * the dispose listener and the acknowledge handler, hence `volatile`.
	 */
	private volatile boolean isTimerRunning;

	// Child window
	protected AdvancedAutomaticMagneticCalibration advancedAutoMagneticCalibration;

	/**
	 * Only stores the owner; the widgets and the timer do not exist until `createContents` runs.
	 */
	public MagneticCalibration (Main main) {
		this.main = main;
	}

	@Override
	public void update (ANPacket packet) {
		// Wraps the raw packet in its typed class by id and hands it to the matching overload;
		// packets with any other id are ignored here.
		switch (packet.id) {
			case 0:
				ANPacket0 anPacket0 = new ANPacket0(packet);
				update(anPacket0);
				break;
			case 50:
				ANPacket50 anPacket50 = new ANPacket50(packet);
				update(anPacket50);
				break;
			case 90:
				ANPacket90 anPacket90 = new ANPacket90(packet);
				// The child window, when open, receives the undecoded packet so that it can do its
				// own decoding.
				update(anPacket90);
				// send to child window for further processing
				if (advancedAutoMagneticCalibration != null)
					advancedAutoMagneticCalibration.update(packet);
				break;
			case 189:
				ANPacket189 anPacket189 = new ANPacket189(packet);
				update(anPacket189);
				break;
			case 191:
				ANPacket191 anPacket191 = new ANPacket191(packet);
				update(anPacket191);
				break;
		}
	}

	/**
	 * Reacts to acknowledgements of the calibration command packet 190: a result of 5 stops
	 * polling and shows the not-ready message, and any other result restarts polling if it had
	 * stopped.
	 */
	private void update (ANPacket0 anPacket0) {
		if (shell != null && main != null) {
			if (anPacket0.packetIdBeingAcknowledged == 190) {
				// Magnetic calibration command
				main.display.asyncExec(() -> {
					if (shell != null) {
						// system not ready
						if (anPacket0.acknowledgeResult == 5) {
							if (isTimerRunning) {
								// In SWT, a negative delay cancels the pending `timerExec` for
								// this runnable, so no further ticks run until polling is
								// restarted.
								main.display.timerExec(-1, timer);
								isTimerRunning = false;
							}
							txtStatus.setText(main.messages.getString("calibration_system_not_ready"));
						} else if (!isTimerRunning) {
							isTimerRunning = true;
							timer.run();
						}
					}
				});
			}
		}
	}

	/**
	 * Shows the local field vector and derives declination and inclination from it; the shell is
	 * checked again inside the runnable because it runs later on the display thread.
	 */
	private void update (ANPacket50 anPacket50) {
		if (shell != null) {
			main.display.asyncExec(() -> {
				if (shell != null) {
					// Update fields
					textWMMX.setText(String.format("%.3f", anPacket50.localMagneticField[0]));
					textWMMY.setText(String.format("%.3f", anPacket50.localMagneticField[1]));
					textWMMZ.setText(String.format("%.3f", anPacket50.localMagneticField[2]));
					// Declination is the angle of the horizontal component, `atan2(Y, X)` in
					// degrees; for example X = 1 and Y = 1 give 45.000.
					textWMMDeclination.setText(String.format("%.3f", (java.lang.Math.atan2(anPacket50.localMagneticField[1], anPacket50.localMagneticField[0])) * 180 / Math.PI));	
					// Inclination is the angle of Z above the horizontal magnitude; for example X
					// = 3, Y = 4 and Z = 5 give hypot 5 and `atan2(5, 5)`, which is 45.000
					// degrees.
					textWMMInclination.setText(String.format("%.3f", (java.lang.Math.atan2(anPacket50.localMagneticField[2], Math.hypot(anPacket50.localMagneticField[0], anPacket50.localMagneticField[1]))) * 180 / Math.PI));	
					// If the filter has been initialised, we will end the update loop
					if (main.anPacket20.status.insFilterInitialised)
						updateWMMValues = false;
				}
			});
		}
	}

	/**
	 * Method for ANPacket90 update
	*/
	private void update (ANPacket90 anPacket90) {
		// Turns packet 90 into the automatic calibration status line, icon colour, progress and
		// button state, and then passes the derived estimation level to `checkForUpdate`.
		if (shell != null) {
			main.display.asyncExec(() -> {
				// Stays at no-estimate unless a branch below sets it, which includes any method
				// value other than 0x00 or 0x02; for such values the status text and buttons are
				// left unchanged.
				int estimationLevel = ESTIMATION_LEVEL_NO_ESTIMATE;
				if (shell != null) {

					// Check for movement suggestion
					boolean appendMoveStr = writeMovementString(anPacket90.convergence);

					// Progress
					autoProgressBar.setSelection((int) anPacket90.convergence);
					// The percentage label exists only in debugging builds; the progress bar above
					// receives the convergence truncated to an int.
					if (Main.debugging)
						lblAutoPercentage.setText(String.format("%.2f%%", anPacket90.convergence));

					// formulate status string
					if (anPacket90.method == 0x00)
					{
						// disabled state
						estimationLevel  = ESTIMATION_LEVEL_NO_ESTIMATE;
						txtAutoStatus.setText(main.messages.getString("automatic_magnetic_calibration_disabled"));
						icAutoMagCalStatus.setColour(1);
						// Advanced (and, in debug builds, Reset) are disabled while automatic
						// calibration is disabled.
						automaticMagneticCalibrationButtonSetEnable(false);
					} else if (anPacket90.method == 0x02)
					{
						// Enable buttons
						automaticMagneticCalibrationButtonSetEnable(true);

						// Built up in the branches below; the last condition that matches decides
						// the final text.
						String autoStatus = "";

						// not running state - check reason for not running
						if (!anPacket90.ready) {
							// Not-ready state: the colour is first set to 4, and the blocking
							// conditions below may change it to 1.
							icAutoMagCalStatus.setColour(4);
							// Not ready
							if (anPacket90.coarseCompleted) {
								// initial estimate completed
								estimationLevel  = ESTIMATION_LEVEL_INITIAL_FINE;
								autoStatus = main.messages.getString("automatic_magnetic_calibration_running_fine");
							}
							else {
								// No initial estimate completed
								estimationLevel  = ESTIMATION_LEVEL_INITIAL_ESTIMATE;
								autoStatus = main.messages.getString("automatic_magnetic_calibration_running_coarse");
							}

							// Append if movement required
							if (appendMoveStr)
								autoStatus += " - " + main.messages.getString("automatic_magnetic_calibration_movement_required");

							// The following conditions may prevent automatic calibration from running
							if (anPacket90.awaitingFilters) {
								// Each blocking flag replaces the whole text, which drops any
								// movement suffix. The checks run in order, so with several flags
								// set the manual-calibration message, checked last, is the one
								// shown.
								estimationLevel  = ESTIMATION_LEVEL_NO_ESTIMATE;
								icAutoMagCalStatus.setColour(1);
								autoStatus = main.messages.getString("automatic_magnetic_calibration_awaiting_filters");
							}
							if (anPacket90.invalidVehicleType) {
								estimationLevel  = ESTIMATION_LEVEL_NO_ESTIMATE;
								icAutoMagCalStatus.setColour(1);
								autoStatus = main.messages.getString("automatic_magnetic_calibration_invalid_vehicle_type");
							}
							if (anPacket90.magneticHeadingDisabled) {
								estimationLevel  = ESTIMATION_LEVEL_NO_ESTIMATE;
								icAutoMagCalStatus.setColour(1);
								autoStatus = main.messages.getString("automatic_magnetic_calibration_magnetic_heading_disabled");
							}
							if (anPacket90.manualCalibrationInProgress) {
								estimationLevel  = ESTIMATION_LEVEL_NO_ESTIMATE;
								icAutoMagCalStatus.setColour(1);
								autoStatus = main.messages.getString("automatic_magnetic_calibration_manual_calibration_in_progress");
							}
						} else {
							// ready
							icAutoMagCalStatus.setColour(2);
							// Check state
							if (!anPacket90.coarseCompleted) {
								// Ready, but the coarse stage is not complete: level 2, raised to
								// 3 once convergence reaches 90, so 89.9 gives 2 and 90.0 gives 3.
								estimationLevel  = ESTIMATION_LEVEL_COARSE;
								autoStatus = main.messages.getString("automatic_magnetic_calibration_ready") + " | " + main.messages.getString("automatic_magnetic_calibration_updating_coarse");
								if (anPacket90.convergence >= 90f)
									estimationLevel  = ESTIMATION_LEVEL_COARSE_UPDATE;
							} else {
								// Ready with coarse completed is the highest level, 4; a later
								// drop from it to any lower level makes `checkForUpdate` refresh
								// the manual values.
								estimationLevel  = ESTIMATION_LEVEL_FINE_UPDATE;
								autoStatus = main.messages.getString("automatic_magnetic_calibration_updating_fine");
							}
						}
						// Only written in the 0x02 branch; the disabled branch sets its own text
						// above.
						txtAutoStatus.setText(autoStatus);
					}

					icAutoMagCalStatus.setState(true);
					// Runs for every packet 90 handled while the shell exists, including the
					// disabled case, which reports level 0.
					checkForUpdate(estimationLevel);
				}
			});
		}
	}

	/**
	 * Method for ANPacket189 update
	*/
	private void update (ANPacket189 anPacket189) {
		// Fills the 3-vector and 3x3 matrix fields from packet 189; `softIron[row][col]` goes to
		// the field named with row letter then column letter, for example `[1][0]` to
		// `textSoftIronYX`.
		if (shell != null) {
			main.display.asyncExec(() -> {
				if (shell != null) {
					// Update values
					textHardIronX.setText(String.format("%.3f", anPacket189.hardIron[0]));
					textHardIronY.setText(String.format("%.3f", anPacket189.hardIron[1]));
					textHardIronZ.setText(String.format("%.3f", anPacket189.hardIron[2]));
					textSoftIronXX.setText(String.format("%.3f", anPacket189.softIron[0][0]));
					textSoftIronXY.setText(String.format("%.3f", anPacket189.softIron[0][1]));
					textSoftIronXZ.setText(String.format("%.3f", anPacket189.softIron[0][2]));
					textSoftIronYX.setText(String.format("%.3f", anPacket189.softIron[1][0]));
					textSoftIronYY.setText(String.format("%.3f", anPacket189.softIron[1][1]));
					textSoftIronYZ.setText(String.format("%.3f", anPacket189.softIron[1][2]));
					textSoftIronZX.setText(String.format("%.3f", anPacket189.softIron[2][0]));
					textSoftIronZY.setText(String.format("%.3f", anPacket189.softIron[2][1]));
					textSoftIronZZ.setText(String.format("%.3f", anPacket189.softIron[2][2]));

					// Update permanent check box
					if (btnPermanent != null)
						btnPermanent.setSelection(anPacket189.permanent);

					// During a 2D or 3D calibration the packet's values are shown but not marked
					// up to date, so the fields stay locked.
					if (!updateDisabled)
						setUpToDate(true);
				}
			});
		}
	}

	/**
	 * Method for ANPacket191 update
	*/
	private void update (ANPacket191 anPacket191) {
		if (shell != null) {
			main.display.asyncExec(() -> {
				if (shell != null) {
					// Maps the status code to a message key; codes 11 and any code above 12 fall
					// to the default system error message.
					switch (anPacket191.magnetic_calibration_status) {
						case 0:
							txtStatus.setText(main.messages.getString("calibration_not_completed"));
						break;
						case 1:
							txtStatus.setText(main.messages.getString("2d_calibration_completed"));
						break;
						case 2:
							txtStatus.setText(main.messages.getString("3d_calibration_completed"));
						break;
						case 3:
							txtStatus.setText(main.messages.getString("user_calibration_completed"));
						break;
						case 4:
							txtStatus.setText(main.messages.getString("stabilising_in_progress"));
						break;
						case 5:
							txtStatus.setText(main.messages.getString("2d_calibration_in_progress"));
						break;
						case 6:
							txtStatus.setText(main.messages.getString("3d_calibration_in_progress"));
						break;
						case 7:
							txtStatus.setText(main.messages.getString("excessive_roll_error"));
						break;
						case 8:
							txtStatus.setText(main.messages.getString("excessive_pitch_error"));
						break;
						case 9:
							txtStatus.setText(main.messages.getString("sensor_overrange_error"));
						break;
						case 10:
							txtStatus.setText(main.messages.getString("time_out_error"));
						break;
						case 12:
							txtStatus.setText(main.messages.getString("interference_error"));
						break;
						default:
							txtStatus.setText(main.messages.getString("system_error"));
						break;
					}

					// 2D or 3D calibration in progress
					if (anPacket191.magnetic_calibration_status == 5 || anPacket191.magnetic_calibration_status == 6) {
						// On entering a 2D or 3D calibration, the fields are locked and marked
						// stale once; later packets with the same status skip this because
						// `updateDisabled` is already set.
						if (!updateDisabled) {
							updateDisabled = true;
							setUpToDate(false);
						}
					} else {
						// Leaving the in-progress states only clears the lock. Because `upToDate`
						// is still false, the next timer tick requests packet 189, and its arrival
						// calls `setUpToDate(true)`, which re-enables the fields.
						updateDisabled = false;
					}

					// Set progress
					progressBar.setSelection(anPacket191.magneticCalibrationProgress);
					// set error
					txtError.setText(anPacket191.localMagneticError + " %");
				}
			});
		}
	}

	/**
	 * Records whether the shown values match the device and enables the widgets to match. The
	 * value fields and Save are enabled only when the values are up to date and no calibration is
	 * running; the status icon and Permanent box follow `upToDate` alone.
	 */
	@Override
	protected void setUpToDate(boolean upToDate) {
		this.upToDate = upToDate;
		icAutoMagCalStatus.setEnabled(upToDate);
		// The non-short-circuit `&` on booleans gives the same result as `&&` here, since both
		// sides are plain field reads.
		textHardIronX.setEnabled(upToDate & !updateDisabled);
		textHardIronY.setEnabled(upToDate & !updateDisabled);
		textHardIronZ.setEnabled(upToDate & !updateDisabled);
		textSoftIronXX.setEnabled(upToDate & !updateDisabled);
		textSoftIronYX.setEnabled(upToDate & !updateDisabled);
		textSoftIronZX.setEnabled(upToDate & !updateDisabled);
		textSoftIronXY.setEnabled(upToDate & !updateDisabled);
		textSoftIronYY.setEnabled(upToDate & !updateDisabled);
		textSoftIronZY.setEnabled(upToDate & !updateDisabled);
		textSoftIronXZ.setEnabled(upToDate & !updateDisabled);
		textSoftIronYZ.setEnabled(upToDate & !updateDisabled);
		textSoftIronZZ.setEnabled(upToDate & !updateDisabled);
		if (btnPermanent != null)
			btnPermanent.setEnabled(upToDate);
		btnSave.setEnabled(upToDate & !updateDisabled);
	}

	/**
	 * Create contents of the Magnetic Calibration window.
	 */
	@Override
	protected void createContents() {
		// Builds the four groups inside a child shell of the main window, then defines the polling
		// timer and starts it. `setUpToDate(false)` comes before the first tick, so that tick also
		// requests packet 189.
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("magnetic_calibration"));
		setShellIcon(shell, "/images/an_icon.png");
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.horizontalSpacing = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		shell.setLayout(gl_shell);

		// Clearing the flag makes the next scheduled tick return without rescheduling, which ends
		// polling; the child window is closed and dropped before this window's own `close`.
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				// stop the packet request timer on close of window
				isTimerRunning = false;
				if (advancedAutoMagneticCalibration != null) {
					advancedAutoMagneticCalibration.close();
					advancedAutoMagneticCalibration = null;
				}
				close();
			}
		});

		// Four-column grid: status label, icon, and status text spanning two columns make the
		// first row.
		grpAutoCalibrationStatus = new Group(shell, SWT.NONE);
		GridLayout gl_grpAutoCalibrationStatus = new GridLayout(4, false);
		gl_grpAutoCalibrationStatus.marginBottom = 5;
		gl_grpAutoCalibrationStatus.marginTop = 5;
		gl_grpAutoCalibrationStatus.marginRight = 5;
		gl_grpAutoCalibrationStatus.marginLeft = 5;
		grpAutoCalibrationStatus.setLayout(gl_grpAutoCalibrationStatus);
		GridData gd_AutoCalibrationStatus = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_AutoCalibrationStatus.widthHint = 400;
		grpAutoCalibrationStatus.setLayoutData(gd_AutoCalibrationStatus);
		grpAutoCalibrationStatus.setText(main.messages.getString("automatic_calibration_status"));

		Label lblAutoStatus = new Label(grpAutoCalibrationStatus, SWT.NONE);
		lblAutoStatus.setText(main.messages.getString("status") + ":");
		lblAutoStatus.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true, 1, 1));

		icAutoMagCalStatus = new StatusIcon(grpAutoCalibrationStatus, SWT.NONE);
		icAutoMagCalStatus.setColour(1);
		icAutoMagCalStatus.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));

		txtAutoStatus = new Label(grpAutoCalibrationStatus, SWT.NONE);
		txtAutoStatus.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		Label lblAutoProgress = new Label(grpAutoCalibrationStatus, SWT.NONE);
		lblAutoProgress.setText(main.messages.getString("progress") + ":");
		// Spans two columns and two rows. In debug builds the percentage label and progress bar
		// share the right-hand two rows; otherwise the bar spans both rows itself.
		lblAutoProgress.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 2, 2));

		if (Main.debugging) {
			// Text field for automatic calibration percentage
			lblAutoPercentage = new Label(grpAutoCalibrationStatus, SWT.NONE);
			lblAutoPercentage.setText("0%");
			GridData gd_LblAutoPercentage = new GridData(SWT.CENTER, SWT.BOTTOM, true, true, 2, 1);
			gd_LblAutoPercentage.widthHint = 50;
			lblAutoPercentage.setLayoutData(gd_LblAutoPercentage);
		}

		autoProgressBar = new ProgressBar(grpAutoCalibrationStatus, SWT.NONE);
		GridData gd_AutoProgressBar = new GridData(SWT.FILL, SWT.TOP, true, true, 2, Main.debugging ? 1 : 2);
		autoProgressBar.setLayoutData(gd_AutoProgressBar);
		
		btnAutoAdvanced = new Button(grpAutoCalibrationStatus, SWT.NONE);
		btnAutoAdvanced.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Created on the first click and reused afterwards, so repeated clicks reopen the
				// same child instance.
				if (advancedAutoMagneticCalibration == null)
					advancedAutoMagneticCalibration = new AdvancedAutomaticMagneticCalibration(main);
				advancedAutoMagneticCalibration.open();
			}
		});
		btnAutoAdvanced.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 4, 1));
		btnAutoAdvanced.setText(main.messages.getString("advanced"));

		if (Main.debugging) {
			btnAutoReset = new Button(grpAutoCalibrationStatus, SWT.NONE);
			btnAutoReset.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Reset automatic calibration
					ANPacket packet = new ANPacket(1, 190);
					// Only present in debugging builds; it sends the automatic-calibration reset
					// code as a one-byte packet 190.
					packet.data[0] = ACTION_RESET_AUTOMATIC_CALIBRATION;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
				}
			});
			btnAutoReset.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 4, 1));
			btnAutoReset.setText(main.messages.getString("reset"));
		}

		// disable the automatic calibration buttons on window open
		automaticMagneticCalibrationButtonSetEnable(false);

		Group grpCalibrationProcess = new Group(shell, SWT.NONE);
		GridLayout gl_grpCalibrationProcess = new GridLayout(2, false);
		gl_grpCalibrationProcess.marginBottom = 5;
		gl_grpCalibrationProcess.marginTop = 5;
		gl_grpCalibrationProcess.marginRight = 5;
		gl_grpCalibrationProcess.marginLeft = 5;
		grpCalibrationProcess.setLayout(gl_grpCalibrationProcess);
		grpCalibrationProcess.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpCalibrationProcess.setText(main.messages.getString("calibration_process"));

		Label lblStatus = new Label(grpCalibrationProcess, SWT.NONE);
		lblStatus.setText(main.messages.getString("status") + ":");

		txtStatus = new Label(grpCalibrationProcess, SWT.NONE);
		txtStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblProgress = new Label(grpCalibrationProcess, SWT.NONE);
		lblProgress.setText(main.messages.getString("progress") + ":");

		progressBar = new ProgressBar(grpCalibrationProcess, SWT.NONE);
		GridData gd_progressBar = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_progressBar.heightHint = 20;
		progressBar.setLayoutData(gd_progressBar);

		Label lblError = new Label(grpCalibrationProcess, SWT.NONE);
		lblError.setText(main.messages.getString("error") + ":");

		txtError = new Label(grpCalibrationProcess, SWT.NONE);
		txtError.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		Composite composite = new Composite(grpCalibrationProcess, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));

		Button btnStart2dCalibration = new Button(composite, SWT.NONE);
		btnStart2dCalibration.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Start 2D calibration
				ANPacket packet = new ANPacket(1,190);
				// Each command button builds a one-byte packet 190 whose single data byte is the
				// action code; the result arrives later as an acknowledgement handled by
				// `update(ANPacket0)`.
				packet.data[0] = ACTION_START_2D_CALIBRATION;
				main.transmitData(ANPacketDecoder.packetEncode(packet));
			}
		});
		btnStart2dCalibration.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		btnStart2dCalibration.setText(main.messages.getString("start_2d_calibration"));

		Button btnStart3dCalibration = new Button(composite, SWT.NONE);
		btnStart3dCalibration.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Start 3D calibration
				ANPacket packet = new ANPacket(1,190);
				packet.data[0] = ACTION_START_3D_CALIBRATION;
				main.transmitData(ANPacketDecoder.packetEncode(packet));
			}
		});
		btnStart3dCalibration.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		btnStart3dCalibration.setText(main.messages.getString("start_3d_calibration"));
		
		Button btnCancel = new Button(composite, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Cancel Calibration
				ANPacket packet = new ANPacket(1,190);
				packet.data[0] = ACTION_CANCEL_CALIBRATION;
				main.transmitData(ANPacketDecoder.packetEncode(packet));
			}
		});
		btnCancel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnCancel.setText(main.messages.getString("cancel"));

		Button btnReset = new Button(composite, SWT.NONE);
		btnReset.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reset calibration
				ANPacket packet = new ANPacket(1,190);
				packet.data[0] = ACTION_RESET_CALIBRATION;
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				// Assigns the field directly instead of calling `setUpToDate`, so widget
				// enablement is unchanged, but the next tick requests packet 189 again.
				upToDate = false;
			}
		});
		btnReset.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnReset.setText(main.messages.getString("reset"));
		
		Group grpCalibrationValues = new Group(shell, SWT.NONE);
		// Six columns: axis label, hard iron field, an empty spacer cell, then the three soft iron
		// columns; the header row fills them as 2 + 1 + 3.
		GridLayout gl_grpCalibrationValues = new GridLayout(6, false);
		gl_grpCalibrationValues.marginRight = 5;
		gl_grpCalibrationValues.marginTop = 5;
		gl_grpCalibrationValues.marginLeft = 5;
		gl_grpCalibrationValues.marginBottom = 5;
		grpCalibrationValues.setLayout(gl_grpCalibrationValues);
		grpCalibrationValues.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpCalibrationValues.setText(main.messages.getString("calibration_values"));

		Label lblHardIron = new Label(grpCalibrationValues, SWT.NONE);
		lblHardIron.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblHardIron.setText(main.messages.getString("hard_iron") + ":");

		Label spacer = new Label(grpCalibrationValues, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));

		Label lblSoftIron = new Label(grpCalibrationValues, SWT.NONE);
		lblSoftIron.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 3, 1));
		lblSoftIron.setText(main.messages.getString("soft_iron") + ":");

		Label lblX = new Label(grpCalibrationValues, SWT.NONE);
		lblX.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblX.setText("X:");

		textHardIronX = new Text(grpCalibrationValues, SWT.BORDER);
		textHardIronX.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Empty label that fills the spacer column so the soft iron fields line up under their
		// header.
		new Label(grpCalibrationValues, SWT.NONE);
		
		textSoftIronXX = new Text(grpCalibrationValues, SWT.BORDER);
		textSoftIronXX.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		textSoftIronXY = new Text(grpCalibrationValues, SWT.BORDER);
		textSoftIronXY.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		textSoftIronXZ = new Text(grpCalibrationValues, SWT.BORDER);
		textSoftIronXZ.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblY = new Label(grpCalibrationValues, SWT.NONE);
		lblY.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblY.setText("Y:");

		textHardIronY = new Text(grpCalibrationValues, SWT.BORDER);
		textHardIronY.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		new Label(grpCalibrationValues, SWT.NONE);
		
		textSoftIronYX = new Text(grpCalibrationValues, SWT.BORDER);
		textSoftIronYX.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		textSoftIronYY = new Text(grpCalibrationValues, SWT.BORDER);
		textSoftIronYY.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		textSoftIronYZ = new Text(grpCalibrationValues, SWT.BORDER);
		textSoftIronYZ.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblZ = new Label(grpCalibrationValues, SWT.NONE);
		lblZ.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblZ.setText("Z:");

		textHardIronZ = new Text(grpCalibrationValues, SWT.BORDER);
		textHardIronZ.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		new Label(grpCalibrationValues, SWT.NONE);
		
		textSoftIronZX = new Text(grpCalibrationValues, SWT.BORDER);
		textSoftIronZX.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		textSoftIronZY = new Text(grpCalibrationValues, SWT.BORDER);
		textSoftIronZY.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		textSoftIronZZ = new Text(grpCalibrationValues, SWT.BORDER);
		textSoftIronZZ.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// Starts disabled and checked; `setUpToDate` enables it later, and packet 189 overwrites
		// its state.
		if (Main.debugging)
		{
			// Permanent check box
			btnPermanent = new Button(grpCalibrationValues, SWT.CHECK);
			btnPermanent.setEnabled(false);
			btnPermanent.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 6, 1));
			btnPermanent.setText("Permanent");
			btnPermanent.setSelection(true);
		}

		// Save button
		btnSave = new Button(grpCalibrationValues, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 6, 1));
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// save and upload data
				try {
					// Packet 189 with 49 data bytes: 1 permanent flag byte plus 12 floats of 4
					// bytes each. If any field fails to parse, the `NumberFormatException` is
					// caught before anything is sent, and nothing is reported.
					ANPacket packet = new ANPacket(49, 189);
					// Sends 1 when the box does not exist, as in non-debug builds, or when it is
					// checked; it sends 0 only when the box exists and is unchecked.
					packet.data[0] = (byte)((btnPermanent == null || btnPermanent.getSelection() == true) ? 1 : 0);
					// Floats are written at offsets 1, 5 and 9 for hard iron X, Y and Z, then at
					// 13 to 45 in steps of 4 for the soft iron matrix row by row (XX, XY, XZ, YX,
					// and so on).
					TypeConversion.floatToBytes(packet.data, 1, Float.parseFloat(textHardIronX.getText()));
					TypeConversion.floatToBytes(packet.data, 5, Float.parseFloat(textHardIronY.getText()));
					TypeConversion.floatToBytes(packet.data, 9, Float.parseFloat(textHardIronZ.getText()));

					TypeConversion.floatToBytes(packet.data, 13, Float.parseFloat(textSoftIronXX.getText()));
					TypeConversion.floatToBytes(packet.data, 17, Float.parseFloat(textSoftIronXY.getText()));
					TypeConversion.floatToBytes(packet.data, 21, Float.parseFloat(textSoftIronXZ.getText()));
					TypeConversion.floatToBytes(packet.data, 25, Float.parseFloat(textSoftIronYX.getText()));
					TypeConversion.floatToBytes(packet.data, 29, Float.parseFloat(textSoftIronYY.getText()));
					TypeConversion.floatToBytes(packet.data, 33, Float.parseFloat(textSoftIronYZ.getText()));
					TypeConversion.floatToBytes(packet.data, 37, Float.parseFloat(textSoftIronZX.getText()));
					TypeConversion.floatToBytes(packet.data, 41, Float.parseFloat(textSoftIronZY.getText()));
					TypeConversion.floatToBytes(packet.data, 45, Float.parseFloat(textSoftIronZZ.getText()));

					main.transmitData(ANPacketDecoder.packetEncode(packet));
					// Marks the values stale so the timer fetches packet 189 back from the device
					// and the fields show what it actually stored.
					setUpToDate(false);
				}
				catch (NumberFormatException ignored) {}
			}
		});
		
		btnSave.setText(main.messages.getString("save"));
		
		grpWorldMagneticModel = new Group(shell, SWT.NONE);
		// Six columns per row: axis, value, unit, angle name, angle value, unit. The Z row has no
		// angle, so three empty labels complete it.
		grpWorldMagneticModel.setLayout(new GridLayout(6, false));
		grpWorldMagneticModel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		grpWorldMagneticModel.setText("World Magnetic Model Local Field");
		
		lblX_1 = new Label(grpWorldMagneticModel, SWT.NONE);
		lblX_1.setText("X:");
		
		textWMMX = new Label(grpWorldMagneticModel, SWT.NONE);
		textWMMX.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textWMMX.setText("0");
		
		lblMg = new Label(grpWorldMagneticModel, SWT.NONE);
		GridData gd_lblMg = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblMg.widthHint = 50;
		lblMg.setLayoutData(gd_lblMg);
		lblMg.setText("mG");
		
		lblDeclination = new Label(grpWorldMagneticModel, SWT.NONE);
		lblDeclination.setText("Declination:");
		
		textWMMDeclination = new Label(grpWorldMagneticModel, SWT.NONE);
		textWMMDeclination.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textWMMDeclination.setText("0");
		
		lblDegrees = new Label(grpWorldMagneticModel, SWT.NONE);
		lblDegrees.setText("Degrees");
		
		lblY_1 = new Label(grpWorldMagneticModel, SWT.NONE);
		lblY_1.setText("Y:");
		
		textWMMY = new Label(grpWorldMagneticModel, SWT.NONE);
		textWMMY.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		textWMMY.setText("0");
		
		lblMg_1 = new Label(grpWorldMagneticModel, SWT.NONE);
		lblMg_1.setText("mG");
		
		lblInclination = new Label(grpWorldMagneticModel, SWT.NONE);
		lblInclination.setText("Inclination:");
		
		textWMMInclination = new Label(grpWorldMagneticModel, SWT.NONE);
		textWMMInclination.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		textWMMInclination.setText("0");
		
		lblDegrees_1 = new Label(grpWorldMagneticModel, SWT.NONE);
		lblDegrees_1.setText("Degrees");
		
		lblZ_1 = new Label(grpWorldMagneticModel, SWT.NONE);
		lblZ_1.setText("Z:");
		
		textWMMZ = new Label(grpWorldMagneticModel, SWT.NONE);
		textWMMZ.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		textWMMZ.setText("0");
		
		lblMg_2 = new Label(grpWorldMagneticModel, SWT.NONE);
		lblMg_2.setText("mG");
		new Label(grpWorldMagneticModel, 0);
		new Label(grpWorldMagneticModel, 0);
		new Label(grpWorldMagneticModel, 0);
		// Re-arms the packet 50 requests each time the window is built.
		updateWMMValues = true;

		// Timer
		timer = new Runnable() {
			@Override
			public void run() {
				// Checked first so that clearing `isTimerRunning` ends the cycle; otherwise the
				// method reschedules itself with `timerExec` at the end of each tick.
				if (!isTimerRunning)
					return;
				// Request packets to populate calibration window
				ANPacket packet = new ANPacket(2, 1);
				// Request packet (id 1, length 2) asking for packets 90 and 191 on every tick.
				packet.data[0] = (byte)90;
				packet.data[1] = (byte)191;
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				
				// Packet 189 is requested only while the values are stale and no calibration is
				// running, so it stops once `update(ANPacket189)` marks them up to date.
				if (!upToDate && !updateDisabled) {
					packet = new ANPacket(1, 1);
					packet.data[0] = (byte)189;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
				}

				// Requests packet 50 until a reply arrives after the INS filter is initialised.
				if (updateWMMValues)
				{
					packet = new ANPacket(1, 1);
					packet.data[0] = (byte)50;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
				}

				// Restart timer
				main.display.timerExec(PACKET_REQUEST_PERIOD, this);
			}
		};

		updateVisibility();
		setUpToDate(false);
		// start the timer which periodically sends packet requests
		isTimerRunning = true;
		timer.run();
	}

	/**
	 * Marks the values stale on the display thread, so the next tick requests packet 189 again.
	 */
	@Override
	public void clear() {
		if (shell != null) {
			main.display.asyncExec(() -> {
				if (shell != null) {
					setUpToDate(false);
				}
			});
		}
	}

	/**
	 * @brief update surrounding UI based on the current device
	*/
	public void updateVisibility() {
		// Shows or hides the automatic calibration group by asking the device information whether
		// the filter is present, and closes an open child window when it is not.
		boolean hasAutomaticMagneticCalibrationFilter = main.deviceInformation.hasAutomaticMagneticCalibrationFilter();
		setControlVisible(grpAutoCalibrationStatus, null, hasAutomaticMagneticCalibrationFilter);

		// If advanced automatic magnetic calibration is open and the filter is
		// suddenly not available, we should close this interface
		if (advancedAutoMagneticCalibration != null && !hasAutomaticMagneticCalibrationFilter)
			advancedAutoMagneticCalibration.close();

		// Repacks after the change so the window resizes to fit the visible groups.
		repack();

	}

	@Override
	public void redraw(int packetId) {
		// Only packet id 3 triggers a redraw; it recomputes visibility and marks the values stale
		// on the display thread.
		if (shell != null && packetId == 3) {
			main.display.asyncExec(() -> {
				if (shell != null) {
					updateVisibility();
					setUpToDate(false);
				}
			});
		}
	}

	// Set advanced and reset buttons enable
	private void automaticMagneticCalibrationButtonSetEnable(boolean state)
	{
		btnAutoAdvanced.setEnabled(state);
		// The reset button exists only in debugging builds, so it is only touched under the same
		// flag.
		if (Main.debugging)
			btnAutoReset.setEnabled(state);
	}

	/**
	 * Returns true when convergence has stayed within 0.2 of the last recorded value for over
	 * 10000 ms. For example, 50.0 is recorded at time t, then 50.1 and 49.9 arrive; these return
	 * false until t + 10000 ms has passed, then true. A move to 50.3 records a new baseline and
	 * returns false.
	 */
	private boolean writeMovementString(float convergence)
	{
		// Check for % change
		if (Math.abs(convergence - moveStringConvergence) > MOVEMENT_SUGGESTION_THRESHOLD)
		{
			// A change beyond the threshold restarts the stall clock from the new value. Because
			// both fields start at 0, a first reading within 0.2 of 0 is measured against time 0
			// and returns true.
			moveStringConvergence = convergence;
			moveStringTime = System.currentTimeMillis();
			return false;
		} else
		{
			// Check for timeout
			if (System.currentTimeMillis() - moveStringTime > MOVEMENT_SUGGESTION_TIMEOUT_MS)
			{
				return true;
			} else
				return false;
		}
	}

	/**
	 * Compares the new level with the one from the previous packet 90. For example, a drop from 4
	 * to 1 calls `setUpToDate(false)` so the manual values are fetched again, while a rise from 1
	 * to 2 changes nothing.
	 */
	private void checkForUpdate(int estimationLevel)
	{
		// Lower levels indicate a new estimate has begun - trigger an update of the UI
		if (estimationLevel < previousEstimationLevel)
		{
			setUpToDate(false);
		}
		// Stored unconditionally, so each packet is compared only with the one just before it.
		previousEstimationLevel = estimationLevel;
	}
}
