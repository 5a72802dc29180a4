/*
 * Runs a window for converting a recorded log: the user picks a file, enters X, Y and Z position
 * offsets in metres and presses convert, which hands the path and offsets to a new LogConversion.
 * The class is also that object's LogConversionEvents sink, so progress, status text and the
 * convert button's enabled state come back through display.asyncExec onto the UI thread. The shell
 * is built on first open and reused until it is disposed, when the field returns to null. Each
 * queued update checks shell first, so updates that arrive after the window closes are dropped.
 */
package com.nordania.spatialManager;

import java.io.IOException;
import java.io.InputStream;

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

public class LogConverter extends SelectionAdapter implements LogConversionEvents{

	/**
	 * Null until the first open and again after disposal; the queued UI updates use it as their
	 * alive check.
	 */
	private Shell shell = null;
	private Main main;
	
	private Text textInputFile;
	private Button btnConvert;
	private Label lblStatus;
	private ProgressBar progressBar;
	
	/**
	 * Stored apart from the text field so that a filename set before the window exists appears
	 * when createContents runs.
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
	 * Holds the most recently created conversion; each convert press replaces it.
	 */
	private LogConversion logConversion;

	
	@Override
	public void widgetSelected(SelectionEvent arg0) {
		open();
	}
	
	public LogConverter(Main spatialManager)
	{
		this.main = spatialManager;		
	}
		
	public void open()
	{
		// The first open builds the widgets, then packs, opens and lays out the shell. Later opens
		// only open the existing shell.
		if(shell == null)
		{
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		}
		else
		{
			shell.open();
		}
	}
	
	public void setLogFilename(String filename)
	{
		// A null filename is ignored and the previous selection stays.
		if(filename == null)
		{
			return;
		}
		stringInputFile = filename;
		if(shell != null)
		{
			// Widgets may only be touched on the UI thread, so the update is queued. shell is
			// checked again inside the runnable because the window can close before it runs.
			main.display.asyncExec(new Runnable() {
				public void run() {
					if(shell != null)
					{
						textInputFile.setText(stringInputFile);	
					}
				}
			});
		}
	}

	protected void createContents() {
		
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("log_converter"));
		InputStream iconStream = Main.class.getResourceAsStream("/images/an_icon.png");
		final Image shellImage = new Image(main.display, iconStream);
		// The image is already decoded at this point, so the stream can be closed; a failed close
		// is ignored.
		try { iconStream.close(); } catch (IOException e) { }
		shell.setImage(shellImage);

		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		
		// Frees the window icon and clears shell, so the next open rebuilds the window from
		// scratch.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) 
			{
				shell.dispose();
				shellImage.dispose();
				shell = null;
			}
		});
		
		Label lblSelectSpatialState = new Label(shell, SWT.NONE);
		lblSelectSpatialState.setText(main.messages.getString("select_log_file"));
		
		// In the two-column grid, empty labels fill the second column so the following widget
		// starts a new row. The browse button sits beside the file field, and the convert button
		// sits beside the progress bar.
		new Label(shell, SWT.NONE);
		textInputFile = new Text(shell, SWT.BORDER | SWT.READ_ONLY);
		GridData gd_textInputFile = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textInputFile.widthHint = 300;
		textInputFile.setLayoutData(gd_textInputFile);
		textInputFile.setText(stringInputFile);
		
		Button btnInputBrowse = new Button(shell, SWT.NONE);
		
		btnInputBrowse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				// Only files ending in .anpp are listed, and the dialog starts on the current
				// selection.
				dialog.setFilterExtensions(new String [] {"*.anpp"});
				dialog.setFileName(stringInputFile);
				
				String path = dialog.open();
				// A null path means the user cancelled, so the current file is kept.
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
		btnConvert.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				
				// The path is read from the field, which both browse and setLogFilename keep in
				// step with stringInputFile.
				String inputFilePath = textInputFile.getText();
				float[] positionOffset = new float[3];
				// All three offsets must parse as floats. For example, "1.5", "-2" and "0" give
				// {1.5, -2.0, 0.0}, while an empty or non-numeric field shows the error and
				// creates no conversion.
				try
				{
					positionOffset[0] = Float.parseFloat(textXOffset.getText());
					positionOffset[1] = Float.parseFloat(textYOffset.getText());
					positionOffset[2] = Float.parseFloat(textZOffset.getText());
				}
				catch(NumberFormatException e)
				{
					lblStatus.setText("Invalid position offset");
					return;
				}
				// Passes the path, the offsets, the value 19 and Main's debugging, output and
				// title settings to a new LogConversion, with this object as its event sink.
				logConversion = new LogConversion(inputFilePath, LogConverter.this, 19, positionOffset, Main.debugging, Main.OPKoutput, Main.programTitle());
				
			}
		});
		
		btnConvert.setText(main.messages.getString("convert"));
		
		grpPositionOffset = new Group(shell, SWT.NONE);
		grpPositionOffset.setLayout(new GridLayout(3, false));
		grpPositionOffset.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		grpPositionOffset.setText(main.messages.getString("position_offset"));
		
		Label lblX = new Label(grpPositionOffset, SWT.NONE);
		lblX.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblX.setText("X:");
		
		textXOffset = new Text(grpPositionOffset, SWT.BORDER | SWT.RIGHT);
		// Each offset starts at 0, so convert works without any edits.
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
	 * Progress arrives through the event interface and is applied to the bar only on the UI
	 * thread, and only while the window exists.
	 */
	@Override
	public void updatePercentageCompletion(final int percentage) {

		main.display.asyncExec(new Runnable() {
			public void run() {
				if(shell != null)
				{
					progressBar.setSelection(percentage);
				}
			}
		});
		
	}

	@Override
	public void updateStatusMessage(final String message) {

		main.display.asyncExec(new Runnable() {
			public void run() {
				if(shell != null)
				{
					lblStatus.setText(message);
				}
			}
		});
		
	}

	/**
	 * The flag becomes the button's enabled state directly: false disables convert and true
	 * enables it again.
	 */
	@Override
	public void updateCompletion(final boolean complete) {
		main.display.asyncExec(new Runnable() {
			public void run() {
				if(shell != null)
				{
					btnConvert.setEnabled(complete);
				}
			}
		});
		
	}
   
}
