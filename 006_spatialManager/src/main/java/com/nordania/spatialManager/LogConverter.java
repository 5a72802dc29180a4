/*
 * Shows a dialog that picks a log file and a three-axis position offset, then starts a
 * LogConversion with them. The shell is built on the first open and reused until it is disposed;
 * the field is then reset, so the next open rebuilds it. The file path comes from setLogFilename
 * or from the Browse dialog. Progress, status and completion updates arrive through the
 * LogConversionEvents methods, each posted to the display thread with asyncExec and skipped when
 * no dialog exists.
 */
package com.nordania.spatialManager;

import com.nordania.logConversion.LogConversion;
import com.nordania.logConversion.LogConversionEvents;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LogConverter extends SelectionAdapter implements LogConversionEvents {
	
	/**
	 * Because the converter is itself a SelectionAdapter, it can be added straight to a widget;
	 * each selection opens the dialog or shows the existing one again.
	 */
	public void widgetSelected(SelectionEvent e) {
		
		open();
	}
	
	/**
	 * Null whenever no dialog exists; the async updates test it, so callbacks that arrive after
	 * the dialog closes touch no disposed widget.
	 */
	private Shell shell = null;
	
	private Main main;
	
	private Text textInputFile;
	private Button btnConvert;
	private Label lblStatus;
	private ProgressBar progressBar;
	
	//Settings
	private String stringInputFile = "";
	
	private Group grpPositionOffset;
	private Text textXOffset;
	private Text textYOffset;
	private Text textZOffset;
	private Label lblMetres;
	private Label lblMetres_1;
	private Label lblMetres_2;
	
	/**
	 * Holds the latest conversion started; each Convert press replaces it.
	 */
	private LogConversion logConversion;
	
	public LogConverter(Main main) {
		this.main = main;
	}

	public void open() {
		
		if(shell == null) {
			
			createContents();
			
			// Calling pack before open sizes the new shell to its contents.
			shell.pack();
			shell.open();
			shell.layout();
		}
		else shell.open();
	}
	
	public void setLogFilename(final String filename) {
		
		// A null name is ignored and the previous path is kept; otherwise the name is stored even
		// when no dialog exists, so createContents shows it later.
		if(filename == null) return;
		
		stringInputFile = filename;
		
		if(shell == null) return;
		
		// The text update is posted to the display thread, and shell is checked again inside
		// because the dialog may close before the runnable runs.
		main.display.asyncExec(new Runnable() {
			
			public void run() {
				
				if(shell != null) textInputFile.setText(stringInputFile);
			}
		});
	}

	/**
	 * Precondition: shell is null, which open ensures; a second call would build another shell and
	 * overwrite every widget field.
	 */
	protected void createContents() {
		
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("log_converter"));
		
		// The icon belongs to this dialog and is disposed by the dispose listener below.
		final Image icon = new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png"));
		shell.setImage(icon);
		
		// The two columns fill row by row: prompt and spacer, path and Browse, status and spacer,
		// progress bar and Convert, then the offset group across both columns.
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
				
				shell.dispose();
				// Resetting the field to null makes the next open rebuild the dialog.
				shell = null;
				icon.dispose();
			}
		});
		
		Label lblSelectSpatialState = new Label(shell, SWT.NONE);
		lblSelectSpatialState.setText(main.messages.getString("select_log_file"));
		
		new Label(shell, SWT.NONE);
		
		textInputFile = new Text(shell, SWT.BORDER | SWT.READ_ONLY);
		GridData gd_textInputFile = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textInputFile.widthHint = 300;
		textInputFile.setLayoutData(gd_textInputFile);
		textInputFile.setText(stringInputFile);
		
		Button btnInputBrowse = new Button(shell, SWT.NONE);
		
		btnInputBrowse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				
				// The dialog is filtered to .anpp files and pre-filled with the current path; a
				// cancelled dialog returns null and leaves the path unchanged.
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				dialog.setFilterExtensions(new String[] {"*.anpp"});
				dialog.setFileName(stringInputFile);
				
				String path = dialog.open();
				
				if(path != null) {
					
					stringInputFile = path;
					
					textInputFile.setText(path);
				}
			}
		});
		
		btnInputBrowse.setText(main.messages.getString("browse"));
		
		lblStatus = new Label(shell, SWT.NONE);
		lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblStatus.setText(main.messages.getString("ready"));
		
		new Label(shell, SWT.NONE);
		
		progressBar = new ProgressBar(shell, SWT.NONE);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		btnConvert = new Button(shell, SWT.NONE);
		btnConvert.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		
		btnConvert.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				
				String inputFilePath = textInputFile.getText();
				float[] positionOffset;
				try {
					// All three offsets must parse as floats: "1.5" is accepted, but one bad
					// value, such as empty text or "1,5", sets the status message and starts
					// nothing.
					positionOffset = new float[] { Float.parseFloat(textXOffset.getText()), Float.parseFloat(textYOffset.getText()), Float.parseFloat(textZOffset.getText()) };
				} catch (NumberFormatException e) {
					lblStatus.setText("Invalid position offset");
					return;
				}
				
				// This dialog is passed as the LogConversionEvents receiver for the new
				// conversion.
				logConversion = new LogConversion(inputFilePath, LogConverter.this, 4, positionOffset, Main.debugging, Main.OPKoutput, Main.programTitle());
			}
		});
		
		btnConvert.setText(main.messages.getString("convert"));
		
		grpPositionOffset = new Group(shell, SWT.NONE);
		// Each row has three columns (axis label, value field, unit label), and the group spans
		// both shell columns.
		grpPositionOffset.setLayout(new GridLayout(3, false));
		grpPositionOffset.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		grpPositionOffset.setText(main.messages.getString("position_offset"));
		
		Label lblX = new Label(grpPositionOffset, SWT.NONE);
		lblX.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblX.setText("X:");
		
		textXOffset = new Text(grpPositionOffset, SWT.BORDER | SWT.RIGHT);
		// Each offset starts at "0", so Convert works without any edits.
		textXOffset.setText("0");
		textXOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		lblMetres = new Label(grpPositionOffset, SWT.NONE);
		lblMetres.setText(main.messages.getString("metres"));
		
		Label lblY = new Label(grpPositionOffset, SWT.NONE);
		lblY.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblY.setText("Y:");
		
		textYOffset = new Text(grpPositionOffset, SWT.BORDER | SWT.RIGHT);
		textYOffset.setText("0");
		textYOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		lblMetres_1 = new Label(grpPositionOffset, SWT.NONE);
		lblMetres_1.setText(main.messages.getString("metres"));
		
		Label lblZ = new Label(grpPositionOffset, SWT.NONE);
		lblZ.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblZ.setText("Z:");
		
		textZOffset = new Text(grpPositionOffset, SWT.BORDER | SWT.RIGHT);
		
		textZOffset.setText("0");
		textZOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		lblMetres_2 = new Label(grpPositionOffset, SWT.NONE);
		lblMetres_2.setText(main.messages.getString("metres"));
	}

	public void updatePercentageCompletion(final int percentage) {
		
		main.display.asyncExec(new Runnable() {
			
			public void run() {
				
				// SWT progress bars default to a range of 0 to 100, so a percentage maps straight
				// onto the selection.
				if(shell != null) progressBar.setSelection(percentage);
			}
		});
	}

	public void updateStatusMessage(final String message) {
		
		main.display.asyncExec(new Runnable() {
			
			public void run() {
				
				if(shell != null) lblStatus.setText(message);
			}
		});
	}

	public void updateCompletion(final boolean complete) {
		
		main.display.asyncExec(new Runnable() {
			
			public void run() {
				
				// The flag is written directly as the enabled state of Convert.
				if(shell != null) btnConvert.setEnabled(complete);
			}
		});
	}
}
