/*
 * Shows a window for reading and changing a device's packet timer period and the output period of
 * each packet, and, where the device supports it, the data port those periods apply to. Device
 * replies enter through update(ANPacket), which hands them to typed handlers; these run on the UI
 * thread via asyncExec, fill the controls and set three up-to-date flags. The timer runnable built
 * in createContents polls once a second and sends a request for each setting whose flag is false.
 * Saving a setting transmits it, clears its flag and so makes the timer read it back. An
 * acknowledgement of 180 or 181 runs the timer after 1 ms. The editors in the first table column
 * are kept in packetNameIdComboBoxes, one slot per row. Their items follow comboBoxPacketIds,
 * after one leading blank item.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket0;
import com.nordania.anPackets.ANPacket180;
import com.nordania.anPackets.ANPacket181;
import com.nordania.anPackets.ANPacket188;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Uses the main, shell and timer members of ConfigurationWindow; shell is null while the window is
 * not open, so every handler checks it before touching widgets.
 */
public class PacketRates extends ConfigurationWindow {

	/**
	 * Timer period limits in microseconds; the rate shown is 1000000 / period, so 1000 gives 1000
	 * Hz and 65535 gives about 15.26 Hz. The upper bound is the largest value int16ToBytes can
	 * write as an unsigned 16-bit number.
	 */
	private static final int MINIMUM_PACKET_TIMER_PERIOD = 1000;
	private static final int MAXIMUM_PACKET_TIMER_PERIOD = 65535;
	/**
	 * Per-packet period limits, 0 to 2^32-1; a period of 0 is shown as "0 Hz" and is left out when
	 * saving.
	 */
	private static final long MINIMUM_PACKET_PERIOD = 0;
	private static final long MAXIMUM_PACKET_PERIOD = 4294967295L;
	/**
	 * Only supported packet ids from 20 to 90 inclusive are offered in the packet combos.
	 */
	private static final int MINIMUM_PERIOD_PACKET_ID = 20;
	private static final int MAXIMUM_PERIOD_PACKET_ID = 90;
	/**
	 * Delay in milliseconds between runs of the polling timer.
	 */
	private static final int ACK_TIMEOUT_MS = 1000;
	/**
	 * The table is built with this many rows, and every row loop, combo slot list and save limit
	 * uses it.
	 */
	private static final int NUMBER_OF_ROWS = 50;
	private static final int ID_COLUMN = 0;
	private static final int PERIOD_COLUMN = 1;
	private static final int FREQUENCY_COLUMN = 2;
	
	private Text textPacketTimerPeriod;
	private Text textPacketTimerRate;
	private Button btnUtcSynchronisation;
	private Label lblPort;
	private Combo comboPort;
	/**
	 * Port id for each item of comboPort, in the same order; -1 marks the placeholder item shown
	 * when no port is set up for ANPP.
	 */
	private ArrayList<Integer> portIDs;
	private Table table;
	private Button btnPermanentPacketTimerPeriod;
	private Button btnSavePacketTimerPeriod;
	private Button btnPermanentPacketPeriods;
	private Button btnSavePacketPeriods;

	/**
	 * Each flag is false until the matching reply has been shown; while any is false the timer
	 * keeps requesting that setting.
	 */
	private boolean packetTimerUpToDate;
	private boolean packetPeriodsUpToDate;
	private boolean portConfigurationUpToDate;

	/**
	 * Insertion order follows the device's supported packet list, so its values line up index by
	 * index with comboBoxPacketIds.
	 */
	private LinkedHashMap<Integer, String> packetIdPacketName;

	// Track the state of the CCombo in each Table Cell
	private final List<CCombo> packetNameIdComboBoxes;
	// Track the packet ids in the following order that corresponds with the constructed CCombo
	private ArrayList<Integer> comboBoxPacketIds;

	/**
	 * The packet name list is built here and again in redraw, because each row combo copies it
	 * when created.
	 */
	public PacketRates(Main main) {
		this.main = main;
		portIDs = new ArrayList<>();

		// Fixed size list with one slot per table row
		packetNameIdComboBoxes = Arrays.asList(new CCombo[NUMBER_OF_ROWS]);

		// Extract packet names and ids of the supported packets
		storePacketNamesAndIds();
	}

	/**
	 * Packets 180, 181 and 188 carry the timer settings, the packet periods and the port
	 * configuration; packet 0 is an acknowledgement. Other ids are ignored.
	 */
	@Override public void update(ANPacket packet) {
		switch(packet.id) {
			case 180:
				ANPacket180 anPacket180 = new ANPacket180(packet);
				update(anPacket180);
				break;
			case 181:
				ANPacket181 anPacket181 = new ANPacket181(packet);
				update(anPacket181);
				break;
			case 188:
				// Port configuration is parsed only for devices with per-port packet periods; for
				// others the port flag is forced true in setPortConfigurationUpToDate.
				if(this.main.deviceInformation.hasPacketsPeriodPort()) {
					ANPacket188 anPacket188 = new ANPacket188(packet, true);
					update(anPacket188);
				}
				break;
			case 0:
				ANPacket0 anPacket0 = new ANPacket0(packet);
				update(anPacket0);
				break;
		}
	}

