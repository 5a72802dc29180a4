/*
 * Provides the SWT window where the user picks a TCP or UDP, client or server connection with an
 * address and port, and also acts as the ConnectionEvents listener that NetworkConnection calls
 * from its receive thread. Callbacks that touch widgets are posted to main.display with asyncExec
 * and check shell again when they run, because the window may close in between. Status text and
 * the connected state are kept in fields, so createContents can restore them when the window is
 * reopened. The button either stores the settings and calls main.connect(), or calls
 * main.disconnect(); received packets and statistics are passed straight on to main.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NetworkConnect extends Window implements ConnectionEvents {

	//network connection types
	public static final int CONNECTION_TYPE_TCP_CLIENT = 0;
	public static final int CONNECTION_TYPE_TCP_SERVER = 1;
	public static final int CONNECTION_TYPE_UDP_CLIENT = 2;
	public static final int CONNECTION_TYPE_UDP_SERVER = 3;
	
	private static String[] CONNECTION_TYPES = {"TCP Client", "TCP Server", "UDP Client", "UDP Server"};
	
	private Text textAddress;
	private Text textPort;
	private Button btnConnect;
	/**
	 * Holds the latest status even while the window is closed, so createContents can show it when
	 * the window opens.
	 */
	private String statusMessage = "Ready";
	private Label lblStatusMessage;
	protected Combo comboConnectionType;	//combo box of the connection type, needed to enable/disable address text box
	/**
	 * Remembers the last value passed to disable(), so the caption and input locks can be restored
	 * when the window is created.
	 */
	private boolean disabled = false;

	public NetworkConnect(Main main) {
		this.main = main;
	}
	
	//update status message then display it if opened
    public void updateStatusMessage(String string) {
    	// The runnable reads the field when it runs rather than capturing the argument, so if
    	// several updates are queued the label shows the newest text.
    	statusMessage = string;
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					if (shell != null)
						lblStatusMessage.setText(statusMessage);
				}
			});
    	}
    }
    

    //connection closed event
    @Override
    public void connectionClosed() {
    	// This is posted without checking shell, so main.disconnect() runs even when this window
    	// is not open.
    	main.display.asyncExec(new Runnable() {
            @Override
            public void run() {
            	main.disconnect();
            }
        });
    }
    
    //connection connected event
    @Override
    public void connectionConnected() {
    	//enable connect button
    	if (shell != null) {
    		// Enables the main window's button, not this window's, and only while this window is
    		// open.
    		main.display.asyncExec(new Runnable() {
    			public void run() {
    				if (shell != null)
    					main.btnConnect.setEnabled(true);
    			}
    		});
    	}
    }
    
    //disable/enable box if connected/disconnected
    public void disable(boolean disable) {
    	disabled = disable;
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					if (shell != null) {
				    	btnConnect.setText((disable) ? "Disconnect" : "Connect");

						comboConnectionType.setEnabled(!disable);
						// The address box is enabled only for types whose combo text contains
						// "Client", and only while disconnected.
						textAddress.setEnabled(!disable && comboConnectionType.getText().contains("Client"));
						textPort.setEnabled(!disable);
					}
				}
			});
    	}
    }
    
    //NOT USED
    public void clear() {
    }
    
    //NOT USED
    public void update(ANPacket packet) {
    }

    //NOT USED
    public void redraw(int packetId) {
    }

	//creates the window and creates objects within it
	@Override
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText("Network Connect");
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
			public void widgetDisposed(DisposeEvent arg0) {
				// Any disposal of the shell, including the user closing it, is routed through
				// close().
				close();
			}
		});

		comboConnectionType = new Combo(shell, SWT.READ_ONLY);
		comboConnectionType.setItems(CONNECTION_TYPES);
		comboConnectionType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// The type is stored as a decimal string. A value that is not a number prints a stack
		// trace and leaves index 0, TCP Client.
		String networkType = main.preferences.get("NETWORK_TYPE", String.valueOf(CONNECTION_TYPE_TCP_CLIENT));
		int networkConnectionType = CONNECTION_TYPE_TCP_CLIENT;
		try {
		    networkConnectionType = Integer.parseInt(networkType);
		} catch (NumberFormatException e) {
		    e.printStackTrace();
		}
		// Combo.select ignores an index outside 0 to 3, which leaves no entry selected.
		comboConnectionType.select(networkConnectionType);
		comboConnectionType.setEnabled(!disabled);
		
		
		Label lblAddress = new Label(shell, SWT.NONE);
		lblAddress.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAddress.setText("Address:");

		textAddress = new Text(shell, SWT.BORDER);
		GridData gd_textAddress = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textAddress.minimumWidth = 150;
		textAddress.setLayoutData(gd_textAddress);      
        if (!main.networkAddress.equals(""))
        	textAddress.setText(main.networkAddress);
		textAddress.setEnabled(!disabled);
		
		// This listener is added after the initial select, so it does not run for the stored type.
		// That type's address state comes only from disabled, and this rule applies from the next
		// change.
		comboConnectionType.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				int selectedIndex = comboConnectionType.getSelectionIndex();
				if (selectedIndex == CONNECTION_TYPE_TCP_CLIENT || selectedIndex == CONNECTION_TYPE_UDP_CLIENT)
					textAddress.setEnabled(true);
				else
					textAddress.setEnabled(false);
			}
		});

		Label lblPort = new Label(shell, SWT.NONE);
		lblPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPort.setText("Port:");

		textPort = new Text(shell, SWT.BORDER);
		textPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textPort.setText(Integer.toString(main.networkPort));
		textPort.setEnabled(!disabled);
		
		Label lblStatus = new Label(shell, SWT.NONE);
		lblStatus.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblStatus.setText("Status:");

		lblStatusMessage = new Label(shell, SWT.NONE);
		lblStatusMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblStatusMessage.setText(statusMessage);
		
		//empty cell to align the button with the second column
		new Label(shell, SWT.NONE);

		//Connect/disconnect button
		btnConnect = new Button(shell, SWT.NONE);
		btnConnect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// The handler connects only when neither a serial link nor a network connection
				// exists. In any other state the button works as Disconnect.
				if (main.serialConnected == false && main.networkConnection == null) {
					//store the network settings
					main.networkAddress = textAddress.getText();
					// The port is parsed to an int for main but saved to the preferences as the
					// raw text.
					main.networkPort = Integer.parseInt(textPort.getText());
					main.networkConnectionType = comboConnectionType.getSelectionIndex();
                    main.preferences.put("NETWORK_TYPE", Integer.toString(main.networkConnectionType));
                    main.preferences.put("NETWORK_ADDRESS", main.networkAddress);
                    main.preferences.put("NETWORK_PORT", textPort.getText());

					//copy settings to serial window
					main.comboConnectionType.select(1);
					main.comboPort.removeAll();
					main.comboPort.add(textAddress.getText());
					main.comboPort.select(0);
					main.comboBaudRate.removeAll();
					main.comboBaudRate.add(textPort.getText());
					main.comboBaudRate.select(0);
					main.connect();
					
					// Because this is queued on the UI thread, it runs after this handler returns,
					// so main.connect() has already seen the selected type before the field is
					// reset to TCP_CLIENT.
					main.display.asyncExec(() -> main.networkConnectionType = CONNECTION_TYPE_TCP_CLIENT);
				}
				else {
					main.disconnect();
				}
			}
		});
		btnConnect.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// disable() does nothing while the window is closed, so the caption is rebuilt here from
		// the saved state.
		btnConnect.setText((disabled) ? "Disconnect" : "Connect");
	}
	
	//copy the IP address and port number from serial window
	public void copyPortAndAddressFromMain() {
		if (shell != null) {
			// Works in the opposite direction from the button handler and pulls main's port and
			// address into the text boxes. An empty address leaves the current text unchanged.
			main.display.asyncExec(new Runnable() {
				public void run() {
					if (shell != null) {
						textPort.setText(Integer.toString(main.networkPort));
						if (!main.networkAddress.equals(""))
							textAddress.setText(main.networkAddress);
					}
				}
			});
		}
	}

	//network received packet, go to the main event
	@Override
	public void networkEventANPacketReceived(ANPacket newPacket) {
		// Runs on the NetworkConnection receive thread, not the UI thread, and hands the packet to
		// main.update without asyncExec.
		main.update(newPacket);
	}
	
	@Override
	public void networkEventUpdateCommunicationsStatistics(ANPacketDecoder packetDecoder) {
		// Called at most once every COMMUNICATIONS_STATISTICS_UPDATE_PERIOD ms, also on the
		// receive thread.
		main.communicationsStatistics.update(packetDecoder);
	}
}
