/*
 * Shows and edits accelerometer, gyroscope and magnetometer ranges carried in packet 184,
 * following the same cycle as PortConfiguration. The window is built on first open, and its
 * controls stay disabled while a timer transmits a one-byte packet every second. That continues
 * until update() fills the combos from a received packet, which re-enables them and stops polling.
 * Save transmits the three selected indexes and resumes polling. Closing cancels the timer and
 * clears the shell so the next open rebuilds it.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket184;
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

public class SensorConfiguration {
	private Shell shell = null;
	private Main main;
	private Combo comboAccelerometerRange;
	private Combo comboGyroscopeRange;
	private Combo comboMagnetometerRange;
	private Button btnSave;
	private Runnable timer;
	/**
	 * Null until setUpToDate is first called at the end of createContents; the timer tests it
	 * against false.
	 */
	private Boolean upToDate;

	public SensorConfiguration(Main main) {
		this.main = main;
	}

	/**
	 * The window is built only once per lifetime of the shell; reopening an existing shell keeps
	 * its current selections and polling state.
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
	 * The given packet is parsed as packet 184 with no id or length check. Widget updates run on
	 * the UI thread, and shell is checked again because the window may close before the runnable
	 * runs.
	 */
	public void update(final ANPacket packet) {
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					if (shell != null) {
						ANPacket184 anPacket184 = new ANPacket184(packet);
						// Each reported range is used directly as a combo index. With three items,
						// gyroscopesRange 2 selects "2000 degrees/s", while 3 or more leaves the
						// previous selection unchanged.
						if (anPacket184.accelerometersRange < comboAccelerometerRange.getItemCount())
							comboAccelerometerRange.select(anPacket184.accelerometersRange);
						if (anPacket184.gyroscopesRange < comboGyroscopeRange.getItemCount())
							comboGyroscopeRange.select(anPacket184.gyroscopesRange);
						if (anPacket184.magnetometersRange < comboMagnetometerRange.getItemCount())
							comboMagnetometerRange.select(anPacket184.magnetometersRange);
						setUpToDate(true);
					}
				}
			});
		}
	}

	/**
	 * The magnetometer combo is disabled in both states, so its range is shown but cannot be
	 * changed here. False sends a poll at once and starts the timer; true cancels it with
	 * timerExec(-1, ...).
	 */
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;
		comboAccelerometerRange.setEnabled(upToDate);
		comboGyroscopeRange.setEnabled(upToDate);
		comboMagnetometerRange.setEnabled(false);
		btnSave.setEnabled(upToDate);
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
		shell.setText(main.messages.getString("sensor_ranges"));
		// The stream is closed once the Image has loaded; the icon is freed in the dispose
		// listener.
		final InputStream iconStream = Main.class.getResourceAsStream("/images/an_icon.png");
		final Image icon = new Image(main.display, iconStream);
		try {
			iconStream.close();
		} catch (IOException e) {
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
		// Cancels the polling timer and frees the icon. Nulling shell makes open() rebuild the
		// window and makes update() skip packets.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				main.display.timerExec(-1, timer);
				icon.dispose();
				shell.dispose();
				shell = null;

			}
		});

		Label lblAccelerometerRange = new Label(shell, SWT.NONE);
		lblAccelerometerRange.setAlignment(SWT.RIGHT);
		lblAccelerometerRange.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAccelerometerRange.setText(main.messages.getString("accelerometers_range") + ":");

		comboAccelerometerRange = new Combo(shell, SWT.READ_ONLY);
		comboAccelerometerRange.setItems(new String[] { "2 g", "4 g", "16 g" });
		comboAccelerometerRange.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboAccelerometerRange.select(0);

		Label lblGyroscopeRange = new Label(shell, SWT.NONE);
		lblGyroscopeRange.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGyroscopeRange.setAlignment(SWT.RIGHT);
		lblGyroscopeRange.setText(main.messages.getString("gyroscopes_range") + ":");

		comboGyroscopeRange = new Combo(shell, SWT.READ_ONLY);
		comboGyroscopeRange.setItems(new String[] { "250 degrees/s", "500 degrees/s", "2000 degrees/s" });
		comboGyroscopeRange.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGyroscopeRange.select(0);

		Label lblMagnetometerRange = new Label(shell, SWT.NONE);
		lblMagnetometerRange.setAlignment(SWT.RIGHT);
		lblMagnetometerRange.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMagnetometerRange.setText(main.messages.getString("magnetometers_range") + ":");

		comboMagnetometerRange = new Combo(shell, SWT.READ_ONLY);
		comboMagnetometerRange.setItems(new String[] { "2 Gauss", "4 Gauss", "8 Gauss" });
		comboMagnetometerRange.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboMagnetometerRange.select(0);

		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.setText(main.messages.getString("save"));
		btnSave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// Packet id 184 with 4 data bytes: a fixed leading 1 followed by the
				// accelerometer, gyroscope and magnetometer selection indexes, in that order.
				ANPacket packet = new ANPacket((byte) 4, (short) 184);
				packet.data[0] = 1;
				packet.data[1] = (byte) comboAccelerometerRange.getSelectionIndex();
				packet.data[2] = (byte) comboGyroscopeRange.getSelectionIndex();
				packet.data[3] = (byte) comboMagnetometerRange.getSelectionIndex();
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				// Disables the controls and polls until a fresh packet confirms the new ranges.
				setUpToDate(false);
			}
		});

		timer = new Runnable() {
			public void run() {
				// Reschedules every 1000 ms only while the window is marked out of date.
				if (upToDate == false) {
					ANPacket packet = new ANPacket((byte) 1, (short) 1);
					// 0xb8 is 184, the packet id whose contents update() reads.
					packet.data[0] = (byte) 0xb8;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(1000, this);
				}
			}
		};

		// The window starts disabled and begins polling as soon as it is built.
		setUpToDate(false);
	}

}
