/*
 * Opens a configuration window whenever a widget it listens to is selected. The window's contents
 * are built only on the first open, and later selections reopen the same shell.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NetworkConfiguration extends SelectionAdapter {

	private Shell shell = null;
	private Main main;

	//handle user interaction
	@Override
	public void widgetSelected(SelectionEvent selectionEvent){
		// Every selection event goes through open, so repeated clicks reuse one window instead of
		// building another.
		open();
	}
	
	private int[] serialModes = {0x05, 0x06};
	private Combo ipComboModes, ipComboInputs, ipComboOutputs, serialComboModes, serialComboInputs, serialComboOutputs;
	private Button ipBtnSaves, ipBtnRates, serialBtnSaves, serialBtnRates, serialBtnPerms;
	private Text ipTextIPs, ipTextPorts;
	private Combo serialComboBauds;
	private Group grpIp;
	private Group grpSerial;
	private GridData gd_gl_grpSerial, gd_gl_grpIp;
	
	public NetworkConfiguration(Main main) {
		this.main = main;
		
	}
	
	public void open() {
		// A null shell means the contents have not been built yet, so this branch builds, sizes
		// and lays them out; later calls only reopen.
		if(shell == null) {
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		} else {
			shell.open();
		}
	}
	
	protected void createContents() {
	}
		
	private Runnable timer;
	private Boolean upToDate = false;
	
	
	
	
}
