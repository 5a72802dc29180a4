/*
 * Provides a lazily created child window with a multi-line text box that shows text pushed from
 * other threads and, in development mode, sends typed keys to the active serial interface.
 * Selecting the owning widget calls open(), which builds the window once with createContents() and
 * afterwards just reopens it. The shell field doubles as the is-open flag: it is set when contents
 * are built and cleared by the dispose listener, so addText() drops text while no window exists
 * and the next open() rebuilds it.
 */
package com.nordania.spatialManager;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Terminal extends SelectionAdapter {

	public void widgetSelected(SelectionEvent e) {
		open();
	}

	private Shell shell = null;

	private Main main;
	private Text text;

	public Terminal(Main main) {
		this.main = main;
	}

	public void open() {
		if (shell == null) {
			createContents();
			shell.open();
			shell.layout();
		} else {
			shell.open();
		}

	}

	/**
	 * Callable from any thread: the append is queued onto the display thread with asyncExec,
	 * because SWT widgets may only be touched there.
	 */
	public void addText(String packetPrint) {
		if (shell == null) {
			return;
		}

		main.display.asyncExec(new Runnable() {
			@Override
			public void run() {
				// Checked again inside the runnable because the window can be closed between
				// queueing and running.
				if (shell == null) {
					return;
				}
				
				text.append(packetPrint);
			}
		});
	}

	/**
	 * Create contents of the window.
	 * 
	 * @wbp.parser.entryPoint
	 */
	protected void createContents() {
		shell = new Shell(main.shell, SWT.SHELL_TRIM);
		shell.setSize(548, 445);
		shell.setText(main.messages.getString("terminal"));
		// The stream is only needed to decode the image, so it is closed straight away; the Image
		// itself lives until the dispose listener releases it.
		InputStream iconStream = Main.class.getResourceAsStream("/com/nordania/images/an_icon.png");
		final Image icon = new Image(main.display, iconStream);
		try {
			iconStream.close();
		} catch (IOException ioException) {
		}
		shell.setImage(icon);

		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				shell.dispose();
				// Clearing shell makes the next open() build the window from scratch.
				shell = null;
				icon.dispose();
			}
		});

		FillLayout fl_shell = new FillLayout(SWT.HORIZONTAL);
		fl_shell.marginWidth = 10;
		fl_shell.marginHeight = 10;
		shell.setLayout(fl_shell);

		text = new Text(shell, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		// Outside development mode the box is read-only; in development mode each key press sends
		// its character, cast to one byte, through the serial interface when one is set.
		if (Main.development == false) {
			text.setEditable(false);
		} else {
			text.addListener(SWT.KeyDown, new Listener() {
				public void handleEvent(Event e) {
					byte data[] = new byte[1];
					data[0] = (byte) e.character;
					if (main.serialDataInterface != null) {
						main.serialDataInterface.sendSerialData(data);
					}
					System.out.println(e.character);
				}
			});
		}
	}
}
