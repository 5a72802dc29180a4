/*
 * Opens a window that shows and edits the unit's network settings: DHCP or manual mode, IP
 * address, netmask, gateway and DNS server. It uses the same stale and fresh cycle as
 * AlignmentConfiguration. On opening, a one-second timer keeps sending a request packet until
 * update() decodes a reply on the UI thread, fills the fields and stops the timer. Saving encodes
 * the entered values, transmits them and marks the data stale so the stored settings are read
 * back. Disposing cancels the timer and clears the shell.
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
	/**
	 * Null when no window exists; open() and update() test it, and the dispose listener resets it.
	 */
	private Shell shell = null;

	private Main main;
	private Button btnSave;

	private Runnable timer;

	/**
	 * False until a reply is decoded; the timer and the mode combo both read it.
	 */
	private Boolean upToDate;
	private Combo comboNetworkMode;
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
		} else
			shell.open();
	}

	/**
	 * Runs widget changes on the UI thread through asyncExec; the shell is checked again inside
	 * the task because the window can close before the task runs.
	 */
	public void update(ANPacket packet) {
		if (shell != null)
			main.display.asyncExec(new Runnable() {

				@Override
				public void run() {
					if (shell != null) {
						ANPacket11 anPacket11 = new ANPacket11(packet, 19);

						// Combo index 0 is the DHCP entry and index 1 is manual, matching the item
						// order set in createContents.
						if(anPacket11.dhcpMode)
							comboNetworkMode.select(0);
						else
							comboNetworkMode.select(1);

						// Addresses are shown in numeric form, e.g. 192.168.1.10.
						textIpAddress.setText(anPacket11.ipAddress.getHostAddress());
						textNetmask.setText(anPacket11.netmask.getHostAddress());
						textGateway.setText(anPacket11.gateway.getHostAddress());
						textDNSServer.setText(anPacket11.dnsServer.getHostAddress());

						setUpToDate(true);
					}

				}
			});
	}

	/**
	 * In DHCP mode the four address fields stay disabled whether the data is fresh or stale; in
	 * manual mode they are editable only when fresh. Save follows the fresh flag alone. Stale runs
	 * the timer at once, and fresh cancels it with a negative delay.
	 */
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;

		if(comboNetworkMode.getSelectionIndex() == 0) {
			textIpAddress.setEnabled(false);
			textNetmask.setEnabled(false);
			textGateway.setEnabled(false);
			textDNSServer.setEnabled(false);
		}
		else {
			textIpAddress.setEnabled(upToDate);
			textNetmask.setEnabled(upToDate);
			textGateway.setEnabled(upToDate);
			textDNSServer.setEnabled(upToDate);
		}

		btnSave.setEnabled(upToDate);
		if (!upToDate)
			timer.run();
		else
			main.display.timerExec(-1, timer);
	}

	protected void createContents() {

		shell = new Shell(main.shell);
		shell.setText("Network Configuration");
		// The stream is closed right after the Image is built from it; the Image itself is freed
		// in the dispose listener.
		InputStream iconStream = Main.class.getResourceAsStream("/images/an_icon.png");
		Image icon = new Image(main.display, iconStream);
		try {
			iconStream.close();
		} catch (IOException e) {
			e.printStackTrace();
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
			public void widgetDisposed(DisposeEvent arg0) {

				// Stop polling before the window goes away.
				main.display.timerExec(-1, timer);
				icon.dispose();

				shell.dispose();
				// Makes the next open() rebuild the window and makes queued update tasks skip
				// their work.
				shell = null;
			}
		});

		Label lblMode = new Label(shell, SWT.NONE);
		lblMode.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMode.setText("Network Mode:");

		comboNetworkMode = new Combo(shell, SWT.READ_ONLY);
		comboNetworkMode.setItems(new String[] {"Automatic (DHCP)", "Manual"});
		comboNetworkMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// DHCP is preselected, which keeps the address fields disabled until a reply says
		// otherwise.
		comboNetworkMode.select(0);
		comboNetworkMode.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// Reapplies the current fresh flag so switching mode enables or disables the
				// address fields; while the data is still stale this also sends another request at
				// once.
				setUpToDate(upToDate);
			}
		});

		Label lblNewLabel = new Label(shell, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel.setText("IP Address:");

		textIpAddress = new Text(shell, SWT.BORDER);
		textIpAddress.setEnabled(false);
		textIpAddress.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblNetmask = new Label(shell, SWT.NONE);
		lblNetmask.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNetmask.setText("Netmask:");

		textNetmask = new Text(shell, SWT.BORDER);
		textNetmask.setEnabled(false);
		textNetmask.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblGateway = new Label(shell, SWT.NONE);
		lblGateway.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGateway.setText("Gateway:");

		textGateway = new Text(shell, SWT.BORDER);
		textGateway.setEnabled(false);
		textGateway.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblNewLabel_1 = new Label(shell, SWT.NONE);
		lblNewLabel_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_1.setText("DNS Server:");

		textDNSServer = new Text(shell, SWT.BORDER);
		textDNSServer.setEnabled(false);
		textDNSServer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				try {
					ANPacket11 anPacket11 = new ANPacket11(19);
					if(comboNetworkMode.getSelectionIndex() == 0)
						anPacket11.dhcpMode = true;
					else
						anPacket11.dhcpMode = false;
					// getByName parses numeric text directly but may try a name lookup for other
					// text. Any entry that cannot be resolved throws; the catch prints it, and
					// nothing is sent or marked stale.
					anPacket11.ipAddress = InetAddress.getByName(textIpAddress.getText());
					anPacket11.netmask = InetAddress.getByName(textNetmask.getText());
					anPacket11.gateway = InetAddress.getByName(textGateway.getText());
					anPacket11.dnsServer = InetAddress.getByName(textDNSServer.getText());
					main.transmitData(ANPacketDecoder.packetEncode(anPacket11.toANPacket()));
					System.out.println("Sent packet");
					// Marking the data stale makes the timer read back what the device stored.
					setUpToDate(false);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		btnSave.setText(main.messages.getString("save"));

		timer = new Runnable() {

			@Override
			public void run() {
				// While stale, sends a one-byte request and reschedules itself every 1000 ms;
				// after update marks the data fresh, the next run does nothing.
				if (!upToDate) {
					ANPacket packet = new ANPacket(1, 1);
					packet.data[0] = (byte) 11;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(1000, this);
				}
			}
		};

		// Placed last because it needs timer, btnSave and the combo; starts polling as soon as the
		// window is first built.
		setUpToDate(false);
	}
}
