/*
 * Shows a window with details of the connected GNSS receiver and lets the user send it a license
 * update. Opening it through a selection event builds the shell and starts a timer that requests
 * packet 69 every second. Each packet passed to update is decoded as an ANPacket69 on the display
 * thread, which fills the labels and hides rows that depend on the manufacturer ID. The Send
 * button wraps the entered text in a packet of ID 55, first framing it as a Trimble 0xC1 packet
 * when the last decoded packet allows it. Disposing the shell cancels the timer and clears the
 * shell field, so the next open rebuilds the window.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket69;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.trimblePackets.TrimblePacket;
import com.nordania.trimblePackets.TrimblePacketDecoder;

import java.io.UnsupportedEncodingException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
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
 * Being a SelectionAdapter itself lets this object be added directly as a listener, so each
 * selection opens or re-shows the window.
 */
public class GNSSReceiverInformation extends SelectionAdapter{
	public void widgetSelected(SelectionEvent e) {
		open();
	}

	/**
	 * Stays null until the first open and is set back to null on dispose; open and update test it
	 * to know whether the widgets exist.
	 */
	private Shell shell = null;
	private Main main;
	/**
	 * Kept in a field so the dispose listener can cancel the same Runnable that keeps rescheduling
	 * itself.
	 */
	private Runnable timer;
	private Group grpGnssReceiverInformation;
	private Label textManuf;
	private Label textModel;
	private Label textSerialNumber;
	private Label textHardwareVersion;
	private Label textFirmwareVersion;
	private Label textLicense;
	private Label textOmnistarSerialNumber;
	private Label textEngineMode;
	private Label textSubscriptionStart;
	private Label textSubscriptionExpiry;
	private Label lblRtkAccuracy;
	private Label textRTKAccuracy;
	private Label lblLicense;
	private Label lblSerialNumber;
	/**
	 * These GridData objects are kept so update can set exclude on them and drop whole rows from
	 * the layout.
	 */
	private GridData gd_grpGnssReceiverLicense;
	private GridData gd_lblSerialNumber;
	private GridData gd_lblHardwareVersion;
	private GridData gd_lblLicense;
	private GridData gd_textSerialNumber;
	private GridData gd_textHardwareVersion;
	private GridData gd_textLicense;
	private Group grpGnssReceiverLicense;
	private Text textLicenseUpdate;
	/**
	 * Last decoded packet 69, read by the Send button to choose the framing; it is null until the
	 * first update runs.
	 */
	private ANPacket69 anPacket69 = null;

	public GNSSReceiverInformation(Main main)
	{
		this.main = main;
	}

	public void open() {
		// Only the first call builds the widgets; pack then sizes the shell to its content,
		// overriding the size set in createContents.
		if(shell == null)
		{
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		}
		else
		{
			shell.open();
		}
	}

	public void update(final ANPacket packet)
	{
		// Widgets may only be touched on the display thread, so the work is posted with asyncExec;
		// no work is posted while the window is closed.
		if(shell == null) return;

		main.display.asyncExec(new Runnable() {
			public void run() 
			{
				// Checked again because the shell may be disposed between posting and running.
				if(shell == null) return;

				anPacket69 = new ANPacket69(packet);

				//Display the receiver description
				textManuf.setText(anPacket69.receiverManufDescription());
				//Check which method of description should be used for the connected receiver
				if(anPacket69.gnssManufacturerID == 1) {

					// Manufacturer ID 1 shows model, serial number, firmware version as a float
					// and part number, and hides the hardware version value row.
					textModel.setText(anPacket69.receiverModelDescription());
					textSerialNumber.setText(anPacket69.gnssSerialNumber);
					textFirmwareVersion.setText(Float.toString(anPacket69.firmwareVersion));
					textLicense.setText(anPacket69.getPartNumber());

					//hide fields not relevant to this receiver type
					gd_lblHardwareVersion.exclude = true;
					gd_textHardwareVersion.exclude = true;
					textHardwareVersion.setVisible(false);
				}
				// The two checks are separate ifs, so any other ID only sets the manufacturer
				// text; nothing resets exclude, so hidden rows stay hidden for the life of this
				// shell.
				if(anPacket69.gnssManufacturerID == 2) {
					textModel.setText("Ublox M8");
					textHardwareVersion.setText(anPacket69.gnssUBHardwareVersion);
					textFirmwareVersion.setText(anPacket69.gnssUBSoftwareVersion);
					// Hide fields not relevent to this receiver type
					gd_lblSerialNumber.exclude = true;
					gd_textSerialNumber.exclude = true;
					textSerialNumber.setVisible(false);
					gd_lblLicense.exclude = true;
					gd_textLicense.exclude = true;
					lblSerialNumber.setVisible(false);
					gd_grpGnssReceiverLicense.exclude = true;

				}			
				// Packed again so the shell shrinks or grows after rows are excluded and text
				// lengths change.
				shell.pack();
			}
		});
	}

