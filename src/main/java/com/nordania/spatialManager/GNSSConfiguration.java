/*
 * Presents a window of GNSS signal checkboxes and L-band settings that mirrors receiver state read
 * from packet 197 and writes edits back as a new packet 197. Packets enter through
 * update(ANPacket). Packet 69 decides which controls are shown. Packet 197 fills the controls on
 * the SWT UI thread and marks the window up to date. While not up to date, the inputs and Save are
 * disabled and a self-rescheduling timer transmits a packet naming ids 69 and 197 every 250 ms
 * until packet 197 arrives. Saving transmits the edited packet and returns to that polling state,
 * so the controls are refilled from the next packet 197 received.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket197;
import com.nordania.anPackets.ANPacket69;
import com.nordania.anPackets.ANPacketDecoder;

import java.util.Arrays;
import java.util.Locale;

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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class GNSSConfiguration extends ConfigurationWindow {
	/**
	 * Delay in milliseconds given to timerExec between repeated transmissions while not up to
	 * date; 250 gives four transmissions per second.
	 */
	private static final int PACKET_REQUEST_PERIOD = 250;

	private Button btnPermanent, btnSave;
	/**
	 * True from the arrival of packet 197 until the next Save, clear, changed packet 69 or
	 * requestUpdate; the timer reads it to decide whether to keep transmitting.
	 */
	private boolean upToDate = false;

	/*
	 * Constellations and Frequencies
	 */
	private Button btnGpsL1, btnGpsL2, btnGpsL5;
	private Button btnGlonassG1, btnGlonassG2, btnGlonassG3;
	private Button btnGalileoE1, btnGalileoE5a, btnGalileoE5b, btnGalileoE5ab, btnGalileoE6;
	private Button btnBeiDouB1, btnBeiDouB2, btnBeiDouB3;
	private Button btnQzssL1, btnQzssL2, btnQzssL5, btnQzssLex;
	private Button btnNavicL5;
	private Button btnSbasL1, btnSbasL5;
	
	/**
	 * Lives in the Settings group rather than the constellation grid, and updateVisibility shows
	 * it under the same condition as that group.
	 */
	private Button btnSbasCorrections;
	
	/*
	 * Settings
	 */
	private Group grpSettings, grpLBand;
	/**
	 * Items are built from L_BAND_MODES and L_BAND_SATELLITES in array order, so a combo index is
	 * used directly as an index into the matching array.
	 */
	private Combo comboLBandMode, comboLBandSatellite;
	private Label labelLBandFrequency;
	private Text textLBandFrequency;
	private Label labelLBandBaud;
	private Text textLBandBaud;
	
	/*
	 * Packets and Data
	 */
	private ANPacket69 anPacket69 = null;
	/**
	 * Holds either the last packet 197 received or the one last built by Save; both overwrite it.
	 */
	private ANPacket197 anPacket197 = null;

	/**
	 * Starts with an empty ANPacket69 so the Save handler can read its fields before any packet 69
	 * has arrived.
	 */
	public GNSSConfiguration(Main main) {
		this.main = main;
		anPacket69 = new ANPacket69();
	}

	@Override
	public void update(ANPacket packet) {
		// Only ids 69 and 197 are acted on; any other packet is ignored.
		switch (packet.id) {
		case 69:
			// Decoded into a local first and stored only if it differs, so repeated identical
			// packets 69 cause no redraw.
			ANPacket69 anPacket69 = new ANPacket69(packet);
			update(anPacket69);
			break;
		case 197:
			anPacket197 = new ANPacket197(packet);
			update(anPacket197);
			break;
		}
	}

	private void update(ANPacket69 anPacket69) {
		// Only a change triggers redraw(69), which recomputes visibility and restarts polling; an
		// equal packet leaves the window untouched.
		if (!anPacket69.equals(this.anPacket69)) {
			this.anPacket69 = anPacket69;
			redraw(69);
		}
	}

	private void update(ANPacket197 anPacket197) {
		// Widgets may only be touched on the UI thread, so the work is posted with asyncExec;
		// shell is tested again inside because it can change before the runnable runs.
		if (shell != null)
			main.display.asyncExec(() -> {
				if (shell == null)
					return;
				// Several device flags fold into one checkbox, which is ticked if any of them is
				// set: gpsL1caEnabled false with gpsL1cEnabled true still ticks GPS L1.
				btnGpsL1.setSelection(anPacket197.gpsL1caEnabled || anPacket197.gpsL1cEnabled);
				btnGlonassG1.setSelection(anPacket197.glonassG1caEnabled || anPacket197.glonassG1pEnabled);
				btnGalileoE1.setSelection(anPacket197.galileoE1Enabled);
				btnBeiDouB1.setSelection(anPacket197.beidouB1Enabled);
				btnQzssL1.setSelection(anPacket197.qzssL1caEnabled || anPacket197.qzssL1cEnabled);
				btnSbasL1.setSelection(anPacket197.sbasL1caEnabled);
				btnSbasL5.setSelection(anPacket197.sbasL5Enabled);
				btnSbasCorrections.setSelection(anPacket197.sbasCorrectionsEnabled);
				btnGpsL2.setSelection(anPacket197.gpsL2cEnabled || anPacket197.gpsL2pEnabled);
				btnGlonassG2.setSelection(anPacket197.glonassG2caEnabled || anPacket197.glonassG2pEnabled);
				btnGalileoE5b.setSelection(anPacket197.galileoE5bEnabled);
				btnBeiDouB2.setSelection(anPacket197.beidouB2Enabled);
				btnQzssL2.setSelection(anPacket197.qzssL2cEnabled);
				btnGpsL5.setSelection(anPacket197.gpsL5Enabled);
				btnGlonassG3.setSelection(anPacket197.glonassL3ocEnabled);
				btnGalileoE5a.setSelection(anPacket197.galileoE5aEnabled);
				btnGalileoE5ab.setSelection(anPacket197.galileoE5abEnabled);
				btnGalileoE6.setSelection(anPacket197.galileoE6Enabled);
				btnBeiDouB3.setSelection(anPacket197.beidouB3Enabled);
				btnQzssL5.setSelection(anPacket197.qzssL5Enabled);
				btnQzssLex.setSelection(anPacket197.qzssLexEnabled);
				btnNavicL5.setSelection(anPacket197.navicL5Enabled);
				
				// Stays -1 when no mode id matches; Combo.select ignores an out-of-range index, so
				// the previous mode selection is kept.
				int lBandIndex = -1;
				for (int i = 0; i < ANPacket197.L_BAND_MODES.length; i++) {
					if (anPacket197.lbandModeId == ANPacket197.L_BAND_MODES[i].id) {
						lBandIndex = i;
						break;
					}
				}
				comboLBandMode.select(lBandIndex);
				
				// Unlike the mode, an unknown satellite id falls back to the first entry.
				int satelliteIndex = 0;
				for (int i = 0; i < ANPacket197.L_BAND_SATELLITES.length; i++) {
					if (anPacket197.lbandSatelliteId == ANPacket197.L_BAND_SATELLITES[i].id) {
						satelliteIndex = i;
						break;
					}
				}
				comboLBandSatellite.select(satelliteIndex);
				// Satellite id 100 is the custom entry; only then are the frequency and baud
				// fields overwritten, otherwise they keep their previous text.
				boolean customLBand = anPacket197.lbandSatelliteId == 100;
				if (customLBand) {
					// Hz to MHz with four decimals: 1555782500 / 1000000 gives "1555.7825".
					// Locale.ENGLISH forces a '.' separator that Double.parseDouble in Save can
					// read back.
					textLBandFrequency.setText(String.format(Locale.ENGLISH, "%.4f", ((double) anPacket197.lbandFrequency) / 1000000d));
					textLBandBaud.setText(Long.toString(anPacket197.lbandBaud));
				}
				
				if (btnPermanent != null)
					btnPermanent.setSelection(anPacket197.permanent);
				
				repack();
				
				// Enables the controls and cancels the polling timer now that the widgets reflect
				// the device.
				setUpToDate(true);
			});
	}

	@Override
	protected void setUpToDate(boolean upToDate) {
		this.upToDate = upToDate;
		// Custom-ness is read here from the selected item's text "Custom", while the listener and
		// Save test satellite id 100; LBand.toString must render that entry as "Custom" for the
		// two to agree.
		int selection = comboLBandSatellite.getSelectionIndex();
		boolean lBandEditable = false;
		if (selection > -1)
			lBandEditable = comboLBandSatellite.getItem(selection).equals("Custom");
		
		btnGpsL1.setEnabled(upToDate);
		btnGlonassG1.setEnabled(upToDate);
		btnGalileoE1.setEnabled(upToDate);
		btnBeiDouB1.setEnabled(upToDate);
		btnQzssL1.setEnabled(upToDate);
		btnSbasL1.setEnabled(upToDate);
		btnSbasL5.setEnabled(upToDate);
		btnSbasCorrections.setEnabled(upToDate);
		btnGpsL2.setEnabled(upToDate);
		btnGlonassG2.setEnabled(upToDate);
		btnGalileoE5b.setEnabled(upToDate);
		btnBeiDouB2.setEnabled(upToDate);
		btnQzssL2.setEnabled(upToDate);
		btnGpsL5.setEnabled(upToDate);
		btnGlonassG3.setEnabled(upToDate);
		btnGalileoE5a.setEnabled(upToDate);
		btnGalileoE5ab.setEnabled(upToDate);
		btnGalileoE6.setEnabled(upToDate);
		btnBeiDouB3.setEnabled(upToDate);
		btnQzssL5.setEnabled(upToDate);
		btnQzssLex.setEnabled(upToDate);
		btnNavicL5.setEnabled(upToDate);
		comboLBandMode.setEnabled(upToDate);
		comboLBandSatellite.setEnabled(upToDate);
		// Frequency and baud show whenever the custom satellite is selected, but accept input only
		// while up to date.
		setEditableLBand(lBandEditable, upToDate);
		if (btnPermanent != null)
			btnPermanent.setEnabled(upToDate);
		btnSave.setEnabled(upToDate);
		
		// A negative delay makes timerExec cancel the pending timer; otherwise run() transmits at
		// once and schedules its own next run.
		if (upToDate)
			main.display.timerExec(-1, timer);
		else
			timer.run();
	}

	@Override
	protected void createContents() {
		// Every input is created disabled and only becomes usable once the first packet 197 calls
		// setUpToDate(true).
		shell = new Shell(main.shell);
		shell.setText("GNSS Configuration");
		setShellIcon(shell, "/images/an_icon.png");
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);

		// Routes disposal of the shell, however it happens, through close().
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				close();
			}
		});

		Group grpConstellationsFrequencies = new Group(shell, SWT.NONE);
		grpConstellationsFrequencies.setText("Constellations and Frequencies");
		// The seven per-constellation composites below fill this three-column grid in rows of
		// three, three and one.
		grpConstellationsFrequencies.setLayout(new GridLayout(3, false));
		Composite cmpGps = new Composite(grpConstellationsFrequencies, SWT.NONE);
		cmpGps.setLayout(new GridLayout(1, false));
		btnGpsL1 = new Button(cmpGps, SWT.CHECK);
		btnGpsL1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnGpsL1.setEnabled(false);
		btnGpsL1.setText("GPS L1");

		btnGpsL2 = new Button(cmpGps, SWT.CHECK);
		btnGpsL2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnGpsL2.setEnabled(false);
		btnGpsL2.setText("GPS L2");

		btnGpsL5 = new Button(cmpGps, SWT.CHECK);
		btnGpsL5.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnGpsL5.setEnabled(false);
		btnGpsL5.setText("GPS L5");

		Composite cmpGlonass = new Composite(grpConstellationsFrequencies, SWT.NONE);
		cmpGlonass.setLayout(new GridLayout(1, false));
		btnGlonassG1 = new Button(cmpGlonass, SWT.CHECK);
		btnGlonassG1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnGlonassG1.setEnabled(false);
		btnGlonassG1.setText("GLONASS G1");

		btnGlonassG2 = new Button(cmpGlonass, SWT.CHECK);
		btnGlonassG2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnGlonassG2.setEnabled(false);
		btnGlonassG2.setText("GLONASS G2");

		btnGlonassG3 = new Button(cmpGlonass, SWT.CHECK);
		btnGlonassG3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnGlonassG3.setEnabled(false);
		btnGlonassG3.setText("GLONASS G3");

		Composite cmpGalileo = new Composite(grpConstellationsFrequencies, SWT.NONE);
		cmpGalileo.setLayout(new GridLayout(1, false));
		btnGalileoE1 = new Button(cmpGalileo, SWT.CHECK);
		btnGalileoE1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnGalileoE1.setEnabled(false);
		btnGalileoE1.setText("Galileo E1");

		btnGalileoE5a = new Button(cmpGalileo, SWT.CHECK);
		btnGalileoE5a.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnGalileoE5a.setEnabled(false);
		btnGalileoE5a.setText("Galileo E5a");

		btnGalileoE5b = new Button(cmpGalileo, SWT.CHECK);
		btnGalileoE5b.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnGalileoE5b.setEnabled(false);
		btnGalileoE5b.setText("Galileo E5b");

		btnGalileoE5ab = new Button(cmpGalileo, SWT.CHECK);
		btnGalileoE5ab.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnGalileoE5ab.setEnabled(false);
		btnGalileoE5ab.setText("Galileo E5a+b");

		btnGalileoE6 = new Button(cmpGalileo, SWT.CHECK);
		btnGalileoE6.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnGalileoE6.setEnabled(false);
		btnGalileoE6.setText("Galileo E6");

		Composite cmpBeiDou = new Composite(grpConstellationsFrequencies, SWT.NONE);
		cmpBeiDou.setLayout(new GridLayout(1, false));
		btnBeiDouB1 = new Button(cmpBeiDou, SWT.CHECK);
		btnBeiDouB1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnBeiDouB1.setEnabled(false);
		btnBeiDouB1.setText("BeiDou B1");

		btnBeiDouB2 = new Button(cmpBeiDou, SWT.CHECK);
		btnBeiDouB2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnBeiDouB2.setEnabled(false);
		btnBeiDouB2.setText("BeiDou B2");

		btnBeiDouB3 = new Button(cmpBeiDou, SWT.CHECK);
		btnBeiDouB3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnBeiDouB3.setEnabled(false);
		btnBeiDouB3.setText("BeiDou B3");

		Composite cmpQzss = new Composite(grpConstellationsFrequencies, SWT.NONE);
		cmpQzss.setLayout(new GridLayout(1, false));
		btnQzssL1 = new Button(cmpQzss, SWT.CHECK);
		btnQzssL1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnQzssL1.setEnabled(false);
		btnQzssL1.setText("QZSS L1");

		btnQzssL2 = new Button(cmpQzss, SWT.CHECK);
		btnQzssL2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnQzssL2.setEnabled(false);
		btnQzssL2.setText("QZSS L2");

		btnQzssL5 = new Button(cmpQzss, SWT.CHECK);
		btnQzssL5.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnQzssL5.setEnabled(false);
		btnQzssL5.setText("QZSS L5");

		btnQzssLex = new Button(cmpQzss, SWT.CHECK);
		btnQzssLex.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnQzssLex.setEnabled(false);
		btnQzssLex.setText("QZSS LEX");
		
		Composite cmpNavIC = new Composite(grpConstellationsFrequencies, SWT.NONE);
		cmpNavIC.setLayout(new GridLayout(1, false));
		btnNavicL5 = new Button(cmpNavIC, SWT.CHECK);
		btnNavicL5.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnNavicL5.setEnabled(false);
		btnNavicL5.setText("NavIC L5");

		Composite cmpSbas = new Composite(grpConstellationsFrequencies, SWT.NONE);
		cmpSbas.setLayout(new GridLayout(1, false));
		btnSbasL1 = new Button(cmpSbas, SWT.CHECK);
		btnSbasL1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnSbasL1.setEnabled(false);
		btnSbasL1.setText("SBAS L1");

		btnSbasL5 = new Button(cmpSbas, SWT.CHECK);
		btnSbasL5.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnSbasL5.setEnabled(false);
		btnSbasL5.setText("SBAS L5");

		grpSettings = new Group(shell, SWT.NONE);
		grpSettings.setText("Settings");
		grpSettings.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpSettings.setLayout(new GridLayout(3, false));
		// The corrections flag is read from here by Save even when the group is hidden.
		btnSbasCorrections = new Button(grpSettings, SWT.CHECK);
		btnSbasCorrections.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnSbasCorrections.setEnabled(false);
		btnSbasCorrections.setText("SBAS Corrections");

		grpLBand = new Group(shell, SWT.NONE);
		grpLBand.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpLBand.setText("L Band");
		grpLBand.setLayout(new GridLayout(2, false));

		Label lblMode = new Label(grpLBand, SWT.NONE);
		lblMode.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMode.setText("Mode:");

		comboLBandMode = new Combo(grpLBand, SWT.READ_ONLY);
		comboLBandMode.setEnabled(false);
		// Combo items are the toString of each LBand in array order, keeping combo index i aligned
		// with L_BAND_MODES[i].
		comboLBandMode.setItems(lBandArrayToStrings(ANPacket197.L_BAND_MODES));
		comboLBandMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblSatellite = new Label(grpLBand, SWT.NONE);
		lblSatellite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSatellite.setText("Satellite:");

		comboLBandSatellite = new Combo(grpLBand, SWT.READ_ONLY);
		comboLBandSatellite.setEnabled(false);
		comboLBandSatellite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboLBandSatellite.setItems(lBandArrayToStrings(ANPacket197.L_BAND_SATELLITES));

		labelLBandFrequency = new Label(grpLBand, SWT.NONE);
		labelLBandFrequency.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		labelLBandFrequency.setText("Frequency:");

		textLBandFrequency = new Text(grpLBand, SWT.BORDER);
		textLBandFrequency.setEnabled(false);
		// Initial text shown until a custom frequency and baud are read from packet 197.
		textLBandFrequency.setText("1555.7825");
		textLBandFrequency.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		labelLBandBaud = new Label(grpLBand, SWT.NONE);
		labelLBandBaud.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		labelLBandBaud.setText("Baud:");

		textLBandBaud = new Text(grpLBand, SWT.BORDER);
		textLBandBaud.setEnabled(false);
		textLBandBaud.setText("600");
		textLBandBaud.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// When the satellite selection changes, the frequency and baud fields appear and become
		// editable only for id 100.
		comboLBandSatellite.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				int lBandSatelliteID = ANPacket197.L_BAND_SATELLITES[comboLBandSatellite.getSelectionIndex()].id;
				boolean customLBand = lBandSatelliteID == 100;
				setEditableLBand(customLBand, customLBand);
			}
		});

		// The Permanent checkbox exists only when Main.debugging is set; all other code checks it
		// for null, and Save then sends permanent as true.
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
		// Builds a complete packet 197 from the controls instead of editing the received one, so
		// every field is assigned here, including some the window never shows.
		btnSave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent selectionEvent) {
				// When isAries holds (manufacturer ID 3, model 1), gpsL2pEnabled,
				// glonassG1pEnabled, glonassG2pEnabled, qzssL1cEnabled and qzssL1saifEnabled are
				// not assigned and keep whatever new ANPacket197() gives them.
				boolean isAries = GNSSConfiguration.this.anPacket69.gnssManufacturerID == 3 && GNSSConfiguration.this.anPacket69.gnssReceiverModel == 1;
				anPacket197 = new ANPacket197();
				anPacket197.permanent = (btnPermanent == null) || btnPermanent.getSelection();
				// One checkbox can drive several flags, the reverse of the OR folding done when
				// packet 197 is displayed.
				anPacket197.gpsL1caEnabled = btnGpsL1.getSelection();
				anPacket197.gpsL2cEnabled = btnGpsL2.getSelection();
				if (!isAries) anPacket197.gpsL2pEnabled = btnGpsL2.getSelection();
				anPacket197.gpsL5Enabled = btnGpsL5.getSelection();
				anPacket197.glonassG1caEnabled = btnGlonassG1.getSelection();
				anPacket197.glonassG2caEnabled = btnGlonassG2.getSelection();
				if (!isAries) {
					anPacket197.glonassG1pEnabled = btnGlonassG1.getSelection();
					anPacket197.glonassG2pEnabled = btnGlonassG2.getSelection();
				}
				anPacket197.glonassL3ocEnabled = btnGlonassG3.getSelection();
				anPacket197.beidouB1Enabled = btnBeiDouB1.getSelection();
				anPacket197.beidouB2Enabled = btnBeiDouB2.getSelection();
				anPacket197.beidouB3Enabled = btnBeiDouB3.getSelection();
				anPacket197.galileoE1Enabled = btnGalileoE1.getSelection();
				anPacket197.galileoE5bEnabled = btnGalileoE5b.getSelection();
				anPacket197.galileoE5aEnabled = btnGalileoE5a.getSelection();
				anPacket197.galileoE5abEnabled = btnGalileoE5ab.getSelection();
				anPacket197.galileoE6Enabled = btnGalileoE6.getSelection();
				anPacket197.qzssL1caEnabled = btnQzssL1.getSelection();
				if (!isAries) {
					anPacket197.qzssL1cEnabled = btnQzssL1.getSelection();
					anPacket197.qzssL1saifEnabled = btnQzssL1.getSelection();
				}
				anPacket197.qzssL2cEnabled = btnQzssL2.getSelection();
				anPacket197.qzssL5Enabled = btnQzssL5.getSelection();
				anPacket197.qzssLexEnabled = btnQzssLex.getSelection();
				anPacket197.navicL5Enabled = btnNavicL5.getSelection();
				anPacket197.sbasL1caEnabled = btnSbasL1.getSelection();
				anPacket197.sbasL5Enabled = btnSbasL5.getSelection();
				anPacket197.sbasCorrectionsEnabled = btnSbasCorrections.getSelection();
				// Masks are fixed here and not read from any control, so every Save sends these
				// same values.
				anPacket197.pdopMask = 5f;
				anPacket197.tdopMask = 5f;
				anPacket197.elevationMask = 5;
				anPacket197.snrMask = 20;
				// An unselected combo reports -1; falling back to index 0 keeps the array lookup
				// in range.
				int lBandModeIndex = comboLBandMode.getSelectionIndex();
				if (lBandModeIndex == -1)
					lBandModeIndex = 0;
				anPacket197.lbandModeId = ANPacket197.L_BAND_MODES[lBandModeIndex].id;
				int lBandSatelliteIndex = comboLBandSatellite.getSelectionIndex();
				if (lBandSatelliteIndex == -1)
					lBandSatelliteIndex = 0;
				anPacket197.lbandSatelliteId = ANPacket197.L_BAND_SATELLITES[lBandSatelliteIndex].id;
				// Frequency and baud are sent only for the custom satellite and are zero
				// otherwise. The typed MHz value is scaled to Hz and truncated by the cast.
				// Non-numeric text shows an error and nothing is transmitted.
				if (anPacket197.lbandSatelliteId == 100) {
					try {
						anPacket197.lbandFrequency = (long) (Double.parseDouble(textLBandFrequency.getText()) * 1000000d);
						anPacket197.lbandBaud = Long.parseLong(textLBandBaud.getText());
					} catch (NumberFormatException numberFormatException) {
						showError(shell, "", "Invalid frequency or baud.");
						return;
					}
				} else {
					anPacket197.lbandFrequency = 0L;
					anPacket197.lbandBaud = 0L;
				}
				// Sends the encoded packet; the local anPacket197 now holds what was sent until a
				// fresh packet 197 replaces it.
				main.transmitData(ANPacketDecoder.packetEncode(anPacket197.toANPacket()));
				// Disables the inputs and restarts polling so the window shows the next packet 197
				// received rather than the values just sent.
				setUpToDate(false);
			}
		});

		// Self-rescheduling poll: each run while upToDate is false transmits a two-byte payload
		// naming ids 69 and 197 and queues itself again after PACKET_REQUEST_PERIOD; once upToDate
		// is true, it stops by not rescheduling.
		timer = new Runnable() {
			@Override
			public void run() {
				if (!upToDate) {
					ANPacket packet = new ANPacket(2, 1);
					packet.data[0] = 69;
					// 197 exceeds the byte range, so the cast stores -59, which has the same bit
					// pattern 0xC5.
					packet.data[1] = (byte) 197;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(PACKET_REQUEST_PERIOD, this);
				}
			}
		};

		// Visibility is applied from the current anPacket69 before the first setUpToDate(false)
		// starts polling.
		updateVisibility();
		setUpToDate(false);
	}

	private String[] lBandArrayToStrings(ANPacket197.LBand[] array) {
		// Maps each entry through toString in array order, which the combos rely on for index
		// alignment.
		return Arrays.stream(array).map(ANPacket197.LBand::toString).toArray(String[]::new);
	}

	/**
	 * Clears the flag and posts the timer without disabling the controls; does nothing while the
	 * window is not open.
	 */
	public void requestUpdate() {
		if (shell != null) {
			this.upToDate = false;
			main.display.asyncExec(this.timer);
		}
	}
	
	/**
	 * visible applies to both labels and fields, while editable applies only to the two text
	 * fields.
	 */
	private void setEditableLBand(boolean visible, boolean editable) {
		labelLBandFrequency.setVisible(visible);
		textLBandFrequency.setEnabled(editable);
		textLBandFrequency.setVisible(visible);
		labelLBandBaud.setVisible(visible);
		textLBandBaud.setEnabled(editable);
		textLBandBaud.setVisible(visible);
	}

	private void updateVisibility() {
		// With no packet 69 or manufacturer ID 0, every control passed to setControlVisible below
		// is hidden. Only the first checkbox of GPS, GLONASS, Galileo, BeiDou and QZSS is never
		// passed, so those five stay shown in every case.
		boolean isValid = this.anPacket69 != null && this.anPacket69.gnssManufacturerID != 0;
		boolean isTrimble = isValid && this.anPacket69.gnssManufacturerID == 1;
		// Manufacturer 1 with model 4 or 5 sets both isTrimble and isTrimbleMB. That keeps L Band
		// and the second-frequency boxes visible, but hides GPS L5, GLONASS G3, BeiDou B3, QZSS
		// L5, QZSS LEX, Settings and SBAS Corrections.
		boolean isTrimbleMB = isValid && this.anPacket69.gnssManufacturerID == 1 && (this.anPacket69.gnssReceiverModel == 5 || this.anPacket69.gnssReceiverModel == 4);
		boolean isAries = isValid && this.anPacket69.gnssManufacturerID == 3 && this.anPacket69.gnssReceiverModel == 1;
		
		setControlVisible(grpSettings, null, isValid && !isTrimbleMB && !isAries);
		setControlVisible(grpLBand, null, isTrimble);
		setControlVisible(btnGpsL2, null, isTrimble || isAries);
		setControlVisible(btnGpsL5, null, isTrimble && !isTrimbleMB);
		setControlVisible(btnGlonassG2, null, isTrimble || isAries);
		setControlVisible(btnGlonassG3, null, isTrimble && !isTrimbleMB);
		setControlVisible(btnGalileoE5a, null, isTrimble);
		setControlVisible(btnGalileoE5b, null, isTrimble || isAries);
		setControlVisible(btnGalileoE5ab, null, isTrimble);
		setControlVisible(btnGalileoE6, null, isTrimble);
		setControlVisible(btnBeiDouB2, null, isTrimble || isAries);
		setControlVisible(btnBeiDouB3, null, isTrimble && !isTrimbleMB);
		setControlVisible(btnQzssL2, null, isTrimble || isAries);
		setControlVisible(btnQzssL5, null, isTrimble && !isTrimbleMB);
		setControlVisible(btnQzssLex, null, isTrimble && !isTrimbleMB);
		setControlVisible(btnNavicL5, null, isTrimble);
		setControlVisible(btnSbasL1, null, isValid);
		setControlVisible(btnSbasL5, null, isTrimble);
		setControlVisible(btnSbasCorrections, null, isValid && !isTrimbleMB && !isAries);
		
		repack();
	}

	@Override
	public void clear() {
		this.anPacket69 = new ANPacket69();
		redraw(69);
		if (shell != null)
			main.display.asyncExec(() -> {
				if (shell == null)
					return;
				setUpToDate(false);
			});
	}

	@Override
	public void redraw(int packetID) {
		// Only packet 69 affects this window's layout; any other id is ignored here.
		if (shell == null)
			return;
		if (packetID == 69)
			main.display.asyncExec(() -> {
				if (shell == null)
					return;
				// Visibility is recomputed for the new receiver before polling restarts, so the
				// controls are refilled from a packet 197 that matches it.
				updateVisibility();
				setUpToDate(false);
			});
	}
}
