/*
 * A dialog that shows and edits the device's network settings carried in packet 11, and keeps
 * asking the device for them until a reply arrives. createContents builds the widgets and ends in
 * the stale state, where the fields are locked and a timer sends a request for packet 11 every
 * 1000 ms. The caller passes each received packet to update, which fills the fields on the UI
 * thread, marks the form up to date, stops the timer and unlocks the fields for the chosen mode.
 * Save builds an ANPacket11 from the fields, transmits it, and returns to the stale state so the
 * stored values are read back. Mode index 0 (DHCP) or 1 (Static IP) decides which fields can be
 * edited.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket11;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EthernetSettings {

	private Shell shell = null;
	private Main main;
	private Button btnPermanent;
	private Button btnSave;
	private Runnable timer;
	/**
	 * False while waiting for the device to report packet 11; setUpToDate and the timer both read
	 * it.
	 */
	private Boolean upToDate;
	private Combo comboNetworkMode;
    private Button btnDnsMode;
	private Text textIpAddress;
	private Text textNetmask;
	private Text textGateway;
	private Text textDNSServer;

	public EthernetSettings(Main main) {
        this.main = main;

	}
	
	public void open() {
		if (shell == null) {
			createContents();
	        shell.pack();
			shell.open();
			shell.layout();
		} else {
			shell.open();
		}
	}
	
    /**
     * The packet may arrive off the UI thread, so the widget work runs through asyncExec. shell is
     * checked again in case the window closed in the meantime.
     */
    public void update(final ANPacket packet) {
        if (shell != null) {
            main.display.asyncExec(new Runnable() {
                @Override
                public void run() {
                	if (shell != null) {
	                    ANPacket11 anPacket11 = new ANPacket11(packet, 17);
	                    
	                    // Set the values of the fields
	                    comboNetworkMode.select((anPacket11.dhcpMode)? 0 : 1);
	                    btnDnsMode.setSelection(anPacket11.automaticDns);
	                    // getHostAddress gives the numeric text form of each address, which Save
	                    // parses back with InetAddress.getByName.
	                    textIpAddress.setText(anPacket11.ipAddress.getHostAddress());
	                    textNetmask.setText(anPacket11.netmask.getHostAddress());
	                    textGateway.setText(anPacket11.gateway.getHostAddress());
	                    textDNSServer.setText(anPacket11.dnsServer.getHostAddress());               

	                    if (btnPermanent != null) {
	                        btnPermanent.setSelection(anPacket11.permanent);
	                    }
	
	                    setUpToDate(true);
	                    
	                    // Packs again so the shell grows to fit the address text that was just
	                    // filled in.
	                    shell.pack();
	                    shell.layout();
                	}
                }
            });
        }
    }
    
    /**
     * setEditable is used here instead of setEnabled, so locked fields still show their text. In
     * DHCP mode the address fields are never editable, and the DNS field is editable only when up
     * to date with automatic DNS unchecked. In static mode all four fields follow upToDate and the
     * DNS checkbox is disabled.
     */
    private void setUpToDate(Boolean upToDate) {
        this.upToDate = upToDate;

        // Set enables
        comboNetworkMode.setEnabled(upToDate);
        if (comboNetworkMode.getSelectionIndex() == 0) {
        	// DHCP Mode
        	textIpAddress.setEditable(false);
        	textNetmask.setEditable(false);
        	textGateway.setEditable(false);
        	
        	textDNSServer.setEditable(upToDate && !btnDnsMode.getSelection());
        	
        	btnDnsMode.setEnabled(upToDate);
        } else {
        	// STATIC IP MODE
        	textIpAddress.setEditable(upToDate);
        	textNetmask.setEditable(upToDate);
        	textGateway.setEditable(upToDate);
        	textDNSServer.setEditable(upToDate);
        	
            btnDnsMode.setEnabled(false);
        }
        if (btnPermanent != null) {
            btnPermanent.setEnabled(upToDate);
        }
        btnSave.setEnabled(upToDate);

        // Start the update
        if (!upToDate) {
            // Sends the first request at once; the timer then schedules itself every 1000 ms until
            // a reply sets the form up to date.
            timer.run();
        } else {
            main.display.timerExec(-1, timer);
        }
    }

	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("ethernet_settings"));
		shell.setMinimumSize(300, 100);
		// The Image is built from the stream before the stream is closed; an error while closing
		// is ignored.
		final InputStream iconStream = Main.class.getResourceAsStream("/images/an_icon.png");
		final Image icon = new Image(main.display, iconStream);
		try {
			iconStream.close();
		} catch (IOException ignored) {
		}
		shell.setImage(icon);
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		shell.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				main.display.timerExec(-1, timer);
				icon.dispose();
				shell.dispose();
				shell = null;
			}
			
		});
			
        Label lblMode = new Label(shell, SWT.NONE);
        lblMode.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblMode.setText("Network Mode:");

		comboNetworkMode = new Combo(shell, SWT.READ_ONLY);
		comboNetworkMode.setItems(new String[] {"DHCP", "Static IP"});
		comboNetworkMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboNetworkMode.select(0);
		// Stays disabled until the first reply arrives and setUpToDate(true) enables it.
		comboNetworkMode.setEnabled(false);
		comboNetworkMode.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				// Changing mode checks automatic DNS for DHCP and unchecks it for Static IP, then
				// reapplies the edit rules with the current upToDate value, which leaves the timer
				// as it is.
				btnDnsMode.setSelection(comboNetworkMode.getSelectionIndex() == 0);
				setUpToDate(upToDate);
			}
		});
		
        Label lblDnsMode = new Label(shell, SWT.NONE);
        lblDnsMode.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblDnsMode.setText("Automatic DNS:");
        
        btnDnsMode = new Button(shell, SWT.CHECK );
        btnDnsMode.setEnabled(false);
        btnDnsMode.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        btnDnsMode.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	// While stale the DNS field stays locked whatever the checkbox shows.
            	if (upToDate) {
	                if ((btnDnsMode.getSelection())) {
	                    textDNSServer.setEditable(false);
	                } else {
	                    textDNSServer.setEditable(true);
	                }
            	}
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
			public void widgetSelected(SelectionEvent e) {
				try {
					ANPacket11 anPacket11 = new ANPacket11(17);
					
					// Set the values
					anPacket11.permanent = ((btnPermanent == null) || (btnPermanent.getSelection()));
					anPacket11.dhcpMode = (comboNetworkMode.getSelectionIndex() == 0);
					anPacket11.automaticDns = btnDnsMode.getSelection();
					// A value getByName cannot resolve throws. The catch prints the stack trace,
					// nothing is transmitted, and the form stays up to date.
					anPacket11.ipAddress = InetAddress.getByName(textIpAddress.getText());
					anPacket11.netmask = InetAddress.getByName(textNetmask.getText());
					anPacket11.gateway = InetAddress.getByName(textGateway.getText());
					anPacket11.dnsServer = InetAddress.getByName(textDNSServer.getText());
					
					// Send the packet
					main.transmitData(ANPacketDecoder.packetEncode(anPacket11.toANPacket()));
					
                    // Locks the form and requests packet 11 again, so the fields show the settings
                    // the device kept.
                    setUpToDate(false);
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		});
		btnSave.setText(main.messages.getString("save"));
		
		// While stale, each run sends a one-byte request packet with id 1 and schedules itself
		// again after 1000 ms. Unlike the antenna dialog, there is no pause first.
		timer = new Runnable() {
			public void run() {
				if (!upToDate) {
					ANPacket packet = new ANPacket(1, 1);
					packet.data[0] = 11; // request packet 11
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(1000, this);
				}
			}
		};
		
        // Starts the first request cycle with every field locked.
        setUpToDate(false);
	}
}
