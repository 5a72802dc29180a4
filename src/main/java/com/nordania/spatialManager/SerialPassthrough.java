/*
 * Bridges a local serial port and the connected device in both directions. Bytes arriving on the
 * local port are read by SerialReader, split into packet 10s tagged with the chosen mode's route
 * and sent through main.transmitData. Incoming packet 10s reach update; those whose route matches
 * are written out to the local port. The window's port, baud and mode combos plus the connect
 * button open and close the port. While disconnected, a one-second timer keeps the port list
 * current. serialConnected, serialPort and passthroughPort are shared by the UI thread,
 * jSerialComm's listener callbacks and the packet update path.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket10;
import com.nordania.anPackets.ANPacketDecoder;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Manages the serial port passthrough window and its function. 
 * 
 */
public class SerialPassthrough extends Window {

	// Shell and Dialog Components
	private Button btnConnect;
	private Label lblSerialPort;
	private Combo comboPort;
	private Label lblBaudRate;
	private Combo comboBaudRate;
	private Label lblPassthroughPort;	
	private Combo comboPassthroughPort;
	/**
	 * Remembered across window reopenings so the timer can reselect the same port when it
	 * reappears.
	 */
	private String portName = null;
	private String baudRate = null;
	/**
	 * Index into the mode combo, 0 to 3; on the wire the route value is this index plus one.
	 */
	private int passthroughPort = 0;
	private SerialPort serialPort;
	/**
	 * serialPortsAvailable tells the timer whether comboPort holds real port names or only the
	 * single placeholder entry.
	 */
	private boolean serialConnected = false, serialPortsAvailable;
	
	
	/**
	 * Creates an instance of the Serial Passthrough window
	 */
	public SerialPassthrough(Main main) {
		
		// Get the main window instance
		this.main = main;
	}

	
	/**
	 * Called when new packets are received 
	 */
	@Override
	public void update(ANPacket packet) {
		// Only packet id 10 is acted on; every other id is ignored.
		switch (packet.id) {
			case 10:
				ANPacket10 anPacket10 = new ANPacket10(packet);
				update(anPacket10);
				break;
			default:
		}
	}
	
	/**
	 * Called when new Packet 10s are received. This packet is sent from the device when data is received
	 * on a COM port in passthrough or 'Emulation' modes.
	 */
	private void update(final ANPacket10 anPacket10) {
		// Route is the mode index plus one, e.g. Auxiliary Port Passthrough (index 1) matches
		// route 2.
		if (serialConnected && anPacket10.passThroughRoute == passthroughPort + 1)
		{
			try {
				// A negative return from writeBytes is turned into an exception so both failure
				// kinds share the disconnect handling below.
				if (serialPort.writeBytes(anPacket10.passThroughData, anPacket10.passThroughData.length, 0) < 0)
					throw new Exception("Serial write failed");
			} catch (Exception e) {
				// The flag is cleared before closing so later packet 10s stop trying to write to
				// the port.
				serialConnected = false;
				try {
					serialPort.closePort();					
				} catch (Exception e2) {}
				
				if (shell != null) {
				
					// Ensure on UI Thread of this Window 
					main.display.asyncExec(new Runnable() {
						public void run() {		
							if (shell != null) {								
								btnConnect.setText(main.messages.getString("connect"));
								comboPort.setEnabled(true);
								comboBaudRate.setEnabled(true);
								// On a GNSS compass the mode stays locked, matching
								// createContents.
								if (!main.deviceInformation.isGNSSCompass())
									comboPassthroughPort.setEnabled(true);								}
						}
					});
				}
			}
		}
	}
	
	
	/**
	 * Create contents of the dialog window.
	 */
	@Override
	protected void createContents() {

		shell = new Shell(main.shell);
		shell.setText("Serial Port Passthrough");
		setShellIcon(shell, "/images/an_icon.png");
		// Two columns: a right-aligned label on the left, its control filling the right.
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);		
		
