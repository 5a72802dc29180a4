/*
 * Opens a window that shows and edits the unit's roll, pitch and heading alignment offsets,
 * exchanging packets with it through Main. Opening builds the widgets once, marks the data stale
 * and starts a one-second timer that keeps requesting the alignment packet. update() decodes each
 * reply on the UI thread into degrees, which stops the timer and enables editing. Saving or
 * zeroing transmits a packet and marks the data stale again, so the fields stay locked until the
 * device answers with fresh values. Disposing the window cancels the timer and clears the shell so
 * the next open rebuilds it.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket185;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.util.Locale;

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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Extends SelectionAdapter so it can be registered on any selectable widget; each selection opens
 * the window.
 */
public class AlignmentConfiguration extends SelectionAdapter {

	@Override
	public void widgetSelected(SelectionEvent e) {

		open();
	}

	/**
	 * Null while no window exists; open() and the update task test it, and the dispose listener
	 * resets it.
	 */
	private Shell shell = null;
	private Main main;
	private Text textRollOffset;
	private Text textYawOffset;
	private Text textPitchOffset;
	private Text textGnssXOffset;
	private Text textGnssYOffset;
	private Text textGnssZOffset;
	private Text textOdometerXOffset;
	private Text textOdometerYOffset;
	private Text textOdometerZOffset;
	private Text textExternalDataXOffset;
	private Text textExternalDataYOffset;
	private Text textExternalDataZOffset;

	private Button btnSave;

	/**
	 * Polling task built in createContents; setUpToDate runs it when the data is stale and cancels
	 * it when fresh.
	 */
	private Runnable timer;

	/**
	 * False from creation until a reply arrives in update(); the timer reads it to decide whether
	 * to keep polling.
	 */
	private Boolean upToDate;

	private AlignmentModelApplication alignmentModelApplication;

	public AlignmentConfiguration(Main main) {
		this.main = main;
	}

	public void open() {
		// The first call builds and packs the window; later calls reopen the existing shell,
		// keeping what the fields already hold.
		if (shell == null) {
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		} else
			shell.open();
	}

	/**
	 * May be called off the UI thread, so widget changes are posted with asyncExec; the shell is
	 * tested again inside the task because the window may be closed before the task runs.
	 */
	public void update(ANPacket packet) {
		if (shell != null)
			main.display.asyncExec(new Runnable() {

				@Override
				public void run() {
					if (shell != null) {
						ANPacket185 anPacket185 = new ANPacket185(packet);
						// Angles come back in radians and are shown in degrees with three
						// decimals, e.g. 0.5 rad times 180 over pi gives 28.648.
						double[] euler = anPacket185.dcmToEuler();

						textRollOffset.setText(String.format(Locale.ENGLISH, "%.3f", euler[0] * 180.0 / 3.1415927f));
						textPitchOffset.setText(String.format(Locale.ENGLISH, "%.3f", euler[1] * 180.0 / 3.1415927f));
						textYawOffset.setText(String.format(Locale.ENGLISH, "%.3f", euler[2] * 180.0 / 3.1415927f));
						
						try {
							// A fresh reply enables editing and cancels the pending poll.
							setUpToDate(true);
						} catch (Exception e) {}
					}

				}
			});
	}

	/**
	 * Switches between stale and fresh. Stale disables the three angle fields and Save, then runs
	 * the timer at once so a request goes out without a one-second wait. Fresh enables them and
	 * cancels the timer with a negative delay. It needs timer and btnSave, so it only works after
	 * createContents.
	 */
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;

		textRollOffset.setEnabled(upToDate);
		textYawOffset.setEnabled(upToDate);
		textPitchOffset.setEnabled(upToDate);

