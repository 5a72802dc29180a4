/*
 * Shows a read-only text window that collects ASCII text arriving in packets with id 6, alongside
 * print and println methods that other code can call directly. Incoming bytes are decoded, then
 * appended on the SWT display thread through asyncExec, because the packet handler may run on
 * another thread. Every widget access checks that the shell exists, so text sent while the window
 * is closed is dropped rather than buffered.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;

import java.nio.charset.StandardCharsets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Terminal extends Window {
	private static final int DEFAULT_WINDOW_WIDTH = 600;
	private static final int DEFAULT_WINDOW_HEIGHT = 450;
	private static final int MINIMUM_WINDOW_WIDTH = 200;
	private static final int MINIMUM_WINDOW_HEIGHT = 100;
	
	/**
	 * Terminal output text
	 */
	private Text text; 
	
	public Terminal(Main main) {
		this.main=main;
	}

	@Override
	public void open() {
		super.open(false);
	}
	
	@Override
    public void update(ANPacket packet) {
		switch (packet.id) {
		case 6: // ASCII text payload
			// Decodes the whole payload as US-ASCII and appends it as-is; no newline is added, so
			// the sender's own line breaks control the layout.
			print(new String(packet.data, StandardCharsets.US_ASCII));
			break;
		default:
			break;
		}
	}

	public void print(String message) {
		// Checked here to skip scheduling when the window is closed, and again inside the lambda
		// because the shell can be disposed before the queued task runs.
		if (shell!=null) {
			main.display.asyncExec(() -> {
				if (shell!=null) {
					text.append(message);
				}
			});
		}
	}

	public void println(String message) {
		print(message+"\n");
	}

	@Override
    protected void createContents() {
		shell = new Shell(main.shell, SWT.CLOSE | SWT.MAX | SWT.RESIZE);
		shell.setMinimumSize(MINIMUM_WINDOW_WIDTH, MINIMUM_WINDOW_HEIGHT);
		shell.setSize(DEFAULT_WINDOW_WIDTH, DEFAULT_WINDOW_HEIGHT);
		shell.setText(main.messages.getString("terminal"));
		setShellIcon(shell, "/images/an_icon.png");
		// Disposal by the user closing the window is routed to the Window's close().
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				close();
			}
		});

		FillLayout fl_shell = new FillLayout(SWT.HORIZONTAL);
		fl_shell.marginWidth = 10;
		fl_shell.marginHeight = 10;
		shell.setLayout(fl_shell);
		
		// Text fills the shell through the FillLayout; read-only so the user cannot edit the log.
		text = new Text(shell, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.MULTI);
		text.setEditable(false);
	}

	@Override
	public void clear() {
		if (shell!=null) {
			main.display.asyncExec(() -> {
				if (shell!=null) {
					// Clearing runs on the display thread in the same queue as print, so appends
					// queued before it are wiped and those queued after survive.
					text.setText("");
				}
			});
		}
	}
	
	/**
	 * Terminal window does not have movement data, so this function does nothing
	 */
	@Override
	public void redraw(int packetId) {}
};
