/*
 * Shows a read-only, wrapping, scrollable text window that collects lines sent by other parts of
 * the program, such as the CAN reader. addText can be called from any thread: it posts the append
 * to the SWT display thread and drops the text while the window is closed. Closing the window
 * clears the shell, so open() builds a new, empty one.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NMEA2kTerminal extends SelectionAdapter {
	public void widgetSelected(SelectionEvent e) {
		open();
	}
	private Shell shell = null;
    private Main main;
	private Text text;
	public NMEA2kTerminal(Main main) {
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
	public void addText(final String packetPrint) {
		if(shell != null) {
			// The shell is checked again inside the runnable because the window may close before
			// the posted append runs.
			main.display.asyncExec(new Runnable() {
				@Override
				public void run() {
					if(shell != null) {
						text.append(packetPrint);
					}
				}
			});
		}
	}

	protected void createContents() {
		shell = new Shell(main.shell, SWT.SHELL_TRIM);
		shell.setSize(548, 445);
		shell.setText(main.messages.getString("nmea_terminal"));
		Window.setShellIcon(shell, "/com/nordania/images/an_icon.png");
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				shell.dispose();
				shell = null;
			}
		});
		FillLayout fl_shell = new FillLayout(SWT.HORIZONTAL);
		fl_shell.marginWidth = 10;
		fl_shell.marginHeight = 10;
		shell.setLayout(fl_shell);
		text = new Text(shell, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.MULTI);
		text.setEditable(false);
	}
}
