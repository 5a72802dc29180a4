/*
 * Edits a device's dual antenna offset settings in an SWT window that stays in step with the
 * device. Packet 196 from the device is parsed and shown on the UI thread, which marks the window
 * up to date. Until then, a repeating timer requests packet 196 and most controls stay disabled.
 * Saving writes the controls into a new packet 196, transmits it and marks the window stale again,
 * so polling resumes until the device reports back. The offset type choice decides whether the
 * orientation combo or the three manual offset fields are editable.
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DualAntennaConfiguration extends ConfigurationWindow {

	private Text textXOffset;
	private Text textYOffset;
	private Text textZOffset;
	private Combo comboOffsetType;
	private Combo comboOrientation;
	private Button btnPermanent;
	private Button btnSave;
	/**
	 * True once the device's current settings have been shown; setUpToDate keeps it, and the timer
	 * stops polling when it is true.
	 */
	private boolean upToDate;
	
	/**
	 * Delay in milliseconds between repeated requests for packet 196 while the window is stale.
	 */
	private static final int PACKET_REQUEST_PERIOD = 1000;
	
	/**
	 * @wbp.parser.constructor
	 */
	public DualAntennaConfiguration(Main main) {
		this.main = main;
	}

	/**
	 * Only packets with id 196 are handled; any other id is ignored.
	 */
	public void update(ANPacket packet) {
		
		switch(packet.id) {
		
		case 196:
			
			ANPacket196 anPacket196 = new ANPacket196(packet);
			update(anPacket196);
			break;
			
		default:
		
			break;
			
		}
		
	}
	
	/**
	 * Does nothing if the window has no shell, and checks again inside the posted runnable because
	 * the window may close before the UI thread runs it.
	 */
	private void update(final ANPacket196 anPacket196) {
		
		if (shell == null)
			return;
		
		main.display.asyncExec(() -> {
			
			if (shell == null)
				return;
			
            // An offset type or orientation outside its string table leaves that combo on its
            // previous selection rather than throwing.
            if ((anPacket196.offsetType >= 0) && (anPacket196.offsetType < ANPacket196.offsetTypeStrings.length))
            	comboOffsetType.select(anPacket196.offsetType);
			
            if ((anPacket196.automaticOffsetOrientation >= 0) && (anPacket196.automaticOffsetOrientation < ANPacket196.automaticOffsetOrientationStrings.length))
            	comboOrientation.select(anPacket196.automaticOffsetOrientation);

            // Manual offsets are shown even in automatic mode; setUpToDate below decides whether
            // they are editable.
            textXOffset.setText(Float.toString(anPacket196.manualOffset[0]));
            textYOffset.setText(Float.toString(anPacket196.manualOffset[1]));
            textZOffset.setText(Float.toString(anPacket196.manualOffset[2]));
            
			if (btnPermanent != null)
				btnPermanent.setSelection(anPacket196.permanent);
			
			// Receiving the device's settings ends the polling started by setUpToDate(false).
			setUpToDate(true);
			
		});
		
	}
	
	/**
	 * Gates the controls on whether the shown values came from the device, and starts or stops the
	 * request timer. When up to date, offset type index 1 enables only the orientation combo and
	 * any other index enables only the X, Y and Z fields. When stale, every input is disabled.
	 */
	protected void setUpToDate(boolean upToDate) {

		this.upToDate = upToDate;
		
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
			
		if (btnPermanent != null)
			btnPermanent.setEnabled(upToDate);

		btnSave.setEnabled(upToDate);
		
		if (upToDate) {
			
    		// A negative delay cancels the pending timer run, so requests stop.
    		main.display.timerExec(-1, timer);
    		
		} else {
			
    		// Runs the timer at once on this thread: it waits half a second, sends the first
    		// request and schedules the next, repeating only while the window stays stale.
    		timer.run();

    	}
		
	}
	
	/**
	 * Builds the widgets, wires their listeners and creates the timer. setUpToDate(false) comes
	 * last because it calls timer.run and so needs the timer assigned.
	 */
	protected void createContents() {
		
		shell = new Shell(main.shell);
		shell.setText("Dual Antenna Configuration");
		setShellIcon(shell, "/images/an_icon.png");
		
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		
		shell.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent disposeEvent) {
            	close();
            }
        });
		
		comboOffsetType = new Combo(shell, SWT.READ_ONLY);
		comboOffsetType.setItems(ANPacket196.offsetTypeStrings);
		comboOffsetType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Starts on offset type 1, so the orientation combo is the active input until the device
		// reports.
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
		
		// Applies the same index-1 rule as setUpToDate when the user changes the offset type,
		// without touching the up-to-date state.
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
		
		// The permanent checkbox exists only in debugging mode; elsewhere the field stays null and
		// every save is sent with the permanent byte set to 1.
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
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				
				try {
					
					// Data layout: byte 0 is the permanent flag, 1 the offset type, 3 the
					// orientation, and 2 and 4 are zero. The X, Y and Z offsets start at bytes 5,
					// 9 and 13, four bytes apart as a float is, so Z reaches byte 16.
					ANPacket anPacket = new ANPacket(17, 196);
					anPacket.data[0] = (byte)((btnPermanent == null) || btnPermanent.getSelection() ? 1 : 0);
					anPacket.data[1] = (byte) comboOffsetType.getSelectionIndex();
					anPacket.data[2] = 0;
					anPacket.data[3] = (byte) comboOrientation.getSelectionIndex();
					anPacket.data[4] = 0;
					// Text such as "1.5" parses to 1.5f. Text that does not parse throws, so
					// nothing is transmitted and the window stays up to date.
					TypeConversion.floatToBytes(anPacket.data, 5, Float.parseFloat(textXOffset.getText()));
					TypeConversion.floatToBytes(anPacket.data, 9, Float.parseFloat(textYOffset.getText()));
					TypeConversion.floatToBytes(anPacket.data, 13, Float.parseFloat(textZOffset.getText()));
					main.transmitData(ANPacketDecoder.packetEncode(anPacket));
					// Marks the window stale so the timer polls until the device sends the new
					// settings back in packet 196.
					setUpToDate(false);
					
				} catch (Exception e) {
					
				}
				
			}
		});
		
		// Polls for packet 196 while stale: each run waits half a second, sends a one-byte request
		// naming packet 196 and reschedules itself PACKET_REQUEST_PERIOD later. Once upToDate is
		// true, a run does nothing and the chain stops.
		timer = new Runnable() {
			public void run() {

				if (!upToDate) {
					
					try {
					    Thread.sleep(500);
					} catch(InterruptedException e) {

					}

					// Request packet 196 from the device
					ANPacket anPacket = new ANPacket(1, 1);
					anPacket.data[0] = (byte) 196;
					main.transmitData(ANPacketDecoder.packetEncode(anPacket));

					main.display.timerExec(PACKET_REQUEST_PERIOD, this);
					
				}

            }
		};
		setUpToDate(false);
		
	}

	
	/**
	 * Resets the controls to offset type 0 and zero offsets on the UI thread and marks the window
	 * stale, which restarts polling. This uses index 0, while createContents starts on index 1.
	 */
	public void clear() {
		
		if (shell == null)
			return;
		
		main.display.asyncExec(() -> {

            if (shell == null)
                return;
            
            comboOffsetType.select(0);
            comboOrientation.select(0);
            textXOffset.setText("0");
            textYOffset.setText("0");
            textZOffset.setText("0");

            setUpToDate(false);
        });

	}

	
}
