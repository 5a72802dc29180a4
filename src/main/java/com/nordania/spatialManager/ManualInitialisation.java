/*
 * Builds a dialog for entering position, heading and time by hand, and sends each as an encoded
 * packet through main.transmitData. createContents seeds the position and heading fields from
 * main.anPacket20, converting radians to degrees. When a map is available (Main.noMap false),
 * height can be filled from main.getMapElevation as latitude or longitude change. In the time
 * group, a self-rescheduling Runnable copies the system clock into the date and time pickers once
 * a second until the current-time box is unticked. The UTC label is always derived from the
 * pickers, read as local time, so it follows both the timer and manual edits.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ManualInitialisation extends Window {
	private static final int CURRENT_TIME_UPDATE_PERIOD_MS = 1000;
	
	private Text textLatitude;
	private Text textLongitude;
	private Text textHeight;
	private Text textHeading;
	private Button btnCheckButton;
	private DateTime dtCalendar;
	private DateTime dtTime;
	private Label textUTCTime;

	/**
	 * Only stores main; no widgets exist until createContents runs, and every listener there reads
	 * main.
	 */
	public ManualInitialisation (Main main) {
		this.main = main;
	}
	
	@Override
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText("Manual Initialisation");
		setShellIcon(shell, "/images/an_icon.png");
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		shell.addDisposeListener(event -> close());
		
		// Shared by the latitude and longitude fields, so each keystroke in either field
		// recomputes height, but only while the ground-height box is ticked.
		ModifyListener listener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (btnCheckButton.getSelection()) {
					updateHeight();
				}
			}
		};
		
		Group grpPosition = new Group(shell, SWT.NONE);
		grpPosition.setLayout(new GridLayout(3, false));
		grpPosition.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpPosition.setText(main.messages.getString("position"));
		
		Label lblLatitude = new Label(grpPosition, SWT.NONE);
		lblLatitude.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLatitude.setText(main.messages.getString("latitude") + ":");
		
		textLatitude = new Text(grpPosition, SWT.BORDER);
		GridData gd_textLatitude = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textLatitude.widthHint = 100;
		textLatitude.setLayoutData(gd_textLatitude);
		// Locale.ENGLISH forces a '.' decimal separator, so the text can be read back by
		// Double.parseDouble in the save handler and in updateHeight whatever the user's locale.
		textLatitude.setText(String.format(Locale.ENGLISH, "%.6f", Math.toDegrees(main.anPacket20.position[0])));
		textLatitude.addModifyListener(listener);
		
		Label lblDegrees = new Label(grpPosition, SWT.NONE);
		lblDegrees.setText(main.messages.getString("degrees"));
		
		Label lblLongitude = new Label(grpPosition, SWT.NONE);
		lblLongitude.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLongitude.setText(main.messages.getString("longitude") + ":");
		
		textLongitude = new Text(grpPosition, SWT.BORDER);
		textLongitude.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textLongitude.setText(String.format(Locale.ENGLISH, "%.6f", Math.toDegrees(main.anPacket20.position[1])));
		textLongitude.addModifyListener(listener);
		
		Label lblDegrees_1 = new Label(grpPosition, SWT.NONE);
		lblDegrees_1.setText(main.messages.getString("degrees"));
		
		Label lblHeight = new Label(grpPosition, SWT.NONE);
		lblHeight.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHeight.setText(main.messages.getString("height") + ":");
		
		textHeight = new Text(grpPosition, SWT.BORDER);
		// Height is typed by hand only without a map; with a map the ground-height box starts
		// ticked and supplies the value.
		textHeight.setEnabled(Main.noMap);
		textHeight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textHeight.setText(String.format(Locale.ENGLISH, "%.3f", main.anPacket20.position[2]));
		
		Label lblMetres = new Label(grpPosition, SWT.NONE);
		lblMetres.setText(main.messages.getString("metres"));
		
		btnCheckButton = new Button(grpPosition, SWT.CHECK);
		btnCheckButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (btnCheckButton.getSelection()) {
					textHeight.setEnabled(false);
				} else {
					textHeight.setEnabled(true);
				}
			}
		});
		// Without a map the box is both unticked and disabled, so updateHeight and the modify
		// listener never overwrite typed heights.
		btnCheckButton.setSelection(!Main.noMap);
		btnCheckButton.setEnabled(!Main.noMap);
		btnCheckButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 3, 1));
		btnCheckButton.setText("Set to ground height");
		// Fills height for the initial coordinates; it does nothing when Main.noMap is true.
		updateHeight();
		
		Button btnSavePosition = new Button(grpPosition, SWT.NONE);
		btnSavePosition.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 3, 1));
		btnSavePosition.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Payload of 36 bytes: latitude and longitude in radians and height in metres
					// as doubles at offsets 0, 8 and 16, then three floats at 24, 28 and 32.
					ANPacket packet = new ANPacket(36, 45);
					double latitude = Double.parseDouble(textLatitude.getText());
					double longitude = Double.parseDouble(textLongitude.getText());
					TypeConversion.doubleToBytes(packet.data, 0, Math.toRadians(latitude));
					TypeConversion.doubleToBytes(packet.data, 8, Math.toRadians(longitude));
					// All three fields are parsed before the first transmitData call, so a
					// non-numeric entry throws before anything is sent and neither packet goes
					// out.
					TypeConversion.doubleToBytes(packet.data, 16, Double.parseDouble(textHeight.getText()));
					TypeConversion.floatToBytes(packet.data, 24, 1f);
					TypeConversion.floatToBytes(packet.data, 28, 1f);
					TypeConversion.floatToBytes(packet.data, 32, 2f);
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					
					// follow-up packet 1 referring to packet ID 45
					packet = new ANPacket(1, 1);
					packet.data[0] = 45;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
				} catch (NumberFormatException e1) {
					System.err.println(e1.toString());
				}
			}
		});
		btnSavePosition.setText(main.messages.getString("save"));
		
		Group grpHeading = new Group(shell, SWT.NONE);
		grpHeading.setLayout(new GridLayout(2, false));
		grpHeading.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		grpHeading.setText(main.messages.getString("heading"));
		
		textHeading = new Text(grpHeading, SWT.BORDER);
		// orientation[2] holds the heading in radians; it is shown in degrees with three decimals.
		textHeading.setText(String.format(Locale.ENGLISH, "%.3f", Math.toDegrees(main.anPacket20.orientation[2])));
		textHeading.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblDegrees_2 = new Label(grpHeading, SWT.NONE);
		lblDegrees_2.setText(main.messages.getString("degrees"));
		
		Button btnSaveHeading = new Button(grpHeading, SWT.NONE);
		btnSaveHeading.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				try {
					ANPacket packet = new ANPacket(8, 48);
					// Heading is typed in degrees and sent as a radian float at offset 0; offset 4
					// carries 0.1 degrees, also converted to radians.
					TypeConversion.floatToBytes(packet.data, 0, (float) Math.toRadians(Float.parseFloat(textHeading.getText())));
					TypeConversion.floatToBytes(packet.data, 4, (float) Math.toRadians(0.1));
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					
					// follow-up packet 1 referring to packet ID 48
					packet = new ANPacket(1, 1);
					packet.data[0] = 48;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		btnSaveHeading.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSaveHeading.setText(main.messages.getString("save"));
		
		// Attached to mouse, key and selection events on both pickers, so the UTC label follows
		// manual edits as well as timer updates.
		Listener timeListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				updateUTCLabel();
			}
		};
		
		Group grpTime = new Group(shell, SWT.NONE);
		grpTime.setLayout(new GridLayout(2, false));
		grpTime.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		grpTime.setText(main.messages.getString("time"));
		
		Label lblDate = new Label(grpTime, SWT.NONE);
		lblDate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDate.setText(main.messages.getString("local_date") + ":");
		
		dtCalendar = new DateTime(grpTime, SWT.DROP_DOWN);
		dtCalendar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Pickers start disabled because the current-time box starts ticked and the timer owns
		// their values.
		dtCalendar.setEnabled(false);
		dtCalendar.addListener(SWT.MouseUp, timeListener);
		dtCalendar.addListener(SWT.KeyUp, timeListener);
		dtCalendar.addListener(SWT.Selection, timeListener);
		
		Label lblTime = new Label(grpTime, SWT.NONE);
		lblTime.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTime.setText(main.messages.getString("local_time") + ":");
		
		dtTime = new DateTime(grpTime, SWT.TIME);
		dtTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		dtTime.setEnabled(false);
		dtTime.addListener(SWT.MouseUp, timeListener);
		dtTime.addListener(SWT.KeyUp, timeListener);
		
		Label lblUTCTime = new Label(grpTime, SWT.NONE);
		lblUTCTime.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblUTCTime.setText("UTC " + main.messages.getString("time") + ":");
		
		Composite textUTCTimeComposite = new Composite(grpTime, SWT.NONE);
		GridData gd_textUTCTimeComposite = new GridData();
		gd_textUTCTimeComposite.heightHint = 40;
		textUTCTimeComposite.setLayoutData(gd_textUTCTimeComposite);
		textUTCTimeComposite.setLayout(new GridLayout());
		
		textUTCTime = new Label(textUTCTimeComposite, SWT.NONE);
		textUTCTime.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		// Computes the label from the pickers' initial values; timer.run() at the end of
		// createContents overwrites it straight away.
		updateUTCLabel();
		
		Button btnCurrentTime = new Button(grpTime, SWT.CHECK);
		btnCurrentTime.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (btnCurrentTime.getSelection()) {
					dtCalendar.setEnabled(false);
					dtTime.setEnabled(false);
					// A delay of 0 queues the timer to run at once, and it then reschedules
					// itself; -1 cancels the pending run, which stops the chain and hands the
					// pickers to the user.
					main.display.timerExec(0, timer);
				} else {
					dtCalendar.setEnabled(true);
					dtTime.setEnabled(true);
					main.display.timerExec(-1, timer);
				}
			}
		});
		// Setting the selection from code fires no selection event, so the pickers stay disabled
		// as set above and the timer is started by the timer.run() call below.
		btnCurrentTime.setSelection(true);
		btnCurrentTime.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnCurrentTime.setText("Set to current time");
		
		Button btnSaveTime = new Button(grpTime, SWT.NONE);
		btnSaveTime.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				try {
					long utcTimestampMillis;
					// In current-time mode the clock is read at the moment of the click, keeping
					// milliseconds, rather than from the pickers, which only hold whole seconds.
					if (btnCurrentTime.getSelection()) {
						utcTimestampMillis = System.currentTimeMillis();
					}
					else {
						utcTimestampMillis = getDateTimeUTCMilliseconds();
					}
					// Splits epoch milliseconds into whole seconds and the remaining microseconds,
					// e.g. 5123 ms gives 5 s and 123000 µs; picker-based times always give 0 µs
					// because getDateTimeUTCMilliseconds zeroes milliseconds.
					long utcTime = utcTimestampMillis / 1000;
					int microseconds = (int)((utcTimestampMillis % 1000) * 1000);
					
					ANPacket packet = new ANPacket(8, 52);
					TypeConversion.int32ToBytes(packet.data, 0, (int)utcTime);
					TypeConversion.int32ToBytes(packet.data, 4, microseconds);
					main.transmitData(ANPacketDecoder.packetEncode(packet));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		btnSaveTime.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSaveTime.setText(main.messages.getString("save"));
		
		// Each run copies the local clock into the pickers, refreshes the UTC label and queues
		// itself again after CURRENT_TIME_UPDATE_PERIOD_MS, so it keeps ticking until cancelled
		// with timerExec(-1, timer).
		timer = new Runnable() {
			@Override
			public void run() {
				long utcTimestampMillis = System.currentTimeMillis();
				
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(utcTimestampMillis);
				// Calendar.MONTH is zero-based, as DateTime.setDate expects, so it is passed
				// through unchanged.
				dtCalendar.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				dtTime.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
				updateUTCLabel();
				
				main.display.timerExec(CURRENT_TIME_UPDATE_PERIOD_MS, this);
			}
		};
		timer.run();
	}
	
	/**
	 * Reads the degree values typed for latitude and longitude, asks main for the map elevation
	 * there and writes it with three decimals; blank or partly typed numbers leave the height as
	 * it was.
	 */
	private void updateHeight()
	{
		if (!Main.noMap) {
			try {
				double latitude = Double.parseDouble(textLatitude.getText());
				double longitude = Double.parseDouble(textLongitude.getText());
				textHeight.setText(String.format(Locale.ENGLISH, "%.3f", (float) main.getMapElevation(latitude, longitude)));
			}
			catch (NumberFormatException e) {
				// ignore blank values or improperly formatted doubles
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Calendar.getInstance() uses the default time zone, so picker values are read as local time
	 * and getTimeInMillis returns the matching UTC epoch; e.g. in a UTC+2 zone, a picker time of
	 * 12:00:00 gives the epoch for 10:00:00 UTC.
	 */
	private long getDateTimeUTCMilliseconds() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, dtCalendar.getYear());
		calendar.set(Calendar.MONTH, dtCalendar.getMonth());
		calendar.set(Calendar.DAY_OF_MONTH, dtCalendar.getDay());
		calendar.set(Calendar.HOUR_OF_DAY, dtTime.getHours());
		calendar.set(Calendar.MINUTE, dtTime.getMinutes());
		calendar.set(Calendar.SECOND, dtTime.getSeconds());
		// Clearing milliseconds keeps the result on a whole second; otherwise it would carry the
		// milliseconds of the current moment from getInstance.
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Shows the picker time converted to UTC in RFC 1123 form; it depends on both pickers already
	 * existing.
	 */
	private void updateUTCLabel() {
		long utcMilliseconds = getDateTimeUTCMilliseconds();
		Instant instant = Instant.ofEpochMilli(utcMilliseconds);
		ZonedDateTime utcTime = instant.atZone(ZoneId.of("UTC"));
		DateTimeFormatter formatter = DateTimeFormatter.RFC_1123_DATE_TIME;
		textUTCTime.setText(formatter.format(utcTime));
	}

	/**
	 * Incoming packets are ignored; the dialog reads anPacket20 only once, when its fields are
	 * created in createContents.
	 */
	@Override
	public void update(ANPacket packet) {
		// not used in this module
	}

	@Override
	public void clear() {
		// not used in this module
	}

	@Override
	public void redraw(int packetId) {
		// not used in this module
	}
}
