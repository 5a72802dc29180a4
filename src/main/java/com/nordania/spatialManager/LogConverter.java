/*
 * Runs a dialog for converting one or more .anpp log files. The user browses for files, or a path
 * arrives through setLogFilename, and updateFromPath shows the choice and checks that every file
 * exists. It then tries to find one device ID shared by all files and selects it in the combo. A
 * device can also be picked by hand, which enables the XYZ offset fields. Convert starts a
 * LogConversion thread for each file in turn. That thread reports back through the
 * LogConversionEvents callbacks, which post widget changes to the display thread. Those callbacks
 * share the file list, the current index, deviceId and positionOffset with the UI code.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket3;
import com.nordania.logConversion.LogConversion;
import com.nordania.logConversion.LogConversionEvents;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LogConverter extends Window implements LogConversionEvents {
	private Text textInputFile;
	private Combo cbDevice;
	private Button btnConvert;
	private Label textStatus;
	/**
	 * Either the chosen path or, after a cancelled or empty selection, the parent folder of the
	 * last chosen file. It starts empty, so the first updateFromPath call at creation takes the
	 * empty-path branch.
	 */
	private String stringInputFile = "";
	/**
	 * Full paths of the files to convert; null after setLogFilename, in which case updateFromPath
	 * fills it with that single path.
	 */
	private String[] selectedLogFiles;
	private ProgressBar progressBar;
	/**
	 * Index into selectedLogFiles of the file being converted; it is also the counter shown in
	 * multi-file status messages.
	 */
	private int logBeingProcessed;
	/**
	 * -1 means no device is known; findDeviceId or selectCombo sets it, and each LogConversion
	 * receives it.
	 */
	private int deviceId = -1;
	private LogConversion logConversion;
	/**
	 * X, Y and Z offsets in metres, parsed once per Convert press and reused for every file in the
	 * batch.
	 */
	private float[] positionOffset;
	private Group grpPositionOffset;
	private Text textXOffset;
	private Text textYOffset;
	private Text textZOffset;
	private Label lblMetres;
	private Label lblMetres_1;
	private Label lblMetres_2;
	
	public LogConverter(Main main) {
		this.main = main;
	}

	/**
	 * Changes the selected log filename and refreshes the window if it is open.
	 */
	
	public void setLogFilename(String filename) {
		if (filename == null) {
			return;
		}
		
		stringInputFile = filename;
		// Clearing the multi-file list makes updateFromPath treat the new name as a single-file
		// selection.
		selectedLogFiles = null;
		
		if(shell != null) {
			// The refresh is posted to the display thread and re-checks shell, since the window
			// may close before the runnable runs.
			main.display.asyncExec(() -> {
				if(shell != null) {
					updateFromPath(stringInputFile);
				}
			});
		}
	}
	
	protected void createContents() {		
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("log_converter"));
		setShellIcon(shell, "/images/an_icon.png");
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		
		// A running conversion is cancelled and joined before close(), so its thread has finished
		// before the window is torn down.
		shell.addDisposeListener(new DisposeListener() {
			@Override
            public void widgetDisposed(DisposeEvent disposeEvent) {
				shell.setVisible(false);
				if (logConversion != null && logConversion.isAlive()) {
					logConversion.cancel();
					try {
						logConversion.join();
					} catch (InterruptedException e) {
						// Do nothing
					}
				}
				close();
            }
        });
		
		Label lblSelectLog = new Label(shell, SWT.NONE);
		lblSelectLog.setText(main.messages.getString("select_log_file"));
		lblSelectLog.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		Button btnInputBrowse = new Button(shell, SWT.NONE);
		btnInputBrowse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Multiple selection is only allowed when debugging.
				FileDialog dialog = new FileDialog(shell, SWT.OPEN | (Main.debugging ? SWT.MULTI : 0));
				dialog.setFilterExtensions(new String[] {"*.anpp"});
				// The dialog opens on the current file if it is one, or else on the current
				// folder.
				File inputFile = new File(stringInputFile);
				if (inputFile.isFile()) {
					dialog.setFileName(stringInputFile);
				} else if (inputFile.isDirectory()) {
					dialog.setFilterPath(stringInputFile);
				}
				String filePath = dialog.open();
				// getFileNames gives bare names, so each gets the filter path and the platform
				// separator in front. On cancel, filePath is null and updateFromPath takes its
				// empty-path branch.
				selectedLogFiles = dialog.getFileNames();
				for (int i = 0; i < selectedLogFiles.length; i++) {
					selectedLogFiles[i] = dialog.getFilterPath() + System.getProperty("file.separator") +
										  selectedLogFiles[i];
				}
				updateFromPath(filePath);
			}
		});
		btnInputBrowse.setText(main.messages.getString("browse"));
		btnInputBrowse.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		textInputFile = new Text(shell, SWT.BORDER | SWT.READ_ONLY);
		GridData gd_textInputFile = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textInputFile.widthHint = 350;
		textInputFile.setLayoutData(gd_textInputFile);
		textInputFile.setText(stringInputFile);
		// Moving the caret to the end keeps the end of a long path visible.
		textInputFile.setSelection(textInputFile.getText().length());
		
		Label lblDevice = new Label(shell, SWT.NONE);
		lblDevice.setText("Device:");
		lblDevice.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		
		cbDevice = new Combo(shell, SWT.READ_ONLY);
		cbDevice.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		cbDevice.add("Select a log file...");
		ArrayList<String> supportedDevices = new ArrayList<String>();
		// Device names are built by ANPacket3.deviceIdString and sorted alphabetically after the
		// placeholder, so real devices start at index 1.
		for(long id : LogConversion.SUPPORTED_DEVICES){
			if(id != 27 || Main.debugging){ // Device id 27 is only listed when debugging
				ANPacket3 anPacket3 = new ANPacket3();
				anPacket3.deviceID = id;
				supportedDevices.add(anPacket3.deviceIdString());
			}
		}
		Collections.sort(supportedDevices);
		for (String device : supportedDevices) {
			cbDevice.add(device);	
		}
		cbDevice.select(0); // Do not auto-select first entry
		cbDevice.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectCombo(cbDevice.getSelectionIndex());
			}
		});
		// The combo stays disabled until updateFromPath finds existing files whose device could
		// not be matched automatically.
		cbDevice.setEnabled(false);
		
		grpPositionOffset = new Group(shell, SWT.NONE);
		grpPositionOffset.setLayout(new GridLayout(3, false));
		grpPositionOffset.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		grpPositionOffset.setText(main.messages.getString("position_offset"));
		
		Label lblX = new Label(grpPositionOffset, SWT.NONE);
		lblX.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblX.setText("X:");
		
		textXOffset = new Text(grpPositionOffset, SWT.BORDER | SWT.RIGHT);
		textXOffset.setText("0");
		textXOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textXOffset.setEnabled(false);
		
		lblMetres = new Label(grpPositionOffset, SWT.NONE);
		lblMetres.setText(main.messages.getString("metres"));
		
		Label lblY = new Label(grpPositionOffset, SWT.NONE);
		lblY.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblY.setText("Y:");
		
		textYOffset = new Text(grpPositionOffset, SWT.BORDER | SWT.RIGHT);
		textYOffset.setText("0");
		textYOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textYOffset.setEnabled(false);
		
		lblMetres_1 = new Label(grpPositionOffset, SWT.NONE);
		lblMetres_1.setText(main.messages.getString("metres"));
		
		Label lblZ = new Label(grpPositionOffset, SWT.NONE);
		lblZ.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblZ.setText("Z:");
		
		textZOffset = new Text(grpPositionOffset, SWT.BORDER | SWT.RIGHT);
		textZOffset.setText("0");
		textZOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textZOffset.setEnabled(false);
	
		lblMetres_2 = new Label(grpPositionOffset, SWT.NONE);
		lblMetres_2.setText(main.messages.getString("metres"));
		
		Label lblStatus = new Label(shell, SWT.NONE);
		lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblStatus.setText("Status:");
		lblStatus.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		
		textStatus = new Label(shell, SWT.NONE);
		textStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textStatus.setText(main.messages.getString("ready"));
		
		btnConvert = new Button(shell, SWT.NONE);
		btnConvert.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		btnConvert.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The offsets are parsed before any thread starts, so an entry such as "1,5" stops
				// the press with a status message.
				logBeingProcessed = 0;
				positionOffset = new float[3];
				try {
					positionOffset[0] = Float.parseFloat(textXOffset.getText());
					positionOffset[1] = Float.parseFloat(textYOffset.getText());
					positionOffset[2] = Float.parseFloat(textZOffset.getText());
				} catch (NumberFormatException e) {
					textStatus.setText("Invalid position offset");
					return;
				}
				// Only the first file is started here; the remaining files are started one after
				// another from updateCompletion.
				logConversion = new LogConversion(selectedLogFiles[logBeingProcessed], 
						LogConverter.this, deviceId, positionOffset, Main.debugging, Main.OPKoutput, Main.programTitle());
				logConversion.start();
			}
		});
		btnConvert.setText(main.messages.getString("convert"));
		btnConvert.setEnabled(false);
		btnConvert.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		progressBar = new ProgressBar(shell, SWT.NONE);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// Syncs the new widgets with whatever path was set before the window opened.
		updateFromPath(stringInputFile);
	}

	/**
	 * Called by the conversion with a value for the progress bar; the shell is checked before
	 * posting and again when the post runs.
	 */
	public void updatePercentageCompletion(final int percentage) {
		if(shell != null) {
			main.display.asyncExec(() -> {
				if(shell != null) {
					progressBar.setSelection(percentage);
				}
			});
		}
	}

	public void updateStatusMessage(String message) {
		if(shell != null) {
			main.display.asyncExec(() -> {
				if(shell != null) {
					String text = message;
					// With three files and logBeingProcessed at 1, the status reads "message (1 /
					// 3)".
					if (selectedLogFiles != null && selectedLogFiles.length > 1) {
						text = String.format("%s (%d / %d)", message, logBeingProcessed,
								     				  	      selectedLogFiles.length);
					}
					textStatus.setText(text);
				}
			});
		}
	}

	public void redraw(int packetId) {
	}

	public void update(ANPacket packet) {
	}
	
	public void clear() {
	}

	/**
	 * A false call moves the index on and disables Convert. A true call starts the file at the
	 * current index, or re-enables Convert when none remain. With two files, false then true
	 * starts file 1. The next false/true pair raises the index to 2 and re-enables the button.
	 */
	public void updateCompletion(boolean complete) {
		if(shell != null) {
			main.display.asyncExec(() -> {
				if(shell != null) {
					if (!complete) {
						// Move onto the next one...
						logBeingProcessed++;
						
						btnConvert.setEnabled(false);
					} else if (logBeingProcessed < selectedLogFiles.length) {
						// Inside the lambda, this is the enclosing LogConverter, which receives
						// the next conversion's callbacks.
						logConversion = new LogConversion(selectedLogFiles[logBeingProcessed], 
							this, deviceId, positionOffset, Main.debugging, Main.OPKoutput, Main.programTitle());
						logConversion.start();
					} else {
						btnConvert.setEnabled(true);
					}
				}
			});
		}
	}
	
	/**
	 * Maps the combo text back to an ID by regenerating each supported device's string. Index 0 is
	 * the placeholder: it matches nothing, leaves deviceId as it was, and disables the offsets and
	 * Convert. Devices 3 and 11 get their offsets reset to 0 and their fields disabled.
	 */
	private void selectCombo(int index) {
		cbDevice.select(index);
		String selectedText = cbDevice.getItem(index);
		ANPacket3 anPacket3 = new ANPacket3();
		boolean validIndex = (index != 0);
		boolean hasOffsets = true;
		// Make x,y,z text editable or not depending on if they can have offsets or not
		for(long id : LogConversion.SUPPORTED_DEVICES) {
			anPacket3.deviceID = id;
			if(anPacket3.deviceIdString().equals(selectedText)) {
				deviceId = (int) id;
				if (id == 3L || id == 11L) {
					hasOffsets = false;
					textXOffset.setText("0");
					textYOffset.setText("0");
					textZOffset.setText("0");
				}
				break;
			}
		}
		textXOffset.setEnabled(validIndex && hasOffsets);
		textYOffset.setEnabled(validIndex && hasOffsets);
		textZOffset.setEnabled(validIndex && hasOffsets);
		btnConvert.setEnabled(validIndex);
	}

	/**
	 * Returns the one device ID shared by all selected files, or -1. For example, IDs 5 and 5 give
	 * 5, while 5 and 7 give -1. A missing file, or a first file with no detectable ID, also gives
	 * -1 at once.
	 */
	private int findDeviceId() {
		int deviceId = -1;
		if (selectedLogFiles != null) {
			for (String logFile : selectedLogFiles) {
				File file = new File(logFile);
				if (!file.isFile()) {
					return deviceId;
				}
				// When the log contents give no ID, the file name is tried next.
				int id = LogConversion.findDeviceIdInLog(logFile, 100);
				if (id == -1) {
					// Fall back to guessing the device ID from the log filename
					String filename = new File(logFile).getName();
					id = LogConversion.findDeviceIdInLogName(filename);
				}
				if (deviceId == -1) {
					if (id == -1) {
						// Do not use this as the device ID
						return deviceId;
					}
					deviceId = id;
				} else if (id != deviceId) {
					// Different device IDs
					return -1;
				}
			}
		}
		
		return deviceId;
	}

	/**
	 * An empty path keeps the list unchanged and resets the combo to its placeholder. If the last
	 * path was a file, its folder becomes the current path, so the next browse opens there.
	 * Otherwise the path is recorded, the status is reset, and the device is detected only when
	 * every listed file exists.
	 */
	private void updateFromPath(String path) {
		if (path == null || path.isEmpty()) {
			if (!stringInputFile.isEmpty()) {
				File file = new File(stringInputFile);
				if (file.isFile()) {
					stringInputFile = file.getParent();
					textInputFile.setText(stringInputFile);
					textInputFile.setSelection(textInputFile.getText().length());
				}
			}
			
			// Set status
			cbDevice.setItem(0, "Select a log file...");
			cbDevice.setEnabled(false);
			selectCombo(0);
			return;
		}
		
		stringInputFile = path;
		logBeingProcessed = 0;
		if (selectedLogFiles != null && selectedLogFiles.length > 1) {
			textInputFile.setText(String.format("%d files selected", selectedLogFiles.length));
		} else {
			textInputFile.setText(path);
		}
		textInputFile.setSelection(textInputFile.getText().length());
		
		// Set status
		updateStatusMessage(main.messages.getString("ready"));
		updatePercentageCompletion(0);
		cbDevice.setEnabled(false);
		
		// Check if all the specified log files exist
		boolean isAllFiles = true;
		// Only a path from setLogFilename arrives with a null list, because a browse always fills
		// it.
		if (selectedLogFiles == null) {
			selectedLogFiles = new String[]{path};
		}
		for (String logFile : selectedLogFiles) {
			File file = new File(logFile);
			// The loop stops at the first path that is not an existing file.
			isAllFiles &= file.isFile();
			if (!isAllFiles) {
				break;
			}
		}
		
		if (isAllFiles) {
			cbDevice.setItem(0, "Select device type...");
			selectCombo(0);
		} else {
			cbDevice.setItem(0, "Select a log file...");
			selectCombo(0);
			return;
		}
		
		// Find and select the correct device type in the combo box
		deviceId = findDeviceId();
		// No common ID was found, so the user must pick the device by hand.
		if (deviceId == -1) {
			cbDevice.setEnabled(true);
			return;
		}
		
		ANPacket3 anPacket3 = new ANPacket3();
		anPacket3.deviceID = deviceId;
		String deviceString = anPacket3.deviceIdString();
		String[] supportedDevices = cbDevice.getItems();
		boolean found = false;
		// Starts at 1 to skip the placeholder entry.
		for (int i = 1; i < supportedDevices.length; i++) {
			if (supportedDevices[i].equals(deviceString)) {
				found = true;
				selectCombo(i);
				break;
			}
		}
		// The combo stays locked when the detected device was found in the list; it is enabled
		// when the ID has no matching entry.
		cbDevice.setEnabled(!found);
	}
}
