/*
 * Shows a window with the calibration results carried by packet 90: hard-iron offsets, a 3x3
 * soft-iron matrix, the standard deviations of both and, when Main.debugging is set, the
 * calibration method and seven status flags. createContents builds the widgets once, or only
 * refocuses the window if it is still open. The public update(ANPacket) picks out packet 90, wraps
 * it in ANPacket90 and passes it to the private update, which queues the widget changes on the
 * display thread. The inherited shell field is the shared state: while it is null, updates are
 * dropped, and the dispose listener sets it back to null so the next createContents builds a fresh
 * window.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket90;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Uses the main and shell fields it inherits from Window; shell doubles as the "window is open"
 * flag for both createContents and update.
 */
public class AdvancedAutomaticMagneticCalibration extends Window {
	
 /**
  * Flag indicators in the status group. They are created only when Main.debugging is true, so
  * otherwise they stay null, and update reads them only under the same check.
  */
 private StatusIcon icAutoMagCalFlagReady;
 private StatusIcon icAutoMagCalFlagCoarseComplete;
 private StatusIcon icAutoMagCalFlagExistingCalibration;
 private StatusIcon icAutoMagCalFlagAwaitingFilters;
 private StatusIcon icAutoMagCalFlagManualCalibrationInProgress;
 private StatusIcon icAutoMagCalFlagInvalidVehicleType;
 private StatusIcon icAutoMagCalFlagMagneticHeadingDisabled;
 
 /**
  * Read-only labels rather than input fields; every update overwrites their text with formatted
  * numbers.
  */
 private Label advMethod;
 private Label textHardIronX;
 private Label textHardIronY;
 private Label textHardIronZ;
 /**
  * Soft-iron cells are named row then column, as laid out in createContents: textSoftIronXY sits
  * in the X row, Y column.
  */
 private Label textSoftIronXX;
 private Label textSoftIronYX;
 private Label textSoftIronZX;
 private Label textSoftIronXY;
 private Label textSoftIronYY;
 private Label textSoftIronZY;
 private Label textSoftIronXZ;
 private Label textSoftIronYZ;
 private Label textSoftIronZZ;
 
 /**
  * Same grid of three hard-iron and nine soft-iron cells as above, filled from the packet's
  * standard deviation arrays.
  */
 private Label textHardIronXSD;
 private Label textHardIronYSD;
 private Label textHardIronZSD;
 private Label textSoftIronXXSD;
 private Label textSoftIronYXSD;
 private Label textSoftIronZXSD;
 private Label textSoftIronXYSD;
 private Label textSoftIronYYSD;
 private Label textSoftIronZYSD;
 private Label textSoftIronXZSD;
 private Label textSoftIronYZSD;
 private Label textSoftIronZZSD;
 
	/**
	 * Only stores the Main reference. No widgets exist until createContents runs, so packets that
	 * arrive earlier are dropped by the shell check in update.
	 */
	public AdvancedAutomaticMagneticCalibration(Main main) {
		this.main = main;		
	}
	
