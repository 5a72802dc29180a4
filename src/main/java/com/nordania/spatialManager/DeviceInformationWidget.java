/*
 * Builds a four-column SWT composite that shows a device's serial number, device ID, optional
 * sub-type, firmware version and hardware revision, and lets the user copy any of these values.
 * update() fills the labels from a packet 3 or packet 13, and clear() empties them and hides the
 * sub-type row. Both must run on the display thread, as DeviceInformation arranges through
 * asyncExec. The same class is used both for the main device and for each subcomponent entry.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket13;
import com.nordania.anPackets.ANPacket3;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DeviceInformationWidget extends Composite {

	private Main main;
	
	/**
	 * Holds the packet last passed to update(); clear() replaces it with a blank ANPacket3.
	 */
	protected ANPacket3 deviceInformation = new ANPacket3();

	private Label textSerialNumber;
	private Label textDeviceId;
	private Label textSoftwareVersion;
	private Label textHardwareRevision;
	
	private Label lblSubType;
	private Label textSubType;
	
	private Button btnCopy;
	
	/**
	 * Create the composite.
	 */
	public DeviceInformationWidget(Main main, Composite parent, int style) {
		super(parent, style);
		
		this.main = main;
		
		// Four columns. The serial row uses 1 for the caption, 2 for the value and 1 for the Copy
		// button; every other row uses 2 for the caption and 2 for the value, so each row fills
		// exactly 4.
		GridLayout gl_shell = new GridLayout(4, false);
		gl_shell.marginTop = 0;
		gl_shell.marginRight = 5;
		gl_shell.marginLeft = 5;
		gl_shell.marginBottom = 0;
		gl_shell.horizontalSpacing = 5;
		gl_shell.verticalSpacing = 5;
		setLayout(gl_shell);
		
		ArrayList<Label> copyLabels = new ArrayList<>();
		
		Label lblHardwareId = new Label(this, SWT.NONE);
		lblHardwareId.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHardwareId.setText(main.messages.getString("serial_number") + ":");
		
		textSerialNumber = new Label(this, SWT.NONE);
		GridData gd_textSerialNumber = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_textSerialNumber.widthHint = 200;
		textSerialNumber.setLayoutData(gd_textSerialNumber);
		if(deviceInformation.deviceID != 0) {
			textSerialNumber.setText(deviceInformation.serialNumberString());
		}
		copyLabels.add(textSerialNumber);
		
		btnCopy = new Button(this, SWT.NONE);
		btnCopy.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Nothing is copied while the serial label is empty, for example right after
				// clear().
				if (textSerialNumber.getText() != null && !textSerialNumber.getText().isEmpty()) {
			    	Clipboard clipboard = new Clipboard(main.display);
			    	TextTransfer textTransfer = TextTransfer.getInstance();
			    	clipboard.setContents(new String[]{textSerialNumber.getText()}, new Transfer[]{textTransfer});
				}
			}
		});
		btnCopy.setText("Copy");
		
		Label lblDeviceType = new Label(this, SWT.NONE);
		lblDeviceType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
		lblDeviceType.setText(main.messages.getString("device_id") + ":");
		
		textDeviceId = new Label(this, SWT.NONE);
		textDeviceId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		if(deviceInformation.deviceID != 0) {
			textDeviceId.setText(deviceInformation.deviceIdString());
		}
		copyLabels.add(textDeviceId);
		
		lblSubType = new Label(this, SWT.NONE);
		lblSubType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
		lblSubType.setText("Sub-type:");
		
		textSubType = new Label(this, SWT.NONE);
		textSubType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// The sub-type row starts hidden and is shown only when an ANPacket13 is present, the
		// device reports hasSubType, and its subtype string is non-empty.
		Window.setControlVisible(textSubType, lblSubType, false);
		if(deviceInformation.deviceID != 0 && deviceInformation instanceof ANPacket13) {
			ANPacket13 extended = (ANPacket13)deviceInformation;
			// This asks main.deviceInformation, the main device's record, not the packet held by
			// this widget, so a subcomponent widget follows the main device's hasSubType answer.
			if(main.deviceInformation.hasSubType() && (extended.subTypeString().isEmpty() == false)) {
				Window.setControlVisible(textSubType, lblSubType, true);
				textSubType.setText(extended.subTypeString());
			}
		}
		copyLabels.add(textSubType);
		
		Label lblFirmwareVersion = new Label(this, SWT.NONE);
		lblFirmwareVersion.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
		lblFirmwareVersion.setText(main.messages.getString("firmware_version") + ":");
		
		textSoftwareVersion = new Label(this, SWT.NONE);
		textSoftwareVersion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		if(deviceInformation.deviceID != 0) {
			textSoftwareVersion.setText(Double.toString(deviceInformation.softwareVersionDouble()));
		}
		copyLabels.add(textSoftwareVersion);
		
		Label lblHardwareRevision = new Label(this, SWT.NONE);
		lblHardwareRevision.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
		lblHardwareRevision.setText(main.messages.getString("hardware_version") + ":");
		
		textHardwareRevision = new Label(this, SWT.NONE);
		textHardwareRevision.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		if(deviceInformation.deviceID != 0) {
			textHardwareRevision.setText(Double.toString(deviceInformation.hardwareRevisionDouble()));
		}
		copyLabels.add(textHardwareRevision);
		
		// Each value label in copyLabels copies its own text on mouse release; as with the button,
		// empty text is skipped.
		for(Label label : copyLabels) {
			label.setToolTipText("Click to copy");
			label.addMouseListener(new MouseAdapter() {
		        @Override
		        public void mouseUp(MouseEvent e) {
		        	if (label.getText() != null && !label.getText().isEmpty()) {
				    	Clipboard clipboard = new Clipboard(main.display);
				    	TextTransfer textTransfer = TextTransfer.getInstance();
				    	clipboard.setContents(new String[]{label.getText()}, new Transfer[]{textTransfer});
		        	}
		        }
			});
		}
	}
	
	public void clear() {
		deviceInformation = new ANPacket3();
		
		if(this != null) {
			textSerialNumber.setText("");
			textDeviceId.setText("");
			textSubType.setText("");
			textSoftwareVersion.setText("");
			textHardwareRevision.setText("");
			
			// Hiding here is the only place the sub-type row is hidden after construction, since
			// update() only ever makes it visible.
			Window.setControlVisible(textSubType, lblSubType, false);
		}
	}
	
	public void update(ANPacket3 deviceInfo, String description) {
		deviceInformation = deviceInfo;
		
		if(this != null) {
			textSerialNumber.setText(deviceInfo.serialNumberString());
			// The numeric ID is shown followed by its string form in parentheses, for example "5
			// (name)" when deviceIdString returns "name".
			textDeviceId.setText(deviceInfo.deviceID + " (" + deviceInfo.deviceIdString() + ")");
			
			// With a description the version reads "description (version)", for example "Release
			// (7.3)"; without one, only the number is shown.
			if(description != null) {
				textSoftwareVersion.setText(description + " (" + Double.toString(deviceInfo.softwareVersionDouble()) + ")");
			} else {
				textSoftwareVersion.setText(Double.toString(deviceInfo.softwareVersionDouble()));
			}
			
			textHardwareRevision.setText(Double.toString(deviceInfo.hardwareRevisionDouble()));
			
			// A packet 13 passed in through its ANPacket3 type still matches instanceof, so the
			// extended packet chosen by DeviceInformation reaches this branch.
			if(deviceInfo instanceof ANPacket13) {
				ANPacket13 extended = (ANPacket13)deviceInfo;
				if(main.deviceInformation.hasSubType() && (extended.subTypeString().isEmpty() == false)) {
					Window.setControlVisible(textSubType, lblSubType, true);
					textSubType.setText(extended.subTypeString());
				}
			}
		}
	}
}
