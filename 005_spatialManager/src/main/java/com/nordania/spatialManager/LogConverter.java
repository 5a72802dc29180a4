/*
 * Runs a log-conversion window in which the user picks an .anpp log file and X, Y and Z position
 * offsets in metres, and Convert hands them to a new LogConversion with this object as its event
 * sink. Progress, status text and completion arrive through the LogConversionEvents callbacks and
 * are queued onto the SWT display thread with asyncExec, where each one checks that its widget is
 * not disposed. The shell is built lazily on the first open and set back to null on dispose.
 * stringInputFile outlives the shell, so a chosen or injected file name is shown again when the
 * window is rebuilt.
 */
package com.nordania.spatialManager;

import com.nordania.logConversion.LogConversion;
import com.nordania.logConversion.LogConversionEvents;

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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LogConverter extends SelectionAdapter implements LogConversionEvents {
	
	/**
	 * Null while no window exists; open and setLogFilename test it to decide between building,
	 * reopening or only storing state.
	 */
	private Shell shell = null;
	
	private Main main;
	private Text textInputFile;
	private Button btnConvert;
	private Label lblStatus;
	private ProgressBar progressBar;
	/**
	 * Last chosen log path, kept across window lifetimes and used to seed both the path field and
	 * the file dialog.
	 */
	private String stringInputFile = "";
	private Group grpPositionOffset;
	private Text textXOffset;
	private Text textYOffset;
	private Text textZOffset;
	private Label lblMetres;
	private Label lblMetres_1;
	private Label lblMetres_2;
	
	/**
	 * Holds the most recently started conversion; each Convert press replaces it with a new one.
	 */
	private LogConversion logConversion;
	
	public LogConverter(Main main) {
		this.main = main;
	}
	
	public void widgetSelected(SelectionEvent e)
	{
		open();
	}
	
	/**
	 * Reuses the existing window when there is one; otherwise builds it, packs it to its preferred
	 * size, shows it and lays it out.
	 */
	public void open()
	{		
		if (shell != null)
		{
			shell.open();
		}
		else
		{
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		}
	}
	
	/**
	 * Stores a non-null file name and, when the window exists, queues an update of the path field
	 * on the display thread, so this method can be called from another thread; a null name is
	 * ignored and keeps the earlier path.
	 */
	public void setLogFilename(String filename)
	{
		if (filename == null)
			return;
		stringInputFile = filename;
		if (shell != null) {
			main.display.asyncExec(new Runnable(){
				public void run()
				{
					// The shell is tested again inside the runnable because the window may be
					// disposed between queueing and running.
					if(shell != null)
						textInputFile.setText(stringInputFile);
				}});
		}
	}
	
	protected void createContents()
	{
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("log_converter"));
		InputStream iconStream = Main.class.getResourceAsStream("/images/an_icon.png");
		final Image shellImage = new Image(main.display, iconStream);
		try {
			iconStream.close();
		} catch (IOException e) {
		}
		shell.setImage(shellImage);
		// With two columns, widgets fill the cells left to right, so the empty labels created
		// below are spacer cells that keep each label, field and button pair on its own row.
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		// Disposal clears shell so the next open rebuilds the window, and it frees the icon image,
		// which must be disposed separately from the shell.
		shell.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent disposeEvent)
			{
				shell.dispose();
				shellImage.dispose();
				shell = null;
			}
		});
		
		Label lblSelectSpatialState = new Label(shell, SWT.NONE);
		lblSelectSpatialState.setText(main.messages.getString("select_log_file"));
		new Label(shell, SWT.NONE);
		
		textInputFile = new Text(shell, SWT.BORDER | SWT.READ_ONLY);
		GridData gd_textInputFile = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textInputFile.widthHint = 300;
		textInputFile.setLayoutData(gd_textInputFile);
		// Seeds the field with any path chosen earlier or passed to setLogFilename before the
		// window existed.
		textInputFile.setText(stringInputFile);
		
		Button btnInputBrowse = new Button(shell, SWT.NONE);
		btnInputBrowse.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent arg0)
			{
				// Only .anpp files are listed and the dialog starts on the current path;
				// cancelling returns null and keeps the old path.
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				dialog.setFilterExtensions(new String [] {"*.anpp"});
				dialog.setFileName(stringInputFile);
				String path = dialog.open();
				if (path != null)
				{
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
		btnConvert.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent arg0)
			{
				// The path comes from the read-only field, which only Browse and setLogFilename
				// change.
				String inputFilePath = textInputFile.getText();
				float[] positionOffset = new float[3];
				// All three offsets must parse as floats and are stored in X, Y, Z order; an empty
				// or non-numeric field such as "abc" puts the exception message in the status
				// label, and no conversion is created.
				try {
					positionOffset[0] = Float.parseFloat(textXOffset.getText());
					positionOffset[1] = Float.parseFloat(textYOffset.getText());
					positionOffset[2] = Float.parseFloat(textZOffset.getText());
				} catch (NumberFormatException e) {
					lblStatus.setText(e.getMessage());
					return;
				}
				// The conversion gets this object as its event sink, so its progress, status and
				// completion come back through the callbacks below.
				logConversion = new LogConversion(inputFilePath, LogConverter.this, 5,
						positionOffset, Main.debugging, Main.OPKoutput, Main.programTitle());
			}
		});
		btnConvert.setText(main.messages.getString("convert"));
		
		// The offset group spans both columns and holds its own three-column grid of axis label,
		// value field and unit label; each field starts at 0.
		grpPositionOffset = new Group(shell, SWT.NONE);
		grpPositionOffset.setLayout(new GridLayout(3, false));
		grpPositionOffset.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		grpPositionOffset.setText(main.messages.getString("position_offset"));
		
		Label lblX = new Label(grpPositionOffset, SWT.NONE);
		lblX.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblX.setText("X:");
		
		textXOffset = new Text(grpPositionOffset, SWT.BORDER | SWT.RIGHT);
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

	/**
	 * Applies the percentage to the progress bar on the display thread, skipping it once the bar
	 * has been disposed with the window.
	 */
	public void updatePercentageCompletion(final int percentage) {
		main.display.asyncExec(new Runnable(){
			public void run() {
				if (!progressBar.isDisposed())
					progressBar.setSelection(percentage);
			}});
	}

	/**
	 * Shows the status message on the display thread, unless the label has been disposed by then.
	 */
	public void updateStatusMessage(final String message) {
		main.display.asyncExec(new Runnable(){
			public void run() {
				if (!lblStatus.isDisposed())
					lblStatus.setText(message);
			}});
	}

	/**
	 * Enables Convert when complete is true and disables it when complete is false, applied on the
	 * display thread.
	 */
	public void updateCompletion(final boolean complete) {
		main.display.asyncExec(new Runnable(){
			public void run() {
				if (!btnConvert.isDisposed())
					btnConvert.setEnabled(complete);
			}});
	}
}
