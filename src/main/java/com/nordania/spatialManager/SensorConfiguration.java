/*
 * Shows the accelerometer, gyroscope and magnetometer range settings and keeps them in step with
 * the device. Until a packet 184 arrives, the controls stay disabled and a timer re-sends a
 * request for that packet every second. A packet 184 reply selects the reported indices, enables
 * the controls and cancels the timer. Saving sends the selected indices in a packet 184, then
 * disables the controls and polls again, so the display shows what the device reports back. clear
 * and redraw also return the window to the polling state.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket184;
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

public class SensorConfiguration extends ConfigurationWindow {
	/**
	 * Milliseconds between repeated requests for packet 184 while upToDate is false.
	 */
	private static final int PACKET_REQUEST_PERIOD = 1000;
	
	private Label lblMagnetometerRange;
	private Combo comboAccelerometerRange;
	private Combo comboGyroscopeRange;
	private Combo comboMagnetometerRange;
	private Button btnPermanent;
	private Button btnSave;
	
	/**
	 * True only after a packet 184 has been applied; setUpToDate uses it to enable the controls,
	 * and the timer uses it to decide whether to keep polling.
	 */
	private boolean upToDate;

	public SensorConfiguration(Main main) {
		this.main = main;
	}

	@Override
	public void update(ANPacket anPacket) {
		// Packet ids other than 184 are ignored.
		switch (anPacket.id) {
		case 184:
			ANPacket184 anPacket184 = new ANPacket184(anPacket);
			update(anPacket184);
			break;
		}
	}
	
	private void update(ANPacket184 anPacket184) {
		if (shell != null) {
			main.display.asyncExec(() -> {
				if (shell != null) {
					// A reported index outside the combo's items leaves the previous selection in
					// place; for example, a value of 3 on a three-item combo is skipped.
					if (anPacket184.accelerometersRange < comboAccelerometerRange.getItemCount()) comboAccelerometerRange.select(anPacket184.accelerometersRange);
					if (anPacket184.gyroscopesRange < comboGyroscopeRange.getItemCount()) comboGyroscopeRange.select(anPacket184.gyroscopesRange);
					if (anPacket184.magnetometersRange < comboMagnetometerRange.getItemCount()) comboMagnetometerRange.select(anPacket184.magnetometersRange);
					// btnPermanent exists only when Main.debugging was set at creation.
					if (btnPermanent != null) btnPermanent.setSelection(anPacket184.permanent);
					
					setUpToDate(true);
				}
			});
		}
	}
	
	@Override
	protected void setUpToDate(boolean upToDate) {
		this.upToDate = upToDate;
		
		comboAccelerometerRange.setEnabled(upToDate);
		comboGyroscopeRange.setEnabled(upToDate);
		comboMagnetometerRange.setEnabled(upToDate);
		if (btnPermanent != null) btnPermanent.setEnabled(upToDate);
		btnSave.setEnabled(upToDate);
		
		if (upToDate) {
			// In SWT a negative delay cancels a pending run of timer, which stops the polling.
			main.display.timerExec(-1, timer);
		} else {
			// Sends the first request immediately; the timer then reschedules itself each
			// PACKET_REQUEST_PERIOD ms.
			timer.run();
		}
	}

	@Override
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("sensor_ranges"));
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
			@Override
			public void widgetDisposed(DisposeEvent e) {
				close();
			}
		});
		
		Label lblAccelerometerRange = new Label(shell, SWT.NONE);
		lblAccelerometerRange.setAlignment(SWT.RIGHT);
		lblAccelerometerRange.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAccelerometerRange.setText(main.messages.getString("accelerometers_range") + ":");
		
		comboAccelerometerRange = new Combo(shell, SWT.READ_ONLY);
		comboAccelerometerRange.setItems(new String[] {"2 g", "4 g", "16 g"});
		comboAccelerometerRange.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboAccelerometerRange.select(0);
		
		Label lblGyroscopeRange = new Label(shell, SWT.NONE);
		lblGyroscopeRange.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGyroscopeRange.setAlignment(SWT.RIGHT);
		lblGyroscopeRange.setText(main.messages.getString("gyroscopes_range") + ":");
		
		comboGyroscopeRange = new Combo(shell, SWT.READ_ONLY);
		comboGyroscopeRange.setItems(new String[] {"250 degrees/s", "500 degrees/s", "2000 degrees/s"});
		comboGyroscopeRange.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGyroscopeRange.select(0);
		
		lblMagnetometerRange = new Label(shell, SWT.NONE);
		lblMagnetometerRange.setAlignment(SWT.RIGHT);
		lblMagnetometerRange.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMagnetometerRange.setText(main.messages.getString("magnetometers_range") + ":");
		
		comboMagnetometerRange = new Combo(shell, SWT.READ_ONLY);
		comboMagnetometerRange.setItems(new String[] {"2 Gauss", "4 Gauss", "8 Gauss"});
		comboMagnetometerRange.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboMagnetometerRange.select(0);
		
		if (Main.debugging) {
			btnPermanent = new Button(shell, SWT.CHECK);
			btnPermanent.setEnabled(false);
			btnPermanent.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
			btnPermanent.setText("Permanent");
			btnPermanent.setSelection(true);
		}
		
		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.setText(main.messages.getString("save"));
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ANPacket packet = new ANPacket(4, 184);
				
				// Without the debug checkbox, the flag is always 1.
				packet.data[0] = (byte) ((btnPermanent == null || btnPermanent.getSelection()) ? 1 : 0);
				
				// The bytes are selection indices, not physical values; for example, 4 g, 2000
				// degrees/s and 8 Gauss encode as 1, 2, 2.
				packet.data[1] = (byte) comboAccelerometerRange.getSelectionIndex();
				packet.data[2] = (byte) comboGyroscopeRange.getSelectionIndex();
				packet.data[3] = (byte) comboMagnetometerRange.getSelectionIndex();
				
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				
				// Disables editing and restarts polling, so the controls show the values the
				// device reports back rather than the user's unconfirmed choice.
				setUpToDate(false);
			}
		});
		
		timer = new Runnable() {
			@Override
			public void run() {
				// Once upToDate turns true, the next run neither sends a request nor reschedules,
				// so the chain stops.
				if (!upToDate) {
					// The single data byte names packet 184, the id that update handles.
					ANPacket packet = new ANPacket(1, 1);
					packet.data[0] = (byte) 184;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					
					main.display.timerExec(PACKET_REQUEST_PERIOD, this);
				}
			}
		};
		
		updateVisibility();
		// Both timer and all the controls are assigned by this point, so the first request can go
		// out right away.
		setUpToDate(false);
	}
	
	private void updateVisibility() {
		setControlVisible(comboMagnetometerRange, lblMagnetometerRange, main.deviceInformation.hasMagnetometerRanges());
		
		repack();
	}

	@Override
	public void clear() {
		// The null check before and inside asyncExec skips the work when no window exists, either
		// at call time or by the time the queued task runs.
		if (shell != null) {
			main.display.asyncExec(() -> {
				if (shell != null) {
					comboAccelerometerRange.select(0);
					comboGyroscopeRange.select(0);
					comboMagnetometerRange.select(0);
					
					setUpToDate(false);
				}
			});
		}
	}
	
	@Override
	public void redraw(int packetID) {
		if (shell != null) {
			// Only packet id 3 triggers a refresh. It re-applies magnetometer visibility and
			// re-requests the ranges, since the available settings may have changed.
			if (packetID == 3) {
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
