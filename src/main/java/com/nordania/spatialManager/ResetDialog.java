/*
 * Builds a dialog of reset actions that each encode a command packet and send it through
 * main.transmitData. Reset and Cold Start send an ANPacket5 with the matching verification
 * sequence; Factory Restore asks for confirmation first, then sends an ANPacket4. After sending, a
 * background thread waits a fixed delay and then either clears the configuration windows or
 * reconnects at the device's default baud rate. The cold start button and the factory restore
 * confirmation text depend on main.deviceInformation, and they are refreshed when redraw receives
 * packet id 3.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket4;
import com.nordania.anPackets.ANPacket5;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class ResetDialog extends Window {
	/**
	 * Milliseconds the reconnection thread sleeps before calling main.connect, after a factory
	 * restore has changed the selected baud rate.
	 */
	private static final int RECONNECT_DELAY_MS = 1000;
	/**
	 * Milliseconds the background thread sleeps before calling main.clearConfigurationWindows
	 * after a reset, cold start or factory restore is sent.
	 */
	private static final int CLEAR_CONFIGURATION_DELAY_MS = 1000;
	
	private Button btnReset;
	private Button btnColdStart;
	
	private Button btnFactoryRestore;
	private Button btnBlastRestore;
	/**
	 * Created once per createContents and reused for every factory restore click; only its message
	 * text changes, in updateVisibility.
	 */
	private MessageBox messageBox;
	
	public ResetDialog(Main main) {
		this.main = main;
	}
	
	@Override
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("reset"));
		setShellIcon(shell, "/images/an_icon.png");
		GridLayout gl_dialog = new GridLayout(1, false);
		gl_dialog.marginTop = 20;
		gl_dialog.marginRight = 20;
		gl_dialog.marginLeft = 20;
		gl_dialog.marginBottom = 20;
		gl_dialog.verticalSpacing = 20;
		shell.setLayout(gl_dialog);
		
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				close();
			}
		});
			
		btnReset = new Button(shell, SWT.NONE);
		btnReset.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A fresh packet is built on each click, encoded and sent, and then the clearing
				// is scheduled; the delay runs on another thread, so this UI handler returns at
				// once.
				ANPacket5 anPacket5 = new ANPacket5();
				anPacket5.verificationSequence = ANPacket5.RESET_SEQUENCE;
				main.transmitData(ANPacketDecoder.packetEncode(anPacket5.toANPacket()));
				triggerClearingConfigurationWindows();
			}
		});
		btnReset.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		btnReset.setText(main.messages.getString("reset"));
		
		btnColdStart = new Button(shell, SWT.NONE);
		btnColdStart.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ANPacket5 anPacket5 = new ANPacket5();
				anPacket5.verificationSequence = ANPacket5.COLD_START_SEQUENCE;
				main.transmitData(ANPacketDecoder.packetEncode(anPacket5.toANPacket()));
				triggerClearingConfigurationWindows();
			}
		});
		btnColdStart.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		btnColdStart.setText("Cold Start Reset");
		
		// APPLICATION_MODAL with YES and NO buttons makes open() block until the user answers, and
		// it returns SWT.YES or SWT.NO.
		messageBox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.YES | SWT.NO);
		messageBox.setText(main.messages.getString("factory_restore_confirmation"));
		
		btnFactoryRestore = new Button(shell, SWT.NONE);
		btnFactoryRestore.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Any answer other than YES leaves the device untouched and sends nothing.
				if (messageBox.open() == SWT.YES) {
					ANPacket4 anPacket4 = new ANPacket4();
					anPacket4.verificationSequence = ANPacket4.FACTORY_RESTORE_SEQUENCE;
					main.transmitData(ANPacketDecoder.packetEncode(anPacket4.toANPacket()));
					
					// If the device's default rate string is not among the combo items, indexOf
					// returns -1 for it.
					int baudRate = main.deviceInformation.getDefaultBaudRate();
					
					// A reconnection is needed only while connected and when the selected rate
					// differs from the default; for example, if 115200 is selected and the default
					// is 9600, the branch is taken.
					if (main.serialConnected && (main.comboBaudRate.getSelectionIndex() != main.comboBaudRate.indexOf(String.valueOf(baudRate)))) {
						main.disconnect();
						
						// The rate is switched while disconnected, before triggerReconnection
						// calls main.connect a second later.
						main.comboBaudRate.select(main.comboBaudRate.indexOf(String.valueOf(baudRate)));
						
						triggerReconnection();
					} else {
						// Either the link is not open or it already uses the default rate, so only
						// the configuration windows need clearing.
						triggerClearingConfigurationWindows();
					}
				}
			}
		});
		btnFactoryRestore.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		btnFactoryRestore.setText(main.messages.getString("factory_restore"));
		
		btnBlastRestore = new Button(shell, SWT.NONE);
		btnBlastRestore.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Sends the factory restore packet repeatedly for about 10 seconds
				new Thread(() -> {
					ANPacket4 anPacket4 = new ANPacket4();
					anPacket4.verificationSequence = ANPacket4.FACTORY_RESTORE_SEQUENCE;
					
					// With 1000 passes sleeping 10 ms each, the total is at least 10 000 ms.
					// Interrupts are swallowed, so an interrupt only cuts short the current sleep
					// and the loop keeps going.
					for (int i = 0; i < 1000; i++) {
						main.transmitData(ANPacketDecoder.packetEncode(anPacket4.toANPacket()));
						try {
							Thread.sleep(10);
						} catch (InterruptedException e1) {}
					}
				}).start();
			}
		});
		btnBlastRestore.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		btnBlastRestore.setText("10s Factory Restore");
		
		// No companion label is passed; the button is shown only when Main.forceBootloaderUpdate
		// is set.
		setControlVisible(btnBlastRestore, null, Main.forceBootloaderUpdate);
		
		updateVisibility();		
	}
	
	/**
	 * Runs on a new thread so that the delay does not block the UI thread; an interrupt during the
	 * sleep skips the connect.
	 */
	private void triggerReconnection() {
		new Thread(() -> {
			try {
				Thread.sleep(RECONNECT_DELAY_MS);
				main.connect();
			} catch (InterruptedException e) {}
		}).start();
	}
	
	/**
	 * Runs on a new thread so that the delay does not block the UI thread; an interrupt during the
	 * sleep skips the clearing.
	 */
	private void triggerClearingConfigurationWindows() {
		new Thread(() -> {
			try {
				Thread.sleep(CLEAR_CONFIGURATION_DELAY_MS);
				main.clearConfigurationWindows();
			} catch (InterruptedException e) {}
		}).start();
	}

	/**
	 * This dialog shows no device-reported values, so incoming packets and clear requests leave it
	 * unchanged.
	 */
	@Override
	public void update(ANPacket anPacket) {
	}

	@Override
	public void clear() {
	}
	
	private void updateVisibility() {
		setControlVisible(btnColdStart, null, main.deviceInformation.hasColdStart());
		
		// The compass check comes first, so a device reporting both compass and Aries gets the
		// compass message.
		if (main.deviceInformation.isGNSSCompass()) {
			messageBox.setMessage(main.messages.getString("confirm_factory_restore_compass"));
		} else if (main.deviceInformation.isAries()) {
			messageBox.setMessage(main.messages.getString("confirm_factory_restore_aries"));
		} else {
			messageBox.setMessage(main.messages.getString("confirm_factory_restore"));
		}
		
		repack();
	}
	
	@Override
	public void redraw(int packetID) {
		if (shell != null) {
			// Only packet id 3 changes what this dialog shows. The refresh is queued onto the
			// display thread with asyncExec because it touches widgets.
			if (packetID == 3) {
				main.display.asyncExec(() -> {
					updateVisibility();
				});
			}
		}
	}
}
