/*
 * Opens a window, one per port, for viewing and changing how often packets are output on that
 * port, either as an ANPP period table or as a list of NMEA rate selectors. open builds the window
 * once through createContents, which also starts a timer runnable that re-sends the port-function
 * and period requests every second until both replies have arrived. Replies reach update from
 * outside the UI thread and are handled on it: a port-functions reply chooses which group is
 * shown, and a periods reply fills the table or the combos. Edits go out through anppPacketSender
 * or nmeaPacketSender, and each marks the periods stale so the timer asks for them again.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket181;
import com.nordania.anPackets.ANPacket195;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.NMEAPackets;
import com.nordania.anPackets.TypeConversion;

import java.util.Map.Entry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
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
 * Extends SelectionAdapter so an instance can be attached directly as a selection listener, and
 * selecting the control opens the window for this port.
 */
public class PortPacketRates extends SelectionAdapter {

	
    private static final int MINIMUM_PACKET_TIMER_PERIOD = 1000;
    private static final int MAXIMUM_PACKET_TIMER_PERIOD = 65535;
    /**
     * Bounds on the period column and on each sent period: zero up to 4294967295, the largest
     * unsigned 32-bit value, which matches the four-byte field the senders write.
     */
    private static final long MINIMUM_PACKET_PERIOD = 0;
    private static final long MAXIMUM_PACKET_PERIOD = 4294967295L;
    /**
     * Packet IDs accepted in the table and by anppPacketSender run from 0 to 179 inclusive;
     * anything outside turns the ID cell red or aborts the send.
     */
    private static final int MINIMUM_PERIOD_PACKET_ID = 0;
    private static final int MAXIMUM_PERIOD_PACKET_ID = 179;
	
	public void widgetSelected(SelectionEvent e) {
	    open();
	}
	
    /**
     * Null whenever no window exists; the dispose listener resets it, so open rebuilds everything
     * on the next call and update ignores replies in the meantime.
     */
    private Shell shell = null;
    private Main main;
    private int port;

	/**
	 * Multiplied by a packet's period to form the rate denominator, e.g. 1000 × 200 gives 1000000
	 * / 200000 = 5.0 Hz.
	 */
	private int packetTimerPeriod = 1000;
    private Text anppPeriodText;
    private Table anppTable;
    private Button anppBtnSavePacketPeriods;
    private Combo anppPacketCombo;
    /**
     * One combo per NMEAPackets entry; a combo's array position, not the map key, is the packet ID
     * written by nmeaPacketSender and matched by update.
     */
    private Combo[] nmeaPacketCombos;
    private Button nmeaBtnSavePacketPeriods;
    /**
     * Built in createContents; it re-arms itself through timerExec while either flag below is
     * false, and timerExec(-1, timer) cancels it.
     */
    private Runnable timer;
    /**
     * Both flags must be true before the timer stops polling; each setter cancels it only when the
     * pair is true.
     */
    private Boolean packetPeriodsUpToDate = false;
    private Boolean packetFunctionsUpToDate = false;
    /**
     * Set from the port-functions reply: anpp for function 12, nmea for function 7, both false
     * otherwise, which shows the grpNONE message instead.
     */
    private Boolean anpp = false;
    private Boolean nmea = false;
    private Group grpANPP;
    private GridData gd_gl_grpANPP;
    private Group grpNMEA;
    private GridData gd_gl_grpNMEA;
    private Group grpNONE;
    private GridData gd_gl_grpNONE;
    
	public PortPacketRates(Main main, int port) {
	    this.main = main;
	    this.port = port;
	}
	
	/**
	 * A second call only re-opens the existing shell, so widgets and table edits survive; the full
	 * build runs only after a dispose has nulled shell.
	 */
	public void open() {
	    if (shell == null) {
	        createContents();
	        shell.pack();
	        shell.open();
	        shell.layout();
	    }
	    else {
	        shell.open();
	    }
	}
	
