/*
 * Builds the about window on the first selection and reopens the same window on later selections,
 * using main.aboutDialog as the shared slot. The window gets an icon and a one-column grid holding
 * a logo canvas painted by AboutDialogPaintListener, followed by a column of centred text labels.
 * Two dispose listeners tie cleanup to the shell: one frees the icon, and the other,
 * AboutDialogDisposeListener, clears main.aboutDialog so the next selection rebuilds everything.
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

class AboutDialogOpener extends SelectionAdapter {
		final Main main;
		AboutDialogOpener(Main main) {
			this.main = main;
		}
		public void widgetSelected(SelectionEvent e)
		{			
			// A null slot means no window has been built yet or the previous one was disposed, so
			// the whole window is created here.
			if (main.aboutDialog == null)
			{
				main.aboutDialog = new Shell(main.shell);
				main.aboutDialog.setText(main.messages.getString("about"));
				InputStream iconStream = Main.class.getResourceAsStream("/images/an_icon.png");
				final Image aboutIcon;
				// The stream is closed in finally, whether or not the Image constructor throws.
				try {
					aboutIcon = new Image(main.display, iconStream);
				} finally {
					if (iconStream != null) {
						try { iconStream.close(); } catch (IOException ignored) { }
					}
				}
				main.aboutDialog.setImage(aboutIcon);
				// SWT images are operating-system resources that must be disposed explicitly, so
				// the icon is released together with the shell.
				main.aboutDialog.addDisposeListener(new DisposeListener() {
					public void widgetDisposed(DisposeEvent event) {
						aboutIcon.dispose();
					}
				});
				
				GridLayout gl_dialog = new GridLayout(1, false);
				gl_dialog.marginTop = 10;
				gl_dialog.marginRight = 10;
				gl_dialog.marginLeft = 10;
				gl_dialog.marginBottom = 10;
				gl_dialog.verticalSpacing = 10;
				main.aboutDialog.setLayout(gl_dialog);
				main.aboutDialog.addDisposeListener(new AboutDialogDisposeListener(this));
				
				Canvas canvas = new Canvas(main.aboutDialog, SWT.NO_REDRAW_RESIZE);
				// Size hints fix the canvas at 227 by 50 pixels for the logo drawn at its top-left
				// corner.
				GridData gd_canvas = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
				gd_canvas.heightHint = 50;
				gd_canvas.widthHint = 227;
				canvas.setLayoutData(gd_canvas);
				canvas.addPaintListener(new AboutDialogPaintListener(this));
				
				Label lblSpatialManagerVersion = new Label(main.aboutDialog, SWT.NONE);
				lblSpatialManagerVersion.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
				lblSpatialManagerVersion.setText(Main.deviceName() + " Manager Version " + "6.20");
				
				Label lblBuildDate = new Label(main.aboutDialog, SWT.NONE);
				lblBuildDate.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
				lblBuildDate.setText("Build Date: " + "10 October 2022");
				
				Label lblCopyright = new Label(main.aboutDialog, SWT.NONE);
				lblCopyright.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
				// The year is taken as the third space-separated token of the build-date text.
				lblCopyright.setText("Copyright (c) " + "10 October 2022".split(" ")[2]);
				
				Label lblAdvanced = new Label(main.aboutDialog, SWT.NONE);
				lblAdvanced.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
				lblAdvanced.setText("Example Systems");
				
				Label lblHttpwwwadvancednavigationcomau = new Label(main.aboutDialog, SWT.NONE);
				lblHttpwwwadvancednavigationcomau.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
				lblHttpwwwadvancednavigationcomau.setText("www.vendor.example");
				
				Label lblSupportEmail = new Label(main.aboutDialog, SWT.NONE);
				lblSupportEmail.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
				lblSupportEmail.setText("support@vendor.example");
				
				// pack sizes the shell to its children's preferred sizes before it is shown.
				main.aboutDialog.pack();
				main.aboutDialog.open();
			}
			else
			{
				// An existing window is only reopened, which brings it to the front with its
				// widgets unchanged.
				main.aboutDialog.open();
			}
		}
	}
