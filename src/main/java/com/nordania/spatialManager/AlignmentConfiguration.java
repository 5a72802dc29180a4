/*
 * Shows and edits the device's alignment settings. These are three orientation offsets in degrees
 * and X/Y/Z offsets in metres for the GNSS antenna, odometer and external data, with an optional
 * embedded 3D preview. An incoming packet 185 fills the fields on the SWT UI thread and marks the
 * window up to date. Save builds a packet 185 from the fields and sends it, and both Save and the
 * zero-orientation button then mark the window stale. While it is stale, the inputs are disabled
 * and a timer re-requests packet 185 once a second until a reply arrives. Any field edit re-parses
 * all twelve values into the 3D model without sending anything.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket185;
import com.nordania.anPackets.ANPacket193;
import com.nordania.anPackets.ANPacketDecoder;
import com.jme3.system.JmeCanvasContext;
import com.jme3.system.NativeLibraryLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Panel;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Built with the owning Main; createContents creates the widgets, and update, clear, redraw and
 * disableModel skip widget work while shell is null.
 */
public class AlignmentConfiguration extends ConfigurationWindow {
	/**
	 * The embedded 3D view, its error label and the colour hints in group titles are built only
	 * when the platform is not aarch64; otherwise composite and modelErrorMessage stay null.
	 */
	private final static boolean LWJGL_SUPPORTED = !Main.isAarch64();
	/**
	 * Delay in milliseconds between repeated requests for packet 185 while a reply is awaited.
	 */
	private final static int PACKET_REQUEST_PERIOD = 1000;
	/**
	 * Formats as 0.000 with the English locale, so the decimal separator is a dot and the text
	 * parses back with Double.parseDouble and Float.parseFloat.
	 */
	private final static String DEFAULT_VALUE = String.format(Locale.ENGLISH, "%.3f", 0.0f);

	private Composite composite;
	private Group grpSpatialAlignment;
	private Group grpOdometerOffset;
	private Group grpGnssAntennaOffset;
	private Group grpExternalDataOffset;

	/**
	 * Shown instead of the 3D view once the view has failed; it shares the grid row with
	 * composite, and only one of the two is visible at a time.
	 */
	private Label modelErrorMessage;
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

	private Button btnPermanent;
	private Button btnSave;

	/**
	 * True after a packet 185 has filled the fields; false while a reply is awaited, which keeps
	 * the inputs disabled and the request timer running.
	 */
	private boolean upToDate;
	/**
	 * Set only to true in the shown code, so after one failure the error label replaces the 3D
	 * view for as long as this object lives, across reopened shells.
	 */
	private boolean modelDisabled;

	private AlignmentModelApplication alignmentModelApplication;

	/**
	 * Whether the device type allows the 3D view; recomputed by updateVisibility and checked by
	 * updateModel before it pushes values.
	 */
	protected boolean showModel;
	
	public AlignmentConfiguration(Main main) {
		this.main = main;
	}

	@Override
	public void update(ANPacket packet) {
		// Only packet id 0xb9 (185) concerns this window; all other packets are ignored.
		switch(packet.id) {
		case 0xb9:
			ANPacket185 anPacket185 = new ANPacket185(packet);
			update(anPacket185);
			break;
		default:
			break;
		}
	}

