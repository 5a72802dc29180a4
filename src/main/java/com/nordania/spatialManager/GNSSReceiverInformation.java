/*
 * Shows the identity, license and subscription details of the GNSS receiver, taken from packet 69,
 * and sends license text back to it. createContents() builds the labels and starts a timer that
 * requests packet 69 once per period. update() decodes each reply and changes the labels only when
 * the packet differs from the stored one. All widget changes are queued through display.asyncExec
 * and re-check shell, because packets can arrive when no window exists. Rows that apply only to
 * manufacturer ID 1 are shown or hidden by updateVisibility(), which runs from redraw(69) and
 * clear().
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket69;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.trimblePackets.TrimblePacket;
import com.nordania.trimblePackets.TrimblePacketDecoder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class GNSSReceiverInformation extends Window {
	/**
	 * Delay passed to timerExec between successive requests for packet 69.
	 */
	private static final int PACKET_REQUEST_PERIOD = 1000; // in ms
	private Group grpGnssReceiverInformation;
	private Label textModel;
	private Label textSerialNumber;
	private Label textFirmwareVersion;
	private Label textHardwareRevision;
	private Label lblLicense;
	private Label textLicense;
	private Group grpOmnistarActivation;
	private Label textOmnistarSerialNumber;
	private Label textEngineMode;
	private Label textSubscriptionStart;
	private Label textSubscriptionExpiry;
	private Label lblRtkAccuracy;
	private Label textRTKAccuracy;
	private Group grpGnssReceiverLicense;
	private Text textLicenseUpdate;

	/**
	 * Last packet shown. It is reset to an empty ANPacket69, never null, so the equals() check in
	 * update always has something to compare against.
	 */
	private ANPacket69 anPacket69 = null;

	/**
	 * Create the window.
	 * 
	 * @param main
	 */
	public GNSSReceiverInformation(Main main) {
		this.main = main;
		anPacket69 = new ANPacket69();
	}
	
	@Override
	public void open() {
		// Resetting before the window is built makes the next packet 69 compare as different, so
		// the new, empty labels get filled.
		anPacket69 = new ANPacket69(); // clear old packet (if it exists)
		super.open();
	}

	/**
	 * Only packet 69 is decoded; every other id is ignored. The local variable shadows the field
	 * and is handed to the private overload.
	 */
	public void update(ANPacket packet) {
		switch(packet.id) {
		case 69:
			ANPacket69 anPacket69 = new ANPacket69(packet);
			update(anPacket69);
			 break;
		}
	}

	private void update(ANPacket69 anPacket69) {
		// UI work is skipped when equals() reports the packet matches the stored one, so repeated
		// replies to the timer's requests cause no redraw.
		if(anPacket69.equals(this.anPacket69) == false) {
			this.anPacket69 = anPacket69;
			// With no window open, the packet is only stored. The check is repeated inside the
			// lambda because the shell can go away before the queued code runs.
			if(shell != null) {
				// The lambda captures the parameter, not the field, so it shows this packet even
				// if a newer one replaces the field before it runs.
				main.display.asyncExec(() -> {
					if (shell != null) {
						// update text boxes with latest data
						textModel.setText(anPacket69.receiverModelDescription());
						textSerialNumber.setText(anPacket69.gnssSerialNumber);
						textFirmwareVersion.setText(Float.toString(anPacket69.firmwareVersion));
						// When the hardware version is zero or negative, the label keeps its
						// previous text, which is blank after clear().
						if(anPacket69.hardwareVersion > 0) // only show if hardware version is valid
							textHardwareRevision.setText(Float.toString(anPacket69.hardwareVersion));
						// Labels for other manufacturers are left untouched; updateVisibility()
						// hides their rows.
						if(anPacket69.gnssManufacturerID == 1) { // Trimble
							textLicense.setText(anPacket69.getLicense());
							textRTKAccuracy.setText(anPacket69.rtkDitheringDescription());
							textOmnistarSerialNumber.setText(Long.toString(anPacket69.omnistarSerialNumber));
							textSubscriptionStart.setText(anPacket69.omnistarSubscriptionStart.toString());
							textSubscriptionExpiry.setText(anPacket69.omnistarSubscriptionExpiry.toString());
							textEngineMode.setText(anPacket69.omnistarEngineModeDescription());
						}
					}
				});
			}
			// This queues updateVisibility() after the text update above, so a manufacturer change
			// also shows or hides rows.
			redraw(69);
		}
	}

	@Override
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText("GNSS Receiver Information");
		setShellIcon(shell, "/images/an_icon.png");
		// Closing the window through the window system is routed to close().
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				close();
			}
		});
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		
		// Collects the value labels so the loop near the end can give each one click-to-copy.
		ArrayList<Label> copyLabels = new ArrayList<Label>();

		grpGnssReceiverInformation = new Group(shell, SWT.NONE);
		grpGnssReceiverInformation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpGnssReceiverInformation.setText("GNSS Receiver Information");
		grpGnssReceiverInformation.setLayout(new GridLayout(2, false));

		Label lblModel = new Label(grpGnssReceiverInformation, SWT.NONE);
		lblModel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblModel.setText("Model:");

		textModel = new Label(grpGnssReceiverInformation, SWT.NONE);
		textModel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		copyLabels.add(textModel);

		Label lblSerialNumber = new Label(grpGnssReceiverInformation, SWT.NONE);
		lblSerialNumber.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSerialNumber.setText("Serial Number:");

		textSerialNumber = new Label(grpGnssReceiverInformation, SWT.NONE);
		GridData gd_textSerialNumber = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textSerialNumber.widthHint = 200;
		textSerialNumber.setLayoutData(gd_textSerialNumber);
		copyLabels.add(textSerialNumber);

		Label lblFirmwareVersion = new Label(grpGnssReceiverInformation, SWT.NONE);
		lblFirmwareVersion.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblFirmwareVersion.setText("Firmware Version:");

		textFirmwareVersion = new Label(grpGnssReceiverInformation, SWT.NONE);
		textFirmwareVersion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		copyLabels.add(textFirmwareVersion);

		Label lblHardwareRevision = new Label(grpGnssReceiverInformation, SWT.NONE);
		lblHardwareRevision.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHardwareRevision.setText("Hardware Version:");

		textHardwareRevision = new Label(grpGnssReceiverInformation, SWT.NONE);
		textHardwareRevision.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		copyLabels.add(textHardwareRevision);

		lblLicense = new Label(grpGnssReceiverInformation, SWT.NONE);
		lblLicense.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLicense.setText("License:");

		textLicense = new Label(grpGnssReceiverInformation, SWT.NONE);
		GridData gd_textLicense = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		textLicense.setLayoutData(gd_textLicense);
		copyLabels.add(textLicense);

		lblRtkAccuracy = new Label(grpGnssReceiverInformation, SWT.NONE);
		lblRtkAccuracy.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblRtkAccuracy.setText("RTK Accuracy:");

		textRTKAccuracy = new Label(grpGnssReceiverInformation, SWT.NONE);
		textRTKAccuracy.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		copyLabels.add(textRTKAccuracy);

		grpGnssReceiverLicense = new Group(shell, SWT.NONE);
		grpGnssReceiverLicense.setLayout(new GridLayout(1, false));
		grpGnssReceiverLicense.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpGnssReceiverLicense.setText("GNSS Receiver License Update");

		// Multi-line input. Spaces, CR and LF are all stripped before sending, so line-wrapped
		// license text is joined into one string.
		textLicenseUpdate = new Text(grpGnssReceiverLicense, SWT.BORDER | SWT.MULTI);
		GridData gd_textLicenseUpdate = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_textLicenseUpdate.heightHint = 80;
		textLicenseUpdate.setLayoutData(gd_textLicenseUpdate);

		Button btnSendLicense = new Button(grpGnssReceiverLicense, SWT.NONE);
		btnSendLicense.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// transmit license
				byte[] licenseData;
				// This branch covers everything except manufacturer 1 with a model other than 4 or
				// 5, matching the models that GNSSFirmwareUpdate sends to its MB updater. Example:
				// "AB C" plus a line break becomes "ABC\r\n", five bytes sent as-is.
				if (anPacket69 == null || (anPacket69 != null && anPacket69.gnssManufacturerID != 1) || (anPacket69 != null && anPacket69.gnssReceiverModel == 4) || (anPacket69 != null && anPacket69.gnssReceiverModel == 5)) {
					// not Trimble
					licenseData = textLicenseUpdate.getText().replaceAll("[\n \r]", "").concat("\r\n").getBytes(StandardCharsets.US_ASCII);
				}
				else {
					// Trimble
					// convert the data into Trimble format
					byte[] licenseText = textLicenseUpdate.getText().replaceAll("[\n \r]", "").getBytes(StandardCharsets.US_ASCII);
					// For manufacturer 1, the text is wrapped in a packet with id 0xC1 and a
					// leading 0x00 byte. Example: "ABC" gives data length 4: 0x00, 'A', 'B', 'C'.
					TrimblePacket trimblePacket = new TrimblePacket(1 + licenseText.length, 0xC1);
					trimblePacket.data[0] = 0x00;
					for(int i = 0; i < licenseText.length; i++) {
						trimblePacket.data[i+1] = licenseText[i];
					}
					// send data = encode trimble packet
					licenseData = TrimblePacketDecoder.commPacketEncode(trimblePacket);
				}
				// creating Advanced Navigation packet with the data
				ANPacket anPacket = new ANPacket(licenseData.length, 55);
				// Either result is placed unchanged as the payload of packet 55, the same id that
				// GNSSFirmwareUpdate forwards to its trimble updaters.
				for (int i = 0; i < licenseData.length; i++) {
					anPacket.data[i] = licenseData[i];
				}
				// encode and transmit the data
				main.transmitData(ANPacketDecoder.packetEncode(anPacket));
			}
		});
		btnSendLicense.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnSendLicense.setText("Send");

		grpOmnistarActivation = new Group(shell, SWT.NONE);
		grpOmnistarActivation.setLayout(new GridLayout(2, false));
		grpOmnistarActivation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpOmnistarActivation.setText("Omnistar/RTX");

		Label lblSerialNumber_1 = new Label(grpOmnistarActivation, SWT.NONE);
		lblSerialNumber_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSerialNumber_1.setText("Serial Number:");

		textOmnistarSerialNumber = new Label(grpOmnistarActivation, SWT.NONE);
		textOmnistarSerialNumber.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		copyLabels.add(textOmnistarSerialNumber);

		Label lblEngineMode = new Label(grpOmnistarActivation, SWT.NONE);
		lblEngineMode.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblEngineMode.setText("Engine Mode:");

		textEngineMode = new Label(grpOmnistarActivation, SWT.NONE);
		textEngineMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		copyLabels.add(textEngineMode);

		Label lblSubscriptionStart = new Label(grpOmnistarActivation, SWT.NONE);
		lblSubscriptionStart.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSubscriptionStart.setText("Subscription Start:");

		textSubscriptionStart = new Label(grpOmnistarActivation, SWT.NONE);
		textSubscriptionStart.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		copyLabels.add(textSubscriptionStart);

		Label lblSubscriptionExpiry = new Label(grpOmnistarActivation, SWT.NONE);
		lblSubscriptionExpiry.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSubscriptionExpiry.setText("Subscription Expiry:");

		textSubscriptionExpiry = new Label(grpOmnistarActivation, SWT.NONE);
		textSubscriptionExpiry.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		copyLabels.add(textSubscriptionExpiry);
		
		// Set the visibility of information depending on the GNSS manufacturer
		updateVisibility();
		
        // add mouse listeners to copy text from labels to clipboard
		for (Label label : copyLabels) {
		    label.setToolTipText("Click to copy");
		    label.addMouseListener(new MouseAdapter() {
		      public void mouseUp(MouseEvent e) {
		        // Empty labels are not copied, so clicking a blank field leaves the clipboard as
		        // it was.
		        if (!label.getText().isEmpty()) {
		          // A clipboard is created for each click and disposed right after setting its
		          // contents, because an SWT Clipboard holds a system resource.
		          Clipboard clipboard = new Clipboard(main.display);
		          TextTransfer textTransfer = TextTransfer.getInstance();
		          clipboard.setContents(new String[] { label.getText() }, new Transfer[] { textTransfer });
		          clipboard.dispose();
		        }
		      }
		    });
		}
		
		// request packet every second
		timer = new Runnable() {
			// Sends packet 1 with one data byte, 69, to request packet 69, then reschedules itself
			// via timerExec every PACKET_REQUEST_PERIOD ms.
			@Override
			public void run() {
				// send request packet (id=1) for the GNSS information packet (id=69)
				ANPacket packet = new ANPacket(1,1);
				packet.data[0] = 69;
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				main.display.timerExec(PACKET_REQUEST_PERIOD, this);
			}
		};
		// The first request is sent at once rather than after one period.
		timer.run();
	}
	
	/**
	 * Reads the stored packet, so it must run after update() or clear() has replaced it. Any
	 * manufacturer other than 1 hides the license and RTK rows and both lower groups.
	 */
	private void updateVisibility() {
		// set license, RTK accuracy and Omnistar visible (true / false)
		boolean isTrimble = anPacket69 != null && anPacket69.gnssManufacturerID == 1;
		setControlVisible(textLicense, lblLicense, isTrimble);
		setControlVisible(textRTKAccuracy, lblRtkAccuracy, isTrimble);
		// A null label argument means the group has no separate caption to hide.
		setControlVisible(grpGnssReceiverLicense, null, isTrimble);
		setControlVisible(grpOmnistarActivation, null, isTrimble);
		// pack GUI
		repack();
	}

	@Override
	public void clear() {
		// A fresh empty packet means the next packet 69 counts as new and fills the labels again.
		anPacket69 = new ANPacket69();
		if(shell != null) {
			// The labels are blanked and visibility recomputed on the UI thread. With an empty
			// packet, the manufacturer-1 rows are hidden until new data arrives.
			main.display.asyncExec(() -> {
				if (shell != null) {
					textModel.setText("");
					textSerialNumber.setText("");
					textFirmwareVersion.setText("");
					textHardwareRevision.setText("");
					textLicense.setText("");
					textRTKAccuracy.setText("");
					textOmnistarSerialNumber.setText("");
					textSubscriptionStart.setText("");
					textSubscriptionExpiry.setText("");
					textEngineMode.setText("");
					updateVisibility();
				}
			});
		}
	}

	@Override
	public void redraw(int packetId) {
		// Only packet 69 affects this window; every other id is ignored, as is any call made while
		// no window exists.
		if(shell != null && packetId == 69) {
			main.display.asyncExec(() -> {
				if (shell != null) {
					updateVisibility();
				}
			});
		}
	}
}