		btnSave.setEnabled(upToDate);
		if (!upToDate)
			timer.run();
		else
			main.display.timerExec(-1, timer);
	}

	protected void createContents() {

		shell = new Shell(main.shell, SWT.SHELL_TRIM);
		shell.setSize(600, 650);
		shell.setText(main.messages.getString("alignment"));
		// The Image holds a native resource, so the dispose listener below frees it together with
		// the window.
		final Image icon = new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png"));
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

				// Cancel the poll first so no request is sent after the window is gone.
				main.display.timerExec(-1, timer);

				icon.dispose();
				shell.dispose();
				// Clearing the field makes open() rebuild everything and makes queued update tasks
				// skip their work.
				shell = null;
			}
		});

		Group grpSpatialAlignment = new Group(shell, SWT.NONE);
		grpSpatialAlignment.setLayout(new GridLayout(3, false));
		grpSpatialAlignment.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpSpatialAlignment.setText(main.messages.getString("alignment") + " " + main.messages.getString("offset"));

		Label lblRollOffset = new Label(grpSpatialAlignment, SWT.NONE);
		lblRollOffset.setText(main.messages.getString("roll") + " " + main.messages.getString("offset") + ":");

		textRollOffset = new Text(grpSpatialAlignment, SWT.BORDER);
		GridData gd_textRollOffset = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textRollOffset.widthHint = 80;
		textRollOffset.setLayoutData(gd_textRollOffset);
		textRollOffset.setText("0");
		textRollOffset.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent arg0) {
				updateModel();
			}
		});

		Label lblDegrees = new Label(grpSpatialAlignment, SWT.NONE);
		lblDegrees.setText(main.messages.getString("degrees"));

		Label lblPitchOffset = new Label(grpSpatialAlignment, SWT.NONE);
		lblPitchOffset.setText(main.messages.getString("pitch") + " " + main.messages.getString("offset") + ":");

		textPitchOffset = new Text(grpSpatialAlignment, SWT.BORDER);
		textPitchOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		textPitchOffset.setText("0");
		textPitchOffset.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent arg0) {
				updateModel();
			}
		});

		Label lblDegrees_1 = new Label(grpSpatialAlignment, SWT.NONE);
		lblDegrees_1.setText(main.messages.getString("degrees"));

		Label lblYawOffset = new Label(grpSpatialAlignment, SWT.NONE);
		lblYawOffset.setText(main.messages.getString("heading") + " " + main.messages.getString("offset") + ":");

		textYawOffset = new Text(grpSpatialAlignment, SWT.BORDER);
		textYawOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		textYawOffset.setText("0");
		textYawOffset.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent arg0) {
				updateModel();
			}
		});

		Label lblDegrees_2 = new Label(grpSpatialAlignment, SWT.NONE);
		lblDegrees_2.setText(main.messages.getString("degrees"));

		Button btnZeroCurrentOrientation = new Button(grpSpatialAlignment, SWT.NONE);
		btnZeroCurrentOrientation.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Sends a command packet with a zero byte followed by a 32-bit value at offset 1,
				// then marks the data stale so the timer fetches the alignment the device now
				// holds.
				ANPacket packet = new ANPacket(5, 193);
				packet.data[0] = 0;
				TypeConversion.int32ToBytes(packet.data, 1, -1706131371);
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				setUpToDate(false);
			}
		});
		btnZeroCurrentOrientation.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 3, 1));
		btnZeroCurrentOrientation.setText(main.messages.getString("zero_current_orientation"));

		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				try {
					ANPacket185 anPacket185 = new ANPacket185();
					// Flags the outgoing alignment as permanent.
					anPacket185.permanent = true;
					double[] euler = new double[3];
					// Degrees from the fields go back to radians, e.g. 90 becomes about 1.5708,
					// and are turned into a rotation matrix before encoding. A field that does not
					// parse as a number throws; the catch drops it, and nothing is sent or marked
					// stale.
					euler[0] = Double.parseDouble(textRollOffset.getText()) * Math.PI / 180.0;
					euler[1] = Double.parseDouble(textPitchOffset.getText()) * Math.PI / 180.0;
					euler[2] = Double.parseDouble(textYawOffset.getText()) * Math.PI / 180.0;
					anPacket185.eulerToDCM(euler);
					main.transmitData(ANPacketDecoder.packetEncode(anPacket185.toANPacket()));
					setUpToDate(false);
				} catch (Exception ex) {
				}
			}
		});
		btnSave.setText(main.messages.getString("save"));

		timer = new Runnable() {

			@Override
			public void run() {
				// While stale, sends a one-byte request packet and reschedules itself every 1000
				// ms; once update marks the data fresh, the next run does nothing.
				if (!upToDate) {
					ANPacket packet = new ANPacket(1, 1);
					packet.data[0] = (byte) 0xB9;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(1000, this);
				}
			}
		};

		// Must come after timer and btnSave are assigned; starts polling as soon as the window is
		// first built.
		setUpToDate(false);
	}

	private void updateModel() {
	}
}