	/**
	 * Widget changes are posted with asyncExec so they run on the UI thread, and shell is checked
	 * again inside because the window may close before the task runs.
	 */
	private void update(ANPacket185 anPacket185) {
		if(shell != null) {
			main.display.asyncExec(() -> {
				if(shell != null) {
					// dcmToEuler yields roll, pitch and yaw in radians, each shown in degrees; for
					// example, 0.5 rad gives 0.5 * 180 / 3.1415927 ≈ 28.648.
					double[] euler = anPacket185.dcmToEuler();
					textRollOffset.setText(String.format(Locale.ENGLISH, "%.3f", euler[0] * 180 / (float) Math.PI));
					textPitchOffset.setText(String.format(Locale.ENGLISH, "%.3f", euler[1] * 180 / (float) Math.PI));
					textYawOffset.setText(String.format(Locale.ENGLISH, "%.3f", euler[2] * 180 / (float) Math.PI));
					// Each setText fires the shared modify listener, so updateModel is also posted
					// once per field here, before the explicit call below.
					textGnssXOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket185.gnssAntennaOffset[0]));
					textGnssYOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket185.gnssAntennaOffset[1]));
					textGnssZOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket185.gnssAntennaOffset[2]));
					textOdometerXOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket185.odometerOffset[0]));
					textOdometerYOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket185.odometerOffset[1]));
					textOdometerZOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket185.odometerOffset[2]));
					textExternalDataXOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket185.externalDataOffset[0]));
					textExternalDataYOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket185.externalDataOffset[1]));
					textExternalDataZOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket185.externalDataOffset[2]));
					
					// The checkbox exists only in debugging mode.
					if(btnPermanent != null) {
						btnPermanent.setSelection(anPacket185.permanent);
					}

					updateModel();
					// Marking the window up to date last enables the inputs and cancels the
					// pending request timer.
					setUpToDate(true);
				}
			});
		}
	}

	@Override
	protected void setUpToDate(boolean upToDate) {
		// The flag must be stored before the timer is run below, because the timer only sends a
		// request while the flag is false.
		this.upToDate = upToDate;
		textRollOffset.setEnabled(upToDate);
		textYawOffset.setEnabled(upToDate);
		textPitchOffset.setEnabled(upToDate);
		textGnssXOffset.setEnabled(upToDate);
		textGnssYOffset.setEnabled(upToDate);
		textGnssZOffset.setEnabled(upToDate);
		textOdometerXOffset.setEnabled(upToDate);
		textOdometerYOffset.setEnabled(upToDate);
		textOdometerZOffset.setEnabled(upToDate);
		textExternalDataXOffset.setEnabled(upToDate);
		textExternalDataYOffset.setEnabled(upToDate);
		textExternalDataZOffset.setEnabled(upToDate);

		if(btnPermanent != null) {
			btnPermanent.setEnabled(upToDate);
		}
		btnSave.setEnabled(upToDate);

		// In Display.timerExec a negative delay cancels the scheduled runnable, which stops the
		// requests. When stale, the timer runs at once, sending one request and rescheduling
		// itself every PACKET_REQUEST_PERIOD ms.
		if(upToDate) {
			main.display.timerExec(-1, timer);
		} else {
			timer.run();
		}
	}

	@Override
	protected void createContents() {
		// Child of the main shell; it can be closed, maximised and resized.
		shell = new Shell(main.shell, SWT.CLOSE | SWT.MAX | SWT.RESIZE);
		shell.setText(main.messages.getString("alignment"));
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
			public void widgetDisposed(DisposeEvent disposeEvent) {
				// Stopping the 3D application and clearing the reference means that pending
				// updateModel tasks find null and do nothing.
				if(alignmentModelApplication != null) {
					alignmentModelApplication.stop();
				}
				alignmentModelApplication = null;
				close();
			}
		});

		if(LWJGL_SUPPORTED) {
			modelErrorMessage = new Label(shell, SWT.CENTER | SWT.WRAP);
			// Spans both grid columns and takes the same row as the embedded composite below.
			GridData gd_modelErrorMessage = new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1);
			gd_modelErrorMessage.minimumHeight = 200;
			modelErrorMessage.setLayoutData(gd_modelErrorMessage);
			modelErrorMessage.setBackground(main.display.getSystemColor(SWT.COLOR_BLACK));
			modelErrorMessage.setForeground(main.display.getSystemColor(SWT.COLOR_WHITE));
			modelErrorMessage.setText("The 3D view cannot be displayed by the current graphics configuration");
			// If an earlier failure already set modelDisabled, the label is shown here instead of
			// the canvas.
			setControlVisible(modelErrorMessage, null, showModel && modelDisabled);

			// SWT.EMBEDDED lets SWT_AWT host an AWT frame; the jME canvas goes into a black panel
			// inside that frame.
			composite = new Composite(shell, SWT.EMBEDDED);
			GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1);
			gd_composite.minimumHeight = 200;
			composite.setLayoutData(gd_composite);
			setControlVisible(composite, null, showModel && !modelDisabled);

			Frame frame = SWT_AWT.new_Frame(composite);
			Panel panel = new Panel();
			panel.setBackground(Color.BLACK);
			panel.setLayout(new BorderLayout(0, 0));
			frame.add(panel);
			// jME native libraries are extracted into the system temp folder, and the com.jme3
			// logger is limited to severe messages.
			NativeLibraryLoader.setCustomExtractionFolder(System.getProperty("java.io.tmpdir"));
			Logger.getLogger("com.jme3").setLevel(Level.SEVERE);

			alignmentModelApplication = new AlignmentModelApplication();
			// If creating the canvas throws, disableModel swaps in the error label and the rest of
			// the window is still built.
			try {
				final JmeCanvasContext ctx = alignmentModelApplication.createJmeCanvas(this);
				panel.add(ctx.getCanvas());
			} catch(Exception e) {
				disableModel();
				e.printStackTrace();
			}
		}

		grpSpatialAlignment = new Group(shell, SWT.NONE);

		// Shared by all twelve text fields: an edit refreshes only the 3D preview, and nothing is
		// sent until Save.
		ModifyListener updateListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent modifyEvent) {
				updateModel();
			}
		};

		// Three columns per row (label, field, unit); the group fills one of the shell's two
		// columns.
		grpSpatialAlignment.setLayout(new GridLayout(3, false));
		grpSpatialAlignment.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpSpatialAlignment.setText(main.messages.getString("alignment") + " " + main.messages.getString("offset"));

		Label lblRollOffset = new Label(grpSpatialAlignment, SWT.NONE);
		lblRollOffset.setText(main.messages.getString("roll") + " " + main.messages.getString("offset") + ":");

		textRollOffset = new Text(grpSpatialAlignment, SWT.BORDER);
		GridData gd_textRollOffset = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textRollOffset.widthHint = 80;
		textRollOffset.setLayoutData(gd_textRollOffset);
		textRollOffset.addModifyListener(updateListener);

		Label lblDegrees = new Label(grpSpatialAlignment, SWT.NONE);
		lblDegrees.setText(main.messages.getString("degrees"));

		Label lblPitchOffset = new Label(grpSpatialAlignment, SWT.NONE);
		lblPitchOffset.setText(main.messages.getString("pitch") + " " + main.messages.getString("offset") + ":");

		textPitchOffset = new Text(grpSpatialAlignment, SWT.BORDER);
		textPitchOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		textPitchOffset.addModifyListener(updateListener);

		Label lblDegrees_1 = new Label(grpSpatialAlignment, SWT.NONE);
		lblDegrees_1.setText(main.messages.getString("degrees"));

		Label lblYawOffset = new Label(grpSpatialAlignment, SWT.NONE);
		lblYawOffset.setText(main.messages.getString("heading") + " " + main.messages.getString("offset") + ":");

		textYawOffset = new Text(grpSpatialAlignment, SWT.BORDER);
		textYawOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		textYawOffset.addModifyListener(updateListener);

		Label lblDegrees_2 = new Label(grpSpatialAlignment, SWT.NONE);
		lblDegrees_2.setText(main.messages.getString("degrees"));

		Button btnZeroCurrentOrientation = new Button(grpSpatialAlignment, SWT.NONE);
		btnZeroCurrentOrientation.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				// Sends packet 193, then marks the window stale so the fields are disabled and
				// packet 185 is requested again to load the values the device now holds.
				main.transmitData(ANPacketDecoder.packetEncode(new ANPacket193().toANPacket()));

				setUpToDate(false);
			}
		});
		btnZeroCurrentOrientation.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 3, 1));
		btnZeroCurrentOrientation.setText(main.messages.getString("zero_current_orientation"));

		grpOdometerOffset = new Group(shell, SWT.NONE);
		grpOdometerOffset.setLayout(new GridLayout(3, false));
		grpOdometerOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		String grpOdometerOffsetTitle = main.messages.getString("odometer") + " " + main.messages.getString("offset");
		// The colour suffix is added only where the 3D view can exist, and names the colour used
		// for this offset there.
		if(LWJGL_SUPPORTED) {
			grpOdometerOffsetTitle += " (" + main.messages.getString("orange_colour") + ")";
		}
		grpOdometerOffset.setText(grpOdometerOffsetTitle);

		Label lblOdometerXOffset = new Label(grpOdometerOffset, SWT.NONE);
		lblOdometerXOffset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblOdometerXOffset.setText("X " + main.messages.getString("offset") + ":");

		textOdometerXOffset = new Text(grpOdometerOffset, SWT.BORDER);
		// setUpToDate later enables or disables this field together with all the others.
		textOdometerXOffset.setEnabled(false);
		GridData gd_textOdometerXOffset = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textOdometerXOffset.widthHint = 80;
		textOdometerXOffset.setLayoutData(gd_textOdometerXOffset);
		textOdometerXOffset.addModifyListener(updateListener);

		Label lblMetres_3 = new Label(grpOdometerOffset, SWT.NONE);
		lblMetres_3.setText(main.messages.getString("metres"));

		Label lblOdometerYOffset = new Label(grpOdometerOffset, SWT.NONE);
		lblOdometerYOffset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblOdometerYOffset.setText("Y " + main.messages.getString("offset") + ":");

		textOdometerYOffset = new Text(grpOdometerOffset, SWT.BORDER);
		textOdometerYOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textOdometerYOffset.addModifyListener(updateListener);

		Label lblMetres_4 = new Label(grpOdometerOffset, SWT.NONE);
		lblMetres_4.setText(main.messages.getString("metres"));

		Label lblOdometerZOffset = new Label(grpOdometerOffset, SWT.NONE);
		lblOdometerZOffset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblOdometerZOffset.setText("Z " + main.messages.getString("offset") + ":");

		textOdometerZOffset = new Text(grpOdometerOffset, SWT.BORDER);
		textOdometerZOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textOdometerZOffset.addModifyListener(updateListener);

		Label lblMetres_5 = new Label(grpOdometerOffset, SWT.NONE);
		lblMetres_5.setText(main.messages.getString("metres"));

		grpGnssAntennaOffset = new Group(shell, SWT.NONE);
		grpGnssAntennaOffset.setLayout(new GridLayout(3, false));
		grpGnssAntennaOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpGnssAntennaOffset.setText(main.messages.getString("gnss_antenna") + " " + main.messages.getString("offset"));

		Label lblGnssAntennaXOffset = new Label(grpGnssAntennaOffset, SWT.NONE);
		lblGnssAntennaXOffset.setText("X " + main.messages.getString("offset") + ":");

		textGnssXOffset = new Text(grpGnssAntennaOffset, SWT.BORDER);
		textGnssXOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textGnssXOffset.addModifyListener(updateListener);

		Label lblMetres = new Label(grpGnssAntennaOffset, SWT.NONE);
		lblMetres.setText(main.messages.getString("metres"));

		Label lblGnssAntennaYOffset = new Label(grpGnssAntennaOffset, SWT.NONE);
		lblGnssAntennaYOffset.setText("Y " + main.messages.getString("offset") + ":");

		textGnssYOffset = new Text(grpGnssAntennaOffset, SWT.BORDER);
		textGnssYOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textGnssYOffset.addModifyListener(updateListener);

		Label lblMetres_1 = new Label(grpGnssAntennaOffset, SWT.NONE);
		lblMetres_1.setText(main.messages.getString("metres"));

		Label lblGnssAntennaZOffset = new Label(grpGnssAntennaOffset, SWT.NONE);
		lblGnssAntennaZOffset.setText("Z " + main.messages.getString("offset") + ":");

		textGnssZOffset = new Text(grpGnssAntennaOffset, SWT.BORDER);
		textGnssZOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textGnssZOffset.addModifyListener(updateListener);

		Label lblMetres_2 = new Label(grpGnssAntennaOffset, SWT.NONE);
		lblMetres_2.setText(main.messages.getString("metres"));

		grpExternalDataOffset = new Group(shell, SWT.NONE);
		grpExternalDataOffset.setLayout(new GridLayout(3, false));
		grpExternalDataOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		String grpExternalDataOffsetTitle = main.messages.getString("external_data") + " " + main.messages.getString("offset");
		// Like the odometer title, the colour suffix appears only on platforms with the 3D view.
		if(LWJGL_SUPPORTED) {
			grpExternalDataOffsetTitle += " (" + main.messages.getString("purple_colour") + ")";
		}
		grpExternalDataOffset.setText(grpExternalDataOffsetTitle);

		Label lblExternalDataXOffset = new Label(grpExternalDataOffset, SWT.NONE);
		lblExternalDataXOffset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblExternalDataXOffset.setText("X " + main.messages.getString("offset") + ":");

		textExternalDataXOffset = new Text(grpExternalDataOffset, SWT.BORDER);
		textExternalDataXOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textExternalDataXOffset.addModifyListener(updateListener);

		Label lblMetres_6 = new Label(grpExternalDataOffset, SWT.NONE);
		lblMetres_6.setText(main.messages.getString("metres"));

		Label lblExternalDataYOffset = new Label(grpExternalDataOffset, SWT.NONE);
		lblExternalDataYOffset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblExternalDataYOffset.setText("Y " + main.messages.getString("offset") + ":");

		textExternalDataYOffset = new Text(grpExternalDataOffset, SWT.BORDER);
		textExternalDataYOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textExternalDataYOffset.addModifyListener(updateListener);

		Label lblMetres_7 = new Label(grpExternalDataOffset, SWT.NONE);
		lblMetres_7.setText(main.messages.getString("metres"));

		Label lblExternalDataZOffset = new Label(grpExternalDataOffset, SWT.NONE);
		lblExternalDataZOffset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblExternalDataZOffset.setText("Z " + main.messages.getString("offset") + ":");

		textExternalDataZOffset = new Text(grpExternalDataOffset, SWT.BORDER);
		textExternalDataZOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textExternalDataZOffset.addModifyListener(updateListener);

		Label lblMetres_8 = new Label(grpExternalDataOffset, SWT.NONE);
		lblMetres_8.setText(main.messages.getString("metres"));

		if(Main.debugging) {
			// The Permanent checkbox exists only when Main.debugging is set; it starts checked and
			// disabled until packet 185 arrives.
			btnPermanent = new Button(shell, SWT.CHECK);
			btnPermanent.setEnabled(false);
			btnPermanent.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
			btnPermanent.setText("Permanent");
			btnPermanent.setSelection(true);
		}

		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// If any field fails to parse, an error message is shown. Nothing is sent and the
				// fields stay enabled with the user's text.
				try {
					ANPacket185 anPacket185 = new ANPacket185();
					// Without the debugging checkbox, the settings are always sent as permanent.
					anPacket185.permanent = btnPermanent == null || btnPermanent.getSelection();
					double[] euler = new double[3];
					// Typed degrees are converted back to radians before eulerToDCM; for example,
					// 90 becomes 90 * π / 180 ≈ 1.5708. Any parse failure jumps to the catch
					// before anything is sent.
					euler[0] = Double.parseDouble(textRollOffset.getText()) * Math.PI / 180;
					euler[1] = Double.parseDouble(textPitchOffset.getText()) * Math.PI / 180;
					euler[2] = Double.parseDouble(textYawOffset.getText()) * Math.PI / 180;
					anPacket185.eulerToDCM(euler);
					// Offsets are sent as floats, in the metres shown beside each field.
					anPacket185.gnssAntennaOffset[0] = Float.parseFloat(textGnssXOffset.getText());
					anPacket185.gnssAntennaOffset[1] = Float.parseFloat(textGnssYOffset.getText());
					anPacket185.gnssAntennaOffset[2] = Float.parseFloat(textGnssZOffset.getText());
					anPacket185.odometerOffset[0] = Float.parseFloat(textOdometerXOffset.getText());
					anPacket185.odometerOffset[1] = Float.parseFloat(textOdometerYOffset.getText());
					anPacket185.odometerOffset[2] = Float.parseFloat(textOdometerZOffset.getText());
					anPacket185.externalDataOffset[0] = Float.parseFloat(textExternalDataXOffset.getText());
					anPacket185.externalDataOffset[1] = Float.parseFloat(textExternalDataYOffset.getText());
					anPacket185.externalDataOffset[2] = Float.parseFloat(textExternalDataZOffset.getText());

					main.transmitData(ANPacketDecoder.packetEncode(anPacket185.toANPacket()));

					// After sending, the window goes stale and keeps requesting packet 185, so the
					// fields end up showing what the device reports rather than what was typed.
					setUpToDate(false);
				} catch(Exception exception) {
					showError(shell, main.messages.getString("alignment"), "The values could not be saved. Check that every field holds a number with a dot as the decimal separator.");
				}
			}
		});
		btnSave.setText(main.messages.getString("save"));

		// Keep requesting packet 185 until the device has answered
		timer = new Runnable() {
			@Override
			public void run() {
				if(!upToDate) {
					ANPacket packet = new ANPacket(1, 1);
					packet.data[0] = (byte) 0xb9;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(PACKET_REQUEST_PERIOD, this);
				}
			}
		};

		// Visibility depends on the device information and is applied here, with its repack,
		// before the fields are reset.
		updateVisibility();

		// The reset is posted through asyncExec, so it runs after createContents returns; it fills
		// every field with 0.000 and starts polling for packet 185.
		clear();
	}

	/**
	 * The flag is set at once and the widget swap is posted. If no window is open, the flag alone
	 * makes the next createContents or updateVisibility show the label.
	 */
	protected void disableModel() {
		modelDisabled = true;
		if(shell != null) {
			main.display.asyncExec(() -> {
				// Both controls exist only on platforms with the 3D view, so on other platforms
				// only the flag changes.
				if(shell != null && modelErrorMessage != null && composite != null) {
					setControlVisible(composite, null, false);
					setControlVisible(modelErrorMessage, null, true);
					repack();
				}
			});
		}
	}

	/**
	 * Parses all twelve texts on the UI thread and passes them as floats: rotation in degrees as
	 * typed (not radians) and offsets in metres.
	 */
	private void updateModel() {
		if(alignmentModelApplication != null) {
			main.display.asyncExec(() -> {
				// Rechecked inside the task because the window may have closed, or the device type
				// changed, since the task was posted.
				if(alignmentModelApplication != null && showModel) {
					try {
						float[] deviceRotation = new float[] {
							Float.parseFloat(textRollOffset.getText()),
							Float.parseFloat(textPitchOffset.getText()),
							Float.parseFloat(textYawOffset.getText()),
						};
						float[] antennaTranslation = new float[] {
							Float.parseFloat(textGnssXOffset.getText()),
							Float.parseFloat(textGnssYOffset.getText()),
							Float.parseFloat(textGnssZOffset.getText()),
						};
						float[] odometerTranslation = new float[] {
							Float.parseFloat(textOdometerXOffset.getText()),
							Float.parseFloat(textOdometerYOffset.getText()),
							Float.parseFloat(textOdometerZOffset.getText()),
						};
						float[] externalTranslation = new float[] {
							Float.parseFloat(textExternalDataXOffset.getText()),
							Float.parseFloat(textExternalDataYOffset.getText()),
							Float.parseFloat(textExternalDataZOffset.getText()),
						};
						alignmentModelApplication.updateState(deviceRotation, antennaTranslation, odometerTranslation, externalTranslation);
					} catch(Exception exception) {

					}
				}
			});
		}
	}

	private void updateVisibility() {
		// Offset groups show only for INS devices that are not GNSS compasses.
		boolean showOffsets = main.deviceInformation.isINS() && !main.deviceInformation.isGNSSCompass();
		// The 3D view shows for any device that is not a GNSS compass, even when the offset groups
		// are hidden.
		showModel = !main.deviceInformation.isGNSSCompass();

		setControlVisible(grpOdometerOffset, null, showOffsets);
		setControlVisible(grpGnssAntennaOffset, null, showOffsets);
		setControlVisible(grpExternalDataOffset, null, showOffsets);

		if(LWJGL_SUPPORTED) {
			setControlVisible(modelErrorMessage, null, showModel && modelDisabled);
			setControlVisible(composite, null, showModel && !modelDisabled);

			if(showModel) {
				// The model is told whether the offset groups are visible.
				alignmentModelApplication.redraw(showOffsets);
			}
		}

		// Resizes the shell to fit the controls that are now visible.
		repack();
	}

	@Override
	public void clear() {
		if(shell != null) {
			main.display.asyncExec(() -> {
				if(shell != null) {
					textRollOffset.setText(DEFAULT_VALUE);
					textYawOffset.setText(DEFAULT_VALUE);
					textPitchOffset.setText(DEFAULT_VALUE);
					textGnssXOffset.setText(DEFAULT_VALUE);
					textGnssYOffset.setText(DEFAULT_VALUE);
					textGnssZOffset.setText(DEFAULT_VALUE);
					textOdometerXOffset.setText(DEFAULT_VALUE);
					textOdometerYOffset.setText(DEFAULT_VALUE);
					textOdometerZOffset.setText(DEFAULT_VALUE);
					textExternalDataXOffset.setText(DEFAULT_VALUE);
					textExternalDataYOffset.setText(DEFAULT_VALUE);
					textExternalDataZOffset.setText(DEFAULT_VALUE);
					setUpToDate(false);
				}
			});
		}
	}

	@Override
	public void redraw(int packetId) {
		// Only packet id 3 triggers a refresh: visibility is recomputed from the device
		// information and the alignment is requested again.
		if(shell != null && packetId == 3) {
			main.display.asyncExec(() -> {
				if(shell != null) {
					updateVisibility();
					setUpToDate(false);
				}
			});
		}
	}
}
