/*
 * Dialog for the device's CAN settings, which are carried in packet 203: protocol, baud rate,
 * enabled flag and, in debugging mode, a permanent flag. createContents must run first, because
 * update, clear and setUpToDate all use its widgets and timer. While upToDate is false the widgets
 * are disabled and the timer re-requests packet 203 every PACKET_REQUEST_PERIOD ms. A reply fills
 * the widgets and setUpToDate(true) cancels the timer. Saving sends a 203 packet and returns to
 * the waiting state, so the form unlocks only once the device reports its settings again.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket203;
import com.nordania.anPackets.ANPacketDecoder;

import java.util.Arrays;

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

public class CANSettings extends ConfigurationWindow {
	
	private static final int PACKET_REQUEST_PERIOD = 1000; // period between repeated packet requests (ms)

	/* Widgets */
	private Combo comboProtocol;
	private Combo comboBaudRate;
	private Button btnEnabled;
	private Button btnPermanent;
	private Button btnSave;
	
	private boolean upToDate;

	public CANSettings(Main main) {
		this.main = main;
	}
	
	@Override
	public void update(ANPacket packet) {
		
		// Only packet 203 is acted on; every other id is ignored.
		switch(packet.id) {
		case 203:
			ANPacket203 anPacket203 = new ANPacket203(packet);
			update(anPacket203);
			break;
		}
	}
	
	private void update(final ANPacket203 anPacket203) {
		// Widget changes are handed to the display thread with asyncExec. Nothing happens if the
		// dialog is not open.
		if(shell != null) {


			main.display.asyncExec(() -> {
				// Checked again because the dialog can close between scheduling and running.
				if (shell == null){
					return;
				}

				btnEnabled.setSelection(anPacket203.enabled);

				String baudString = Long.toString(anPacket203.baudrate);
				// A reported baud rate that is not among the combo's items falls back to the first
				// item.
				if(Arrays.asList(comboBaudRate.getItems()).contains(baudString)) {
					comboBaudRate.select(comboBaudRate.indexOf(baudString));
				} else {
					comboBaudRate.select(0);
				}
				// A protocol index at or past the item count falls back to item 0.
				if(anPacket203.canProtocol < comboProtocol.getItemCount()) {
					comboProtocol.select(anPacket203.canProtocol);
				} else {
					comboProtocol.select(0);
				}
				if(btnPermanent != null) {
					btnPermanent.setSelection(anPacket203.permanent != 0);
				}
				setUpToDate(true);
			});
		}
	}

	@Override
	protected void setUpToDate(boolean upToDate) {
		// Enables or disables every editable widget together. timerExec(−1, timer) cancels a
		// pending request, while running the timer sends a request at once and schedules the next.
		this.upToDate = upToDate;
		comboProtocol.setEnabled(upToDate);
		comboBaudRate.setEnabled(upToDate);
		btnEnabled.setEnabled(upToDate);
		if (btnPermanent != null) {
			btnPermanent.setEnabled(upToDate);
		}
		btnSave.setEnabled(upToDate);
		if (upToDate) {
			main.display.timerExec(-1, timer);
		} else {
			timer.run();
		}
	}

	@Override
	/**
	 * Create the contents of the CAN Configuration dialog.
	 */
	protected void createContents() {
		
		//Initialisation
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("can_settings"));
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
				// Closing the shell routes through close so that the dialog's own cleanup runs.
				CANSettings.this.close();
			}
		});
		
		Label lblCANProtocol = new Label(shell, SWT.NONE);
		lblCANProtocol.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblCANProtocol.setText(main.messages.getString("can_protocol") + ":");
		
		comboProtocol = new Combo(shell, SWT.READ_ONLY);
		comboProtocol.setItems(ANPacket203.CAN_PROTOCOL_STRINGS);
		comboProtocol.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboProtocol.select(0);
		
		Label lblBaudRate = new Label(shell, SWT.NONE);
		lblBaudRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblBaudRate.setText(main.messages.getString("port_baud") + ":");
		
		comboBaudRate = new Combo(shell, SWT.READ_ONLY);
		comboBaudRate.setItems(ANPacket203.CAN_BAUD_RATES);
		comboBaudRate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboBaudRate.select(0);
		
		btnEnabled = new Button(shell, SWT.CHECK);
		btnEnabled.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnEnabled.setText(main.messages.getString("can_enabled"));
		
		// The permanent checkbox exists only when Main.debugging is set and starts checked. Code
		// that touches it must null-check it.
		if(Main.debugging) {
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
					ANPacket203 anPacket203 = new ANPacket203();

					// Permanent is 1 unless the checkbox exists and is unchecked, so normal mode
					// always sends 1.
					anPacket203.permanent = (byte) (btnPermanent != null && !btnPermanent.getSelection() ? 0 : 1);
					anPacket203.enabled = btnEnabled.getSelection();
					// The baud rate is parsed from the selected item's text. Any failure here or
					// in sending is shown by the catch below.
					anPacket203.baudrate = Long.parseLong(comboBaudRate.getItem(comboBaudRate.getSelectionIndex()));
					anPacket203.canProtocol = comboProtocol.getSelectionIndex();
					
					// Encode and send the packet to the device
					main.transmitData(ANPacketDecoder.packetEncode(anPacket203.toANPacket()));
					
					// Locks the form and starts polling until the device reports back the new
					// settings.
					setUpToDate(false);
				} catch (Exception e1) {
					showError(shell, main.messages.getString("can_settings"), e1.toString());
				}
			}
		});
		
		
		btnSave.setText(main.messages.getString("save"));

		timer = new Runnable() {
			@Override
			public void run() {
				if(!upToDate) { // Still waiting for reply
					// Send request for packet 203
					ANPacket packet = new ANPacket(1, 1);
					// The request's single data byte is the id of the packet being asked for.
					packet.data[0] = (byte) 203;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					// Reschedules itself only while still waiting; setUpToDate(true) also cancels
					// it.
					main.display.timerExec(PACKET_REQUEST_PERIOD, this);
				}
			}
		};

		// The dialog opens in the waiting state, which sends the first request immediately.
		setUpToDate(false);
	}

	@Override
	public void clear() {
		// Resets both combos to their first item and returns to the waiting state, which restarts
		// the requests.
		if(shell != null) {
			main.display.asyncExec(() -> {
				if (shell == null){
					return;
				}
				comboProtocol.select(0);
				comboBaudRate.select(0);
				setUpToDate(false);
			});
		}
	}
}