    /**
     * The first check skips posting work when there is no window; the second, inside the runnable,
     * is still needed because the window can be disposed between posting and running.
     */
    public void update(final ANPacket anPacket) {
    	if (shell == null)
    		return;
        main.display.asyncExec(new Runnable() {
            public void run() {
            	if (shell == null) {
            		return;
            	}
				switch (anPacket.id) {
				// Entries start at data[2] and take five bytes each: one ID byte then a four-byte
				// unsigned period. Replies naming a different port are dropped.
				case 181: // Packet Periods Response
					ANPacket181 packet = new ANPacket181(anPacket);
					if (packet.portSpecified && packet.port != port)
					    return;
					if (anpp) {
					    // The combo is refilled with every known packet, then each ID found in the
					    // reply is removed below, so Add Packet only offers packets not already
					    // configured.
					    while (anppPacketCombo.getItemCount() != 0) {
					        anppPacketCombo.remove(0);
					    }
					    for (Entry<Integer, String> entry : ANPacket.packetDescriptorsMap.entrySet()) {
					    	String str = "ANPP " + entry.getKey() + ": " + entry.getValue();
					        anppPacketCombo.add(str);
					        anppPacketCombo.setData(str, entry.getKey());
					    }
					    // All rows are blanked and their red error backgrounds reset to the rate
					    // column's colour before the reply is written, so rows from a previous
					    // reply do not linger.
					    for (int i = 0; i < anppTable.getItemCount(); i++) {
					        TableItem row = anppTable.getItem(i);
					        row.setText(0, "");
					        row.setText(1, "");
					        row.setText(2, "");
					        row.setText(3, "");
					        row.setBackground(0, row.getBackground(2));
					        row.setBackground(1, row.getBackground(2));
					    }
					        
					    // j counts table rows while i steps through the five-byte entries, e.g.
					    // the second entry's ID is data[7] and its period is data[8..11].
					    for (int i = 2, j = 0; i < anPacket.length; i += 5, j++) {
					        TableItem row = anppTable.getItem(j);
					        int packetId = (int) (anPacket.data[i] & 0xFF);
					        row.setText(0, Integer.toString(packetId));
					        
					        long packetPeriod = TypeConversion.bytesToUInt32(anPacket.data, i + 1);
					        row.setText(1, Long.toString(packetPeriod));
					        // The rate uses the same formula as the editor, e.g. period 200 with
					        // packetTimerPeriod 1000 shows 5.0 Hz.
					        row.setText(2, Float.toString(1000000f / (packetTimerPeriod * packetPeriod)) + " Hz");
	
	                    	// An ID missing from packetDescriptorsMap ends up showing "??" as its
	                    	// description, and the combo keeps that ID's entry.
	                    	try {
	                    		row.setText(3, ANPacket.packetDescriptorsMap.get(packetId));
	    					    for (int k = 0; k < anppPacketCombo.getItemCount(); k++)
	    					    {
	    					    	int packet_id = (int) anppPacketCombo.getData(anppPacketCombo.getItem(k));
	    					    	if (packet_id == packetId)
	    					    	{
	    					    		anppPacketCombo.remove(k);
	    					    		break;
	    					    	}
	    					    }
                    	}
                    	catch(Exception e){
                    		row.setText(3, "??");
                    	}

					    }
					    // Selects the first remaining entry so the Add Packet button always has a
					    // current selection.
					    anppPacketCombo.select(0);
					}
					if (nmea) {
				    	// Every combo is first reset to index 0, so NMEA packets absent from the
				    	// reply show the first rate entry.
				    	for (Combo combo : nmeaPacketCombos)
				    	{
				    		combo.select(0);
				    	}
					    for (int i = 2, j = 0; i < anPacket.length; i += 5, j++) {
					        int packetId = (int) (anPacket.data[i] & 0xFF);
					        long packetPeriod = TypeConversion.bytesToUInt32(anPacket.data, i + 1);
					        // The reply's ID is used directly as a combo index; IDs beyond the
					        // combo count are ignored.
					        if (packetId < nmeaPacketCombos.length)
					        {
					        	try {
						        	// The period value is mapped back to its rate text and the
						        	// combo item with the same text is selected; a period with no
						        	// text leaves the earlier reset in place.
						        	String str = ANPacket195.rateDescriptorsMap.get((int)packetPeriod);
				        		
								    for (int k = 0; k < nmeaPacketCombos[packetId].getItemCount(); k++)
								    {
								    	if (nmeaPacketCombos[packetId].getItem(k).equals(str) == true)
								    	{
								    		nmeaPacketCombos[packetId].select(k);
								    		break;
								    	}
								    }
					        	}
					        	catch(Exception e)
					        	{
					        		
					        	}
						    }
					    }
					}
					// Marks periods current, which enables the controls and, if the function is
					// also known, stops the polling timer.
					setPacketPeriodsUpToDate(true);
				    break;
				case 188: // port functions
					// The reply carries two bytes per port and the function is read at 1 + 2 ×
					// port, e.g. port 1 reads data[3].
					switch (anPacket.data[1 + 2 * port]) {
				    case 7: //NMEA
						anpp = false;
						nmea = true;
						break;
				    case 12: // ANPP
						anpp = true;
						nmea = false;
						break;
				    default: // none/other
						anpp = false;
						nmea = false;
						break;
					}
					// Hidden groups are also excluded from the grid layout so that pack shrinks
					// the shell to the one visible group.
					grpNMEA.setVisible(nmea);
					grpANPP.setVisible(anpp);
					grpNONE.setVisible(!anpp && !nmea);
					gd_gl_grpNMEA.exclude = !nmea;
					gd_gl_grpANPP.exclude = !anpp;
					gd_gl_grpNONE.exclude = anpp || nmea;
				    shell.pack();
				    setPacketFunctionsUpToDate(true);
				    break;
				default:
				    break;
				}
            }
        });
    }

