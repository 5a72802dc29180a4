/*
 * Shows and edits the device's GPIO and auxiliary serial function settings in a child window of
 * the main shell. Incoming packets arrive through update. Packet 13 sets isCertusOem, and packet
 * 188 sets the four function combos, the voltage combo and the permanent checkbox; widget changes
 * for both are applied on the UI thread through asyncExec. The upToDate flag ties the parts
 * together. While it is false the controls are disabled and a timer requests packet 188 every
 * second, and receiving 188 sets it true and cancels the timer. Saving sends a 188 packet built
 * from the combos and then clears the flag so the settings are read back.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket13;
import com.nordania.anPackets.ANPacket188;
import com.nordania.anPackets.ANPacketDecoder;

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

public class GPIOConfiguration extends ConfigurationWindow {
	/** PACKET_REQUEST_PERIOD */
	private static final int PACKET_REQUEST_PERIOD = 1000;
	
	/** Label */
	private Label lblGPIO1Function;
	/** Combo */
	private Combo comboGPIO1Function;
	/** Label */
	private Label lblGPIO2Function;
	/** Combo */
	private Combo comboGPIO2Function;
	/** Label */
	private Label lblGPIO3Function;
	/** Combo */
	private Combo comboGPIO3Function;
	/** Label */
	private Label lblGPIO4Function;
	/** Combo */
	private Combo comboGPIO4Function;
	/** Label */
	private Label lblGpioVoltage;
	/** Combo */
	private Combo comboGpioVoltage;
	/** Button */
	private Button btnPermanent;
	/** Button */
	private Button btnSave;
		
	/** upToDate */
	private boolean upToDate;
	/** isCertusOem */
	private boolean isCertusOem;

	/** gpio1Functions */
	private int[] gpio1Functions;
	/** gpio2Functions */
	private int[] gpio2Functions;
	/** gpio3Functions */
	private int[] gpio3Functions;
	/** gpio4Functions */
	private int[] gpio4Functions;

	/**
	 * Create the application window.
	 */
	public GPIOConfiguration(final Main main) {
		// Only stores main; the shell, widgets and timer are built in createContents, and the
		// update methods do nothing while shell is null.
		this.main = main;
		this.isCertusOem = false;
	}

	/**
	 * Dispatches by packet ID to the typed handlers, wrapping the raw packet in its decoded type
	 * first; IDs other than 13 and 188 are ignored.
	 */
	@Override
	public void update(final ANPacket packet) {
		switch (packet.id) {
			case 13:
				final ANPacket13 anPacket13 = new ANPacket13(packet);
				update(anPacket13);
				break;
			case 188:
				final ANPacket188 anPacket188 = new ANPacket188(packet);
				update(anPacket188);
				break;
			default:
				// Do nothing
				break;
		}
	}
	
	/**
	 * Update fields related to the packet
	 * 
	 * @param anPacket13 packet
	 */
	private void update(final ANPacket13 anPacket13) {
		// The flag is set on the thread that delivers packets, and widget changes are posted to
		// the UI thread. It is true only for device ID 26 with subtype 2 or 3; any other ID or
		// subtype clears it.
		isCertusOem = ((anPacket13.deviceID == 26L) && ((anPacket13.deviceSubType == 2L) || (anPacket13.deviceSubType == 3L)));
		if (shell != null) {
			// shell is tested again when the runnable runs, because it may change between posting
			// and running. The voltage combo is enabled only when settings are current and the
			// flag is false.
			main.display.asyncExec(() -> { 
				if (shell != null) {
					comboGpioVoltage.setEnabled(upToDate && !isCertusOem);
				}
			});
		}
	}
	
	/**
	 * Update fields related to the packet
	 * 
	 * @param anPacket188 packet
	 */
	private void update(final ANPacket188 anPacket188) {
		if (shell != null) {
			main.display.asyncExec(() -> {
				if (shell != null) {
					// Set the selection indexes to those detailed in the packet
					int index = 0;
					// Each loop finds the first combo position whose function code equals the
					// value in the packet, and falls back to position 0 when the code is not
					// offered. For example, with gpio1Functions {0, 3, 7} and a packet value of 7,
					// position 2 is selected.
					for (int i = 0; i < gpio1Functions.length; i++) {
						if (gpio1Functions[i] == anPacket188.gpio1Function) {
							index = i;
							break;
						}
					}
					comboGPIO1Function.select(index);
					index = 0;
					for (int i = 0; i < gpio2Functions.length; i++) {
						if (gpio2Functions[i] == anPacket188.gpio2Function) {
							index = i;
							break;
						}
					}
					comboGPIO2Function.select(index);
					index = 0;
					for (int i = 0; i < gpio3Functions.length; i++) {
						// The third and fourth combos carry the auxiliary RS232 transmit and
						// receive functions from the packet.
						if (gpio3Functions[i] == anPacket188.auxiliaryRS232TransmitFunction) {
							index = i;
							break;
						}
					}
					comboGPIO3Function.select(index);
					index = 0;
					for (int i = 0; i < gpio4Functions.length; i++) {
						if (gpio4Functions[i] == anPacket188.auxiliaryRS232ReceiveFunction) {
							index = i;
							break;
						}
					}
					comboGPIO4Function.select(index);
					// The voltage is applied only when the device supports choosing it. The combo
					// index is taken from the value of the matching GpioVoltage, or 0 when none
					// matches.
					if (main.deviceInformation.hasSelectableGPIOVoltage()) {
						index = 0;
						for (final ANPacket188.GpioVoltage v : ANPacket188.GpioVoltage.values()) {
							if (v.value == anPacket188.gpioVoltageSelection) {
								index = v.value;
								break;
							}
						}
						comboGpioVoltage.select(index);
					}
					// Set the checkbox to the value received in the packet
					if (btnPermanent != null) { 
						btnPermanent.setSelection(anPacket188.permanent);
					}
					// Marking the settings current enables the controls and cancels the pending
					// request timer.
					setUpToDate(true);
				}
			});
		}
	}
	
	/**
	 * Enables the controls only while settings are current, and drives the request timer: true
	 * cancels it, false starts it at once. Needs the widgets and timer from createContents to
	 * exist before it is called.
	 */
	@Override
	protected void setUpToDate(final boolean upToDate) {
		this.upToDate = upToDate;
		// Enable or disable boxes and save buttons
		if (main.deviceInformation.isGNSSCompass()) {
			// GPIO 1 and 2 functions are never editable on a GNSS compass
			comboGPIO1Function.setEnabled(false);
			comboGPIO2Function.setEnabled(false);
		} else {
			comboGPIO1Function.setEnabled(upToDate);
			comboGPIO2Function.setEnabled(upToDate);
		}
		comboGPIO3Function.setEnabled(upToDate);
		comboGPIO4Function.setEnabled(upToDate);
		// Devices with isCertusOem set keep the voltage combo disabled even when settings are
		// current.
		comboGpioVoltage.setEnabled(upToDate && !isCertusOem);
		btnSave.setEnabled(upToDate);
		if (btnPermanent != null) {
			btnPermanent.setEnabled(upToDate);
		}
		// Send regular request for packet 188 with a timer until upToDate
		if (upToDate) {
			// A negative delay in timerExec cancels the scheduled timer run without starting a new
			// one.
			main.display.timerExec(-1, timer);
		} else {
			// Runs the timer directly so the first 188 request goes out now rather than after one
			// period.
			timer.run();
		}
	}

	/**
	 * Create contents of the application window.
	 */
	@Override
	protected void createContents() {
		// Child shell of the main shell, laid out in two columns with labels on the left and
		// controls on the right.
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("gpios"));
		setShellIcon(shell, "/images/an_icon.png");
		final GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		// Any disposal of the shell, not only an explicit close, ends in close().
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(final DisposeEvent disposeEvent) {
				close();
			}
		});
		
		lblGPIO1Function = new Label(shell, SWT.NONE);
		lblGPIO1Function.setAlignment(SWT.RIGHT);
		lblGPIO1Function.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGPIO1Function.setText(main.messages.getString("gpio") + "1 " + main.messages.getString("function") + ":");
		
		comboGPIO1Function = new Combo(shell, SWT.READ_ONLY);
		comboGPIO1Function.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		lblGPIO2Function = new Label(shell, SWT.NONE);
		lblGPIO2Function.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGPIO2Function.setAlignment(SWT.RIGHT);
		lblGPIO2Function.setText(main.messages.getString("gpio") + "2 " + main.messages.getString("function") + ":");
		
		comboGPIO2Function = new Combo(shell, SWT.READ_ONLY);
		comboGPIO2Function.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		lblGPIO3Function = new Label(shell, SWT.NONE);
		lblGPIO3Function.setAlignment(SWT.RIGHT);
		lblGPIO3Function.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGPIO3Function.setText("Auxiliary Tx " + main.messages.getString("function") + ":");
		
		comboGPIO3Function = new Combo(shell, SWT.READ_ONLY);
		comboGPIO3Function.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		lblGPIO4Function = new Label(shell, SWT.NONE);
		lblGPIO4Function.setAlignment(SWT.RIGHT);
		lblGPIO4Function.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGPIO4Function.setText("Auxiliary Rx " + main.messages.getString("function") + ":");
		
		comboGPIO4Function = new Combo(shell, SWT.READ_ONLY);
		comboGPIO4Function.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		lblGpioVoltage = new Label(shell, SWT.NONE);
		lblGpioVoltage.setAlignment(SWT.RIGHT);
		lblGpioVoltage.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGpioVoltage.setText("GPIO Voltage:");
		
		comboGpioVoltage = new Combo(shell, SWT.READ_ONLY);
		// Voltage entries follow the order of GpioVoltage.values(). The row starts hidden until
		// updateVisibility finds that the device supports selection.
		for (final ANPacket188.GpioVoltage gpioVoltage : ANPacket188.GpioVoltage.values()) {
			comboGpioVoltage.add(gpioVoltage.name);
		}
		comboGpioVoltage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGpioVoltage.select(0);
		setControlVisible(comboGpioVoltage, lblGpioVoltage, false);

		//testing and debugging extra option
		if (Main.debugging) {
			// The permanent checkbox exists only when debugging; otherwise btnPermanent stays null
			// and every save is sent with the permanent byte set to 1.
			btnPermanent = new Button(shell, SWT.CHECK);
			btnPermanent.setEnabled(false);
			btnPermanent.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
			btnPermanent.setText("Permanent");
			// select the permanent checkbox by default
			btnPermanent.setSelection(true);
		}
		
		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.setText(main.messages.getString("save"));
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Any exception, such as an index of -1 when a combo has no selection, is
				// swallowed and nothing is sent.
				try {
					// Construct the request packet and send to the device
					final ANPacket packet = new ANPacket(13, 188);
					// Byte 0 is 1 unless the checkbox exists and is cleared. Bytes 1 to 4 map each
					// combo position back to the function code at the same index of its array, so
					// combos and arrays must stay in step.
					packet.data[0] = (byte)(((btnPermanent != null) && !btnPermanent.getSelection()) ? 0 : 1);
					packet.data[1] = (byte)gpio1Functions[comboGPIO1Function.getSelectionIndex()];
					packet.data[2] = (byte)gpio2Functions[comboGPIO2Function.getSelectionIndex()];
					packet.data[3] = (byte)gpio3Functions[comboGPIO3Function.getSelectionIndex()];
					packet.data[4] = (byte)gpio4Functions[comboGPIO4Function.getSelectionIndex()];
					if (main.deviceInformation.hasSelectableGPIOVoltage()) {
						// The voltage byte is the combo index itself, not a separate code.
						packet.data[5] = (byte)comboGpioVoltage.getSelectionIndex();
					} else {
						// Set GPIO voltage which is not supported by given
						// device to 0
						packet.data[5] = 0;
					}
					// Bytes 6 to 12 of the 13-byte payload are zero.
					for (int i = 6; i < 13; i++) {
						packet.data[i] = 0;
					}
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					// Marks the settings stale, so the controls stay disabled and 188 is
					// re-requested until the device confirms the change.
					setUpToDate(false);
				} catch (final Exception ignored) {
					//ignore any errors from user input
				}
			}
		});

		// Must be assigned before the first setUpToDate(false), which runs it. It sends a one-byte
		// packet of ID 1 carrying 188 and reschedules itself only while upToDate is false, so
		// polling stops once 188 arrives.
		timer = new Runnable() {
			@Override
			public void run() {
				// If not up to date send request every 1000 ms.
				if (!upToDate) {
					final ANPacket packet = new ANPacket(1, 1);
					packet.data[0] = (byte)188;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(PACKET_REQUEST_PERIOD, this);
				}
			}
		};
		// updateVisibility fills the function arrays that the save handler and the 188 handler
		// index into, so it runs before the first request.
		updateVisibility();
		setUpToDate(false);
	}

	/**
	 * Update the visibility and sizes of capabilities based on the device
	 */
	private void updateVisibility() {
		// Collect the GPIOs for this device
		gpio1Functions = main.deviceInformation.getGPIOFunctions(1);
		gpio2Functions = main.deviceInformation.getGPIOFunctions(2);
		gpio3Functions = main.deviceInformation.getGPIOFunctions(3);
		gpio4Functions = main.deviceInformation.getGPIOFunctions(4);
		// Initialise and repopulate the combo-box
		comboGPIO1Function.removeAll();
		// Combo item i is named from GPIO_FUNCTIONS at the code in array[i], so every code from
		// the device information must be a valid index into that table.
		for (int i = 0; i < gpio1Functions.length; i++) {
			comboGPIO1Function.add(ANPacket188.GPIO_FUNCTIONS[gpio1Functions[i]].name);
		}
		comboGPIO1Function.select(0);
		comboGPIO2Function.removeAll();
		for (int i = 0; i < gpio2Functions.length; i++) {
			comboGPIO2Function.add(ANPacket188.GPIO_FUNCTIONS[gpio2Functions[i]].name);
		}
		comboGPIO2Function.select(0);
		comboGPIO3Function.removeAll();
		for (int i = 0; i < gpio3Functions.length; i++) {
			comboGPIO3Function.add(ANPacket188.GPIO_FUNCTIONS[gpio3Functions[i]].name);
		}
		comboGPIO3Function.select(0);
		comboGPIO4Function.removeAll();
		for (int i = 0; i < gpio4Functions.length; i++) {
			comboGPIO4Function.add(ANPacket188.GPIO_FUNCTIONS[gpio4Functions[i]].name);
		}
		comboGPIO4Function.select(0);
		// On a GNSS compass the first two pins are relabelled as primary serial transmit and
		// receive, and setUpToDate keeps their combos disabled.
		if (main.deviceInformation.isGNSSCompass()) {
			lblGPIO1Function.setText("Primary Tx " + main.messages.getString("function") + ":");
			lblGPIO2Function.setText("Primary Rx " + main.messages.getString("function") + ":");
		} else {
			lblGPIO1Function.setText(main.messages.getString("gpio") + "1 " + main.messages.getString("function") + ":");
			lblGPIO2Function.setText(main.messages.getString("gpio") + "2 " + main.messages.getString("function") + ":");
		}
		setControlVisible(comboGpioVoltage, lblGpioVoltage, main.deviceInformation.hasSelectableGPIOVoltage());
		// Resizes the window after controls are shown, hidden or relabelled.
		repack();
	}

	@Override
	public void clear() {
		// Rebuilds the combos for the current device, resets the voltage to its first entry and
		// restarts the 188 requests.
		if (shell != null) {
			main.display.asyncExec(() -> {
				if (shell != null) {
					updateVisibility();
					comboGpioVoltage.select(0);
					setUpToDate(false);
				}
			});
		}
	}

	@Override
	public void redraw(final int packetId) {
		if (shell != null) {
			// Only packet ID 3 rebuilds the combo lists and marks the settings stale; other IDs
			// are ignored.
			if (packetId == 3) {
				main.display.asyncExec(() -> {
					if (shell != null) {
						updateVisibility();
						setUpToDate(false);
					}
				});
			}
		}
	}

}
