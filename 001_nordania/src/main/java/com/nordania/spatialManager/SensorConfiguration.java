/*
 * Shows a dialog for choosing accelerometer, gyroscope and magnetometer range indices, keeps it in
 * step with the device through packet 184, and sends new settings when the user saves. Each combo
 * index is sent and received unchanged, so the order of the items must match the index meaning the
 * device uses. On opening and after each save, the controls are disabled and a timer requests
 * packet 184 every second until update() applies one and enables them again. open() builds the
 * widgets only when no shell exists, and close() cancels the timer and clears the shell so the
 * next open() rebuilds it.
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
	private Button btnPermanent;
	private Button btnSave;
	private Runnable timer;
	/**
	 * True once a packet 184 has been applied since the last save or build; while false, the timer
	 * keeps requesting and the controls stay disabled.
	 */
	private boolean upToDate;
	
	public SensorConfiguration(Main main) {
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
		
	public void close() {
		if (shell != null) {
			// Cancels any pending request before disposal so the timer does not run against a
			// disposed dialog.
			main.display.timerExec(-1, timer);
			shell.dispose();
			shell = null;
		}
	}
	
	/**
	 * Applies a received packet 184 on the UI thread through asyncExec, checking the shell again
	 * inside because the dialog may close before the runnable runs.
	 */
	public void update(final ANPacket packet) {
		if(shell != null)
			main.display.asyncExec(new Runnable() {
				public void run() {
					if(shell != null) {
						ANPacket184 anPacket184 = new ANPacket184(packet);
						
						// An index beyond the items is ignored; for example, an
						// accelerometersRange of 3 with three items keeps the current selection,
						// yet the dialog is still marked up to date.
						if (anPacket184.accelerometersRange < comboAccelerometerRange.getItemCount())
							comboAccelerometerRange.select(anPacket184.accelerometersRange);
						
						if (anPacket184.gyroscopesRange < comboGyroscopeRange.getItemCount())
							comboGyroscopeRange.select(anPacket184.gyroscopesRange);
						
						if (anPacket184.magnetometersRange < comboMagnetometerRange.getItemCount())
							comboMagnetometerRange.select(anPacket184.magnetometersRange);
						
						if (btnPermanent != null)
							btnPermanent.setSelection(anPacket184.permanent);
						
						SensorConfiguration.this.setUpToDate(true);
					}
				}
			});
	}
	
	/**
	 * When false, disables the inputs and runs the timer at once, which sends the first request
	 * and schedules the next. When true, timerExec(-1) cancels the pending run.
	 */
	private void setUpToDate(boolean upToDate) {
		
		this.upToDate = upToDate;
		
		comboAccelerometerRange.setEnabled(upToDate);
		comboGyroscopeRange.setEnabled(upToDate);
		comboMagnetometerRange.setEnabled(upToDate);
		
		if (btnPermanent != null)
			btnPermanent.setEnabled(upToDate);
		
		btnSave.setEnabled(upToDate);
		
		if (!upToDate)
			timer.run();
		else
			main.display.timerExec(-1, timer);
	}
	
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("sensor_ranges"));
		InputStream iconStream = Main.class.getResourceAsStream("/images/an_icon.png");
		final Image icon;
		try {
			icon = new Image(main.display, iconStream);
		} finally {
			// Closes the stream even when building the Image throws.
			if (iconStream != null)
				try { iconStream.close(); } catch (IOException e) {}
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
			public void widgetDisposed(DisposeEvent disposeEvent) {
				icon.dispose();
				// Closing through the window manager also goes through close(), so the timer is
				// cancelled and the next open() creates a new shell.
				SensorConfiguration.this.close();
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
		
		Label lblMagnetometerRange = new Label(shell, SWT.NONE);
		lblMagnetometerRange.setAlignment(SWT.RIGHT);
		lblMagnetometerRange.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMagnetometerRange.setText(main.messages.getString("magnetometers_range") + ":");
		
		comboMagnetometerRange = new Combo(shell, SWT.READ_ONLY);
		comboMagnetometerRange.setItems(new String[] {"2 Gauss", "4 Gauss", "8 Gauss"});
		comboMagnetometerRange.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboMagnetometerRange.select(0);
		
		// The checkbox exists only in debugging mode; otherwise btnPermanent stays null and every
		// save sends a permanent flag of 1.
		if (Main.debugging)
		{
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
			public void widgetSelected(SelectionEvent arg0) {
				ANPacket packet = new ANPacket(4, 184);
				
				// Payload order is the permanent flag, then the accelerometer, gyroscope and
				// magnetometer indices.
				packet.data[0] = (byte)((btnPermanent == null || btnPermanent.getSelection()) ? 1 : 0);
				packet.data[1] = (byte)comboAccelerometerRange.getSelectionIndex();
				packet.data[2] = (byte)comboGyroscopeRange.getSelectionIndex();
				packet.data[3] = (byte)comboMagnetometerRange.getSelectionIndex();
				
				SensorConfiguration.this.main.transmitData(ANPacketDecoder.packetEncode(packet));

				// Marks the values stale so the timer reads back what the device actually holds
				// rather than trusting the sent values.
				SensorConfiguration.this.setUpToDate(false);
			}
		});
		
		// While not up to date, sends a one-byte request naming packet 184 and reschedules itself
		// after 1000 ms; once upToDate turns true it stops rescheduling.
		timer = new Runnable() {
			public void run() {
				if (!upToDate) {
					ANPacket packet = new ANPacket(1, 1);
					packet.data[0] = (byte)184;
					
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(1000, this);
				}
			}
		};

		// Starts disabled and sends the first request right away, because the combos only show
		// placeholder index 0 until the device replies.
		setUpToDate(false);
	}
}
