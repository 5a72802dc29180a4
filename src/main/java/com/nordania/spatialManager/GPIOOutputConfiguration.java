/*
 * Shows and edits the device's per-port output rates for NMEA, TSS and Simrad messages, which
 * packet 195 carries, in an SWT window. Each message has one combo for GPIO1 and one for Auxiliary
 * Tx. While the window is not up to date, its controls are disabled and the timer requests packet
 * 195 every PACKET_REQUEST_PERIOD ms. When update receives packet 195, it fills the combos on the
 * UI thread, keeps the packet and marks the window up to date, which ends the polling. Save writes
 * the selections back into the kept packet, transmits it and drops back to polling so that the
 * device's reply is shown, while updateVisibility hides rows and columns by device type and is
 * rerun by redraw for packet id 3.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket195;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Relies on the inherited main, shell and timer fields; shell is null until createContents builds
 * the window, and the update, clear and redraw paths skip their widget work while it is null.
 */
public class GPIOOutputConfiguration extends ConfigurationWindow {
	
	/**
	 * Delay between repeated requests for packet 195; the timer reschedules itself with it, so a
	 * device that does not answer gets one request per second until the window becomes up to date.
	 */
	private static final int PACKET_REQUEST_PERIOD = 1000; // ms
	
	/**
	 * Created only when Main.debugging is set, so it is null otherwise and every use checks for
	 * null first.
	 */
	private Button btnPermanent;
	private Button btnSave;
	
	/**
	 * Set true by update once a packet has been shown, and false by Save, clear, redraw and
	 * createContents; the timer sends requests only while it is false.
	 */
	private boolean upToDate;

	/**
	 * Configuration last received; Save edits this object in place and sends it, and the timer
	 * sets it to null whenever it sends a request, so Save does nothing until a fresh reply
	 * arrives.
	 */
	private ANPacket195 anPacket195;
	private Group grpNmea;
	private Label lblFixMode;
	/**
	 * Index 0 is normal and index 1 always 3D fix, matching how update maps nmeaFixBehaviour.
	 */
	private Combo comboFixMode;
	private Label lblGpio1Rate;
	private Label lblAuxiliaryTxRates;
	private Label lblGpzdaRate;
	/**
	 * Each NMEA message has a Gpio1 combo that reads and writes the packet's gpio1 block and an
	 * AuxTx combo that uses gpio3; all of them share the ANPacket195.OUTPUT_RATE_STRINGS items, so
	 * selection indexes go through the same rate tables.
	 */
	private Combo comboGpzdaGpio1;
	private Combo comboGpzdaAuxTx;
	private Label lblGpggaRate;
	private Combo comboGpggaGpio1;
	private Combo comboGpggaAuxTx;
	private Label lblGpvtgRate;
	private Combo comboGpvtgGpio1;
	private Combo comboGpvtgAuxTx;
	private Label lblGprmcRate;
	private Combo comboGprmcGpio1;
	private Combo comboGprmcAuxTx;
	private Label lblGphdtRate;
	private Combo comboGphdtGpio1;
	private Combo comboGphdtAuxTx;
	private Label lblGpgllRate;
	private Combo comboGpgllGpio1;
	private Combo comboGpgllAuxTx;
	private Label lblPashrRate;
	private Combo comboPashrGpio1;
	private Combo comboPashrAuxTx;
	private Label lblGprotRate;
	private Combo comboGprotGpio1;
	private Combo comboGprotAuxTx;
	private Label lblGphevRate;
	private Combo comboGphevGpio1;
	private Combo comboGphevAuxTx;
	private Label lblGpgsvRate;
	private Combo comboGpgsvGpio1;
	private Combo comboGpgsvAuxTx;
	private Label lblPfecattRate;
	private Combo comboPfecattGpio1;
	private Combo comboPfecattAuxTx;
	private Label lblPfechveRate;
	private Combo comboPfechveGpio1;
	private Combo comboPfechveAuxTx;
	private Label lblGpgstRate;
	private Combo comboGpgstGpio1;
	private Combo comboGpgstAuxTx;
	/**
	 * The TSS and Simrad groups each hold one pair of combos, bound to the tss1 and simrad fields
	 * of gpio1 and gpio3.
	 */
	private Group grpTss;
	private Label lblGpioRate;
	private Label lblAuxiliaryTxRate;
	private Combo comboTssGpio1;
	private Combo comboTssAuxTx;
	private Group grpSimrad;
	private Label lblGpioRate_1;
	private Label lblAuxiliaryTxRate_1;
	private Combo comboSimradGpio1;
	private Combo comboSimradAuxTx;
	
