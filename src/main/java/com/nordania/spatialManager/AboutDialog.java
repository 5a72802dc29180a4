package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AboutDialog extends Window
{	
	public AboutDialog(Main _main)
	{
		main = _main;
	}
	
	protected void createContents()
	{
		// The shell is parented to the main window's shell, so the dialog belongs to it rather
		// than being a separate top-level window.
		shell = new Shell(main.shell);
        shell.setText(main.messages.getString("about"));
        setShellIcon(shell, "/images/an_icon.png");
        GridLayout gl_dialog = new GridLayout(1, false);
        gl_dialog.marginTop = 10;
        gl_dialog.marginRight = 10;
        gl_dialog.marginLeft = 10;
        gl_dialog.marginBottom = 10;
        gl_dialog.verticalSpacing = 10;
        shell.setLayout(gl_dialog);
		
        // Disposal also happens when the user closes the window, so close() runs on every exit
        // path, not only on programmatic closes.
        shell.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				close();
			}
		});
        
        final Canvas canvas = new Canvas(shell, 1048576);
        GridData gd_canvas = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
        // Fixed hints reserve a 227 by 50 area so the layout does not depend on the image, which
        // is loaded only when painting.
        gd_canvas.heightHint = 50;
        gd_canvas.widthHint = 227;
        canvas.setLayoutData(gd_canvas);
        canvas.addPaintListener(new PaintListener()
		{
			public void paintControl(PaintEvent e)
			{
				// The logo is loaded on each repaint and disposed right after drawing, so no image
				// resource outlives the paint call.
				Image logo = loadImage(main.display, "/images/an_logo.png");
				e.gc.drawImage(logo, 0, 0);
				logo.dispose();
			}
		});
        
        Label lblSpatialManagerVersion = new Label(shell, SWT.NONE);
        lblSpatialManagerVersion.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        lblSpatialManagerVersion.setText("Certus Mini Manager Version 7.4");
        
        Label lblBuildDate = new Label(shell, SWT.NONE);
        lblBuildDate.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        lblBuildDate.setText("Build Date: 20 August 2024");
        
        Label lblCopyright = new Label(shell, SWT.NONE);
        lblCopyright.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        // The year is taken as the third space-separated word of the build date string, so that
        // string must keep its day, month, year order.
        lblCopyright.setText("Copyright \u00a9 " + "20 August 2024".split(" ")[2]);
        
        Label lblAdvanced = new Label(shell, SWT.NONE);
        lblAdvanced.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        lblAdvanced.setText("Example Vendor");
        
        Label lblWebsiteUrl = new Label(shell, SWT.NONE);
        lblWebsiteUrl.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        lblWebsiteUrl.setText("www.examplevendor.example");
        lblWebsiteUrl.setForeground(main.display.getSystemColor(SWT.COLOR_BLUE));
        lblWebsiteUrl.setCursor(main.display.getSystemCursor(SWT.CURSOR_HAND));
        lblWebsiteUrl.addMouseListener(new MouseAdapter()
		{
			public void mouseUp(MouseEvent mouseEvent)
			{
				// getDesktop throws when the desktop is unsupported, so it is called only after
				// isDesktopSupported; BROWSE is then checked separately.
				Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
				if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE))
					try {desktop.browse(new URL("https://www.examplevendor.example").toURI());}
					catch (Exception e) {}
			}
		});
        
        Label lblSupportEmail = new Label(shell, SWT.NONE);
        lblSupportEmail.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        lblSupportEmail.setText("support@examplevendor.example");
        lblSupportEmail.setForeground(main.display.getSystemColor(SWT.COLOR_BLUE));
        lblSupportEmail.setCursor(main.display.getSystemCursor(SWT.CURSOR_HAND));
        lblSupportEmail.addMouseListener(new MouseAdapter()
		{
			public void mouseUp(MouseEvent e)
			{
				Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
				// Mail support is checked on its own because a desktop can support browsing
				// without a mail handler.
				if (desktop != null && desktop.isSupported(Desktop.Action.MAIL))
					try {desktop.mail(new URI("mailto:support@examplevendor.example"));}
					catch (Exception e1) {}
			}
		});
        
        // pack sizes the shell to the preferred size of its contents, so the dialog fits the
        // labels and canvas without a fixed size.
        shell.pack();
	}

	public void update(ANPacket packet) {}
	
	public void redraw(int packetId) {}

	public void clear() {}
}
