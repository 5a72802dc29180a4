/*
 * Shows and edits a device's Ethernet settings in an SWT window kept in step with the device
 * through packet 11. A received packet 11 is decoded with the device id and shown on the UI
 * thread, which marks the window up to date. While stale, a timer requests packet 11 every second
 * and the fields are read-only. Saving parses the fields into a packet 11, sends it and marks the
 * window stale, so polling continues until the device answers. The automatic DNS row is hidden for
 * GNSS compass devices and rechecked when redraw is told of packet id 3.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket11;
import com.nordania.anPackets.ANPacketDecoder;

import java.net.InetAddress;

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

public class EthernetSettings extends ConfigurationWindow {

	/**
	 * Delay in milliseconds between repeated requests for packet 11 while the window is stale.
	 */
	private static final int PACKET_REQUEST_PERIOD = 1000;
	
	private Button btnPermanent;
	private Button btnSave;
	/**
	 * True once the device's settings are shown; it governs which fields are editable and whether
	 * the timer keeps polling.
	 */
	private boolean upToDate;
	private Combo comboNetworkMode;
	private Label lblDnsMode;
	private Button btnDnsMode;
	private Text textIpAddress;
	private Text textNetmask;
	private Text textGateway;
	private Text textDNSServer;

	/**
	 * @wbp.parser.constructor
	 */
	public EthernetSettings(Main main) {
		this.main = main;
	}

	/**
	 * Only id 11 is handled; decoding needs the device id from the device information, cast to
	 * int.
	 */
	public void update(ANPacket packet) {
		
		switch(packet.id) {
		
		case 11:
			
			ANPacket11 anPacket11 = new ANPacket11(packet, (int)main.deviceInformation.getDeviceId());
			update(anPacket11);
			break;
			
		default:
		
			break;
			
		}
		
	}
	
	/**
	 * Skips work with no shell, and checks again in the posted runnable since the window can close
	 * before the UI thread runs it. DHCP mode maps to combo index 0 and static to index 1,
	 * matching the item order set in createContents. The window is repacked afterwards so it
	 * resizes to fit the new text.
	 */
	public void update(final ANPacket11 anPacket11) {
		
		if (shell == null)
			return;
		
		main.display.asyncExec(() -> {
			
            if (shell == null)
                return;
			
            comboNetworkMode.select(anPacket11.dhcpMode ? 0 : 1);
            btnDnsMode.setSelection(anPacket11.automaticDns);
            textIpAddress.setText(anPacket11.ipAddress.getHostAddress());
            textNetmask.setText(anPacket11.netmask.getHostAddress());
            textGateway.setText(anPacket11.gateway.getHostAddress());
            textDNSServer.setText(anPacket11.dnsServer.getHostAddress());
			if (btnPermanent != null)
				btnPermanent.setSelection(anPacket11.permanent);
			setUpToDate(true);
			repack();
			
		});
		
	}

	/**
	 * Sends one request for packet 11 without touching the timer or the up-to-date state.
	 */
	public void onConnect() {
		
		// Request packet 11 from the device
		ANPacket anPacket = new ANPacket(1, 1);
		anPacket.data[0] = (byte) 11;
		main.transmitData(ANPacketDecoder.packetEncode(anPacket));
		
	}
	
	/**
	 * In DHCP mode (index 0), the address fields are read-only and the DNS server is editable only
	 * when automatic DNS is off. In static mode (index 1), all four fields are editable and the
	 * automatic DNS checkbox is disabled. While stale, every field is read-only and the combo and
	 * buttons are disabled.
	 */
	protected void setUpToDate(boolean upToDate) {

		this.upToDate = upToDate;
		
		comboNetworkMode.setEnabled(upToDate);
		
		if (comboNetworkMode.getSelectionIndex() == 0) {
			
			textIpAddress.setEditable(false);
			textNetmask.setEditable(false);
			textGateway.setEditable(false);
			textDNSServer.setEditable(upToDate && !btnDnsMode.getSelection());
			btnDnsMode.setEnabled(upToDate);
			
		} else {
			
			textIpAddress.setEditable(upToDate);
			textNetmask.setEditable(upToDate);
			textGateway.setEditable(upToDate);
			textDNSServer.setEditable(upToDate);
			btnDnsMode.setEnabled(false);
			
		}
			
		if (btnPermanent != null)
			btnPermanent.setEnabled(upToDate);

		btnSave.setEnabled(upToDate);
		
		if (upToDate) {
			
    		// A negative delay cancels the scheduled timer run, ending the requests.
    		main.display.timerExec(-1, timer);
    		
		} else {
			
    		// Sends a request immediately and schedules the next one PACKET_REQUEST_PERIOD later.
    		timer.run();

    	}
		
	}
	
	protected void createContents() {
		
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("ethernet_settings"));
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
		
		Label lblMode = new Label(shell, SWT.NONE);
		lblMode.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMode.setText("Network Mode:");
		
		comboNetworkMode = new Combo(shell, SWT.READ_ONLY);
		comboNetworkMode.setItems(new String[] {"DHCP", "Static IP"});
		comboNetworkMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboNetworkMode.select(0);
		comboNetworkMode.setEnabled(false);
		// Switching to DHCP ticks automatic DNS unless the device is a GNSS compass, and static
		// mode clears it. setUpToDate is then reapplied with the current state to refresh
		// editability; when stale, this also runs the timer again.
		comboNetworkMode.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				
                btnDnsMode.setSelection((comboNetworkMode.getSelectionIndex() == 0) && !main.deviceInformation.isGNSSCompass());
				setUpToDate(upToDate);
				
			}
		});
		
		lblDnsMode = new Label(shell, SWT.NONE);
		lblDnsMode.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDnsMode.setText("Automatic DNS:");
		
        btnDnsMode = new Button(shell, SWT.CHECK);
        btnDnsMode.setEnabled(false);
        btnDnsMode.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        btnDnsMode.addSelectionListener(new SelectionAdapter() {
        	
            @Override
            public void widgetSelected(SelectionEvent e) {
            	
                // The DNS server field follows the checkbox only while up to date; otherwise
                // setUpToDate keeps it read-only.
                if (upToDate)
                	textDNSServer.setEditable(!btnDnsMode.getSelection());
                
            }
            
        });
		
		Label lblIpAddress = new Label(shell, SWT.NONE);
		lblIpAddress.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblIpAddress.setText("IP Address:");
		
		textIpAddress = new Text(shell, SWT.BORDER);
		textIpAddress.setEditable(false);
		textIpAddress.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblNetmask = new Label(shell, SWT.NONE);
		lblNetmask.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNetmask.setText("Netmask:");
		
		textNetmask = new Text(shell, SWT.BORDER);
		textNetmask.setEditable(false);
		textNetmask.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblGateway = new Label(shell, SWT.NONE);
		lblGateway.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGateway.setText("Gateway:");
		
		textGateway = new Text(shell, SWT.BORDER);
		textGateway.setEditable(false);
		textGateway.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblDNSServer = new Label(shell, SWT.NONE);
		lblDNSServer.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDNSServer.setText("DNS Server:");
		
		textDNSServer = new Text(shell, SWT.BORDER);
		textDNSServer.setEditable(false);
		textDNSServer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// The permanent checkbox exists only in debugging mode; otherwise the field is null and
		// every save is sent as permanent.
		if (Main.debugging) {
			
			btnPermanent = new Button(shell, SWT.CHECK);
			btnPermanent.setEnabled(false);
			btnPermanent.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
			btnPermanent.setText("Permanent");
			btnPermanent.setSelection(true);
			
		}
		
		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		
		btnSave.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				try {
					
					// Each address is parsed with InetAddress.getByName. A value it rejects throws
					// before anything is sent, which prints the trace, shows the message in an
					// error dialog and leaves the window up to date.
					ANPacket11 anPacket11 = new ANPacket11((int)main.deviceInformation.getDeviceId());
					anPacket11.permanent = (btnPermanent == null) || btnPermanent.getSelection();
					anPacket11.dhcpMode = (comboNetworkMode.getSelectionIndex() == 0);
					anPacket11.automaticDns = btnDnsMode.getSelection();
					anPacket11.ipAddress = InetAddress.getByName(textIpAddress.getText());
					anPacket11.netmask = InetAddress.getByName(textNetmask.getText());
					anPacket11.gateway = InetAddress.getByName(textGateway.getText());
					anPacket11.dnsServer = InetAddress.getByName(textDNSServer.getText());
					main.transmitData(ANPacketDecoder.packetEncode(anPacket11.toANPacket()));
					// Stale again so polling resumes until the device sends packet 11 back.
					setUpToDate(false);
				
				} catch (Exception e1) {
					
					e1.printStackTrace();
					showError(shell, main.messages.getString("ethernet_settings"), "Invalid address: " + e1.getMessage());
					
				}
				
			}
			
		});
		
		btnSave.setText(main.messages.getString("save"));
		
		// Requests packet 11 and reschedules itself every PACKET_REQUEST_PERIOD milliseconds while
		// stale; a run after upToDate turns true does nothing, ending the chain.
		timer = new Runnable() {
			public void run() {

				if (!upToDate) {
					
					ANPacket anPacket = new ANPacket(1, 1);
					anPacket.data[0] = (byte) 11;
					main.transmitData(ANPacketDecoder.packetEncode(anPacket));
					main.display.timerExec(PACKET_REQUEST_PERIOD, this);
					
				}

            }
		};
				
		// Visibility is set first, then setUpToDate(false), which must follow the timer assignment
		// because it calls timer.run.
		updateVisibility();
		
		setUpToDate(false);
		
	}

	/**
	 * Hides the automatic DNS label and checkbox on GNSS compass devices and shows them otherwise,
	 * then repacks the shell to its new size.
	 */
	private void updateVisibility() {

		setControlVisible(btnDnsMode, lblDnsMode, !main.deviceInformation.isGNSSCompass());
			
		repack();
		
	}
	
	/**
	 * Resets to DHCP with automatic DNS off and empty address fields on the UI thread, then marks
	 * the window stale so polling restarts.
	 */
	public void clear() {
		
		if (shell == null)
			return;
		
		main.display.asyncExec(() -> {

            if (shell == null)
                return;
            
            comboNetworkMode.select(0);
            btnDnsMode.setSelection(false);
            textIpAddress.setText("");
            textNetmask.setText("");
            textGateway.setText("");
            textDNSServer.setText("");
            setUpToDate(false);
        });

	}
	
	/**
	 * Only packet id 3 triggers a visibility update, run on the UI thread with the same double
	 * shell check as update.
	 */
	@Override
	public void redraw(int packetId) {
		
		if ((shell != null) && (packetId == 3)) {
			
			main.display.asyncExec(() -> {
				
				if (shell == null)
					return;
				
				updateVisibility();
				
			});
			
		}
		
	}
	
}