    /**
     * Called when the Packet Period state is changed
     *
     * @param upToDate - true if the packet period information is up-to-date
     */
    public void setPacketPeriodsUpToDate(Boolean upToDate) {
        try {
            packetPeriodsUpToDate = upToDate;
            anppTable.setEnabled(upToDate);
            anppBtnSavePacketPeriods.setEnabled(upToDate);
    		nmeaBtnSavePacketPeriods.setEnabled(upToDate);
        	for (Combo combo : nmeaPacketCombos)
        	{
        		combo.setEnabled(upToDate);
        	}
            if (packetPeriodsUpToDate && packetFunctionsUpToDate) {
                main.display.timerExec(-1, timer);
            }
            else {
                timer.run();
            }
        }
        catch(Exception e){
        	
        }
    }

    /**
     * Called when the Packet Function state is changed
     *
     * @param upToDate - true if the packet function information is up-to-date
     */
    public void setPacketFunctionsUpToDate(Boolean upToDate) {
        try {
            packetFunctionsUpToDate = upToDate;
            anppTable.setEnabled(upToDate);
            anppBtnSavePacketPeriods.setEnabled(upToDate);
            nmeaBtnSavePacketPeriods.setEnabled(upToDate);
            if (packetPeriodsUpToDate && packetFunctionsUpToDate) {
                main.display.timerExec(-1, timer);
            }
            else {
                timer.run();
            }
        }
        catch(Exception e){
        	
        }
    }

