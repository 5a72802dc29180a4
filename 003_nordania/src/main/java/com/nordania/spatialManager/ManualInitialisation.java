/*
 * Builds a dialog that shows the device's current position and heading in degrees and, when a save
 * button is pressed, encodes the edited values into packets and passes them to the main window for
 * transmission. The dialog is built on first open and rebuilt after it is closed, because the
 * dispose listener clears the shell reference. Field values are read from main.deviceStatus only
 * when the widgets are built. Latitude, longitude and heading are held in radians but shown in
 * degrees, so each save converts them back before writing bytes.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.util.Date;
import java.util.Locale;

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

public class ManualInitialisation extends SelectionAdapter {
	/**
	 * Selecting whatever widget this adapter is attached to opens the dialog.
	 */
	public void widgetSelected(SelectionEvent e) {
		open();
	}
    private Shell shell = null;
    private Main main;
	private Text textLatitude;
	private Text textLongitude;
	private Text textHeight;
	private Text textHeading;
	public ManualInitialisation(Main main) {
		this.main = main;
	}
	/**
	 * The first call builds, sizes and shows the window. Later calls reopen the existing shell
	 * without re-reading device status, so the fields keep whatever the user last typed.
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

	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText("Manual Initialisation");
		final Image icon = new Image(main.display,Main.class.getResourceAsStream("/com/nordania/images/an_icon.png"));
		shell.setImage(icon);
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		// Clearing shell here makes the next open() rebuild the window and reload current values.
		// The icon created above is released at the same time.
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				shell.dispose();
				shell = null;
				icon.dispose();
			}
		});
		
		Group grpPosition = new Group(shell, SWT.NONE);
		grpPosition.setLayout(new GridLayout(3, false));
		grpPosition.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpPosition.setText("Position");
		
		Label lblLatitude = new Label(grpPosition, SWT.NONE);
		lblLatitude.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLatitude.setText(main.messages.getString("latitude")+":");
		
		textLatitude = new Text(grpPosition, SWT.BORDER);
		textLatitude.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Locale.ENGLISH forces a '.' decimal separator so Double.parseDouble can read the text
		// back. For example, a stored π/4 rad shows as 45.000000.
		textLatitude.setText(String.format(Locale.ENGLISH, "%.6f", main.deviceStatus.position[0]*180.0/Math.PI));
		
		Label lblDegrees = new Label(grpPosition, SWT.NONE);
		lblDegrees.setText(main.messages.getString("degrees"));
		
		Label lblLongitude = new Label(grpPosition, SWT.NONE);
		lblLongitude.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLongitude.setText(main.messages.getString("longitude")+":");
		
		textLongitude = new Text(grpPosition, SWT.BORDER);
		textLongitude.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textLongitude.setText(String.format(Locale.ENGLISH, "%.6f", main.deviceStatus.position[1]*180.0/Math.PI));
		
		Label lblDegrees_1 = new Label(grpPosition, SWT.NONE);
		lblDegrees_1.setText(main.messages.getString("degrees"));
		
		Label lblHeight = new Label(grpPosition, SWT.NONE);
		lblHeight.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHeight.setText(main.messages.getString("height")+":");
		
		textHeight = new Text(grpPosition, SWT.BORDER);
		textHeight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Height is shown in metres with no unit conversion and three decimals.
		textHeight.setText(String.format(Locale.ENGLISH, "%.3f", main.deviceStatus.position[2]));
		
		Label lblMetres = new Label(grpPosition, SWT.NONE);
		lblMetres.setText(main.messages.getString("metres"));
		
		Button btnSavePosition = new Button(grpPosition, SWT.NONE);
		btnSavePosition.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 3, 1));
		btnSavePosition.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// All three fields are parsed before the first transmitData call. An unparsable
				// entry therefore throws NumberFormatException and none of the three packets is
				// sent. The payload holds three doubles at offsets 0, 8 and 16 and three floats of
				// 1.0 at 24, 28 and 32, so the packet data must be at least 36 bytes long.
				ANPacket packet = new ANPacket(0x24, 0x2D);
				TypeConversion.doubleToBytes(packet.data, 0, (double)(Double.parseDouble(textLatitude.getText())*Math.PI/180.0));
				TypeConversion.doubleToBytes(packet.data, 8, (double)(Double.parseDouble(textLongitude.getText())*Math.PI/180.0));
				TypeConversion.doubleToBytes(packet.data, 16, (double)Double.parseDouble(textHeight.getText()));
				TypeConversion.floatToBytes(packet.data, 24, (float)1.0);
				TypeConversion.floatToBytes(packet.data, 28, (float)1.0);
				TypeConversion.floatToBytes(packet.data, 32, (float)1.0);
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				packet = new ANPacket(0x08, 0x34);
				// The clock is advanced 50 ms and then split into whole seconds and a microsecond
				// remainder. For example, a clock of 12,295 ms becomes 12,345 ms, giving 12 s and
				// 345,000 µs.
				long utc_milliseconds = (new Date()).getTime()+50L;
				long utc_time = utc_milliseconds/1000;
				int microseconds = (int)(utc_milliseconds%1000)*1000;
				// The seconds are cast to a 32-bit int, so values beyond Integer.MAX_VALUE wrap.
				TypeConversion.int32ToBytes(packet.data, 0, (int)utc_time);
				TypeConversion.int32ToBytes(packet.data, 4, microseconds);
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				packet = new ANPacket(0x01, 0x01);
				// This one-byte payload carries 0x2D, the same value passed as the second
				// constructor argument of the position packet above.
				packet.data[0] = 0x2D;
				main.transmitData(ANPacketDecoder.packetEncode(packet));
			}
		});
		btnSavePosition.setText(main.messages.getString("save"));
		
		Group grpHeading = new Group(shell, SWT.NONE);
		grpHeading.setLayout(new GridLayout(2, false));
		grpHeading.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		grpHeading.setText("Heading");
		
		textHeading = new Text(grpHeading, SWT.BORDER);
		// orientation[2] is converted from radians to degrees and shown with three decimals.
		textHeading.setText(String.format(Locale.ENGLISH, "%.3f", main.deviceStatus.orientation[2]*180.0f/Math.PI));
		textHeading.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblDegrees_2 = new Label(grpHeading, SWT.NONE);
		lblDegrees_2.setText("Degrees");
		
		Button btnSaveHeading = new Button(grpHeading, SWT.NONE);
		btnSaveHeading.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				ANPacket packet = new ANPacket(0x08, 0x30);
				// A typed value such as 90 becomes about 1.5708 rad. A parse failure stops the
				// handler before either packet is sent. The second float is a fixed 0.1 degrees
				// expressed in radians.
				TypeConversion.floatToBytes(packet.data, 0, (float)(Float.parseFloat(textHeading.getText())*Math.PI/180.0));
				TypeConversion.floatToBytes(packet.data, 4, (float)(0.1f*Math.PI/180.0));
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				packet = new ANPacket(0x01, 0x01);
				// The payload byte 0x30 matches the second constructor argument of the heading
				// packet above.
				packet.data[0] = 0x30;
				main.transmitData(ANPacketDecoder.packetEncode(packet));
			}
		});
		btnSaveHeading.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSaveHeading.setText("Save");
	}
}