	/**
	 * Copies one decoded packet into the widgets. It may be called from any thread: asyncExec
	 * returns at once and runs the Runnable later on the display thread.
	 */
	private void update(final ANPacket90 anPacket90) {
		// Skips queuing altogether while no window exists.
		if(shell != null) {
			// Only GUI thread can update the GUI. Therefore, execute in Main's Display class.
			main.display.asyncExec(new Runnable() {
				public void run() {
					// Checked again because the window may be closed between queuing and running,
					// and the dispose listener clears shell when that happens.
					if(shell != null) {
						// The status widgets exist only in debugging mode, so they are touched
						// only under the same flag that created them.
						if(Main.debugging) {
							// A value other than 0, 1 or 2 matches no case and leaves the previous
							// method text in place.
							switch(anPacket90.method) {
								case 0:
									
									advMethod.setText(main.messages.getString("automatic_magnetic_calibration_disabled"));
									
								break;
							
								case 1:
									
									advMethod.setText(main.messages.getString("automatic_magnetic_calibration_gnss_aided"));
									
								break;
							
								case 2:
									
									advMethod.setText(main.messages.getString("automatic_magnetic_calibration"));
									
								break;
							}
							
							// The seven packet flags map one to one onto the seven icons created
							// in the status group.
							icAutoMagCalFlagReady.setState(anPacket90.ready);
							icAutoMagCalFlagCoarseComplete.setState(anPacket90.coarseCompleted);
							icAutoMagCalFlagExistingCalibration.setState(anPacket90.existingCalibration);
							icAutoMagCalFlagAwaitingFilters.setState(anPacket90.awaitingFilters);
							icAutoMagCalFlagManualCalibrationInProgress.setState(anPacket90.manualCalibrationInProgress);
							icAutoMagCalFlagInvalidVehicleType.setState(anPacket90.invalidVehicleType);
							icAutoMagCalFlagMagneticHeadingDisabled.setState(anPacket90.magneticHeadingDisabled);
						}
					
						// Hard-iron offsets get three decimals, so 12.34567 becomes "12.346".
						// String.format uses the default locale, so the decimal separator follows
						// that locale.
						textHardIronX.setText(String.format("%.3f", anPacket90.hardIron[0]));
						textHardIronY.setText(String.format("%.3f", anPacket90.hardIron[1]));
						textHardIronZ.setText(String.format("%.3f", anPacket90.hardIron[2]));
						
						// scaleFactor fills the diagonal of the soft-iron matrix with four
						// decimals, so 0.987654 becomes "0.9877".
						textSoftIronXX.setText(String.format("%.4f", anPacket90.scaleFactor[0]));
						textSoftIronYY.setText(String.format("%.4f", anPacket90.scaleFactor[1]));
						textSoftIronZZ.setText(String.format("%.4f", anPacket90.scaleFactor[2]));
						
						// The three softIron values fill the off-diagonal cells in mirrored pairs:
						// index 0 goes to YX and XY, index 1 to ZX and XZ, and index 2 to ZY and
						// YZ. The shown matrix is therefore symmetric.
						textSoftIronYX.setText(String.format("%.4f", anPacket90.softIron[0]));
						textSoftIronZX.setText(String.format("%.4f", anPacket90.softIron[1]));
						textSoftIronXY.setText(String.format("%.4f", anPacket90.softIron[0]));
						textSoftIronZY.setText(String.format("%.4f", anPacket90.softIron[2]));
						textSoftIronXZ.setText(String.format("%.4f", anPacket90.softIron[1]));
						textSoftIronYZ.setText(String.format("%.4f", anPacket90.softIron[2]));
						
						// Standard deviations get one more decimal than the values they describe:
						// four for hard iron, five for scale factor and soft iron.
						textHardIronXSD.setText(String.format("%.4f", anPacket90.hardIronStandardDeviation[0]));
						textHardIronYSD.setText(String.format("%.4f", anPacket90.hardIronStandardDeviation[1]));
						textHardIronZSD.setText(String.format("%.4f", anPacket90.hardIronStandardDeviation[2]));
						
						textSoftIronXXSD.setText(String.format("%.5f", anPacket90.scaleFactorStandardDeviation[0]));
						textSoftIronYYSD.setText(String.format("%.5f", anPacket90.scaleFactorStandardDeviation[1]));
						textSoftIronZZSD.setText(String.format("%.5f", anPacket90.scaleFactorStandardDeviation[2]));
						
						// Same mirrored pairing as the soft-iron values, so each of the three
						// deviations appears in two cells.
						textSoftIronYXSD.setText(String.format("%.5f", anPacket90.softIronStandardDeviation[0]));
						textSoftIronZXSD.setText(String.format("%.5f", anPacket90.softIronStandardDeviation[1]));
						textSoftIronXYSD.setText(String.format("%.5f", anPacket90.softIronStandardDeviation[0]));
						textSoftIronZYSD.setText(String.format("%.5f", anPacket90.softIronStandardDeviation[2]));
						textSoftIronXZSD.setText(String.format("%.5f", anPacket90.softIronStandardDeviation[1]));
						textSoftIronYZSD.setText(String.format("%.5f", anPacket90.softIronStandardDeviation[2]));
					}
				}
			});
		}
	}
	
