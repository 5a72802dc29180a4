/*
 * Shows and edits the primary and auxiliary port modes and baud rates carried in packet 182. The
 * window is built on first open and marked out of date, which disables its controls and starts a
 * timer. That timer transmits a one-byte packet every second until update() receives a matching
 * packet 182. update() then fills the controls on the UI thread, enables them and cancels the
 * timer. Saving sends a new packet 182, switches the local serial port to the chosen primary rate
 * and returns to the disabled, polling state. Closing the window cancels the timer and clears the
 * shell, so the next open rebuilds everything.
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PortConfiguration {
	/**
	 * Null until createContents runs and again after disposal; open() and update() test it to
	 * decide whether the window exists.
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
	 * Built in createContents; while upToDate is false it transmits one packet and reschedules
	 * itself 1000 ms later.
	 */
	private Runnable timer;
	/**
	 * Null until the first setUpToDate call at the end of createContents; the timer compares it
	 * against false on every tick.
	 */
	private Boolean upToDate;

	public PortConfiguration(Main main) {
		this.main = main;
	}

	/**
	 * The first call builds, packs and shows the window; later calls only reopen the existing
	 * shell, so control values and polling state carry over.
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
	 * Work is posted to the UI thread with asyncExec because it touches widgets. The outer shell
	 * check avoids posting when no window exists, and the inner one is repeated because the window
	 * may be disposed before the runnable runs.
	 */
	public void update(final ANPacket anPacket) {
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					// Anything other than packet id 182 with 17 data bytes is ignored, and the
					// controls stay disabled.
					if ((shell == null) || (anPacket.id != 182) || (anPacket.length != 17)) {
						return;
					}
					int index;
					ANPacket182 packet182 = new ANPacket182(anPacket, 19);
					btnPermanent.setSelection(packet182.permanent);
					index = 0;
					// The search starts at 1 to skip the "unknown" entry, and each item is parsed
					// as a number. A reported 115200 matches item 7, while a rate that is not in
					// the list leaves index 0, so "unknown" is shown.
					for (int i = 1; i < comboPrimaryBaud.getItemCount(); i++) {
						if (packet182.primaryBaudRate == Long.parseLong(comboPrimaryBaud.getItem(i))) {
							index = i;
							break;
						}
					}
					comboPrimaryBaud.select(index);
					comboPrimaryMode.select(packet182.primary232Mode ? 1 : 0);
					index = 0;
					for (int i = 1; i < comboAuxiliaryBaud.getItemCount(); i++) {
						if (packet182.auxiliaryBaudRate == Long.parseLong(comboAuxiliaryBaud.getItem(i))) {
							index = i;
							break;
						}
					}
					comboAuxiliaryBaud.select(index);
					comboAuxiliaryMode.select(packet182.auxiliary232Mode ? 1 : 0);
					index = 0;
					// The hidden GPIO combo is given no items, so this loop never runs and index 0
					// is selected.
					for (int i = 1; i < comboGpio12Baud.getItemCount(); i++) {
						if (packet182.gpio1And2BaudRate == Long.parseLong(comboGpio12Baud.getItem(i))) {
							index = i;
							break;
						}
					}
					comboGpio12Baud.select(index);
					// A valid packet has arrived, so the inputs are unlocked and the polling timer
					// is cancelled.
					setUpToDate(true);
				}
			});
		}
	}

	/**
	 * Sets the enabled state of every input to match the flag. False runs the timer at once, which
	 * sends the first poll and schedules the next; true cancels any pending tick with
	 * timerExec(-1, ...).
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
		if (upToDate == false)
			timer.run();
		else
			main.display.timerExec(-1, timer);
	}

	/**
	 * Create contents of the window
	 */
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("ports_and_bauds"));
		// The stream is closed as soon as the Image has read it. The icon itself lives until the
		// dispose listener releases it.
		InputStream iconStream = Main.class.getResourceAsStream("/images/an_icon.png");
		final Image icon = new Image(main.display, iconStream);
		try {
			iconStream.close();
		} catch (IOException ignored) {
		}
		shell.setImage(icon);
		// On close, cancels the pending timer and frees the icon. Setting shell to null makes
		// open() rebuild the window and makes update() ignore packets.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				main.display.timerExec(-1, timer);
				shell.dispose();
				icon.dispose();
				shell = null;
			}
		});
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.horizontalSpacing = 10;
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		shell.setLayout(gl_shell);

		Group grpPortMode = new Group(shell, SWT.NONE);
		grpPortMode.setLayout(new GridLayout(2, false));
		grpPortMode.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		grpPortMode.setText(main.messages.getString("port_mode"));

		Label lblPrimaryMode = new Label(grpPortMode, SWT.NONE);
		lblPrimaryMode.setAlignment(SWT.RIGHT);
		lblPrimaryMode.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPrimaryMode.setText(main.messages.getString("primary_port") + ":");

		comboPrimaryMode = new Combo(grpPortMode, SWT.READ_ONLY);
		comboPrimaryMode.setItems(new String[] { "RS422", "RS232" });
		comboPrimaryMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboPrimaryMode.select(0);

		Label lblAuxiliaryMode = new Label(grpPortMode, SWT.NONE);
		lblAuxiliaryMode.setAlignment(SWT.RIGHT);
		lblAuxiliaryMode.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAuxiliaryMode.setText(main.messages.getString("auxiliary_port") + ":");

		comboAuxiliaryMode = new Combo(grpPortMode, SWT.READ_ONLY);
		comboAuxiliaryMode.setItems(new String[] { "RS422", "RS232" });
		comboAuxiliaryMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboAuxiliaryMode.select(0);

		Group grpBaudRate = new Group(shell, SWT.NONE);
		grpBaudRate.setLayout(new GridLayout(2, false));
		grpBaudRate.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		grpBaudRate.setText(main.messages.getString("port_baud"));

		Label lblPrimaryPort = new Label(grpBaudRate, SWT.NONE);
		lblPrimaryPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPrimaryPort.setText(main.messages.getString("primary_port") + ":");

		comboPrimaryBaud = new Combo(grpBaudRate, SWT.NONE);
		comboPrimaryBaud.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboPrimaryBaud.setItems(new String[] { main.messages.getString("unknown"), "2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400", "250000", "460800", "500000", "800000", "921600", "1000000" });
		comboPrimaryBaud.select(0);

		Label lblAuxiliaryPort = new Label(grpBaudRate, SWT.NONE);
		lblAuxiliaryPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAuxiliaryPort.setText(main.messages.getString("auxiliary_port") + ":");

		comboAuxiliaryBaud = new Combo(grpBaudRate, SWT.NONE);
		comboAuxiliaryBaud.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboAuxiliaryBaud.setItems(new String[] { main.messages.getString("unknown"), "2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400", "250000", "460800", "500000", "800000", "921600", "1000000" });
		comboAuxiliaryBaud.select(0);

		// These hidden widgets are still created so that setUpToDate and update can use the GPIO
		// combo field without it being null.
		Label lblGpio = new Label(shell, SWT.NONE);
		lblGpio.setVisible(false);

		comboGpio12Baud = new Combo(shell, SWT.NONE);
		comboGpio12Baud.setVisible(false);

		// Commands

		btnPermanent = new Button(shell, SWT.CHECK);
		btnPermanent.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnPermanent.setText(main.messages.getString("permanent"));

		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// A packet is only sent when both baud combos show a rate rather than "unknown" at
				// index 0. These combos are editable, so typed non-numeric text makes parseLong
				// throw; the exception is printed and nothing further happens.
				if ((comboPrimaryBaud.getSelectionIndex() > 0) && (comboAuxiliaryBaud.getSelectionIndex() > 0)) {
					try {
						ANPacket182 packet182 = new ANPacket182(19);
						packet182.permanent = btnPermanent.getSelection();
						packet182.primaryBaudRate = Long.parseLong(comboPrimaryBaud.getText());
						// The GPIO 1 and 2 rate is always sent as zero, since its combo is hidden.
						packet182.gpio1And2BaudRate = 0L;
						packet182.auxiliaryBaudRate = Long.parseLong(comboAuxiliaryBaud.getText());
						// Index 1 is "RS232", so true selects RS232 and false selects RS422.
						packet182.primary232Mode = (comboPrimaryMode.getSelectionIndex() == 1);
						packet182.auxiliary232Mode = (comboAuxiliaryMode.getSelectionIndex() == 1);
						ANPacket packet = packet182.toANPacket();
						main.transmitData(ANPacketDecoder.packetEncode(packet));
						// Pauses 50 ms on the UI thread after transmitting, before the local port
						// speed is changed.
						Thread.sleep(50);
						// The index is shifted down by one to drop this list's leading "unknown"
						// entry.
						main.comboBaudRate.select(comboPrimaryBaud.getSelectionIndex() - 1);
						// 8 data bits, 1 stop bit, no parity
						main.serialPort.setComPortParameters(Integer.parseInt(comboPrimaryBaud.getText()), 8, 1, 0);
						// Locks the controls and restarts polling, so the saved values are read
						// back.
						setUpToDate(false);
					} catch (Exception e2) {
						System.out.println(e2);
					}
				}

			}
		});
		btnSave.setText(main.messages.getString("save"));

		timer = new Runnable() {
			public void run() {
				// Once upToDate is true the timer stops rescheduling itself. setUpToDate(true)
				// also cancels any tick that is already queued.
				if (upToDate == false) {
					ANPacket packet = new ANPacket((byte) 1, (short) 1);
					// 0xb6 is 182, the same packet id that update() accepts.
					packet.data[0] = (byte) 0xb6;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(1000, this);
				}
			}
		};

		// The window starts disabled and begins polling immediately.
		setUpToDate(false);
	}

}