		// Runs close() whenever the shell is destroyed, including from the title bar.
		shell.addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent disposeEvent) {						
				close();
			}
		});
		
		lblSerialPort = new Label(shell, SWT.NONE);
		lblSerialPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSerialPort.setText(main.messages.getString("serial_port") + ":");
		
		comboPort = new Combo(shell, SWT.READ_ONLY);
		comboPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// If reopened while still connected, the combo shows only the open port. Otherwise it
		// shows the placeholder. Either way it starts disabled and marked unavailable, so the
		// timer does not count the entry as a port.
		if (portName != null && serialConnected) {
			comboPort.add(portName);
		} else  {
			comboPort.add(main.messages.getString("no_serial_ports"));
		}
		comboPort.select(0);
		comboPort.setEnabled(false);	
		serialPortsAvailable = false;
		lblBaudRate = new Label(shell, SWT.NONE);
		lblBaudRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblBaudRate.setText(main.messages.getString("port_baud") + ":");
		
		comboBaudRate = new Combo(shell, SWT.READ_ONLY);
		comboBaudRate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboBaudRate.setItems(new String[] {"1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400", "250000", "460800", "500000", "800000", "921600", "1000000"});
		
		if (baudRate != null) {
			comboBaudRate.select(comboBaudRate.indexOf(baudRate));
		} else {
			// Index 7 is 115200, the default baud rate.
			comboBaudRate.select(7);
		}
		
		if (serialConnected) {
			comboBaudRate.setEnabled(false);	
		}
		
		lblPassthroughPort = new Label(shell, SWT.NONE);
		lblPassthroughPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPassthroughPort.setText("Passthrough Mode:");
		
		comboPassthroughPort = new Combo(shell, SWT.READ_ONLY);
		comboPassthroughPort.setItems(new String[] {"GPIO Port Passthrough", "Auxiliary Port Passthrough", "GPIO Port Emulation", "Auxiliary Port Emulation"});
		comboPassthroughPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		if (serialConnected)
			comboPassthroughPort.setEnabled(false);
		// A GNSS compass forces mode index 1 (Auxiliary Port Passthrough) and locks the combo,
		// overriding any remembered choice.
		if (main.deviceInformation.isGNSSCompass()) {
			comboPassthroughPort.setEnabled(false);
			passthroughPort = 1;
		}
		comboPassthroughPort.select(passthroughPort);
		
		btnConnect = new Button(shell, SWT.NONE);
		final GridData gd_btnConnect = new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1);
		gd_btnConnect.widthHint = 120;
		btnConnect.setLayoutData(gd_btnConnect);
		btnConnect.setText(main.messages.getString("connect"));
		btnConnect.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				
				// Connect
				if (!serialConnected) {
					try {
						baudRate = comboBaudRate.getText();
						portName = comboPort.getText();
						// The mode is captured here and stays fixed while connected, because the
						// combo is disabled below.
						passthroughPort = comboPassthroughPort.getSelectionIndex();
						serialPort = SerialPort.getCommPort(portName);
						// 8 data bits, one stop bit, parity 0 (none in jSerialComm).
						serialPort.setComPortParameters(Integer.parseInt(baudRate), 8, 1, 0);
						// If the port fails to open, the handler returns and the controls stay in
						// their disconnected state.
						if (!serialPort.openPort(0))
							return;
						// The listener is attached only after a successful open, so SerialReader
						// only reads from an open port.
						serialPort.addDataListener(new SerialReader());
						
						// Update Buttons
						serialConnected = true;
						btnConnect.setEnabled(true);												
						btnConnect.setText(main.messages.getString("disconnect"));
						comboPort.setEnabled(false);
						comboBaudRate.setEnabled(false);
						comboPassthroughPort.setEnabled(false);
						
					} catch (Exception e) {
						// Only failures after serialConnected became true need undoing. Earlier
						// failures leave the flag false and the controls unchanged.
						if (serialConnected) {
							try { 
								serialConnected = false;
								serialPort.removeDataListener();
								serialPort.closePort();
								
								// Update Buttons
								btnConnect.setText(main.messages.getString("connect"));
								comboPort.setEnabled(true);
								comboBaudRate.setEnabled(true);
								if (!main.deviceInformation.isGNSSCompass()) {
									comboPassthroughPort.setEnabled(true);
								}
							} catch (Exception e1) {}
						}						
					}
				} else {
					
					// Disconnect
					try {
						// The flag is cleared first so the packet path stops writing before the
						// port closes.
						serialConnected = false;
						serialPort.removeDataListener();
						serialPort.closePort();	
						
						btnConnect.setText(main.messages.getString("connect"));
						comboPort.setEnabled(true);
						comboBaudRate.setEnabled(true);
						if (!main.deviceInformation.isGNSSCompass()) {
							comboPassthroughPort.setEnabled(true);
						}
					} catch (Exception e) {}
				}
			}
		});
		// Stays disabled until the timer finds at least one port.
		btnConnect.setEnabled(false);
		
		// Timer used to check for connection to serial ports 
		timer = new Runnable() {
			// Does nothing while connected or after the shell is gone, but still reschedules
			// itself.
			public void run() {
				
				if (shell != null) {
					if (!serialConnected) {
						
						SerialPort portNames[] = SerialPort.getCommPorts(); 
						int si = portNames.length;
						// The placeholder entry is not counted. For example, with only the
						// placeholder shown and no ports present, si and sj are both 0, so nothing
						// changes.
						int sj = comboPort.getItemCount();
						if (!serialPortsAvailable)
							sj--;
						Boolean changed = si != sj;
						
						if (!changed) {
							for (int i = 0 ; i < portNames.length; i++) {				
								// Compares item by item in order, so the same names in a different
								// order also count as a change.
								if (portNames[i].getSystemPortName().compareTo(comboPort.getItem(i)) != 0) {
									changed = true;
									break;
								}
							}
						}
				
						if (changed) {
							
							// The list is rebuilt from scratch.
							comboPort.removeAll();
							for (int i = 0 ; i < portNames.length; i++){
								comboPort.add(portNames[i].getSystemPortName());		
							}
					
							// With no ports, the placeholder returns and connecting is blocked.
							if (portNames.length == 0) {
								comboPort.add(main.messages.getString("no_serial_ports"));
								comboPort.select(0);
								comboPort.setEnabled(false);	
								btnConnect.setEnabled(false);
								serialPortsAvailable = false;
							} else {
								// Reselects the last used port if it is still listed, otherwise
								// the first one.
								if (portName != null) {
									int index = comboPort.indexOf(portName);
									if (index >= 0) {
										comboPort.select(index);
									} else {
										comboPort.select(0);
									}
								} else {
									comboPort.select(0);
								}
						
								comboPort.setEnabled(true);
								btnConnect.setEnabled(true);
								serialPortsAvailable = true; 
							}
						}
					}
				}
				
				// Re-run this timer every second
				main.display.timerExec(1000, this);
			}
		};
		// The first run fills the list immediately; after that the timer reschedules itself every
		// 1000 ms.
		timer.run();
	}
	

	/**
	 * This is a placeholder function from the Window class that does nothing
	 */
	@Override
	public void redraw(int type) {}
	

	
	/**
	 * This is a placeholder function from the Window class that does nothing
	 */
	@Override
	public void clear() {}
	
	
	/**
	 * The SerialReader implementation called when receiving data on the serial port. This data
	 * is sent to the device using the device's Serial Passthrough/Emulation functions 
	 */
	public class SerialReader implements SerialPortDataListener
	{                      

		/**
		 * Reused across events; each event reads at most 1024 bytes.
		 */
		private byte[] buffer = new byte[1024];
	    
		/**
		 * Called when new data is available
		 */
		public void serialEvent(SerialPortEvent event)
		{
	        if (event.getEventType() == SerialPort.LISTENING_EVENT_DATA_AVAILABLE)
	        {
	          try
	          {
	            // Returns the count actually read. A zero or negative result skips the loop.
	            int buffer_size = serialPort.readBytes(buffer, buffer.length);
	            int offset = 0;
	            
	            // Send the received data in chunks of at most 254 bytes
	            while (buffer_size > 0) {
	            	// Payloads are capped at 254 bytes plus one route byte. For example, 600 bytes
	            	// go out as 254, 254 and 92.
	            	int size = 254;
	            	if (buffer_size < size) {
	            		size = buffer_size;
	            	}
	            	
	            	// Packet id 10 with length size + 1 for the leading route byte.
	            	ANPacket packet = new ANPacket(size + 1, 10);
	            	// Same plus-one route mapping that update checks on incoming packets.
	            	packet.data[0] = (byte)(passthroughPort + 1);
	            	for (int i = 0; i < size; i++) {
	            		packet.data[i + 1] = buffer[offset + i];
	            	}
	            	// Each chunk is encoded and handed to main for transmission as soon as it is
	            	// built.
	            	main.transmitData(ANPacketDecoder.packetEncode(packet));
	            	buffer_size -= size;
	            	offset += size;
	            }
	          }
	          catch (Exception e) { }
	        }
	     }


	    /*
	     * This is the register for serial events. More are available in 
	     * the jSerialComm SerialPort class. 
	     */
	     public int getListeningEvents() { return SerialPort.LISTENING_EVENT_DATA_AVAILABLE; }
	}

}
