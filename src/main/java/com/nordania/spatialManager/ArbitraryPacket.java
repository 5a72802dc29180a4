/*
 * Provides a pop-up SWT window, opened from any widget it is registered on as a selection
 * listener, for entering packet data and sending a packet through the owning Main object. The
 * window is built lazily on first open and rebuilt after it is closed. It holds a packet-type
 * combo, filled from the packet descriptor map, and a 50-row, two-column table whose cells can be
 * edited in place. Pressing Send encodes a position packet with fixed values, prints it as hex and
 * hands the bytes to Main for transmission.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket45;
import com.nordania.anPackets.ANPacketDecoder;

import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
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

public class ArbitraryPacket extends SelectionAdapter {

	private static final int MINIMUM_PACKET_TIMER_PERIOD = 1000;
	private static final int MAXIMUM_PACKET_TIMER_PERIOD = 65535;

	private static final long MINIMUM_PACKET_PERIOD = 0;
	/**
	 * 4294967295 is the largest unsigned 32-bit value and 65535 the largest unsigned 16-bit value.
	 */
	private static final long MAXIMUM_PACKET_PERIOD = 4294967295L;

	private static final int MINIMUM_PERIOD_PACKET_ID = 20;
	private static final int MAXIMUM_PERIOD_PACKET_ID = 179;

	@Override
	public void widgetSelected(SelectionEvent e) {
		open();
	}

	/**
	 * Null until the first open and again after the window is disposed; open() uses it to decide
	 * whether to build the window.
	 */
	private Shell shell = null;
	private Main main;
	private int port;

	private int packetTimerPeriod = 1000;

	private Table anppTable;
	private Button anppBtnSend;
	private Combo anppPacketCombo;
	private Group grpANPP;
	private GridData gd_gl_grpANPP;

	public ArbitraryPacket(Main main, int port) {
		this.main = main;
		this.port = port;
	}

	/**
	 * Open the window
	 */
	public void open() {

		// First open builds and sizes the window; later calls reopen the existing shell and keep
		// its widgets and edited cell text.
		if (shell == null) {
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		} else
			shell.open();
	}

	/**
	 * Create contents of the window
	 */
	protected void createContents() {

		shell = new Shell(main.shell, SWT.SHELL_TRIM);
		shell.setText("Arbitrary Packets - Port " + port);
		Window.setShellIcon(shell, "/com/nordania/images/an_icon.png");
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		shell.setLayout(gl_shell);

		// Clearing the field on dispose makes the next open() build a fresh window instead of
		// using a disposed shell.
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				shell.dispose();
				shell = null;
			}
		});

		grpANPP = new Group(shell, SWT.NONE);
		GridLayout gl_grpANPP = new GridLayout(5, false);
		gl_grpANPP.marginHeight = 10;
		gl_grpANPP.marginWidth = 10;
		gl_grpANPP.horizontalSpacing = 10;
		grpANPP.setLayout(gl_grpANPP);
		gd_gl_grpANPP = new GridData(SWT.LEFT, SWT.NONE, false, true, 1, 1);
		grpANPP.setLayoutData(gd_gl_grpANPP);
		grpANPP.setText("Arbitrary Packets - Port " + port);

		Label label = new Label(grpANPP, SWT.NONE);
		label.setAlignment(SWT.LEFT);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Packet:");

		anppPacketCombo = new Combo(grpANPP, SWT.READ_ONLY);

		// Each combo entry's label maps, through setData, back to its integer packet key, so the
		// selection can be turned back into a key; the entry order follows the map's iteration
		// order.
		Iterator it = ANPacket.configPacketDesciptorsMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, String> pair = (Map.Entry) it.next();
			String str = "ANPP " + pair.getKey() + ": " + pair.getValue();
			anppPacketCombo.add(str);
			anppPacketCombo.setData(str, pair.getKey());
		}
		anppPacketCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// With an empty map there is no item 0, and SWT ignores the out-of-range index, leaving
		// the combo empty.
		anppPacketCombo.select(0);

		Group grpPacketPeriods = new Group(grpANPP, SWT.NONE);
		grpPacketPeriods.setLayout(new GridLayout(1, false));
		grpPacketPeriods.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
		grpPacketPeriods.setText("Data");

		anppTable = new Table(grpPacketPeriods, SWT.BORDER | SWT.FULL_SELECTION);
		anppTable.setLinesVisible(true);
		GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_table.heightHint = 200;
		anppTable.setLayoutData(gd_table);
		anppTable.setHeaderVisible(true);

		anppTable.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent event) {
				// Splits the client width evenly between the two columns; an odd width such as 401
				// gives 200 px each, leaving 1 px unused.
				int width = anppTable.getClientArea().width;

				int columnWidth = width / 2;

				anppTable.getColumn(0).setWidth(columnWidth);
				anppTable.getColumn(1).setWidth(columnWidth);
			}
		});

		TableColumn tblclmnPacketId = new TableColumn(anppTable, SWT.NONE);
		tblclmnPacketId.setWidth(100);
		tblclmnPacketId.setText("Bytes");

		TableColumn tblclmnPeriod = new TableColumn(anppTable, SWT.NONE);
		tblclmnPeriod.setWidth(100);
		tblclmnPeriod.setText("Data");

		// Fixed 50 empty rows give cells that can be clicked and edited.
		for (int i = 0; i < 50; i++) {
			new TableItem(anppTable, SWT.NONE);
		}

		final TableEditor editor = new TableEditor(anppTable);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		editor.minimumWidth = 100;

		// Clicking a cell opens an in-place text editor for it
		anppTable.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				Rectangle clientArea = anppTable.getClientArea();
				Point pt = new Point(event.x, event.y);
				// Scans rows from the first visible one and checks each column's bounds against
				// the click point; the first cell hit gets a Text editor, and the handler returns
				// at once.
				int index = anppTable.getTopIndex();
				while (index < anppTable.getItemCount()) {
					boolean visible = false;
					final TableItem item = anppTable.getItem(index);
					for (int i = 0; i < anppTable.getColumnCount(); i++) {
						Rectangle rect = item.getBounds(i);
						if (rect.contains(pt)) {
							final int column = i;
							final Text text = new Text(anppTable, SWT.NONE);
							Listener textListener = new Listener() {
								// Losing focus or pressing Return copies the text into the cell;
								// Escape drops it. Both keys dispose the editor and set doit to
								// false so the key does not also traverse the dialog.
								public void handleEvent(final Event e) {
									switch (e.type) {
									case SWT.FocusOut:
										item.setText(column, text.getText());
										text.dispose();
										break;
									case SWT.Traverse:
										switch (e.detail) {
										case SWT.TRAVERSE_RETURN:
											item.setText(column, text.getText());
											// FALL THROUGH
										case SWT.TRAVERSE_ESCAPE:
											text.dispose();
											e.doit = false;
										}
										break;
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
						// Marks the row as visible if any of its cells overlaps the client area.
						if (!visible && rect.intersects(clientArea)) {
							visible = true;
						}
					}
					// The first row with no cell in view is below the visible area, so the scan
					// stops and the click is ignored.
					if (!visible)
						return;
					index++;
				}
			}
		});

		anppBtnSend = new Button(grpPacketPeriods, SWT.NONE);
		anppBtnSend.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				anppPacketSender();
			}
		});
		anppBtnSend.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		anppBtnSend.setText("Send");

		shell.pack();
	}

	void anppPacketSender() {
		try {
			
			// Builds a type-45 position packet with fixed position and standard deviation values,
			// encodes it into the wire bytes, logs them as uppercase hex and passes them to Main.
			ANPacket45 p = new ANPacket45();
			p.position[0] = 0.4;
			p.position[1] = 0.4;
			p.position[2] = 0.4;
			p.positionStandardDeviation[0] = 10.f;
			p.positionStandardDeviation[1] = 10.f;
			p.positionStandardDeviation[2] = 10.f;
			
			ANPacket pack = p.toANPacket();
			byte[] data = ANPacketDecoder.packetEncode(pack); 
			System.out.println(DatatypeConverter.printHexBinary(data));
			
			this.main.transmitData(data);
			
		} catch (Exception exception) {
			// Any failure while building, encoding or sending is printed and swallowed, so it does
			// not escape into the SWT event loop.
			exception.printStackTrace();
		}
	}

}