	/**
	 * Builds all three groups up front and toggles their visibility later; it also starts polling
	 * and leaves the periods flagged stale so the table and buttons stay disabled until a reply
	 * arrives.
	 */
	protected void createContents() {
	    shell = new Shell(main.shell, SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.RESIZE | SWT.MAX);
	    shell.setText(main.messages.getString("packet_rates") + " - Port " + (port + 1));
	    final Image icon = new Image(main.display, Main.class.getResourceAsStream("/com/nordania/images/an_icon.png"));
	    shell.setImage(icon);
	    GridLayout gl_shell = new GridLayout(1, false);
	    gl_shell.verticalSpacing = 10;
	    gl_shell.marginTop = 10;
	    gl_shell.marginRight = 10;
	    gl_shell.marginLeft = 10;
	    gl_shell.marginBottom = 10;
	    shell.setLayout(gl_shell);
	    // Cancels polling, frees the icon and nulls shell so later update calls return early and
	    // open builds a fresh window.
	    shell.addDisposeListener( new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
	            main.display.timerExec(-1, timer);
	            shell.dispose();
	            icon.dispose();
	            shell = null;
			}
		});

	    grpANPP = new Group(shell, 0);
	    GridLayout gl_grpANPP = new GridLayout(5, false);
	    gl_grpANPP.marginHeight = 10;
	    gl_grpANPP.marginWidth = 10;
	    gl_grpANPP.horizontalSpacing = 10;
	    grpANPP.setLayout(gl_grpANPP);
	    gd_gl_grpANPP = new GridData(SWT.LEFT, 0, false, true, 1, 1);
	    grpANPP.setLayoutData(gd_gl_grpANPP);
	    grpANPP.setText("ANPP Packets - Port " + (port + 1));

	    grpNMEA = new Group(shell, 0);
	    GridLayout gl_grpNMEA = new GridLayout(2, false);
	    gl_grpNMEA.marginHeight = 10;
	    gl_grpNMEA.marginWidth = 10;
	    gl_grpNMEA.horizontalSpacing = 10;
	    grpNMEA.setLayout(gl_grpNMEA);
	    gd_gl_grpNMEA = new GridData(SWT.LEFT, 0, false, true, 1, 1);
	    grpNMEA.setLayoutData(gd_gl_grpNMEA);
	    grpNMEA.setText("NMEA Packets - Port " + (port + 1));

	    grpNONE = new Group(shell, 0);
	    GridLayout gl_grpNONE = new GridLayout(2, false);
	    gl_grpNONE.marginHeight = 10;
	    gl_grpNONE.marginWidth = 10;
	    gl_grpNONE.horizontalSpacing = 10;
	    grpNONE.setLayout(gl_grpNONE);
	    gd_gl_grpNONE = new GridData(SWT.LEFT, 0, false, true, 1, 1);
	    grpNONE.setLayoutData(gd_gl_grpNONE);
	    grpNONE.setText("No configurable outputs are available for the selected output function.");

	    
	    
	    Label label = new Label(grpANPP, 0);
	    label.setAlignment(SWT.LEFT);
	    label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	    label.setText("Packet:");
	    anppPacketCombo = new Combo(grpANPP, SWT.READ_ONLY);
	    // Each item's text is also the key for its packet ID via setData, which is how Add Packet
	    // and update map a combo item back to an ID.
	    for (Entry<Integer, String> entry : ANPacket.packetDescriptorsMap.entrySet()) {
	    	String str = "ANPP " + entry.getKey() + ": " + entry.getValue();
	        anppPacketCombo.add(str);
	        anppPacketCombo.setData(str, entry.getKey());
	    }
	    anppPacketCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	    anppPacketCombo.select(0);
	    label = new Label(grpANPP, 0);
	    label.setAlignment(SWT.LEFT);
	    label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	    label.setText("Period (ms):");
	    anppPeriodText = new Text(grpANPP, SWT.BORDER);
	    GridData gd_anppPeriodText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
	    gd_anppPeriodText.widthHint = 80;
	    anppPeriodText.setLayoutData(gd_anppPeriodText);
	    // Default period shown for new packets; with packetTimerPeriod 1000 this gives 5.0 Hz.
	    anppPeriodText.setText("200");
	    Button buttonAdd = new Button(grpANPP, 0);
	    buttonAdd.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
	    buttonAdd.setText("Add Packet");
	    buttonAdd.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	            try {
	                // Reads the selected packet's ID back through the string-keyed data stored
	                // with the combo item text.
	                int packetID = (int) anppPacketCombo.getData(anppPacketCombo.getItem(anppPacketCombo.getSelectionIndex()));
	                boolean idInTable = false;
	                for (int i = 0; i < anppTable.getItemCount(); i++)
	                    if (anppTable.getItem(i).getText(0).equals(packetID + ""))
	                        idInTable = true;
	                for (int i = 0; i < anppTable.getItemCount(); i++) {
	                    TableItem row = anppTable.getItem(i);
	                    // Writes into the first empty row, or overwrites the row already holding
	                    // this ID so an ID never takes two rows; with no empty row and no match
	                    // nothing is written.
	                    if ((!idInTable && row.getText(0).equals("")) || row.getText(0).equals(packetID + "")) {
	                        try {
	                            long packetPeriod = Long.parseLong(anppPeriodText.getText());
	                            row.setText(0, packetID + "");
	                            row.setText(1, packetPeriod + "");
	                            // A zero period is stored without updating the rate cell, and
	                            // anppPacketSender later skips that row when sending.
	                            if (packetPeriod > 0)
									row.setText(2, Float.toString((float)1000000 / (packetTimerPeriod * packetPeriod)) + " Hz");
	                            row.setText(3, ANPacket.packetDescriptorsMap.get(packetID));
	                        }
	                        catch(Exception ex) {
	                            row.setText(3, "");
	                        }
	                        break;
	                    }
	                }
	                // The whole table is sent right after adding, so Add Packet applies
	                // immediately without pressing Save.
	                anppPacketSender();
	            }
	            catch(Exception e1) {
	                
	            }
	        }
	    });
	
	    Group grpPacketPeriods = new Group(grpANPP, 0);
	    grpPacketPeriods.setLayout(new GridLayout(1, false));
	    grpPacketPeriods.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
	    grpPacketPeriods.setText(main.messages.getString("packet_periods"));
	    anppTable = new Table(grpPacketPeriods, SWT.BORDER | SWT.FULL_SELECTION);
	    anppTable.setLinesVisible(true);
	    GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
	    gd_table.heightHint = 200;
	    anppTable.setLayoutData(gd_table);
	    anppTable.setHeaderVisible(true);
	    // The width is split into sixths: ID and period get one each, rate gets the remainder of
	    // two, description three. E.g. width 605 gives 100, 100, 105 and 300.
	    anppTable.addControlListener(new ControlAdapter() {
	        public void controlResized(ControlEvent event) {
	            int totalWidth = anppTable.getClientArea().width;
	            int w = totalWidth / 6;
	            anppTable.getColumn(0).setWidth(w);
	            anppTable.getColumn(1).setWidth(w);
	            anppTable.getColumn(2).setWidth(totalWidth - 5 * w);
	            anppTable.getColumn(3).setWidth(3 * w);
	        }
	    });
	    TableColumn tblclmnPacketId = new TableColumn(anppTable, 0);
	    tblclmnPacketId.setWidth(100);
	    tblclmnPacketId.setText(main.messages.getString("packet_id"));
	    TableColumn tblclmnPeriod = new TableColumn(anppTable, 0);
	    tblclmnPeriod.setWidth(100);
	    tblclmnPeriod.setText(main.messages.getString("period"));
	    TableColumn tblclmnRate = new TableColumn(anppTable, 0);
	    tblclmnRate.setWidth(100);
	    tblclmnRate.setText(main.messages.getString("output_rate"));
	    TableColumn tblclmnDescription = new TableColumn(anppTable, 0);
	    tblclmnDescription.setWidth(300);
	    tblclmnDescription.setText("Description");
	    // Fixed 50 rows; at five bytes per entry from offset 2 this is exactly what fits before
	    // the senders' 252-byte cut-off.
	    for (int i = 0; i < 50; i++)
	        new TableItem(anppTable, SWT.NONE);
	
	    final TableEditor editor = new TableEditor(anppTable);
	    editor.horizontalAlignment = SWT.LEFT;
	    editor.grabHorizontal = true;
	    editor.minimumWidth = 100;
	    anppTable.addListener(SWT.MouseDown, new Listener() {
	        public void handleEvent(Event event) {
	            Rectangle clientArea = anppTable.getClientArea();
	            Point pt = new Point(event.x, event.y);
	            // Scans rows from the first visible one for the cell under the click, then opens a
	            // Text editor over that cell.
	            int index = anppTable.getTopIndex();
	            while (index < anppTable.getItemCount()) {
	                boolean visible = false;
	                final TableItem item = anppTable.getItem(index);
	                // the last (description) column is not editable
	                for (int i = 0; i < anppTable.getColumnCount() - 1; i++) {
	                    Rectangle rect = item.getBounds(i);
	                    if (rect.contains(pt)) {
	                        final int column = i;
	                        // The Text is created per click and disposed on commit or cancel, so
	                        // only one editor is expected at a time.
	                        final Text text = new Text(anppTable, SWT.NONE);
	                        Listener textListener = new Listener() {
	                            public void handleEvent(final Event e) {
	                                boolean updateTable = false;
	                                switch (e.type) {
	                                // Losing focus commits the edited value just like Return does.
	                                case SWT.FocusOut:
	                                    item.setText(column, text.getText());
	                                    updateTable = true;
	                                    text.dispose();
	                                    break;
	                                case SWT.Traverse:
	                                    switch (e.detail) {
	                                    
										// Return commits, then falls through to share Escape's
										// dispose; Escape alone discards the edit, and doit =
										// false stops the key from traversing further.
										case SWT.TRAVERSE_RETURN:
	                                        item.setText(column, text.getText());
	                                        updateTable = true;
	                                        //Intentional Fallthrough
	                                        
										case SWT.TRAVERSE_ESCAPE:
	                                        text.dispose();
	                                        e.doit = false;
	                                        break;
	                                        
	                                    default:
	                                        break;
	                                    }
	                                    break;
	                                default:
	                                    break;
	                                }
	                                if (updateTable == true) {
	                                    // An empty ID is accepted and clears the red marking; a
	                                    // non-numeric or out-of-range ID turns the cell red, and
	                                    // anppPacketSender rejects such a row.
	                                    if (column == 0) { // cell 0
	                                        try {
	                                            if (!item.getText(0).equals("")) {
	                                                int packetID = Integer.parseInt(item.getText(0));
	                                                if (packetID < MINIMUM_PERIOD_PACKET_ID || packetID > MAXIMUM_PERIOD_PACKET_ID)
	                                                    throw new NumberFormatException();
	                                                item.setBackground(0, item.getBackground(2));
	                                            }
	                                            else {
	                                                item.setBackground(0, item.getBackground(2));
	                                            }
	                                        }
	                                        catch (Exception exc) {
	                                            item.setBackground(0, main.display.getSystemColor(SWT.COLOR_RED));
	                                        }
	                                    }
	                                    else if (column == 1) { // cell 1
	                                        try {
	                                            // The period is checked only when the cell is
	                                            // non-empty, and the rate cell is recomputed from
	                                            // it.
	                                            if (!item.getText(1).equals("")) {
	                                                long packetPeriod = Long.parseLong(item.getText(1));
													// Avoid divide by zero
	                                                if (packetPeriod == 0)
	                                                	item.setText(2, "0 Hz");
													else {
	                                                    // The range check runs only for non-zero periods,
	                                                    // e.g. 5000000000 exceeds the upper bound and marks
	                                                    // the cell red.
	                                                    if (packetPeriod < MINIMUM_PACKET_PERIOD || packetPeriod > MAXIMUM_PACKET_PERIOD)
	                                                        throw new NumberFormatException();
	                                                    try {
	                                                        item.setText(2, Float.toString(1000000 / (float)(packetTimerPeriod * packetPeriod)) + " Hz");
	                                                    }
	                                                    catch (Exception exc){
	                                                        item.setText(2, "? Hz");
	                                                    }
	                                                }
	                                                item.setBackground(1, item.getBackground(2));
	                                                // The description is refreshed from the ID in the
	                                                // same row; an unknown or unparsable ID empties it.
	                                                try {
	                                                    int packetID = Integer.parseInt(item.getText(0));
	                                                    String b = ANPacket.packetDescriptorsMap.get(packetID);
	                                                    item.setText(3, b);
	                                                }
	                                                catch (Exception excep) {
	                                                    item.setText(3, "");
	                                                }
	                                            }
	                                        }
	                                        catch (Exception exc) {
												// Parse errors, including range failures, replace
												// the rate text and colour the period cell red.
												item.setText(2, main.messages.getString("invalid_period"));
	                                            item.setBackground(1, main.display.getSystemColor(SWT.COLOR_RED));
	                                        }
	                                    }
	                                }
	                            }
	                        };
	                        text.addListener(SWT.FocusOut, textListener);
	                        text.addListener(SWT.Traverse, textListener);
	                        editor.setEditor(text, item, i);
	                        text.setText(item.getText(i));
	                        text.selectAll();
	                        text.setFocus();
	                        return;
	                    }
	                    // Once a row has no cell inside the client area the scan stops, since no
	                    // later row can hold the click.
	                    if (!visible && rect.intersects(clientArea)) {
	                        visible = true;
	                    }
	                }
	                if (!visible)
						return;
	                index++;
	            }
	        }
	    });

	    anppBtnSavePacketPeriods = new Button(grpPacketPeriods, 0);
	    anppBtnSavePacketPeriods.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	            anppPacketSender();
	        }
	    });
	    anppBtnSavePacketPeriods.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
	    anppBtnSavePacketPeriods.setText(main.messages.getString("save"));
	
	    // The combos are sized from the NMEAPackets map, and each combo's position follows the
	    // map's iteration order.
	    nmeaPacketCombos = new Combo[NMEAPackets.packetDescriptorsMap.size()];
		for (int nmeaIndex = 0; nmeaIndex < nmeaPacketCombos.length; nmeaIndex++)
	    {
        	Entry<Integer, String> entry = (Entry<Integer, String>) NMEAPackets.packetDescriptorsMap.entrySet().toArray()[nmeaIndex];
			Label nmealabel = new Label(grpNMEA, 0);
		    nmealabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		    nmealabel.setText(entry.getValue());
			Combo combo = new Combo(grpNMEA, SWT.READ_ONLY);
			nmeaPacketCombos[nmeaIndex] = combo;
		    combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		    // setData stores the rate keys on the combo itself, keyed by text, so they remain
		    // after setItems replaces the visible list; nmeaPacketSender looks up the period by
		    // the selected item's text.
		    for (Entry<Integer, String> rateEntry : ANPacket195.rateDescriptorsMap.entrySet()) {
	    		String str = rateEntry.getValue();
		        combo.add(str);
		        combo.setData(str, rateEntry.getKey());
		    }
			combo.setItems(ANPacket195.outputRateStrings);
		    combo.select(0);
		    // Starts disabled; setPacketPeriodsUpToDate enables the combos when a periods reply
		    // arrives.
		    combo.setEnabled(false);
	    }
	    nmeaBtnSavePacketPeriods = new Button(grpNMEA, 0);
	    nmeaBtnSavePacketPeriods.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	            nmeaPacketSender();
	        }
	    });
	    nmeaBtnSavePacketPeriods.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
	    nmeaBtnSavePacketPeriods.setText(main.messages.getString("save"));

	    // Each run sends only the requests whose answer is still missing, then re-schedules itself
	    // 1000 ms later while either is outstanding.
	    timer = new Runnable() {
	        public void run() {
	            if (!packetFunctionsUpToDate) {
	                ANPacket packet = new ANPacket(0x01, 0x01);
	                // Request for the port-functions reply; 0xBC equals 188, the id update handles
	                // as port functions.
	                packet.data[0] = (byte) 0xbc;
	                main.transmitData(ANPacketDecoder.packetEncode(packet));
	            }
	            if (!packetPeriodsUpToDate) {
	                ANPacket packet = new ANPacket(0x02, 0x0C);
	                // Request for the periods reply; 0xB5 equals 181, the id update handles, with
	                // this port in the next byte so the answer can be filtered by port.
	                packet.data[0] = (byte) 0xb5;
	                packet.data[1] = (byte) port;
	                main.transmitData(ANPacketDecoder.packetEncode(packet));
	            }
	            if (!packetPeriodsUpToDate || !packetFunctionsUpToDate) {
	                main.display.timerExec(1000, timer);
	            }
	        };
	    };
	    timer.run();
	    
	    // The first layout shows grpNONE because both anpp and nmea start false until the
	    // port-functions reply arrives.
	    packetPeriodsUpToDate = false;
	    setPacketPeriodsUpToDate(false);
		grpNMEA.setVisible(nmea);
		grpANPP.setVisible(anpp);
		grpNONE.setVisible(!nmea && !anpp);
		gd_gl_grpNMEA.exclude = !nmea;
		gd_gl_grpANPP.exclude = !anpp;
		gd_gl_grpNONE.exclude = nmea || anpp;
	    shell.pack();
	}

	/**
	 * Sends only combos not on index 0, each as a one-byte ID taken from its position plus a
	 * four-byte period read back through the text-keyed combo data.
	 */
	void nmeaPacketSender() {
        
		try {
        ANPacket packet = new ANPacket(0xff, 0xB5);
        // Holds the port-derived value, e.g. port 0 gives 0x11 and port 1 gives 0x13, followed by
        // the constant 1 in the next byte.
        packet.data[0] = (byte) (1 + (port << 1) + 0x10);
        packet.data[1] = 1;
        int packetIndex = 2;
        for (int nmeaIndex = 0; nmeaIndex < nmeaPacketCombos.length; nmeaIndex++)
        {
        	Combo combo = nmeaPacketCombos[nmeaIndex];
        	int nmeaRateIndex = combo.getSelectionIndex();
        	if (nmeaRateIndex != 0)
        	{
        		int packetID = nmeaIndex;
        		String packetName = combo.getItem(nmeaRateIndex);
        		long packetPeriod = (int) combo.getData(packetName);
	            packet.data[packetIndex++] = (byte) packetID;
	            TypeConversion.int32ToBytes(packet.data, packetIndex, (int)packetPeriod);
	            packetIndex += 4;
	            // Stops once 50 entries (2 + 5 × 50 = 252 bytes) have been written.
	            if (packetIndex == 252)
	                break; // if the number of packets is excessive, only use what will fit in the packet.
        	}
        }
        // The length is trimmed to the bytes actually written, so with nothing selected it is just
        // the two header bytes.
        packet.length = packetIndex;
        main.transmitData(ANPacketDecoder.packetEncode(packet));
        // Marks periods stale so the timer requests them again and the window shows what the
        // device reports.
        setPacketPeriodsUpToDate(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Builds the same layout as nmeaPacketSender from the table rows; rows with an empty ID are
     * skipped, and any unparsable or out-of-range row aborts the whole send without transmitting.
     */
    void anppPacketSender() {
        
		try {
        ANPacket packet = new ANPacket(0xff, 0xB5);
        packet.data[0] = (byte) (1 + (port << 1) + 0x10);
        packet.data[1] = 1;
        int packetIndex = 2;
        for (int i = 0; i < anppTable.getItemCount(); i++) {
            TableItem row = anppTable.getItem(i);
            if (!row.getText(0).equals("")) {
                int packetID = Integer.parseInt(row.getText(0));
                long packetPeriod = Long.parseLong(row.getText(1));
                if (packetPeriod != 0) // zero periods are skipped
                {
	                if (packetID < MINIMUM_PERIOD_PACKET_ID || packetID > MAXIMUM_PERIOD_PACKET_ID
	                    || packetPeriod < MINIMUM_PACKET_PERIOD || packetPeriod > MAXIMUM_PACKET_PERIOD)
	                    throw new NumberFormatException();
	                packet.data[packetIndex++] = (byte) packetID;
	                // The cast to int keeps the low 32 bits, so periods up to 4294967295 are
	                // written with the same bit pattern in the four-byte field.
	                TypeConversion.int32ToBytes(packet.data, packetIndex, (int)packetPeriod);
	                packetIndex += 4;
	                if (packetIndex == 252)
	                    break; // if the number of packets is excessive, only use what will fit in the packet.
                }
            }
        }
        packet.length = packetIndex;
        main.transmitData(ANPacketDecoder.packetEncode(packet));
        // Disables the controls and restarts polling until the periods reply confirms the new
        // settings.
        setPacketPeriodsUpToDate(false);
		} catch (Exception e) {
		}
    }

}
