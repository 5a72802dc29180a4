/*
 * Builds the About dialog the first time its item is selected and reopens the same shell after
 * that, keeping it in Main's aboutDialog field. The dialog is a one-column grid: a canvas for the
 * logo, then a column of centred text labels. AboutDisposeListener sets the field back to null
 * when the shell is disposed, and AboutPaintListener draws the logo whenever the canvas paints. As
 * a result, at most one About shell is held at a time.
 */
package com.nordania.spatialManager;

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

class AboutListener extends SelectionAdapter {

    final Main main;

    AboutListener(Main main)
    {
        this.main = main;
    }

    @Override
    public void widgetSelected(SelectionEvent arg0) {

        // A null field means no dialog has been built yet or the last one was disposed, so a new
        // shell is built. Otherwise the existing shell is opened again.
        if(main.aboutDialog == null)
        {
            main.aboutDialog = new Shell(main.shell);
            main.aboutDialog.setText(main.messages.getString("about"));

            // The icon holds a native handle, so the dispose listener below frees it together with
            // the dialog.
            final Image aboutIcon = new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png"));
            main.aboutDialog.setImage(aboutIcon);
            main.aboutDialog.addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(DisposeEvent e) {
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

            // When the shell goes away, main.aboutDialog is reset to null, which sends the next
            // selection back into the build branch.
            main.aboutDialog.addDisposeListener(new AboutDisposeListener(this));

            // The size hints of 227 by 50 set the preferred area for the logo, which
            // AboutPaintListener draws at the canvas origin.
            Canvas canvas = new Canvas(main.aboutDialog, SWT.NO_REDRAW_RESIZE);
            GridData gd_canvas = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
            gd_canvas.heightHint = 50;
            gd_canvas.widthHint = 227;
            canvas.setLayoutData(gd_canvas);

            canvas.addPaintListener(new AboutPaintListener(this));

            Label lblSpatialManagerVersion = new Label(main.aboutDialog, SWT.NONE);
            lblSpatialManagerVersion.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
            lblSpatialManagerVersion.setText(Main.deviceName() + " Manager Version " + "6.20");

            Label lblBuildDate = new Label(main.aboutDialog, SWT.NONE);
            lblBuildDate.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
            lblBuildDate.setText("Build Date: " + "10 October 2022");

            Label lblCopyright = new Label(main.aboutDialog, SWT.NONE);
            lblCopyright.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
            lblCopyright.setText("Copyright (c) " + "10 October 2022".split(" ")[2]);

            Label lblAdvanced = new Label(main.aboutDialog, SWT.NONE);
            lblAdvanced.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
            lblAdvanced.setText("Northwind Instruments");

            Label lblHttpwwwadvancednavigationcomau = new Label(main.aboutDialog, SWT.NONE);
            lblHttpwwwadvancednavigationcomau.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
            lblHttpwwwadvancednavigationcomau.setText("www.northwind-instruments.example");

            Label lblSupportEmail = new Label(main.aboutDialog, SWT.NONE);
            lblSupportEmail.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
            lblSupportEmail.setText("support@northwind-instruments.example");

            // pack sizes the shell to fit its canvas and labels before it is shown.
            main.aboutDialog.pack();
            main.aboutDialog.open();
        }
        else
        {
            // Reopening the stored shell keeps any earlier state instead of building the widgets
            // again.
            main.aboutDialog.open();
        }
    }
}