	/**
	 * Only stores main; no widgets exist until createContents runs, so packets arriving before
	 * then are decoded but not shown.
	 */
	public GPIOOutputConfiguration(Main main) {
		this.main = main;
	}

	@Override
	public void update(ANPacket packet) {
		// Every packet id other than 195 is ignored; the decoded packet is kept in anPacket195 at
		// once, before the queued UI refresh runs.
		switch (packet.id) {
		case 195:
			anPacket195 = new ANPacket195(packet);
			update(anPacket195);
			break;
		}
	}

	/**
	 * May be called from any thread, because the widget work is queued onto the display thread
	 * with asyncExec. shell is checked both before queuing and inside the runnable, because the
	 * window can be disposed in between.
	 */
	private void update(ANPacket195 anPacket195) {
		if (shell != null) {
			main.display.asyncExec(() -> {						
				if (shell != null) {
					// A value of 1 selects always 3D fix; 0 and any other value show as normal.
					switch (anPacket195.gpio1.nmeaFixBehaviour) {
						case 1:
							comboFixMode.select(1);
							break;
						default:
							comboFixMode.select(0);
							break;
					}
					// gpio1 fields feed the GPIO1 column and gpio3 fields the Auxiliary Tx column;
					// each stored rate becomes a combo index through getRateIndexIfValid.
					comboGpzdaGpio1.select(getRateIndexIfValid(anPacket195.gpio1.gpzda));
					comboGpzdaAuxTx.select(getRateIndexIfValid(anPacket195.gpio3.gpzda));
					comboGpggaGpio1.select(getRateIndexIfValid(anPacket195.gpio1.gpgga));
					comboGpggaAuxTx.select(getRateIndexIfValid(anPacket195.gpio3.gpgga));
					comboGpvtgGpio1.select(getRateIndexIfValid(anPacket195.gpio1.gpvtg));
					comboGpvtgAuxTx.select(getRateIndexIfValid(anPacket195.gpio3.gpvtg));
					comboGprmcGpio1.select(getRateIndexIfValid(anPacket195.gpio1.gprmc));
					comboGprmcAuxTx.select(getRateIndexIfValid(anPacket195.gpio3.gprmc));
					comboGphdtGpio1.select(getRateIndexIfValid(anPacket195.gpio1.gphdt));
					comboGphdtAuxTx.select(getRateIndexIfValid(anPacket195.gpio3.gphdt));
					comboGpgllGpio1.select(getRateIndexIfValid(anPacket195.gpio1.gpgll));
					comboGpgllAuxTx.select(getRateIndexIfValid(anPacket195.gpio3.gpgll));
					comboPashrGpio1.select(getRateIndexIfValid(anPacket195.gpio1.pashr));
					comboPashrAuxTx.select(getRateIndexIfValid(anPacket195.gpio3.pashr));
					comboGprotGpio1.select(getRateIndexIfValid(anPacket195.gpio1.gprot));
					comboGprotAuxTx.select(getRateIndexIfValid(anPacket195.gpio3.gprot));
					comboGphevGpio1.select(getRateIndexIfValid(anPacket195.gpio1.gphev));
					comboGphevAuxTx.select(getRateIndexIfValid(anPacket195.gpio3.gphev));
					comboGpgsvGpio1.select(getRateIndexIfValid(anPacket195.gpio1.gpgsv));
					comboGpgsvAuxTx.select(getRateIndexIfValid(anPacket195.gpio3.gpgsv));
					comboPfecattGpio1.select(getRateIndexIfValid(anPacket195.gpio1.pfecatt));
					comboPfecattAuxTx.select(getRateIndexIfValid(anPacket195.gpio3.pfecatt));
					comboPfechveGpio1.select(getRateIndexIfValid(anPacket195.gpio1.pfechve));
					comboPfechveAuxTx.select(getRateIndexIfValid(anPacket195.gpio3.pfechve));
					comboGpgstGpio1.select(getRateIndexIfValid(anPacket195.gpio1.gpgst));
					comboGpgstAuxTx.select(getRateIndexIfValid(anPacket195.gpio3.gpgst));
					comboTssGpio1.select(getRateIndexIfValid(anPacket195.gpio1.tss1));
					comboTssAuxTx.select(getRateIndexIfValid(anPacket195.gpio3.tss1));
					comboSimradGpio1.select(getRateIndexIfValid(anPacket195.gpio1.simrad));
					comboSimradAuxTx.select(getRateIndexIfValid(anPacket195.gpio3.simrad));
					// The checkbox mirrors the device's permanent flag only in debugging mode.
					if (btnPermanent != null) btnPermanent.setSelection(anPacket195.permanent);
					// Stores the packet captured by this runnable, so Save edits the values now on
					// screen even if the timer cleared the field while the runnable was queued.
					GPIOOutputConfiguration.this.anPacket195 = anPacket195;
					// Enables the controls and cancels the request timer.
					setUpToDate(true);
				}
			});
		}
	}
	