	/**
	 * An acknowledgement of a saved timer (180) or periods (181) runs the timer after 1 ms, so the
	 * flag cleared by the save button leads to an immediate read-back.
	 */
	private void update(ANPacket0 anPacket0) {
		if(shell != null) {
			main.display.asyncExec(() -> {
				if(shell != null) {
					// Check to see if the ack corresponds to a setting in this window
					switch (anPacket0.packetIdBeingAcknowledged) {
						case 180: // anPacket180
							main.display.timerExec(1, timer);
							break;
						case 181: // anPacket181
							main.display.timerExec(1, timer);
							break;
					}
				}
			});
		}
	}

	/**
	 * Copies the device's timer settings into the controls; setting the period text fires its
	 * modify listener, which recomputes the rate and the frequency column.
	 */
	private void update(ANPacket180 anPacket180) {
		if(shell != null) {
			main.display.asyncExec(() -> {
				if(shell != null) {
					if(btnPermanentPacketTimerPeriod != null) {
						this.btnPermanentPacketTimerPeriod.setSelection(anPacket180.permanent);
					}
					this.btnUtcSynchronisation.setSelection(anPacket180.utcSynchronisation);
					this.textPacketTimerPeriod.setText(Integer.toString(anPacket180.packetTimerPeriod));
					// The timer period field's modify listener disables the periods save button,
					// so it is enabled again here once the device's value is shown.
					this.btnSavePacketPeriods.setEnabled(true);
					// Marks the timer current and, with a 1 ms delay, reruns the timer if other
					// settings are still stale.
					setPacketTimerUpToDate(true, 1);
				}
			});
		}
	}

	/**
	 * Replaces the table contents with the device's periods, one row per entry of packetID,
	 * building a fresh combo for each filled row.
	 */
	private void update(ANPacket181 anPacket181) {
		if(shell != null) {
			this.main.display.asyncExec(() -> {
				if(shell != null) {
					int i;
					this.clearTable();
					int packetTimerPeriod = 0;

					// The frequency uses the timer period in the text field; if it does not parse
					// or lies outside 1000..65535 it stays 0 and rows show "? Hz".
					try {
						packetTimerPeriod = Integer.parseInt(this.textPacketTimerPeriod.getText());
						if(packetTimerPeriod < MINIMUM_PACKET_TIMER_PERIOD || packetTimerPeriod > MAXIMUM_PACKET_TIMER_PERIOD) {
							packetTimerPeriod = 0;
						}
					}
					catch(Exception e) {
					}

					if(this.btnPermanentPacketPeriods != null) {
						this.btnPermanentPacketPeriods.setSelection(anPacket181.permanent);
					}

					// Rows after the last reported packet stay empty after clearTable and get no
					// combo.
					for(i = 0; i < anPacket181.packetID.length; ++i) {
						TableItem rowItem = table.getItem(i);

						createPacketIDNameCCombo(i);
						// Index in comboBoxPacketIds, or -1 if the id is not among the offered
						// packets.
						int posOfSelectedId = comboBoxPacketIds.indexOf(anPacket181.packetID[i]); // Index of raw id

						// Remember to add the extra blank cell so add extra index
						if(posOfSelectedId == -1) {
							// An id not in the list is shown as its plain number, which
							// getFirstNumberInString can still read when saving.
							packetNameIdComboBoxes.get(i).setText(Integer.toString(anPacket181.packetID[i]));
						} else {
							packetNameIdComboBoxes.get(i).select(posOfSelectedId + 1);
						}

						long packetPeriod = anPacket181.packetPeriod[i];
						rowItem.setText(PERIOD_COLUMN, Long.toString(packetPeriod));
						// Example: timer 1000 µs and period 10 give 1000000 / (1000 * 10) = 100
						// Hz.
						if(packetTimerPeriod == 0) {
							rowItem.setText(FREQUENCY_COLUMN, "? Hz");
						} else {
							rowItem.setText(FREQUENCY_COLUMN,
									Float.toString(1000000.0f / (packetTimerPeriod * packetPeriod)) + " Hz");
						}
					}
					// Scrolls back to the first row and moves focus off any open cell editor.
					table.setTopIndex(0);
					this.btnSavePacketPeriods.setFocus();
					setPacketPeriodsUpToDate(true, 1);
				}
			});
		}
	}

	/**
	 * Rebuilds the port list from the device's port functions, keeping portIDs in step with the
	 * combo items.
	 */
	private void update(ANPacket188 anPacket188) {
		if(shell != null) {
			this.main.display.asyncExec(() -> {
				if(shell != null && main.deviceInformation.hasPacketsPeriodPort()) {
					if(anPacket188.isGnssCompass) {
						// ANPP
						int anppInput = 11;
						int anppOutput = 12;
						boolean enableCombo = false;

						// Save selection to keep
						int selectedIndex = comboPort.getSelectionIndex();

						// A port is listed when its transmit function equals anppOutput or its
						// receive function equals anppInput; the values 0 to 3 stored in portIDs
						// are the ids later sent in requests and saves.
						comboPort.removeAll();
						portIDs.clear();

						if(anPacket188.port1TransmitFunction == anppOutput || anPacket188.port1ReceiveFunction == anppInput) {
							comboPort.add("Data Port 1 / Primary");
							portIDs.add(0);
							enableCombo = true;
						}

						if(anPacket188.port2TransmitFunction == anppOutput || anPacket188.port2ReceiveFunction == anppInput) {
							comboPort.add("Data Port 2 / Auxiliary");
							portIDs.add(1);
							enableCombo = true;
						}

						if(anPacket188.port3TransmitFunction == anppOutput || anPacket188.port3ReceiveFunction == anppInput) {
							comboPort.add("Data Port 3");
							portIDs.add(2);
							enableCombo = true;
						}

						if(anPacket188.port4TransmitFunction == anppOutput || anPacket188.port4ReceiveFunction == anppInput) {
							comboPort.add("Data Port 4");
							portIDs.add(3);
							enableCombo = true;
						}

						// With no matching port the combo shows one disabled item mapped to -1,
						// and the timer then sends no periods request.
						if(!enableCombo) {
							comboPort.add("No data port is set for ANPP communication");
							portIDs.add(-1);

						}
						comboPort.setEnabled(enableCombo);
						// Keeps the previous choice if that index still exists in the rebuilt
						// list, otherwise selects the first port.
						comboPort.select(selectedIndex < comboPort.getItemCount() ? selectedIndex : 0);

						setControlVisible(comboPort, lblPort, true);
						// The port row may have been hidden before, so the shell is packed and
						// laid out again to fit it.
						shell.pack();
						shell.layout();
					}
					// Marked current even when the reply is not a GNSS compass one, so the port
					// request stops either way.
					setPortConfigurationUpToDate(true, 1);
				}
			});
		}
	}

