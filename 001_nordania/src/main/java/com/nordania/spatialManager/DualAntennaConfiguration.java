/*
 * A dialog that shows and edits the dual antenna offset settings carried in packet 196, and keeps
 * asking the device for them until a reply arrives. createContents builds the shell once and ends
 * in the stale state, which locks the controls and starts a request timer. The caller passes each
 * received packet to update, which copies it into the widgets on the UI thread and marks the form
 * up to date. Save encodes the widgets into packet 196, transmits it and returns the form to the
 * stale state, so the values the device confirms are fetched again. The widgets, the timer and the
 * upToDate flag are shared by these paths, so setUpToDate can only run once createContents has
 * made them.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket196;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DualAntennaConfiguration {
	private Shell shell = null;
	private Main main;
	
	private Text textXOffset;
	private Text textYOffset;
	private Text textZOffset;
	private Combo comboOffsetType;
	private Combo comboOrientation;
	private Button btnPermanent;
	private Button btnSave;
	private Runnable timer;
	/**
	 * False while the dialog is waiting for the device to report packet 196; true once a reply has
	 * filled the widgets.
	 */
	private Boolean upToDate;
	
	public DualAntennaConfiguration(Main main) {
		this.main = main;
	}

	/**
	 * After the shell is disposed the dispose listener sets shell to null, so a later open builds
	 * a fresh window instead of reusing the old one.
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

	public void close() {
		if (shell != null) {
			// A negative delay cancels any pending run of the request timer. Disposing the shell
			// then fires the dispose listener, which cancels it again and clears the fields.
			main.display.timerExec(-1, timer);
			shell.dispose();
			shell = null;
		}
	}
	
	/**
	 * The packet may arrive on a non-UI thread, so the widget work is deferred with asyncExec.
	 * shell is checked again inside because the window may close before the runnable runs.
	 */
	public void update(final ANPacket packet) {
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				@Override
				public void run() {
					if (shell != null) {
						ANPacket196 anPacket196 = new ANPacket196(packet);
						
						// Only indices inside the bounds checked here are selected; any other
						// value leaves the current selection unchanged.
						if ((anPacket196.offsetType >= 0) && (anPacket196.offsetType < ANPacket196.automaticOffsetOrientationStrings.length)) {
							comboOffsetType.select(anPacket196.offsetType);
						}
						if ((anPacket196.automaticOffsetOrientation >= 0) && (anPacket196.automaticOffsetOrientation < ANPacket196.automaticOffsetOrientationStrings.length)) {
							comboOrientation.select(anPacket196.automaticOffsetOrientation);
						}
						// The manual X, Y and Z offsets are shown as float text, for example 1.5f
						// becomes "1.5".
						textXOffset.setText(Float.toString(anPacket196.manualOffset[0]));
						textYOffset.setText(Float.toString(anPacket196.manualOffset[1]));
						textZOffset.setText(Float.toString(anPacket196.manualOffset[2]));
						
						if (btnPermanent != null) {
							btnPermanent.setSelection(anPacket196.permanent);
						}
						
						setUpToDate(true);
					}
				}
			});
		}
	}
	
	/**
	 * When stale, every input and the Save button are disabled. When up to date, offset type index
	 * 1 enables only the orientation combo; any other index enables only the three manual offset
	 * fields.
	 */
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;
		
		// Set enables
		comboOffsetType.setEnabled(upToDate);
		if (upToDate) {
			if (comboOffsetType.getSelectionIndex() == 1) {
				comboOrientation.setEnabled(true);
				
				textXOffset.setEnabled(false);
				textYOffset.setEnabled(false);
				textZOffset.setEnabled(false);
			} else {
				comboOrientation.setEnabled(false);
				
				textXOffset.setEnabled(true);
				textYOffset.setEnabled(true);
				textZOffset.setEnabled(true);
			}
		} else {
			comboOrientation.setEnabled(false);
			
			textXOffset.setEnabled(false);
			textYOffset.setEnabled(false);
			textZOffset.setEnabled(false);
		}
		if (btnPermanent != null) {
			btnPermanent.setEnabled(upToDate);
		}
		btnSave.setEnabled(upToDate);
		
		// Start the update
		if (!upToDate) {
			// Runs the first request straight away on the calling thread, including its 500 ms
			// pause. The timer then schedules itself again every 1000 ms until the form is up to
			// date.
			timer.run();
		} else {
			main.display.timerExec(-1, timer);
		}
	}
	
	/**
	 * Builds the widgets and the timer before the closing setUpToDate(false), which needs both.
	 */
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setSize(464, 385);
		shell.setText("Dual Antenna Configuration");
		final Image icon = new Image(main.display,Main.class.getResourceAsStream("/images/an_icon.png"));
		shell.setImage(icon);
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		shell.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				// Stops the timer so no requests are sent for a closed window. Setting shell to
				// null makes pending update runnables do nothing and lets open rebuild the window.
				main.display.timerExec(-1, timer);
				icon.dispose();
				shell.dispose();
				shell = null;
			}
			
		});
		
		comboOffsetType = new Combo(shell, SWT.READ_ONLY);
		comboOffsetType.setItems(ANPacket196.offsetTypeStrings);
		comboOffsetType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Index 1 is the choice that setUpToDate treats as automatic offset, so the orientation
		// combo starts as the active input.
		comboOffsetType.select(1);
		
		Group grpAutomatic = new Group(shell, SWT.NONE);
		grpAutomatic.setLayout(new GridLayout(1, false));
		grpAutomatic.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		grpAutomatic.setText("Automatic Offset");
		
		comboOrientation = new Combo(grpAutomatic, SWT.READ_ONLY);
		comboOrientation.setItems(ANPacket196.automaticOffsetOrientationStrings);
		comboOrientation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboOrientation.select(0);

		Group grpManual = new Group(shell, SWT.NONE);
		grpManual.setLayout(new GridLayout(3, false));
		grpManual.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		grpManual.setText("Offset");
		
		Label lblBodyAxisOffset = new Label(grpManual, SWT.NONE);
		lblBodyAxisOffset.setAlignment(SWT.CENTER);
		lblBodyAxisOffset.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 3, 1));
		lblBodyAxisOffset.setText("Offset from secondary antenna to primary antenna");
		
		Label lblX = new Label(grpManual, SWT.NONE);
		lblX.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblX.setText("X:");
		
		textXOffset = new Text(grpManual, SWT.BORDER);
		textXOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textXOffset.setText("0");
		
		Label lblMetres = new Label(grpManual, SWT.NONE);
		lblMetres.setText("Metres");
		
		Label lblY = new Label(grpManual, SWT.NONE);
		lblY.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblY.setText("Y:");
		
		textYOffset = new Text(grpManual, SWT.BORDER);
		textYOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textYOffset.setText("0");
		
		Label lblMetres_1 = new Label(grpManual, SWT.NONE);
		lblMetres_1.setText("Metres");
		
		Label lblZ = new Label(grpManual, SWT.NONE);
		lblZ.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblZ.setText("Z:");
		
		textZOffset = new Text(grpManual, SWT.BORDER);
		textZOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textZOffset.setText("0");
		
		Label lblMetres_2 = new Label(grpManual, SWT.NONE);
		lblMetres_2.setText("Metres");
		// Switches between the orientation combo and the manual offset fields as the user changes
		// the offset type, using the same rule as setUpToDate.
		comboOffsetType.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				if (comboOffsetType.getSelectionIndex() == 1) {
					comboOrientation.setEnabled(true);
					
					textXOffset.setEnabled(false);
					textYOffset.setEnabled(false);
					textZOffset.setEnabled(false);
				} else {
					comboOrientation.setEnabled(false);
					
					textXOffset.setEnabled(true);
					textYOffset.setEnabled(true);
					textZOffset.setEnabled(true);
				}
			}
		});
		
		// The Permanent checkbox exists only when debugging; otherwise it stays null and Save
		// always sends the permanent flag as 1.
		if (Main.debugging) {
			btnPermanent = new Button(shell, SWT.CHECK);
			btnPermanent.setEnabled(false);
			btnPermanent.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
			btnPermanent.setText("Permanent");
			btnPermanent.setSelection(true);
		}
		
		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnSave.setText(main.messages.getString("save"));
		btnSave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					ANPacket packet = new ANPacket(17, 196);
	
					// Payload layout: byte 0 permanent flag, byte 1 offset type, byte 2 zero, byte
					// 3 orientation, byte 4 zero, then the X, Y and Z floats at bytes 5, 9 and 13.
					// This fills all 17 data bytes.
					packet.data[0] = (byte)((btnPermanent == null || btnPermanent.getSelection())? 1 : 0); // permanent
					
					packet.data[1] = (byte)comboOffsetType.getSelectionIndex();
					packet.data[2] = 0;
					
					packet.data[3] = (byte)comboOrientation.getSelectionIndex();
					packet.data[4] = 0;
					
					// Text that is not a number throws here. The catch below swallows the error,
					// so nothing is sent and the form stays up to date.
					TypeConversion.floatToBytes(packet.data, 5, Float.parseFloat(textXOffset.getText()));
					TypeConversion.floatToBytes(packet.data, 9, Float.parseFloat(textYOffset.getText()));
					TypeConversion.floatToBytes(packet.data, 13, Float.parseFloat(textZOffset.getText()));
					
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					
					// Going back to stale locks the controls and asks the device for packet 196
					// again, so the form shows what the device actually stored.
					setUpToDate(false);
				} catch (Exception exception) {
				}
			}
		});
		
		// While stale, each run waits 500 ms, sends a one-byte request packet with id 1, and
		// schedules itself again after 1000 ms. It stops when upToDate is true or when a negative
		// timerExec cancels it.
		timer = new Runnable() {
			public void run() {
				if (!upToDate) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						// do nothing
					}
					
					ANPacket packet = new ANPacket(1, 1);
					packet.data[0] = (byte)0xC4; // request packet 196
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(1000, this);
				}
			}
		};
		
		// Starts the first request cycle with the controls locked.
		setUpToDate(false);
	}


}