	/**
	 * Delegates to ANPacket195.rateToIndex; the result goes straight to Combo.select, and SWT
	 * ignores an index outside the item range, which leaves the previous selection in place.
	 */
	private int getRateIndexIfValid(int outputRate) {
		return ANPacket195.rateToIndex(outputRate);
	}
	
	/**
	 * Reverse of getRateIndexIfValid: the combo's selected index is looked up in
	 * ANPacket195.OUTPUT_RATE_INDEXES, whose order must match OUTPUT_RATE_STRINGS. The combos are
	 * read-only and created with index 0 selected, so the user cannot leave them with no
	 * selection.
	 */
	private int getRateFromIndex(Combo combo) {
		return ANPacket195.OUTPUT_RATE_INDEXES[combo.getSelectionIndex()];
	}
	
	/**
	 * Single switch for the editing state: it enables or disables every combo, the Permanent
	 * checkbox and Save together, then stops or starts polling. Called before createContents has
	 * built the widgets and the timer, it would throw.
	 */
	@Override
	protected void setUpToDate(boolean upToDate) {
		this.upToDate = upToDate;
		comboFixMode.setEnabled(upToDate);
		comboGpzdaGpio1.setEnabled(upToDate);
		comboGpggaGpio1.setEnabled(upToDate);
		comboGpvtgGpio1.setEnabled(upToDate);
		comboGphdtGpio1.setEnabled(upToDate);
		comboGprmcGpio1.setEnabled(upToDate);
		comboGpgllGpio1.setEnabled(upToDate);
		comboPashrGpio1.setEnabled(upToDate);
		comboTssGpio1.setEnabled(upToDate);
		comboSimradGpio1.setEnabled(upToDate);
		comboGprotGpio1.setEnabled(upToDate);
		comboGphevGpio1.setEnabled(upToDate);
		comboGpgsvGpio1.setEnabled(upToDate);
		comboPfecattGpio1.setEnabled(upToDate);
		comboPfechveGpio1.setEnabled(upToDate);
		comboGpgstGpio1.setEnabled(upToDate);
		comboGpzdaAuxTx.setEnabled(upToDate);
		comboGpggaAuxTx.setEnabled(upToDate);
		comboGpvtgAuxTx.setEnabled(upToDate);
		comboGprmcAuxTx.setEnabled(upToDate);
		comboGphdtAuxTx.setEnabled(upToDate);
		comboGpgllAuxTx.setEnabled(upToDate);
		comboPashrAuxTx.setEnabled(upToDate);
		comboTssAuxTx.setEnabled(upToDate);
		comboSimradAuxTx.setEnabled(upToDate);
		comboGprotAuxTx.setEnabled(upToDate);
		comboGphevAuxTx.setEnabled(upToDate);
		comboGpgsvAuxTx.setEnabled(upToDate);
		comboPfecattAuxTx.setEnabled(upToDate);
		comboPfechveAuxTx.setEnabled(upToDate);
		comboGpgstAuxTx.setEnabled(upToDate);
		if (btnPermanent != null) btnPermanent.setEnabled(upToDate);
		btnSave.setEnabled(upToDate);
		// A negative delay makes SWT's timerExec cancel the pending run of timer; for false,
		// timer.run() sends a request at once and schedules the next one.
		if (upToDate) main.display.timerExec(-1, timer);
		else timer.run();
	}