	/**
	 * The argument is not read. The first two calls pass 0 and schedule nothing; only the last
	 * call schedules the timer, after 1 ms, once all three flags are false.
	 */
	@Override protected void setUpToDate(boolean upToDate) {
		// Mark all settings out of date so the timer requests them again
		setPacketTimerUpToDate(false, 0);
		setPacketPeriodsUpToDate(false, 0);
		setPortConfigurationUpToDate(false, 1);
	}

	/**
	 * Enables the timer controls only while they show device data, so the user cannot edit values
	 * that are about to be overwritten.
	 */
	private void setPacketTimerUpToDate(boolean upToDate, int timerPeriod) {
		this.packetTimerUpToDate = upToDate;
		this.textPacketTimerPeriod.setEnabled(upToDate);
		this.textPacketTimerRate.setEnabled(upToDate);
		this.btnUtcSynchronisation.setEnabled(upToDate);
		if(this.btnPermanentPacketTimerPeriod != null) {
			this.btnPermanentPacketTimerPeriod.setEnabled(upToDate);
		}
		this.btnSavePacketTimerPeriod.setEnabled(upToDate);

		// A timerPeriod of 0 only updates state; a positive value runs the timer after that many
		// milliseconds if any setting is still stale.
		if(timerPeriod > 0) {
			if(!this.packetTimerUpToDate || !this.packetPeriodsUpToDate || !this.portConfigurationUpToDate) {
				main.display.timerExec(timerPeriod, timer);
			}
		}
	}

	private void setPacketPeriodsUpToDate(boolean upToDate, int timerPeriod) {
		this.packetPeriodsUpToDate = upToDate;
		this.table.setEnabled(upToDate);
		if(this.btnPermanentPacketPeriods != null) {
			this.btnPermanentPacketPeriods.setEnabled(upToDate);
		}
		this.btnSavePacketPeriods.setEnabled(upToDate);

		if(timerPeriod > 0) {
			if(!this.packetTimerUpToDate || !this.packetPeriodsUpToDate || !this.portConfigurationUpToDate) {
				main.display.timerExec(timerPeriod, timer);
			}
		}
	}

	private void setPortConfigurationUpToDate(boolean upToDate, int timerPeriod) {
		// Devices without per-port periods never send or need a port configuration, so the flag is
		// held true and the timer never requests one.
		this.portConfigurationUpToDate = upToDate || !main.deviceInformation.hasPacketsPeriodPort();

		if(timerPeriod > 0) {
			if(!this.packetTimerUpToDate || !this.packetPeriodsUpToDate || !this.portConfigurationUpToDate) {
				main.display.timerExec(timerPeriod, timer);
			}
		}
	}