	/**
	 * Builds the window on the first call, or after the window was closed. If the window is still
	 * open it only gets focus, so repeated calls never create a second copy.
	 */
	@Override
	protected void createContents() {
		
		if(shell != null && !shell.isDisposed()) {
			shell.setFocus();
		}
		else {			
			shell = new Shell(shell);
			shell.setText(main.messages.getString("automatic_magnetic_calibration"));
			setShellIcon(shell, "/images/an_icon.png");
			
			// A single column stacks the groups top to bottom in creation order: status (debugging
			// only), calibration values, then standard deviations.
			GridLayout gl_advanced_shell = new GridLayout(1, false);
			gl_advanced_shell.verticalSpacing = 10;
			gl_advanced_shell.horizontalSpacing = 10;
			gl_advanced_shell.marginRight = 10;
			gl_advanced_shell.marginTop = 10;
			gl_advanced_shell.marginLeft = 10;
			gl_advanced_shell.marginBottom = 10;
			shell.setLayout(gl_advanced_shell);
			// Clearing shell on dispose is what stops update from touching disposed widgets and
			// lets the next createContents rebuild everything.
			shell.addDisposeListener( new DisposeListener() {
				public void widgetDisposed(DisposeEvent disposeEvent) {
					shell.dispose();
					shell = null;
				}
			});		
			
			// Without debugging this whole group is skipped and its fields stay null.
			if(Main.debugging) {
				Group grpAdvancedFlags = new Group(shell, SWT.NONE);			
				// Six columns per row: the method row spans 2 + 4, the ready row 1 + 5, and each
				// later row holds two flags at icon 1 + label 2, giving three rows of paired
				// flags.
				GridLayout gl_grpCalibrationFlags = new GridLayout(6, false);
				gl_grpCalibrationFlags.marginRight = 5;
				gl_grpCalibrationFlags.marginTop = 5;
				gl_grpCalibrationFlags.marginLeft = 5;
				gl_grpCalibrationFlags.marginBottom = 5;
				grpAdvancedFlags.setLayout(gl_grpCalibrationFlags);
				grpAdvancedFlags.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
				grpAdvancedFlags.setText(main.messages.getString("status"));	
				
				Label advLblMethod = new Label(grpAdvancedFlags, SWT.NONE);
				advLblMethod.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
				advLblMethod.setText(main.messages.getString("method") + ":");
				advMethod = new Label(grpAdvancedFlags, SWT.NONE);
				GridData gd_advMethod = new GridData(SWT.LEFT, SWT.CENTER, true, false, 4, 1);
				// Gives the method label a preferred width even though it starts empty and only
				// update fills it.
				gd_advMethod.widthHint = 300;
				advMethod.setLayoutData(gd_advMethod);
				
				icAutoMagCalFlagReady = new StatusIcon(grpAdvancedFlags, SWT.NONE);
				// The first three icons use colour 2 and the remaining four use colour 1.
				icAutoMagCalFlagReady.setColour(2);
				icAutoMagCalFlagReady.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true, 1, 1));
				Label lblReady = new Label(grpAdvancedFlags, SWT.NONE);
				// Spanning 5 columns puts the ready flag on a row of its own, so the pairs start
				// on the next row.
				lblReady.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 5, 1));
				lblReady.setText(main.messages.getString("automatic_magnetic_calibration_ready"));
				
				icAutoMagCalFlagCoarseComplete = new StatusIcon(grpAdvancedFlags, SWT.NONE);
				icAutoMagCalFlagCoarseComplete.setColour(2);
				icAutoMagCalFlagCoarseComplete.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true, 1, 1));
				Label lblCoarseComplete = new Label(grpAdvancedFlags, SWT.NONE);
				lblCoarseComplete.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 2, 1));
				lblCoarseComplete.setText(main.messages.getString("automatic_magnetic_calibration_coarse_complete"));
				
				icAutoMagCalFlagExistingCalibration = new StatusIcon(grpAdvancedFlags, SWT.NONE);
				icAutoMagCalFlagExistingCalibration.setColour(2);
				icAutoMagCalFlagExistingCalibration.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true, 1, 1));
				Label lblExistingCalibration = new Label(grpAdvancedFlags, SWT.NONE);
				lblExistingCalibration.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 2, 1));
				lblExistingCalibration.setText(main.messages.getString("automatic_magnetic_calibration_existing_calibration"));
				
				icAutoMagCalFlagAwaitingFilters = new StatusIcon(grpAdvancedFlags, SWT.NONE);
				icAutoMagCalFlagAwaitingFilters.setColour(1);
				icAutoMagCalFlagAwaitingFilters.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true, 1, 1));
				Label lblAwaitingFilters = new Label(grpAdvancedFlags, SWT.NONE);
				lblAwaitingFilters.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 2, 1));
				lblAwaitingFilters.setText(main.messages.getString("automatic_magnetic_calibration_awaiting_filters"));
				
				icAutoMagCalFlagManualCalibrationInProgress = new StatusIcon(grpAdvancedFlags, SWT.NONE);
				icAutoMagCalFlagManualCalibrationInProgress.setColour(1);
				icAutoMagCalFlagManualCalibrationInProgress.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true, 1, 1));
				Label lblManualCalibrationInProgress = new Label(grpAdvancedFlags, SWT.NONE);
				lblManualCalibrationInProgress.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 2, 1));
				lblManualCalibrationInProgress.setText(main.messages.getString("automatic_magnetic_calibration_manual_calibration_in_progress"));
				
				icAutoMagCalFlagInvalidVehicleType = new StatusIcon(grpAdvancedFlags, SWT.NONE);
				icAutoMagCalFlagInvalidVehicleType.setColour(1);
				icAutoMagCalFlagInvalidVehicleType.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true, 1, 1));
				Label lblInvalidVehicleType = new Label(grpAdvancedFlags, SWT.NONE);
				lblInvalidVehicleType.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 2, 1));
				lblInvalidVehicleType.setText(main.messages.getString("automatic_magnetic_calibration_invalid_vehicle_type"));
				
				icAutoMagCalFlagMagneticHeadingDisabled = new StatusIcon(grpAdvancedFlags, SWT.NONE);
				icAutoMagCalFlagMagneticHeadingDisabled.setColour(1);
				icAutoMagCalFlagMagneticHeadingDisabled.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true, 1, 1));
				Label lblMagneticHeadingDisabled = new Label(grpAdvancedFlags, SWT.NONE);
				lblMagneticHeadingDisabled.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 2, 1));
				lblMagneticHeadingDisabled.setText(main.messages.getString("automatic_magnetic_calibration_magnetic_heading_disabled"));
			}
	
			Group grpAdvancedValues = new Group(shell, SWT.NONE);			
			// Each axis row uses all six columns: axis label, hard-iron cell, an empty spacer
			// label, then the three soft-iron cells of that matrix row.
			GridLayout gl_grpCalibrationValues = new GridLayout(6, false);
			gl_grpCalibrationValues.marginRight = 5;
			gl_grpCalibrationValues.marginTop = 5;
			gl_grpCalibrationValues.marginLeft = 5;
			gl_grpCalibrationValues.marginBottom = 5;
			grpAdvancedValues.setLayout(gl_grpCalibrationValues);
			grpAdvancedValues.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
			grpAdvancedValues.setText(main.messages.getString("calibration_values"));
			
			// Layout data shared by the value cells. widthHint gives each cell a set preferred
			// width instead of one sized to its initial one-character text.
			GridData gd_SoftIronFields = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			gd_SoftIronFields.widthHint = 60;
			GridData gd_HardIronFields = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			gd_HardIronFields.widthHint = 65;
			
			// Header row spans 2 + 1 + 3 columns, so the hard-iron heading covers the axis and
			// hard-iron columns and the soft-iron heading starts above the first matrix column.
			Label advLblHardIron = new Label(grpAdvancedValues, SWT.NONE);
		 	advLblHardIron.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		 	advLblHardIron.setText(main.messages.getString("hard_iron") + ":");
		 	Label advSpacer = new Label(grpAdvancedValues, SWT.NONE);
		 	advSpacer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		 	Label advLblSoftIron = new Label(grpAdvancedValues, SWT.NONE);
		 	advLblSoftIron.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 3, 1));
		 	advLblSoftIron.setText(main.messages.getString("soft_iron") + ":");
		 	
		 	Label advLblX = new Label(grpAdvancedValues, SWT.NONE);
		 	advLblX.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		 	advLblX.setText("X:");
		 	textHardIronX = new Label(grpAdvancedValues, SWT.NONE);
			textHardIronX.setLayoutData(gd_HardIronFields);
			textHardIronX.setText("0");
			// Unnamed empty label that fills the spacer column between the hard-iron cell and the
			// matrix.
			new Label(grpAdvancedValues, SWT.NONE);
			textSoftIronXX = new Label(grpAdvancedValues, SWT.NONE);
			textSoftIronXX.setLayoutData(gd_SoftIronFields);
			// Initial texts show an identity matrix and zero offsets until the first packet
			// arrives.
			textSoftIronXX.setText("1");
			textSoftIronXY = new Label(grpAdvancedValues, SWT.NONE);
			textSoftIronXY.setLayoutData(gd_SoftIronFields);
			textSoftIronXY.setText("0");
			textSoftIronXZ = new Label(grpAdvancedValues, SWT.NONE);
			textSoftIronXZ.setLayoutData(gd_SoftIronFields);
			textSoftIronXZ.setText("0");
			
			Label advLblY = new Label(grpAdvancedValues, SWT.NONE);
		 	advLblY.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		 	advLblY.setText("Y:");
			textHardIronY = new Label(grpAdvancedValues, SWT.NONE);
			textHardIronY.setLayoutData(gd_HardIronFields);
			textHardIronY.setText("0");
			new Label(grpAdvancedValues, SWT.NONE);
			textSoftIronYX = new Label(grpAdvancedValues, SWT.NONE);
			textSoftIronYX.setLayoutData(gd_SoftIronFields);
			textSoftIronYX.setText("0");
			textSoftIronYY = new Label(grpAdvancedValues, SWT.NONE);
			textSoftIronYY.setLayoutData(gd_SoftIronFields);
			textSoftIronYY.setText("1");
			textSoftIronYZ = new Label(grpAdvancedValues, SWT.NONE);
			textSoftIronYZ.setLayoutData(gd_SoftIronFields);
			textSoftIronYZ.setText("0");
			
			Label advLblZ = new Label(grpAdvancedValues, SWT.NONE);
		 	advLblZ.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		 	advLblZ.setText("Z:");
			textHardIronZ = new Label(grpAdvancedValues, SWT.NONE);
			textHardIronZ.setLayoutData(gd_HardIronFields);
			textHardIronZ.setText("0");
			new Label(grpAdvancedValues, SWT.NONE);
			textSoftIronZX = new Label(grpAdvancedValues, SWT.NONE);
			textSoftIronZX.setLayoutData(gd_SoftIronFields);
			textSoftIronZX.setText("0");
			textSoftIronZY = new Label(grpAdvancedValues, SWT.NONE);
			textSoftIronZY.setLayoutData(gd_SoftIronFields);
			textSoftIronZY.setText("0");
			textSoftIronZZ = new Label(grpAdvancedValues, SWT.NONE);
			textSoftIronZZ.setLayoutData(gd_SoftIronFields);
			textSoftIronZZ.setText("1");			
			
			// Mirrors the value group, with the same six-column grid and the same row order, using
			// the SD-suffixed fields.
			Group grpAdvancedSD = new Group(shell, SWT.NONE);			
			GridLayout gl_grpCalibrationSD = new GridLayout(6, false);
			gl_grpCalibrationSD.marginRight = 5;
			gl_grpCalibrationSD.marginTop = 5;
			gl_grpCalibrationSD.marginLeft = 5;
			gl_grpCalibrationSD.marginBottom = 5;
			grpAdvancedSD.setLayout(gl_grpCalibrationSD);
			grpAdvancedSD.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
			grpAdvancedSD.setText(main.messages.getString("automatic_magnetic_calibration_standard_deviations"));
						
			Label advLblHardIronSD = new Label(grpAdvancedSD, SWT.NONE);
		 	advLblHardIronSD.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		 	advLblHardIronSD.setText(main.messages.getString("hard_iron") + ":");
		 	Label advSpacerSD = new Label(grpAdvancedSD, SWT.NONE);
		 	advSpacerSD.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		 	Label advLblSoftIronSD = new Label(grpAdvancedSD, SWT.NONE);
		 	advLblSoftIronSD.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 3, 1));
		 	advLblSoftIronSD.setText(main.messages.getString("soft_iron") + ":");
		 	
		 	Label advLblXSD = new Label(grpAdvancedSD, SWT.NONE);
		 	advLblXSD.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		 	advLblXSD.setText("X:");
		 	textHardIronXSD = new Label(grpAdvancedSD, SWT.NONE);
			textHardIronXSD.setLayoutData(gd_HardIronFields);
			textHardIronXSD.setText("0");
			new Label(grpAdvancedSD, SWT.NONE);
			textSoftIronXXSD = new Label(grpAdvancedSD, SWT.NONE);
			textSoftIronXXSD.setLayoutData(gd_SoftIronFields);
			// Starts with the same identity-style defaults as the value group, although these
			// cells hold deviations.
			textSoftIronXXSD.setText("1");
			textSoftIronXYSD = new Label(grpAdvancedSD, SWT.NONE);
			textSoftIronXYSD.setLayoutData(gd_SoftIronFields);
			textSoftIronXYSD.setText("0");
			textSoftIronXZSD = new Label(grpAdvancedSD, SWT.NONE);
			textSoftIronXZSD.setLayoutData(gd_SoftIronFields);
			textSoftIronXZSD.setText("0");
			
			Label advLblYSD = new Label(grpAdvancedSD, SWT.NONE);
		 	advLblYSD.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		 	advLblYSD.setText("Y:");
			textHardIronYSD = new Label(grpAdvancedSD, SWT.NONE);
			textHardIronYSD.setLayoutData(gd_HardIronFields);
			textHardIronYSD.setText("0");
			new Label(grpAdvancedSD, SWT.NONE);
			textSoftIronYXSD = new Label(grpAdvancedSD, SWT.NONE);
			textSoftIronYXSD.setLayoutData(gd_SoftIronFields);
			textSoftIronYXSD.setText("0");
			textSoftIronYYSD = new Label(grpAdvancedSD, SWT.NONE);
			textSoftIronYYSD.setLayoutData(gd_SoftIronFields);
			textSoftIronYYSD.setText("1");
			textSoftIronYZSD = new Label(grpAdvancedSD, SWT.NONE);
			textSoftIronYZSD.setLayoutData(gd_SoftIronFields);
			textSoftIronYZSD.setText("0");
			
			Label advLblZSD = new Label(grpAdvancedSD, SWT.NONE);
		 	advLblZSD.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		 	advLblZSD.setText("Z:");
			textHardIronZSD = new Label(grpAdvancedSD, SWT.NONE);
			textHardIronZSD.setLayoutData(gd_HardIronFields);
			textHardIronZSD.setText("0");
			new Label(grpAdvancedSD, SWT.NONE);
			textSoftIronZXSD = new Label(grpAdvancedSD, SWT.NONE);
			textSoftIronZXSD.setLayoutData(gd_SoftIronFields);
			textSoftIronZXSD.setText("0");
			textSoftIronZYSD = new Label(grpAdvancedSD, SWT.NONE);
			textSoftIronZYSD.setLayoutData(gd_SoftIronFields);
			textSoftIronZYSD.setText("0");
			textSoftIronZZSD = new Label(grpAdvancedSD, SWT.NONE);
			textSoftIronZZSD.setLayoutData(gd_SoftIronFields);
			textSoftIronZZSD.setText("1");
		}
	}
	
	/**
	 * Entry point for incoming packets. Only id 90 is decoded and any other id is ignored.
	 * Decoding runs on the calling thread; only the widget changes are deferred.
	 */
	public void update(ANPacket packet) {
		switch(packet.id) {
		
			case 90:
				
				// The Runnable in the private update captures this wrapped packet, so each queued
				// update keeps its own values even if more packets follow.
				ANPacket90 anPacket90 = new ANPacket90(packet);
				update(anPacket90);
				
			break;
		}
	}
	public void redraw(int packetId) { }
	public void clear() { }
}
