/*
 * Shows a dialog for the device's primary, auxiliary and GPIO 1/2 serial ports, with a baud rate
 * for each and an RS232/RS422 mode for the primary and auxiliary ports. The owning code passes
 * incoming packets to update(), and a packet 182 reply fills the controls. Save builds a packet
 * 182 from the controls, sends it through main, and then moves the local serial link to the new
 * primary rate. While the settings are not up to date, the controls stay disabled and a
 * self-rescheduling timer keeps sending a request every second until a matching reply arrives.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket182;
import com.nordania.anPackets.ANPacketDecoder;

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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PortConfiguration {
	/**
	 * Null until the first open() and again after disposal; update() checks it to ignore packets
	 * that arrive while no dialog exists.
	 */
	private Shell shell = null;
	private Main main;
	private Combo comboPrimaryMode;
	private Combo comboAuxiliaryMode;
	private Combo comboPrimaryBaud;
	private Combo comboGpio12Baud;
	private Combo comboAuxiliaryBaud;
	private Button btnPermanent;
	private Button btnSave;
	/**
	 * Polling task built in createContents(); it must exist before setUpToDate() is first called,
	 * or the call fails on a null timer.
	 */
	private Runnable timer;
	/**
	 * False while a reply is awaited; the timer stops rescheduling itself once this turns true.
	 */
	private Boolean upToDate;
	
	public PortConfiguration(Main main){
		this.main = main;
	}
	
	/**
	 * The first call builds and lays out the window; later calls reopen the same shell.
	 */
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
	 * Ignores the packet if the dialog is closed and hands the UI work to the display thread,
	 * which checks shell again because the window may be disposed before the runnable runs.
	 */
	public void update(final ANPacket anPacket) {
		if (shell!=null)
		main.display.asyncExec(new Runnable() {
			public void run() {
				if (shell == null) return;		
				// Only a packet 182 with a 17-byte payload is accepted; anything else leaves the
				// controls and polling unchanged.
				if (anPacket.id == 182 && anPacket.length == 17) {
					ANPacket182 packet182 = new ANPacket182(anPacket, 26);
					btnPermanent.setSelection(packet182.permanent);
					Integer itemNo = 0;
					// Starts at index 1 because item 0 is the localized "unknown" text, which
					// Long.parseLong would reject. For example, 115200 matches index 6, and a rate
					// not in the list leaves itemNo at 0, which shows "unknown".
					for(int i = 1; i<comboPrimaryBaud.getItemCount(); i++) {
						if(packet182.primaryBaudRate == Long.parseLong(comboPrimaryBaud.getItem(i))) {
							itemNo = i;
							break;		
						}									
					}
					comboPrimaryBaud.select(itemNo);
					// Index 1 is RS232 and index 0 is RS422, matching the item order set in
					// createContents().
					comboPrimaryMode.select(packet182.primary232Mode ? 1 : 0);
					itemNo = 0;
					for(int i = 1; i<comboAuxiliaryBaud.getItemCount(); i++) {
						if(packet182.auxiliaryBaudRate == Long.parseLong(comboAuxiliaryBaud.getItem(i))) {
							itemNo = i;
							break;		
						}									
					}
					comboAuxiliaryBaud.select(itemNo);
					comboAuxiliaryMode.select(packet182.auxiliary232Mode ? 1 : 0);
					itemNo = 0;
					for(int i = 1; i<comboGpio12Baud.getItemCount(); i++) {
						if(packet182.gpio1And2BaudRate == Long.parseLong(comboGpio12Baud.getItem(i))) {
							itemNo = i;
							break;		
						}									
					}
					comboGpio12Baud.select(itemNo);
					// Re-enables the controls and cancels the pending poll.
					setUpToDate(true);
				}
			}
				
		});
	}
	
	/**
	 * Enables or disables every editable control together so that no edit is made against stale
	 * values.
	 */
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;
		
		comboPrimaryBaud.setEnabled(upToDate);
		comboGpio12Baud.setEnabled(upToDate);
		comboAuxiliaryBaud.setEnabled(upToDate);
		btnPermanent.setEnabled(upToDate);
		btnSave.setEnabled(upToDate);
		comboPrimaryMode.setEnabled(upToDate);
		comboAuxiliaryMode.setEnabled(upToDate);


		// False starts polling at once, and the timer then reschedules itself; true cancels any
		// queued run with a negative delay.
		if (!upToDate) timer.run(); 
		else main.display.timerExec(-1, timer);
	}
	
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("ports_and_bauds"));
		InputStream iconStream = Main.class.getResourceAsStream("/images/an_icon.png");
		final Image icon = new Image(main.display, iconStream);
		try {
			iconStream.close();
		} catch (IOException e) {
		}
		shell.setImage(icon);
		// Cancels the timer so it cannot send on a closed dialog, frees the icon, and nulls shell
		// so that open() rebuilds the window and update() ignores packets.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				main.display.timerExec(-1, timer);
				icon.dispose();
				shell.dispose();
				shell = null;
    		}
    	});
		Label lblPrimaryPort = new Label(shell, SWT.NONE);
		lblPrimaryPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPrimaryPort.setText(main.messages.getString("primary_port") + ":");
		GridLayout gl_shell = new GridLayout(3, false);
		gl_shell.horizontalSpacing = 10;
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		shell.setLayout(gl_shell);
		comboPrimaryBaud = new Combo(shell, SWT.NONE);
		comboPrimaryBaud.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboPrimaryBaud.setItems(new String[]{main.messages.getString("unknown"),"4800","9600","19200","38400","57600","115200","230400","250000","460800","500000","800000","921600","1000000","1250000","2000000","4000000"});
		comboPrimaryBaud.select(0);	
		comboPrimaryMode = new Combo(shell, SWT.READ_ONLY);
		comboPrimaryMode.setItems(new String[]{"RS422","RS232"});
		comboPrimaryMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboPrimaryMode.select(0);
		
		Label lblGpio = new Label(shell, SWT.NONE);
		lblGpio.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGpio.setText(main.messages.getString("gpio_1_2") + ":");
		comboGpio12Baud = new Combo(shell, SWT.NONE);
		comboGpio12Baud.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGpio12Baud.setItems(new String[]{main.messages.getString("unknown"),"4800","9600","19200","38400","57600","115200","230400","250000"});
		comboGpio12Baud.select(0);
		Label blank = new Label(shell, SWT.NONE);
		blank.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		
		
		Label lblAuxiliaryPort = new Label(shell, SWT.NONE);
		lblAuxiliaryPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAuxiliaryPort.setText(main.messages.getString("auxiliary_port") + ":");
		comboAuxiliaryBaud = new Combo(shell, SWT.NONE);
		comboAuxiliaryBaud.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboAuxiliaryBaud.setItems(new String[]{main.messages.getString("unknown"),"4800","9600","19200","38400","57600","115200","230400","250000","460800","500000","800000","921600","1000000","2000000","4000000"});
		comboAuxiliaryBaud.select(0);
		
		comboAuxiliaryMode = new Combo(shell, SWT.READ_ONLY);
		comboAuxiliaryMode.setItems(new String[]{"RS422","RS232"});
		comboAuxiliaryMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboAuxiliaryMode.select(0);
		
		// For these device type and subtype values, the mode selectors are hidden, but Save still
		// reads their selections.
		if (main.anppDeviceType == 26 && (main.anppDeviceSubType == 2 || main.anppDeviceSubType == 3)) {
			comboPrimaryMode.setVisible(false);
			comboAuxiliaryMode.setVisible(false);
		}
		
		
		btnPermanent = new Button(shell, SWT.CHECK);
		btnPermanent.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
        btnPermanent.setText(main.messages.getString("permanent"));
        
        btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Saves only when all three baud combos have a real rate selected; index 0
				// ("unknown") or -1 blocks the send.
				if (comboPrimaryBaud.getSelectionIndex()>0 && comboGpio12Baud.getSelectionIndex()>0 && comboAuxiliaryBaud.getSelectionIndex()>0) {
					try {
						ANPacket182 packet182 = new ANPacket182(26);
						packet182.permanent = btnPermanent.getSelection();
						
						// Parses the combo text, so a non-numeric entry raises an exception, which
						// the catch below prints, and then nothing is sent.
						packet182.primaryBaudRate = Long.parseLong(comboPrimaryBaud.getText());
						packet182.gpio1And2BaudRate = Long.parseLong(comboGpio12Baud.getText());
						packet182.auxiliaryBaudRate = Long.parseLong(comboAuxiliaryBaud.getText());
						packet182.primary232Mode = comboPrimaryMode.getSelectionIndex()==1;
						packet182.auxiliary232Mode = comboAuxiliaryMode.getSelectionIndex()==1;
						ANPacket packet = packet182.toANPacket();
						main.transmitData(ANPacketDecoder.packetEncode(packet));
						main.display.asyncExec(() -> {
							if (shell == null) return;
							try {
								Thread.sleep(50);
								// Waits 50 ms, then mirrors the new rate in main's baud combo,
								// shifted down one index because this list has the extra "unknown"
								// entry. If connected, it moves the serial port to that rate with
								// the other parameters set to 8, 1 and 0.
								main.comboBaudRate.select(comboPrimaryBaud.getSelectionIndex()-1);
								if (main.serialConnected) main.serialPort.setComPortParameters(Integer.parseInt(comboPrimaryBaud.getText()), 8, 1, 0);
							} catch (InterruptedException e1) {
							}
						});	
						// Disables the controls and restarts polling, so the dialog re-enables
						// only when the device reports its settings back.
						setUpToDate(false);
					}catch (Exception exception){
						System.out.println(exception);
					}
				}
			}
		});
		btnSave.setText(main.messages.getString("save"));
		
		// Requests packet 182 once a second until a reply marks the settings up to date
		timer = new Runnable() {
			public void run() {
				if(!upToDate) {
					ANPacket packet = new ANPacket(1, 1);
					packet.data[0] = (byte)0xb6;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(1000, this);
				}
			}
		};
		// Runs last because it needs both the controls and the timer created above; it disables
		// the controls and sends the first request right away.
		setUpToDate(false);
	}


}