	@Override
	protected void createContents() {

		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("packet_rates"));
		setShellIcon(shell, "/images/an_icon.png");
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		shell.setLayout(gl_shell);
		// Closing the shell by any means goes through close().
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				PacketRates.this.close();
			}
		});

		Group grpPacketTimerPeriod = new Group(shell, SWT.NONE);
		GridData grpPacketTimerPeriodGridData = 	new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		grpPacketTimerPeriod.setLayoutData(grpPacketTimerPeriodGridData);
		grpPacketTimerPeriod.setText(main.messages.getString("packet_timer_period"));
		grpPacketTimerPeriod.setLayout(new GridLayout(3, false));

		Label lblPeriod = new Label(grpPacketTimerPeriod, SWT.NONE);
		lblPeriod.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPeriod.setText(main.messages.getString("period") + ":");

		textPacketTimerPeriod = new Text(grpPacketTimerPeriod, SWT.BORDER);
		textPacketTimerPeriod.setText("1000");
		// Runs on every edit and also when update(ANPacket180) sets the text. A valid period
		// refreshes the rate and every row's frequency. An invalid period marks the field red and
		// disables both save buttons.
		textPacketTimerPeriod.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				try {
					int timerPeriod = Integer.parseInt(textPacketTimerPeriod.getText());
					// MCPU timer must be between MINIMUM_PACKET_TIMER_PERIOD and MAXIMUM_PACKET_TIMER_PERIOD,
					// inclusive
					if(timerPeriod < MINIMUM_PACKET_TIMER_PERIOD || timerPeriod > MAXIMUM_PACKET_TIMER_PERIOD) {
						throw (new NumberFormatException());
					}
					// Example: 2000 µs gives 1000000 / 2000 = 500.0 Hz.
					float packetTimerRate = 1000000.0f / timerPeriod;
					textPacketTimerRate.setText(Float.toString(packetTimerRate));
					textPacketTimerPeriod.setBackground(null);
					btnSavePacketTimerPeriod.setEnabled(true);
					// Packet periods are disabled after a timer edit until the new timer is saved
					// or read back from the device.
					btnSavePacketPeriods.setEnabled(false);
					for(int rowIndex = 0; rowIndex < NUMBER_OF_ROWS; ++rowIndex) {
						TableItem rowItem = table.getItem(rowIndex);
						// Rows with an empty period are left untouched.
						if(!rowItem.getText(PERIOD_COLUMN).equals("")) {
							try {
								long packetPeriod = Long.parseLong(rowItem.getText(PERIOD_COLUMN));
								if(packetPeriod == 0) {
									rowItem.setText(FREQUENCY_COLUMN, "0 Hz");
								}
								// Check bounds (0-2^32-1)
								else if(packetPeriod < MINIMUM_PACKET_PERIOD || packetPeriod > MAXIMUM_PACKET_PERIOD) {
									// Negative values fail this check, since the minimum is 0.
									throw (new NumberFormatException());
								} else {
									rowItem.setText(FREQUENCY_COLUMN,
											Float.toString(1000000.0f / (timerPeriod * packetPeriod)) + " Hz");
								}
							}
							catch(Exception e) {
								rowItem.setText(FREQUENCY_COLUMN, main.messages.getString("invalid_period"));
							}						}
					}
				}
				catch(Exception e) {
					// Rows already marked invalid keep that text; other filled rows become "? Hz"
					// because their frequency depends on the timer.
					textPacketTimerRate.setText(main.messages.getString("invalid_period"));
					textPacketTimerPeriod.setBackground(main.display.getSystemColor(SWT.COLOR_RED));
					btnSavePacketTimerPeriod.setEnabled(false);
					btnSavePacketPeriods.setEnabled(false);
					for(int rowIndex = 0; rowIndex < NUMBER_OF_ROWS; ++rowIndex) {
						TableItem rowItem = table.getItem(rowIndex);
						if(!rowItem.getText(PERIOD_COLUMN).equals("") && !rowItem.getText(FREQUENCY_COLUMN).equals(
								main.messages.getString("invalid_period"))) {
							rowItem.setText(FREQUENCY_COLUMN, "? Hz");
						}
					}
				}
			}
		});
		textPacketTimerPeriod.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblMicroseconds = new Label(grpPacketTimerPeriod, SWT.NONE);
		lblMicroseconds.setText(main.messages.getString("microseconds"));

		Label lblRate = new Label(grpPacketTimerPeriod, SWT.NONE);
		lblRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblRate.setText(main.messages.getString("rate") + ":");

		textPacketTimerRate = new Text(grpPacketTimerPeriod, SWT.BORDER);
		textPacketTimerRate.setText("1000");
		textPacketTimerRate.setEditable(false);
		textPacketTimerRate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblHz = new Label(grpPacketTimerPeriod, SWT.NONE);
		lblHz.setText("Hz");

		new Label(grpPacketTimerPeriod, SWT.NONE);

		btnUtcSynchronisation = new Button(grpPacketTimerPeriod, SWT.CHECK);
		btnUtcSynchronisation.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		btnUtcSynchronisation.setText(main.messages.getString("utc_synchronisation"));

		// The permanent checkboxes exist only when debugging; elsewhere they are null and every
		// use checks for that.
		if(Main.debugging) {
			btnPermanentPacketTimerPeriod = new Button(grpPacketTimerPeriod, SWT.CHECK);
			btnPermanentPacketTimerPeriod.setEnabled(false);
			btnPermanentPacketTimerPeriod.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 4, 1));
			btnPermanentPacketTimerPeriod.setText("Permanent");
			btnPermanentPacketTimerPeriod.setSelection(true);
		}

		btnSavePacketTimerPeriod = new Button(grpPacketTimerPeriod, SWT.NONE);
		btnSavePacketTimerPeriod.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 3, 1));
		// Out-of-range or unparsable periods send nothing, with no message; the field is already
		// red from the modify listener.
		btnSavePacketTimerPeriod.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					int packetPeriod = Integer.parseInt(textPacketTimerPeriod.getText());
					if(packetPeriod >= MINIMUM_PACKET_TIMER_PERIOD && packetPeriod <= MAXIMUM_PACKET_TIMER_PERIOD) {
						ANPacket anPacket = new ANPacket(4, 180);
						// Byte 0 is 1 unless the debug checkbox exists and is unchecked, so
						// outside debugging the setting is always sent as permanent.
						anPacket.data[0] = (byte) (btnPermanentPacketTimerPeriod != null && !btnPermanentPacketTimerPeriod.getSelection()
								? 0 : 1);
						anPacket.data[1] = (byte) (btnUtcSynchronisation.getSelection() ? 1 : 0);
						// Bytes 2 and 3 carry the period; the range check above keeps it within 16
						// bits.
						TypeConversion.int16ToBytes(anPacket.data, 2, packetPeriod);
						main.transmitData(ANPacketDecoder.packetEncode(anPacket));
						btnSavePacketPeriods.setEnabled(true);
						// Disables the timer controls and polls after 1000 ms; an acknowledgement
						// can bring the read-back forward to 1 ms.
						setPacketTimerUpToDate(false, 1000);
					}
				}
				catch(Exception anException) {
				}
			}
		});
		btnSavePacketTimerPeriod.setText(main.messages.getString("save"));

		Group grpPacketPeriods = new Group(shell, SWT.NONE);
		grpPacketPeriods.setLayout(new GridLayout(2, false));
		grpPacketPeriods.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		grpPacketPeriods.setText(main.messages.getString("packet_periods"));


		lblPort = new Label(grpPacketPeriods, SWT.NONE);
		lblPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPort.setText("ANPP Data Port:");

		comboPort = new Combo(grpPacketPeriods, SWT.READ_ONLY);
		comboPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboPort.add("Requesting data ports configuration...");
		comboPort.select(0);
		comboPort.setEnabled(false);
		// Changing port clears the table because it holds the previous port's periods, then
		// requests the new port's periods 1 ms later.
		comboPort.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(shell != null) {
					main.display.asyncExec(() -> {
						if(shell != null) {
							clearTable();		// The table holds the periods of the previously selected port
							setPacketPeriodsUpToDate(false, 1);
						}
					});
				}
			}
		});
		// The port row starts hidden for devices without per-port periods.
		setControlVisible(comboPort, lblPort, main.deviceInformation.hasPacketsPeriodPort());

		table = new Table(grpPacketPeriods, SWT.BORDER | SWT.FULL_SELECTION);
		table.setLinesVisible(true);
		GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd_table.heightHint = 330;
		table.setLayoutData(gd_table);
		table.setHeaderVisible(true);
		table.setTopIndex(0);

		TableColumn tblclmnPacketId = new TableColumn(table, SWT.NONE);
		tblclmnPacketId.setWidth(300);
		tblclmnPacketId.setText(main.messages.getString("packet_id"));

		TableColumn tblclmnPeriod = new TableColumn(table, SWT.NONE);
		tblclmnPeriod.setWidth(100);
		tblclmnPeriod.setText(main.messages.getString("period"));

		TableColumn tblclmnRate = new TableColumn(table, SWT.NONE);
		tblclmnRate.setWidth(100);
		tblclmnRate.setText(main.messages.getString("output_rate"));

		// Create blank cell, this will be filled up with packet names and ids by createPacketIDNameCCombo
		for(int i = 0; i < NUMBER_OF_ROWS; i++) {
			// The rows are fixed; cell editors are added later over the ID and period columns.
			new TableItem(table, SWT.NONE);
		}
		// Finds the clicked cell and opens an editor for it, starting from the first visible row.
		table.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Rectangle clientArea = table.getClientArea();
				Point pt = new Point(event.x, event.y);
				for(int rowIndex = table.getTopIndex(); rowIndex < NUMBER_OF_ROWS; rowIndex++) {
					boolean visible = false;
					TableItem item = table.getItem(rowIndex);
					// The last column is skipped, so the frequency column cannot be edited.
					for(int columnIndex = 0; columnIndex < table.getColumnCount() - 1; columnIndex++) {
						Rectangle rect = item.getBounds(columnIndex);
						// Create editors on click
						if(rect.contains(pt)) {
							if(columnIndex == ID_COLUMN) {
								createPacketIDNameCCombo(rowIndex);
							} else {
								createPeriodText(item);
							}
							return;
						}
						// A row with no cell inside the client area lies below the visible part,
						// so the search stops there.
						if(!visible && rect.intersects(clientArea)) {
							visible = true;
						}
					}
					if(!visible) {
						return;
					}
				}
			}
		});

		if(Main.debugging) {
			btnPermanentPacketPeriods = new Button(grpPacketPeriods, SWT.CHECK);
			btnPermanentPacketPeriods.setEnabled(false);
			btnPermanentPacketPeriods.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
			btnPermanentPacketPeriods.setText("Permanent");
			btnPermanentPacketPeriods.setSelection(true);
		}

		btnSavePacketPeriods = new Button(grpPacketPeriods, SWT.NONE);
		btnSavePacketPeriods.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Builds the periods packet from rows that have a combo with a readable id, a
					// non-empty frequency and a non-zero period.
					ArrayList<Integer> packetIDs = new ArrayList<>();
					ArrayList<Long> packetPeriods = new ArrayList<>();
					for(int rowIndex = 0; rowIndex < NUMBER_OF_ROWS; ++rowIndex) {
						TableItem rowItem = table.getItem(rowIndex);

						int packetID = -1;

						// Filter based on non default combobox selection
						CCombo combo = packetNameIdComboBoxes.get(rowIndex);
						// Rows never opened or filled have no combo and are skipped. Example: "20
						// System State" yields 20, while the blank item yields -1.
						if(combo != null) {
							packetID = getFirstNumberInString(combo.getText());
						}

						// Some period has been defined
						if(packetID != -1 && !rowItem.getText(FREQUENCY_COLUMN).equals("")) {
							// The frequency check above keeps rows whose period was never set from
							// reaching parseLong.
							long packetPeriod = Long.parseLong(rowItem.getText(PERIOD_COLUMN));
							// Zero periods are dropped from the packet.
							if(packetPeriod != 0) {
								if(packetPeriod < MINIMUM_PACKET_PERIOD || packetPeriod > MAXIMUM_PACKET_PERIOD) {
									throw (new NumberFormatException());
								}
								packetIDs.add(packetID);
								packetPeriods.add(packetPeriod);
								// The loop covers NUMBER_OF_ROWS rows, so this limit is not
								// reached inside it.
								if(packetIDs.size() > NUMBER_OF_ROWS) {
									break;
								}
							}
						}
					}
					// The first argument is true unless the debug checkbox exists and is
					// unchecked.
					ANPacket181 anPacket181 = new ANPacket181((btnPermanentPacketPeriods == null || btnPermanentPacketPeriods.getSelection()),
							true,
							packetIDs.stream().mapToInt(i -> i).toArray(),
							packetPeriods.stream().mapToLong(l -> l).toArray());
					if(main.deviceInformation.hasPacketsPeriodPort()) {
						anPacket181.portSpecified = true;
						// The port comes from portIDs at the combo's selected index.
						anPacket181.port = portIDs.get(comboPort.getSelectionIndex());
					}
					main.transmitData(ANPacketDecoder.packetEncode(anPacket181.toANPacket()));
					// An out-of-range period throws before this point, so nothing is sent and the
					// table keeps its values; otherwise the periods are read back after 1000 ms.
					setPacketPeriodsUpToDate(false, 1000);
				}
				catch(Exception anException) {
				}
				table.deselectAll();
			}
		});
		btnSavePacketPeriods.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
		btnSavePacketPeriods.setText(main.messages.getString("save"));

		packetTimerUpToDate = false;
		packetPeriodsUpToDate = false;
		portConfigurationUpToDate = false;
		// Polling loop: requests each stale setting, then schedules itself again after
		// ACK_TIMEOUT_MS, so it keeps running, sending nothing once all flags are true.
		timer = new Runnable() {
			public void run() {
				if(shell != null && main != null) {
					if(!packetTimerUpToDate) {
						ANPacket packet = new ANPacket(1, 1);
						// 0xB4 is 180, 0xBC is 188 and 0xB5 is 181, the ids of the replies that
						// set the matching flags.
						packet.data[0] = (byte) 0xB4;
						main.transmitData(ANPacketDecoder.packetEncode(packet));
					}
					if(!portConfigurationUpToDate) {
						ANPacket packet = new ANPacket(1, 1);
						packet.data[0] = (byte) 0xBC;
						main.transmitData(ANPacketDecoder.packetEncode(packet));
					}
					if(!packetPeriodsUpToDate) {
						if(main.deviceInformation.hasPacketsPeriodPort()) {
							// Sends the periods request only when the selection maps to a real
							// port; with the -1 placeholder nothing is sent.
							if(comboPort.getSelectionIndex() >= 0 && portIDs.size() > comboPort.getSelectionIndex() && portIDs.get(comboPort.getSelectionIndex()) != -1) {
								ANPacket packet = new ANPacket(2, 12);
								packet.data[0] = (byte) 0xb5;
								// Low byte of the selected port id, 0 to 3.
								packet.data[1] = (byte) (portIDs.get(comboPort.getSelectionIndex()) & 0xff);
								main.transmitData(ANPacketDecoder.packetEncode(packet));
							}
						}
						else {
							ANPacket packet = new ANPacket(1, 1);
							packet.data[0] = (byte) 0xB5;
							main.transmitData(ANPacketDecoder.packetEncode(packet));
						}
					}
				}
				// This reschedule runs even when shell is null.
				main.display.timerExec(ACK_TIMEOUT_MS, this);
			}
		};
		// Marks all settings stale, so the first requests go out 1 ms after the window is built.
		setUpToDate(false);
	}

	/**
	 * Returns the first number in a string
	 * @param packetIdName raw string containing the raw numerical packet id and packet name
	 * @return the first number in a string, and (-1) if no number is found
	 */
	private int getFirstNumberInString(String packetIdName) {
		// The digits must be bounded by the string's start or whitespace on the left and by its
		// end or whitespace on the right. So "20 System State" gives 20, "x20" gives -1, and "a 12
		// b 34" gives 12.
		Pattern p = Pattern.compile("(^|\\s)([0-9]+)($|\\s)");
		Matcher m = p.matcher(packetIdName);
		// Digit runs too large for an int make parseInt throw, giving -1.
		if(m.find()) {
			try {
				return Integer.parseInt(m.group(2));
			}
			catch (NumberFormatException | IllegalStateException | IndexOutOfBoundsException exception) {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the 'selected' packet if you have typed a packet id or the packet name
	 * @param packetIdName raw string containing the raw numerical packet id and packet name
	 * @return index of the matching packet in comboBoxPacketIds, and (-1) if nothing matches
	 */
	private int matchTextToComboBoxSelection(String packetIdName) {
		int posOfSelectedId = -1;

		// A number wins over a name, so "20 anything" is looked up by id alone.
		int packetId = getFirstNumberInString(packetIdName);
		if(packetId == -1) {
			// Try and match a packet name from typed input
			String packetIdNameFormatted = packetIdName.substring(0, 1).toUpperCase() + packetIdName.toLowerCase().substring(1);

			// Names are taken from the same LinkedHashMap as comboBoxPacketIds, so index i here is
			// index i there. The match ignores case; "system state" would match a stored "System
			// State".
			ArrayList<String> packetNames = new ArrayList<>(packetIdPacketName.values());

			for(int i = 0; i < packetNames.size(); i++) {
				if(packetNames.get(i).equalsIgnoreCase((packetIdNameFormatted))) {
					posOfSelectedId = i;
					break;
				}
			}
		}
		else {
			// -1 when the typed id is not offered.
			posOfSelectedId = comboBoxPacketIds.indexOf(packetId);
		}
		return posOfSelectedId;
	}

	/**
	 * Store the names and ids of the supported packets that can be given a period
	 */
	private void storePacketNamesAndIds() {
		// The list is rebuilt from scratch on each call; duplicate ids collapse into one map
		// entry.
		Integer[] validPacketsForTargetDevice = main.deviceInformation.getSupportedPackets();

		packetIdPacketName = new LinkedHashMap<>();

		for(int i = 0; i < validPacketsForTargetDevice.length; i++) {
			int packetId = validPacketsForTargetDevice[i];
			// Ids outside 20..90 are dropped.
			if(packetId >= MINIMUM_PERIOD_PACKET_ID && packetId <= MAXIMUM_PERIOD_PACKET_ID) {
				String nameOfPacket = ANPacket.getName(packetId);
				// Packets 74 and 79 are only listed when debugging, and anything that begins with 'Packet ID' is skipped
				if((packetId != 79 && packetId != 74 || (Main.debugging)) && !nameOfPacket.startsWith("Packet ID")) {
					packetIdPacketName.put(packetId, nameOfPacket);
				}
			}
		}
		// Key order of the map, which the combo item order and every index lookup depend on.
		comboBoxPacketIds = new ArrayList<>(packetIdPacketName.keySet());
	}

	/**
	 * Combo box listener that will analyse on focus scope
	 *
	 * @param combo a CCombo in the name table cell of the packet period table
	 */
	private void updateCCombo(CCombo combo) {
		// Only typed text is resolved; a picked item has a selection index and is left as it is.
		try {
			String selection = combo.getText();
			if(!selection.equals("")) {
				int pos = combo.getSelectionIndex();
				// The combo gives -1 when the text was typed rather than chosen from the list.
				if(pos == -1) {
					// Try and match user input with a CCombo selection
					int posOfSelectedId = matchTextToComboBoxSelection(selection);
					if(posOfSelectedId == -1) {
						// If posOfSelectedId is (-1), the selection has not been found
						// Check for numerical input, if not select null selection
						int packetIdTypedInComboBox = getFirstNumberInString(selection); // (-1) if no number is found
						// A recognised name selects its item. An unlisted number such as "95" is
						// kept as typed, so it can still be saved. Text with neither a name nor a
						// number falls back to the blank item.
						if(packetIdTypedInComboBox == -1) {
							combo.select(0);
						}
					}
					else {
						// pos + 1 because first element is blank selection
						combo.select(posOfSelectedId + 1);
					}
				}
			}
		} catch(Exception exception) {
			// On any failure select the blank selection
			combo.select(0);
		}
	}

	/**
	 * Creates the packet id / name editor in the first column of a row
	 *
	 * @param index - index of row
	 */
	private void createPacketIDNameCCombo(int index) {
		TableItem rowItem = table.getItem(index);

		// Built read-only, then made editable, so the user can pick an item or type an id or name.
		final CCombo combo = new CCombo(table, SWT.READ_ONLY | SWT.NO_BACKGROUND);
		// Allow text input
		combo.setEditable(true);
		combo.setEnabled(true);
		combo.setFocus();
		combo.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

		// The order of adding the packet name and id must keep consistent with 'comboBoxPacketIds'
		// Add blank entry, so we have option of adding Packet ID manually
		combo.add("");
		// Item i+1 shows id and name of comboBoxPacketIds.get(i); the text set in this loop is
		// replaced by select(0) below.
		for(int i = 0; i < packetIdPacketName.size(); i++) {
			String packetName = packetIdPacketName.get(comboBoxPacketIds.get(i));
			combo.add(comboBoxPacketIds.get(i) + " " + packetName);
			combo.setText(comboBoxPacketIds.get(i) + " " + packetName);
		}

		// Set an empty selection and blank typed Combo text to avoid confusion
		combo.select(0);

		// Typed text is resolved when focus leaves or Return is pressed.
		Listener comboListener = new Listener() {
			@Override public void handleEvent(Event event) {
				boolean updateTable = false;

				switch(event.type) {

					case SWT.FocusOut:
						updateTable = true;
						break;

					case SWT.Traverse:
						switch(event.detail) {
							case SWT.TRAVERSE_RETURN:
								updateTable = true;
								// fall through

							case SWT.TRAVERSE_ESCAPE:
								// Cancels the traversal so Return or Escape stays in the combo
								// instead of moving focus or acting on the shell.
								event.doit = false;
								break;
						}
						break;
				}
				if(updateTable) {
					updateCCombo(combo);
				}
			}
		};
		combo.addListener(SWT.FocusOut, comboListener);
		combo.addListener(SWT.Traverse, comboListener);

		// Replaces the row's slot, so the save button and clearTable use the newest combo for that
		// row.
		packetNameIdComboBoxes.set(index, combo);

		// The editor sizes the combo to the ID cell, at least 100 pixels wide.
		final TableEditor editor = new TableEditor(this.table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		// Set minimum width of editor to 100 pixels
		editor.minimumWidth = 100;
		// Set the editor for the particular row cell
		editor.setEditor(combo, rowItem, ID_COLUMN);
	}

	/**
	 * Period text listener class
	 *
	 * @param rowItem - row of package
	 */
	private void createPeriodText(TableItem rowItem) {
		// Temporary editor seeded with the row's period; focus loss and Return commit the text,
		// Escape drops it, and each disposes the editor.
		final Text text = new Text(this.table, SWT.NO_BACKGROUND);
		text.setText(rowItem.getText(PERIOD_COLUMN));
		text.setFocus();
		text.selectAll();
		Listener textListener = new Listener() {
			@Override public void handleEvent(Event event) {
				boolean updateTable = false;

				switch(event.type) {

					case SWT.FocusOut:
						// Committing updates the period text that the save button later parses.
						rowItem.setText(PERIOD_COLUMN, text.getText());
						updateTable = true;
						text.dispose();
						break;

					case SWT.Traverse:
						switch(event.detail) {
							case SWT.TRAVERSE_RETURN:
								rowItem.setText(PERIOD_COLUMN, text.getText());
								updateTable = true;
								// FALL THROUGH
							case SWT.TRAVERSE_ESCAPE:
								// Return reaches here after committing; Escape only disposes.
								text.dispose();
								event.doit = false;
								break;
						}
						break;
				}

				try {
					if(updateTable) {
						// An empty period leaves the frequency as it is.
						if(!rowItem.getText(PERIOD_COLUMN).equals("")) {
							long packetPeriod = Long.parseLong(rowItem.getText(PERIOD_COLUMN));
							// Zero is accepted and shows "0 Hz"; negative or over 4294967295 goes
							// to the red invalid state below.
							if(packetPeriod == 0) {
								rowItem.setText(FREQUENCY_COLUMN, "0 Hz");
							}
							// Check bounds (0-2^32-1)
							else if(packetPeriod < MINIMUM_PACKET_PERIOD || packetPeriod > MAXIMUM_PACKET_PERIOD) {
								throw (new NumberFormatException());
							}
							else {
								try {
									// A bad timer period does not make the row invalid; it only
									// makes the rate unknown. Example: period 50 with timer 1000
									// gives 20.0 Hz.
									int packetTimerPeriod = Integer.parseInt(textPacketTimerPeriod.getText());
									if(packetTimerPeriod < MINIMUM_PACKET_TIMER_PERIOD || packetTimerPeriod > MAXIMUM_PACKET_TIMER_PERIOD) {
										throw (new NumberFormatException());
									}
									rowItem.setText(FREQUENCY_COLUMN,
											Float.toString(1000000.0f / (packetTimerPeriod * packetPeriod)) + " Hz");
								}
								catch(Exception anException) {
									rowItem.setText(FREQUENCY_COLUMN, "? Hz");
								}
							}
							// Clears a red mark left by an earlier invalid entry.
							rowItem.setBackground(PERIOD_COLUMN, null);
						}
					}
				}
				catch(Exception anException) {
					// Non-numeric or out-of-range text; the row still has a non-empty frequency,
					// so the save button's parseLong or range check throws and nothing is sent.
					rowItem.setText(FREQUENCY_COLUMN, main.messages.getString("invalid_period"));
					rowItem.setBackground(PERIOD_COLUMN, main.display.getSystemColor(SWT.COLOR_RED));
				}

			}
		};
		text.addListener(SWT.FocusOut, textListener);
		text.addListener(SWT.Traverse, textListener);

		final TableEditor editor = new TableEditor(this.table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		// Set minimum width of editor to 100 pixels
		editor.minimumWidth = 100;
		// Set the editor for the particular row cell
		editor.setEditor(text, rowItem, PERIOD_COLUMN);
	}

	/**
	 * Empties every row and disposes its combo, nulling the slot so the save button skips the row
	 * until a new combo is made.
	 */
	private void clearTable() {
		if(this.table != null) {
			for(int rowIndex = 0; rowIndex < this.table.getItemCount(); ++rowIndex) {
				TableItem rowItem = this.table.getItem(rowIndex);
				rowItem.setText(ID_COLUMN, "");
				rowItem.setText(PERIOD_COLUMN, "");
				rowItem.setText(FREQUENCY_COLUMN, "");
				rowItem.setBackground(PERIOD_COLUMN, null);

				// Dispose CCombos that are present in a particular cell
				CCombo combo = packetNameIdComboBoxes.get(rowIndex);
				if(combo != null && !combo.isDisposed()) {
					combo.dispose();
					packetNameIdComboBoxes.set(rowIndex, null);
				}
			}
		}
	}

	/**
	 * Resets the port combo to its placeholder until a 188 reply arrives, and shows or hides it
	 * for the current device.
	 */
	private void updateVisibility() {
		// Show the placeholder until the port configuration arrives
		this.comboPort.removeAll();
		this.portIDs.clear();
		this.comboPort.add("Requesting data ports configuration...");
		this.comboPort.select(0);
		this.comboPort.setEnabled(false);

		setControlVisible(this.comboPort, this.lblPort, main.deviceInformation.hasPacketsPeriodPort());
		// Clears periods that may belong to another device or port before the layout is refreshed.
		clearTable();

		// Repack windows dimensions (Otherwise, size will remain same as before)
		repack();
	}

	/**
	 * Marks every setting stale so the timer requests them all again.
	 */
	@Override public void clear() {
		if(shell != null) {
			this.main.display.asyncExec(() -> {
				if(shell != null) {
					setUpToDate(false);
				}
			});
		}
	}

	/**
	 * The packet name list is refreshed on every call, even when the window is closed.
	 */
	@Override public void redraw(int packetId) {
		// Update packetIdPacketName and comboBoxPacketIds
		storePacketNamesAndIds();

		// Only packetId 3 resets the port list and table and restarts polling.
		if(shell != null && packetId == 3) {
			this.main.display.asyncExec(() -> {
				if(shell != null) {
					updateVisibility();
					setUpToDate(false);
				}
			});
		}
	}
}
