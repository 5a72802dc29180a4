/*
 * Runs a dialog for playing back one .anpp log at a chosen rate. The path comes from
 * setLogFilename, the browse button or the editable text field. The single button toggles
 * playback: it creates a LogPlayback when none is held, or stops and drops the current one.
 * Progress, status and completion arrive through the LogConversionEvents callbacks, which post
 * widget changes with asyncExec. The logPlayback reference is the shared state; it is cleared both
 * by a stop press and by a completion report.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.logConversion.LogConversionEvents;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LogPlaybackDialog extends Window implements LogConversionEvents {
	private Text textInputFile;
	private Button btnConvert;
	private String stringInputFile = "";
	private ProgressBar progressBar;
	private Label lblStatus;
	private LogPlayback logPlayback;
	private Group grpPositionOffset;
	private Text textRate;

	public LogPlaybackDialog(Main main) {
		this.main = main;
	}
	
	public void setLogFilename(String filename) {
		stringInputFile = filename;
		
		if(shell != null) {
			main.display.asyncExec(new Runnable() {
				@Override
				public void run() {
					if(shell != null) {
						// A null filename is shown as an empty field.
						textInputFile.setText(stringInputFile == null ? "" : stringInputFile);
					}
				}
			});
		}
	}
	
	protected void createContents() {		
		shell = new Shell(main.shell);
		shell.setText("Log Playback");
		setShellIcon(shell, "/images/an_icon.png");
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		
		shell.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent disposeEvent) {
				close();
            }
        });
		
		Label lblSelectSpatialState = new Label(shell, SWT.NONE);
		lblSelectSpatialState.setText(main.messages.getString("select_log_file"));
		new Label(shell, SWT.NONE);
		
		// The field is editable, and the button reads its text rather than stringInputFile, so a
		// typed path is used as it stands.
		textInputFile = new Text(shell, SWT.BORDER);
		GridData gd_textInputFile = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textInputFile.widthHint = 1200;
		textInputFile.setLayoutData(gd_textInputFile);
		textInputFile.setText(stringInputFile);
		
		Button btnInputBrowse = new Button(shell, SWT.NONE);
		btnInputBrowse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				dialog.setFilterExtensions(new String[] {"*.anpp"});
				dialog.setFileName(stringInputFile);
				String path = dialog.open();
				// A cancelled dialog returns null and leaves the previous path.
				if(path!=null){
					stringInputFile = path;
					textInputFile.setText(stringInputFile);
				}
			}
		});
		btnInputBrowse.setText(main.messages.getString("browse"));
		lblStatus = new Label(shell, SWT.NONE);
		lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblStatus.setText(main.messages.getString("ready"));
		new Label(shell, SWT.NONE);
		
		progressBar = new ProgressBar(shell, SWT.NONE);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		btnConvert = new Button(shell, SWT.NONE);
		btnConvert.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				String inputFilePath = textInputFile.getText();

				// Each press toggles the state. The first press creates a playback; the next stops
				// it and clears the reference, as its completion does, so a later press starts a fresh one.
				if (logPlayback == null) {
					float rate;
					try {
						// For example, "2" gives a rate of 2.0. Text that does not parse aborts
						// the press before any playback is created.
						rate = Float.parseFloat(textRate.getText());
					} catch (NumberFormatException e) {
						lblStatus.setText("Invalid playback rate");
						return;
					}
					// Nothing else is called after construction here, and stopper() is the only
					// call this dialog makes to end it.
					logPlayback = new LogPlayback(inputFilePath, LogPlaybackDialog.this, rate, main);
				} else {
					logPlayback.stopper();
					logPlayback = null;
				}
			}
		});
		btnConvert.setText("Playback");
		
		grpPositionOffset = new Group(shell, SWT.NONE);
		grpPositionOffset.setLayout(new GridLayout(3, false));
		grpPositionOffset.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		grpPositionOffset.setText("Playback Rate");
		
		Label lblX = new Label(grpPositionOffset, SWT.NONE);
		lblX.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblX.setText("Rate");
		
		textRate = new Text(grpPositionOffset, SWT.BORDER | SWT.RIGHT);
		textRate.setText("1");
		textRate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	}

	public void updatePercentageCompletion(final int percentage) {
		// Posted with asyncExec so the widget is changed on the display thread.
		main.display.asyncExec(() -> {
			progressBar.setSelection(percentage);
		});
	}

	public void updateStatusMessage(String message) {
		main.display.asyncExec(() -> {
			lblStatus.setText(message);
		});
	}

	public void redraw(int packetId) {
	}

	public void update(ANPacket packet) {
	}
	
	public void clear() {
	}

	/**
	 * A completed playback clears the reference, so the next press creates a new one; the button
	 * reads "go" when complete and "stop" while running.
	 */
	public void updateCompletion(boolean complete) {
		main.display.asyncExec(() -> {
			if (complete) {
				logPlayback = null;
				btnConvert.setText("go");
			} else {
				btnConvert.setText("stop");
			}
		});
	}
}
