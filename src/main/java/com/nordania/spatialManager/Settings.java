package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;

import java.nio.file.Paths;
import java.util.prefs.BackingStoreException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This class manages the settings tab of the manager.
 * 
 */
public class Settings extends Window {
	
	// Shell and Dialog Components
	private Button btnEnableLogging;
	private Text textLogPath;
	private Button btnSelectPath;
	private boolean connected = false;
	

	/**
	 * Create the Settings tab.
	 */
	public Settings(Main main) {
		
		// Get the main window instance
		this.main = main;
	}
	
	
	/**
	 * Set if connected to device
	 * @param connected flag 
	 */
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	

	/**
	 * Nothing in the settings tab is required to respond to packet updates so this is a
	 * placeholder function from the Window class that does nothing
	 */
	@Override
	public void update(ANPacket packet) {}
	
	
	
	/**
	 * Create contents of the dialog window.
	 */
	@Override
	protected void createContents() {

		// The window is a child shell of the main shell.
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("settings"));
		setShellIcon(shell, "/images/an_icon.png");
		GridLayout gl_shell = new GridLayout(1, false);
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
		
		Group grpManagerLogs = new Group(shell, SWT.NONE);
		grpManagerLogs.setText(main.messages.getString("logging"));
		grpManagerLogs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpManagerLogs.setLayout(new GridLayout(2, false));
		// The logging checkbox is only built in debugging mode. Otherwise btnEnableLogging stays
		// null.
		if (Main.debugging) {
			
			btnEnableLogging = new Button(grpManagerLogs, SWT.CHECK);
			btnEnableLogging.setText(main.messages.getString("enable_logging"));
			btnEnableLogging.setSelection(Main.loggingEnabled);
			btnEnableLogging.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// While disconnected only the flag changes; logging is started or stopped only
					// while connected.
					if (connected) {
						if (btnEnableLogging.getSelection()) {
							main.startLogging();
						} else {
							main.stopLogging();
						}
					}
					Main.loggingEnabled = btnEnableLogging.getSelection();
				}
			});
		
			// Empty label fills the second column of the two-column grid so the next widget starts
			// a new row.
			new Label(grpManagerLogs, SWT.NONE);
		}
		
		Label lblSelectLogPath = new Label(grpManagerLogs, SWT.NONE);
		lblSelectLogPath.setText(main.messages.getString("select_log_path"));
		
		// Fills the second column beside the path label.
		new Label(grpManagerLogs, SWT.NONE);

		textLogPath = new Text(grpManagerLogs, SWT.BORDER | SWT.READ_ONLY);
		GridData gd_textLogPath = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textLogPath.widthHint = 300;
		textLogPath.setLayoutData(gd_textLogPath);
		String path = Main.logFilePath;
		// An empty path is shown as ".", which resolves to the absolute working directory.
		if (path.isEmpty()) {
			path = ".";
		}
		textLogPath.setText(Paths.get(path).toAbsolutePath().normalize().toString());
		
		btnSelectPath = new Button(grpManagerLogs, SWT.NONE);
		btnSelectPath.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				
				DirectoryDialog directoryDialog = new DirectoryDialog(shell, SWT.OPEN);
				directoryDialog.setFilterPath(Paths.get(Main.logFilePath).toAbsolutePath().normalize().toString());
				String path = directoryDialog.open();
				
				// A null result means the dialog was cancelled, and nothing changes.
				if (path != null) {
					// While connected with logging on, logging is stopped before Main.logFilePath
					// changes and started again after it.
					if (connected && Main.loggingEnabled) {
						main.stopLogging();
					}
					
					Main.logFilePath = path;
					textLogPath.setText(path);
					// Persisted under LOG_PATH. A failed flush is only printed, and the new path
					// still applies for this session.
					main.preferences.put("LOG_PATH", path);
					try {
						main.preferences.flush();
					} catch (BackingStoreException e1) {
						e1.printStackTrace();
					}
					
					if (connected && Main.loggingEnabled) {
						main.startLogging();
					}
				}
			}
		});
		btnSelectPath.setText(main.messages.getString("browse"));
	}
	
	
	/**
	 * This is a placeholder function from the Window class that does nothing
	 */
	@Override
	public void clear() {}


	/**
	 * This is a placeholder function from the Window class that does nothing
	 */
	@Override
	public void redraw(int type) {}
}