	/**
	 * Builds the widgets and then the timer; both must exist before the closing setUpToDate(false)
	 * call, which disables the controls and sends the first request.
	 */
	@Override
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText("GPIO Output");
		setShellIcon(shell, "/images/an_icon.png");
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		
		// Disposing the shell, however it happens, is routed into close().
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				close();
			}
		});
		
		// Three-column grid filled row by row: row label, GPIO1 combo, Auxiliary Tx combo.
		// Inserting or moving a widget shifts every later cell.
		grpNmea = new Group(shell, SWT.NONE);
		grpNmea.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		grpNmea.setText("NMEA");
		grpNmea.setLayout(new GridLayout(3, false));
		
		lblFixMode = new Label(grpNmea, SWT.NONE);
		lblFixMode.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblFixMode.setText(main.messages.getString("fix_mode")+":");
		
		// Spans two columns, so the fix-mode row fills the same three cells as a rate row.
		comboFixMode = new Combo(grpNmea, SWT.READ_ONLY);
		comboFixMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		comboFixMode.setItems(new String[] {main.messages.getString("normal"), main.messages.getString("always_3d_fix")});
		comboFixMode.select(0);
		
		// Empty cell above the rate labels column
		new Label(grpNmea, SWT.NONE);
		
		// The header row is a blank cell, then the GPIO1 and Auxiliary Tx headers; both headers
		// grab horizontal space so the two combo columns share the width.
		lblGpio1Rate = new Label(grpNmea, SWT.NONE);
		lblGpio1Rate.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		lblGpio1Rate.setText("GPIO1 Rate");
		
		lblAuxiliaryTxRates = new Label(grpNmea, SWT.NONE);
		lblAuxiliaryTxRates.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		lblAuxiliaryTxRates.setText("Auxiliary Tx Rate");
		
		lblGpzdaRate = new Label(grpNmea, SWT.NONE);
		lblGpzdaRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGpzdaRate.setText("GPZDA Rate:");
		
		comboGpzdaGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboGpzdaGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Every rate combo gets the same items, so any index maps through the shared ANPacket195
		// tables; index 0 is both the initial value and the value clear restores.
		comboGpzdaGpio1.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboGpzdaGpio1.select(0);
		
		comboGpzdaAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboGpzdaAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGpzdaAuxTx.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboGpzdaAuxTx.select(0);
		
		lblGpggaRate = new Label(grpNmea, SWT.NONE);
		lblGpggaRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGpggaRate.setText("GPGGA Rate:");
		
		comboGpggaGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboGpggaGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGpggaGpio1.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboGpggaGpio1.select(0);
		
		comboGpggaAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboGpggaAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGpggaAuxTx.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboGpggaAuxTx.select(0);
		
		lblGpvtgRate = new Label(grpNmea, SWT.NONE);
		lblGpvtgRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGpvtgRate.setText("GPVTG Rate:");
		
		comboGpvtgGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboGpvtgGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGpvtgGpio1.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboGpvtgGpio1.select(0);
		
		comboGpvtgAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboGpvtgAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGpvtgAuxTx.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboGpvtgAuxTx.select(0);
		
		lblGprmcRate = new Label(grpNmea, SWT.NONE);
		lblGprmcRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGprmcRate.setText("GPRMC Rate:");
		
		comboGprmcGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboGprmcGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGprmcGpio1.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboGprmcGpio1.select(0);
		
		comboGprmcAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboGprmcAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGprmcAuxTx.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboGprmcAuxTx.select(0);
		
		lblGphdtRate = new Label(grpNmea, SWT.NONE);
		lblGphdtRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGphdtRate.setText("GPHDT Rate:");
		
		comboGphdtGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboGphdtGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGphdtGpio1.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboGphdtGpio1.select(0);
		
		comboGphdtAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboGphdtAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGphdtAuxTx.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboGphdtAuxTx.select(0);
		
		lblGpgllRate = new Label(grpNmea, SWT.NONE);
		lblGpgllRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGpgllRate.setText("GPGLL Rate:");
		
		comboGpgllGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboGpgllGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGpgllGpio1.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboGpgllGpio1.select(0);
		
		comboGpgllAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboGpgllAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGpgllAuxTx.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboGpgllAuxTx.select(0);
		
		lblPashrRate = new Label(grpNmea, SWT.NONE);
		lblPashrRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPashrRate.setText("PASHR Rate:");
		
		comboPashrGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboPashrGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboPashrGpio1.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboPashrGpio1.select(0);
		
		comboPashrAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboPashrAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboPashrAuxTx.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboPashrAuxTx.select(0);
		
		lblGprotRate = new Label(grpNmea, SWT.NONE);
		lblGprotRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGprotRate.setText("GPROT Rate:");
		
		comboGprotGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboGprotGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGprotGpio1.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboGprotGpio1.select(0);
		
		comboGprotAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboGprotAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGprotAuxTx.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboGprotAuxTx.select(0);
		
		lblGphevRate = new Label(grpNmea, SWT.NONE);
		lblGphevRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGphevRate.setText("GPHEV Rate:");
		
		comboGphevGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboGphevGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGphevGpio1.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboGphevGpio1.select(0);
		
		comboGphevAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboGphevAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGphevAuxTx.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboGphevAuxTx.select(0);
		
		lblGpgsvRate = new Label(grpNmea, SWT.NONE);
		lblGpgsvRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGpgsvRate.setText("GPGSV Rate:");
		
		comboGpgsvGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboGpgsvGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGpgsvGpio1.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboGpgsvGpio1.select(0);
		
		comboGpgsvAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboGpgsvAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGpgsvAuxTx.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboGpgsvAuxTx.select(0);
		
		lblPfecattRate = new Label(grpNmea, SWT.NONE);
		lblPfecattRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPfecattRate.setText("PFECAtt Rate:");
		
		comboPfecattGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboPfecattGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboPfecattGpio1.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboPfecattGpio1.select(0);
		
		comboPfecattAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboPfecattAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboPfecattAuxTx.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboPfecattAuxTx.select(0);
		
		lblPfechveRate = new Label(grpNmea, SWT.NONE);
		lblPfechveRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPfechveRate.setText("PFECHve Rate:");
		
		comboPfechveGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboPfechveGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboPfechveGpio1.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboPfechveGpio1.select(0);
		
		comboPfechveAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboPfechveAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboPfechveAuxTx.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboPfechveAuxTx.select(0);
		
		lblGpgstRate = new Label(grpNmea, SWT.NONE);
		lblGpgstRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGpgstRate.setText("GPGST Rate:");
		
		comboGpgstGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboGpgstGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGpgstGpio1.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboGpgstGpio1.select(0);
		
		comboGpgstAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboGpgstAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGpgstAuxTx.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboGpgstAuxTx.select(0);
		
		// The TSS and Simrad groups have no row labels: a two-column grid with the two headers
		// above the two combos.
		grpTss = new Group(shell, SWT.NONE);
		grpTss.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		grpTss.setText("TSS");
		grpTss.setLayout(new GridLayout(2, false));
		
		lblGpioRate = new Label(grpTss, SWT.NONE);
		lblGpioRate.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		lblGpioRate.setText("GPIO1 Rate");
		
		lblAuxiliaryTxRate = new Label(grpTss, SWT.NONE);
		lblAuxiliaryTxRate.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		lblAuxiliaryTxRate.setText("Auxiliary Tx Rate");
		
		comboTssGpio1 = new Combo(grpTss, SWT.READ_ONLY);
		comboTssGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboTssGpio1.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboTssGpio1.select(0);
		
		comboTssAuxTx = new Combo(grpTss, SWT.READ_ONLY);
		comboTssAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboTssAuxTx.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboTssAuxTx.select(0);
		
		grpSimrad = new Group(shell, SWT.NONE);
		grpSimrad.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		grpSimrad.setText("Simrad");
		grpSimrad.setLayout(new GridLayout(2, false));
		
		lblGpioRate_1 = new Label(grpSimrad, SWT.NONE);
		lblGpioRate_1.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		lblGpioRate_1.setText("GPIO1 Rate");
		
		lblAuxiliaryTxRate_1 = new Label(grpSimrad, SWT.NONE);
		lblAuxiliaryTxRate_1.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		lblAuxiliaryTxRate_1.setText("Auxiliary Tx Rate");
		
		comboSimradGpio1 = new Combo(grpSimrad, SWT.READ_ONLY);
		comboSimradGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboSimradGpio1.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboSimradGpio1.select(0);
		
		comboSimradAuxTx = new Combo(grpSimrad, SWT.READ_ONLY);
		comboSimradAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboSimradAuxTx.setItems(ANPacket195.OUTPUT_RATE_STRINGS);
		comboSimradAuxTx.select(0);
		
		// The checkbox starts checked and disabled; setUpToDate enables it once a packet arrives,
		// and update replaces its state with the packet's permanent flag.
		if (Main.debugging) {
			btnPermanent = new Button(shell, SWT.CHECK);
			btnPermanent.setEnabled(false);
			btnPermanent.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
			btnPermanent.setText("Permanent");
			btnPermanent.setSelection(true);
		}
		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnSave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					// No packet is held from the timer's request until the next reply, because the
					// timer clears anPacket195; over that same span setUpToDate(false) keeps Save
					// disabled.
					if (anPacket195 != null) {
						// Without the checkbox, the change is always sent as permanent.
						anPacket195.permanent = (btnPermanent == null || btnPermanent.getSelection());
						// These fields are written for every device type. The block below is
						// written only for non-Orientus devices, because updateVisibility hides
						// those rows on Orientus, so there the packet keeps the values last
						// received.
						anPacket195.gpio1.gphdt = getRateFromIndex(comboGphdtGpio1);
						anPacket195.gpio3.gphdt = getRateFromIndex(comboGphdtAuxTx);
						anPacket195.gpio1.pashr = getRateFromIndex(comboPashrGpio1);
						anPacket195.gpio3.pashr = getRateFromIndex(comboPashrAuxTx);
						anPacket195.gpio1.gprot = getRateFromIndex(comboGprotGpio1);
						anPacket195.gpio3.gprot = getRateFromIndex(comboGprotAuxTx);
						anPacket195.gpio1.pfecatt = getRateFromIndex(comboPfecattGpio1);
						anPacket195.gpio3.pfecatt = getRateFromIndex(comboPfecattAuxTx);
						anPacket195.gpio1.tss1 = getRateFromIndex(comboTssGpio1);
						anPacket195.gpio3.tss1 = getRateFromIndex(comboTssAuxTx);
						anPacket195.gpio1.simrad = getRateFromIndex(comboSimradGpio1);
						anPacket195.gpio3.simrad = getRateFromIndex(comboSimradAuxTx);
						if (!main.deviceInformation.isOrientus()) {
							anPacket195.gpio1.nmeaFixBehaviour = getRateFromIndex(comboFixMode);
							anPacket195.gpio1.gpzda = getRateFromIndex(comboGpzdaGpio1);
							anPacket195.gpio3.gpzda = getRateFromIndex(comboGpzdaAuxTx);
							anPacket195.gpio1.gpgga = getRateFromIndex(comboGpggaGpio1);
							anPacket195.gpio3.gpgga = getRateFromIndex(comboGpggaAuxTx);
							anPacket195.gpio1.gpvtg = getRateFromIndex(comboGpvtgGpio1);
							anPacket195.gpio3.gpvtg = getRateFromIndex(comboGpvtgAuxTx);
							anPacket195.gpio1.gprmc = getRateFromIndex(comboGprmcGpio1);
							anPacket195.gpio3.gprmc = getRateFromIndex(comboGprmcAuxTx);
							anPacket195.gpio1.gpgll = getRateFromIndex(comboGpgllGpio1);
							anPacket195.gpio3.gpgll = getRateFromIndex(comboGpgllAuxTx);
							anPacket195.gpio1.gphev = getRateFromIndex(comboGphevGpio1);
							anPacket195.gpio3.gphev = getRateFromIndex(comboGphevAuxTx);
							anPacket195.gpio1.gpgsv = getRateFromIndex(comboGpgsvGpio1);
							anPacket195.gpio3.gpgsv = getRateFromIndex(comboGpgsvAuxTx);
							anPacket195.gpio1.pfechve = getRateFromIndex(comboPfechveGpio1);
							anPacket195.gpio3.pfechve = getRateFromIndex(comboPfechveAuxTx);
							anPacket195.gpio1.gpgst = getRateFromIndex(comboGpgstGpio1);
							anPacket195.gpio3.gpgst = getRateFromIndex(comboGpgstAuxTx);
						}
						// Encodes and sends the edited packet. setUpToDate(false) then disables
						// the controls and polls until the device answers with its own packet 195,
						// so the window shows the reply rather than the values sent.
						main.transmitData(ANPacketDecoder.packetEncode(anPacket195.toANPacket()));
						setUpToDate(false);
					}
				} catch (Exception e1) {
					// Any exception from reading the combos, encoding or sending is shown in an
					// error dialog titled with the window title; the controls stay enabled because
					// setUpToDate(false) was not reached.
					showError(shell, shell.getText(), String.valueOf(e1));
				}
			}
		});
		btnSave.setText(main.messages.getString("save"));
		
		// Polling loop: while not up to date, it clears anPacket195, sends a request and
		// reschedules itself after PACKET_REQUEST_PERIOD ms. Once update sets upToDate, the next
		// run does nothing, so the chain ends even if a run was already queued.
		timer = new Runnable() {
			@Override
			public void run() {
				if (!upToDate) {
					anPacket195 = null;
					// A one-byte packet whose only data byte is 195, the id that update handles.
					ANPacket packet = new ANPacket(1, 1);
					packet.data[0] = (byte) 195;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(PACKET_REQUEST_PERIOD, this);
				}
			}
		};
		
		// Visibility depends on main.deviceInformation and is applied before setUpToDate(false)
		// runs the timer once to send the first request.
		updateVisibility();
		setUpToDate(false);
	}
	
	/**
	 * Resets every combo to index 0 on the UI thread and returns to polling, so defaults show
	 * until a new packet 195 arrives; the Permanent checkbox keeps its state.
	 */
	@Override
	public void clear() {
		if (shell != null) {
			main.display.asyncExec(() -> {						
				if (shell != null) {
					comboFixMode.select(0);
					comboGpzdaGpio1.select(0);
					comboGpzdaAuxTx.select(0);
					comboGpggaGpio1.select(0);
					comboGpggaAuxTx.select(0);
					comboGpvtgGpio1.select(0);
					comboGpvtgAuxTx.select(0);
					comboGprmcGpio1.select(0);
					comboGprmcAuxTx.select(0);
					comboGpgllGpio1.select(0);
					comboGpgllAuxTx.select(0);
					comboGphevGpio1.select(0);
					comboGphevAuxTx.select(0);
					comboGpgsvGpio1.select(0);
					comboGpgsvAuxTx.select(0);
					comboPfechveGpio1.select(0);
					comboPfechveAuxTx.select(0);
					comboGpgstGpio1.select(0);
					comboGpgstAuxTx.select(0);
					comboGphdtGpio1.select(0);
					comboGphdtAuxTx.select(0);
					comboPashrGpio1.select(0);
					comboPashrAuxTx.select(0);
					comboGprotGpio1.select(0);
					comboGprotAuxTx.select(0);
					comboPfecattGpio1.select(0);
					comboPfecattAuxTx.select(0);
					comboTssGpio1.select(0);
					comboTssAuxTx.select(0);
					comboSimradGpio1.select(0);
					comboSimradAuxTx.select(0);
					setUpToDate(false);
				}
			});
		}
	}
	
	/**
	 * On Orientus devices, hides the fix-mode row and the NMEA rows that Save writes only for
	 * non-Orientus devices. On GNSS compass devices, hides the GPIO1 column in all three groups.
	 * The GridData spans are changed in place, and repack runs once at the end.
	 */
	private void updateVisibility() {
		final boolean isOrientus = main.deviceInformation.isOrientus();
		final boolean isGNSSCompass = main.deviceInformation.isGNSSCompass();

		setControlVisible(comboFixMode, lblFixMode, !isOrientus);
		// With the GPIO1 header hidden, the Auxiliary Tx header spans two columns, and the blank
		// first cell (1) plus the header (2) fill the group's three columns.
		setControlVisible(lblGpio1Rate, null, !isGNSSCompass);
		((GridData)lblAuxiliaryTxRates.getLayoutData()).horizontalSpan = isGNSSCompass ? 2 : 1;

		// The GPIO1 combo is hidden if either flag is set, while the Aux Tx combo and the row
		// label are hidden only for Orientus. For a GNSS compass, the row label (1) plus an Aux Tx
		// combo spanning 2 again make three columns.
		setControlVisible(comboGpzdaGpio1, null, !isOrientus && !isGNSSCompass);
		setControlVisible(comboGpzdaAuxTx, lblGpzdaRate, !isOrientus);
		((GridData)comboGpzdaAuxTx.getLayoutData()).horizontalSpan = isGNSSCompass ? 2 : 1;

		setControlVisible(comboGpggaGpio1, null, !isOrientus && !isGNSSCompass);
		setControlVisible(comboGpggaAuxTx, lblGpggaRate, !isOrientus);
		((GridData)comboGpggaAuxTx.getLayoutData()).horizontalSpan = isGNSSCompass ? 2 : 1;

		setControlVisible(comboGpvtgGpio1, null, !isOrientus && !isGNSSCompass);
		setControlVisible(comboGpvtgAuxTx, lblGpvtgRate, !isOrientus);
		((GridData)comboGpvtgAuxTx.getLayoutData()).horizontalSpan = isGNSSCompass ? 2 : 1;

		setControlVisible(comboGprmcGpio1, null, !isOrientus && !isGNSSCompass);
		setControlVisible(comboGprmcAuxTx, lblGprmcRate, !isOrientus);
		((GridData)comboGprmcAuxTx.getLayoutData()).horizontalSpan = isGNSSCompass ? 2 : 1;

		// The GPHDT, PASHR, GPROT and PFECAtt rows stay visible on Orientus; only their GPIO1
		// combo is hidden, and only for a GNSS compass, while their Aux Tx span follows the same
		// rule as the other rows.
		setControlVisible(comboGphdtGpio1, null, !isGNSSCompass);
		((GridData)comboGphdtAuxTx.getLayoutData()).horizontalSpan = isGNSSCompass ? 2 : 1;

		setControlVisible(comboGpgllGpio1, null, !isOrientus && !isGNSSCompass);
		setControlVisible(comboGpgllAuxTx, lblGpgllRate, !isOrientus);
		((GridData)comboGpgllAuxTx.getLayoutData()).horizontalSpan = isGNSSCompass ? 2 : 1;

		setControlVisible(comboPashrGpio1, null, !isGNSSCompass);
		((GridData)comboPashrAuxTx.getLayoutData()).horizontalSpan = isGNSSCompass ? 2 : 1;

		setControlVisible(comboGprotGpio1, null, !isGNSSCompass);
		((GridData)comboGprotAuxTx.getLayoutData()).horizontalSpan = isGNSSCompass ? 2 : 1;

		setControlVisible(comboGphevGpio1, null, !isOrientus && !isGNSSCompass);
		setControlVisible(comboGphevAuxTx, lblGphevRate, !isOrientus);
		((GridData)comboGphevAuxTx.getLayoutData()).horizontalSpan = isGNSSCompass ? 2 : 1;

		setControlVisible(comboGpgsvGpio1, null, !isOrientus && !isGNSSCompass);
		setControlVisible(comboGpgsvAuxTx, lblGpgsvRate, !isOrientus);
		((GridData)comboGpgsvAuxTx.getLayoutData()).horizontalSpan = isGNSSCompass ? 2 : 1;

		setControlVisible(comboPfecattGpio1, null, !isGNSSCompass);
		((GridData)comboPfecattAuxTx.getLayoutData()).horizontalSpan = isGNSSCompass ? 2 : 1;

		setControlVisible(comboPfechveGpio1, null, !isOrientus && !isGNSSCompass);
		setControlVisible(comboPfechveAuxTx, lblPfechveRate, !isOrientus);
		((GridData)comboPfechveAuxTx.getLayoutData()).horizontalSpan = isGNSSCompass ? 2 : 1;

		setControlVisible(comboGpgstGpio1, null, !isOrientus && !isGNSSCompass);
		setControlVisible(comboGpgstAuxTx, lblGpgstRate, !isOrientus);
		((GridData)comboGpgstAuxTx.getLayoutData()).horizontalSpan = isGNSSCompass ? 2 : 1;

		// The TSS and Simrad groups lose the GPIO1 combo and its header for a GNSS compass; their
		// Aux Tx span is left unchanged.
		setControlVisible(comboTssGpio1, lblGpioRate, !isGNSSCompass);
		
		setControlVisible(comboSimradGpio1, lblGpioRate_1, !isGNSSCompass);
		
		// Runs once, after every span and visibility change above.
		repack();
	}
	
	/**
	 * Only packet id 3 triggers work: on the UI thread, updateVisibility reads
	 * main.deviceInformation again and setUpToDate(false) requests packet 195 anew; any other id
	 * is ignored.
	 */
	@Override
	public void redraw(int packetId) {
		if (shell != null && packetId == 3) {
			main.display.asyncExec(() -> {						
				if (shell != null) {
					updateVisibility();
					setUpToDate(false);
				}
			});
		}
	}
}