	/**
	 * Builds a two-column group of caption and value labels, then a license group with a text box
	 * and Send button, and ends by starting the request timer.
	 */
	protected void createContents() {
		//********************* GUI Start **************************/
		shell = new Shell(main.shell,SWT.SHELL_TRIM);
		shell.setSize(342, 332);
		shell.setText("GNSS Receiver Information");
		shell.setImage( new Image(main.display, Main.class.getResourceAsStream ( "/com/nordania/images/an_icon.png" ) ));

		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				// A negative delay cancels the pending run, so requests stop once the window
				// closes.
				main.display.timerExec(-1,timer);

				shell.dispose();
				shell = null;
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

		grpGnssReceiverInformation = new Group(shell, SWT.NONE);
		grpGnssReceiverInformation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpGnssReceiverInformation.setText("GNSS Receiver Information");
		grpGnssReceiverInformation.setLayout(new GridLayout(2, false));

		Label lblManuf = new Label(grpGnssReceiverInformation, SWT.NONE);
		lblManuf.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		lblManuf.setText("Manufacturer:");

		textManuf = new Label(grpGnssReceiverInformation, SWT.NONE);
		textManuf.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblModel = new Label(grpGnssReceiverInformation, SWT.NONE);
		lblModel.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		lblModel.setText("Model:");

		textModel = new Label(grpGnssReceiverInformation, SWT.NONE);
		textModel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblHardwareVersion = new Label(grpGnssReceiverInformation, SWT.NONE);
		gd_lblHardwareVersion = new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1);
		lblHardwareVersion.setLayoutData(gd_lblHardwareVersion);
		lblHardwareVersion.setText("Hardware Version:");

		textHardwareVersion = new Label(grpGnssReceiverInformation, SWT.NONE);
		gd_textHardwareVersion = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		textHardwareVersion.setLayoutData(gd_textHardwareVersion);

		lblSerialNumber = new Label(grpGnssReceiverInformation, SWT.NONE);
		gd_lblSerialNumber = new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1);
		lblSerialNumber.setLayoutData(gd_lblSerialNumber);
		lblSerialNumber.setText("Serial Number:");

		textSerialNumber = new Label(grpGnssReceiverInformation, SWT.NONE);
		gd_textSerialNumber = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		textSerialNumber.setLayoutData(gd_textSerialNumber);

		Label lblFirmwareVersion = new Label(grpGnssReceiverInformation, SWT.NONE);
		lblFirmwareVersion.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		lblFirmwareVersion.setText("Firmware Version:");

		textFirmwareVersion = new Label(grpGnssReceiverInformation, SWT.NONE);
		textFirmwareVersion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		lblLicense = new Label(grpGnssReceiverInformation, SWT.NONE);
		gd_lblLicense = new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1);
		lblLicense.setLayoutData(gd_lblLicense);
		lblLicense.setText("License:");

		textLicense = new Label(grpGnssReceiverInformation, SWT.NONE);
		gd_textLicense = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		// Fixes the preferred width of the value column at 250 pixels, which sets the group's
		// width when the shell is packed.
		gd_textLicense.widthHint = 250;
		textLicense.setLayoutData(gd_textLicense);

		grpGnssReceiverLicense = new Group(shell, SWT.NONE);
		grpGnssReceiverLicense.setLayout(new GridLayout(1, false));
		gd_grpGnssReceiverLicense = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		grpGnssReceiverLicense.setLayoutData(gd_grpGnssReceiverLicense);
		grpGnssReceiverLicense.setText("GNSS Receiver License Update");

		textLicenseUpdate = new Text(grpGnssReceiverLicense, SWT.BORDER | SWT.MULTI);
		GridData gd_textLicenseUpdate = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textLicenseUpdate.heightHint = 60;
		textLicenseUpdate.setLayoutData(gd_textLicenseUpdate);

		Button btnSendLicense = new Button(grpGnssReceiverLicense, SWT.NONE);
		btnSendLicense.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					byte [] licenseData;
					// Trimble framing is used only when a packet 69 has been decoded with
					// manufacturer ID 1 and model 1, 2 or 3; in every other case, including before
					// any update, the text is sent raw.
					if(anPacket69 != null && anPacket69.gnssManufacturerID == 1 &&
							(anPacket69.gnssReceiverModel > 0 && anPacket69.gnssReceiverModel < 4)
							)
					{
						//strip spaces and line breaks from the entered license text
						byte [] licenseText = textLicenseUpdate.getText().replaceAll("[\n \r]","").getBytes("US-ASCII");


						// The payload is one zero byte followed by the license characters, so 40
						// characters give a 41-byte packet of ID 0xC1.
						TrimblePacket trimblePacket = new TrimblePacket(licenseText.length+1,0xC1);
						trimblePacket.data[0] = 0;
						for(int i = 0; i < licenseText.length; i++){
							trimblePacket.data[i+1] = licenseText[i];
						}

						licenseData=TrimblePacketDecoder.commPacketEncode(trimblePacket);
					}else{
						// Every CR is removed first and then each LF becomes CRLF, so both "a\nb"
						// and "a\r\nb" become "a\r\nb" without doubled CRs.
						licenseData = textLicenseUpdate.getText().replaceAll("[\r]","").replaceAll("[\n]", "\r\n").getBytes("US-ASCII");
					}
					// Either form becomes the payload of a packet with ID 55 whose length equals
					// the byte count.
					ANPacket anPacket = new ANPacket(licenseData.length, 55);


					for(int i = 0; i < licenseData.length; i++){
						anPacket.data[i] = licenseData[i];
					}

					main.transmitData(ANPacketDecoder.packetEncode(anPacket));
				} catch (UnsupportedEncodingException e2) {
					// US-ASCII is a charset every Java runtime must support, so this branch only
					// prints the exception.
					System.out.println(e2);
				}
			}
		});
		btnSendLicense.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnSendLicense.setText("Send");

		//Start requesting packet 69 once per second
		timer = new Runnable()
		{
			public void run() 
			{
				// A one-byte packet of ID 1 whose byte is 69, which the comment above describes as
				// a request for packet 69.
				ANPacket packet = new ANPacket(1,1);
				packet.data[0] = 69;

				main.transmitData(ANPacketDecoder.packetEncode(packet));
				// Reschedules itself one second later; only the dispose listener stops the cycle.
				main.display.timerExec(1000,this);
			}
		};
		// Running it directly sends the first request now instead of after one second.
		timer.run();
	}
}
