/*
 * Opens a window that embeds a jME canvas through the SWT-AWT bridge and feeds orientation from
 * incoming packets to the ModelApplication that draws it. The window and the application are built
 * together on first open and torn down together when the shell is disposed, after which open()
 * builds fresh ones. update() may be called at any time and does nothing while the window is
 * closed.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket20;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeCanvasContext;
import com.jme3.system.NativeLibraryLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Panel;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class Model3DView extends SelectionAdapter {
	public void widgetSelected(SelectionEvent e) {
		open();
	}
    private Shell shell = null;
    private Main main;
	/**
	 * Marked volatile so the AWT thread in update sees the instance that the SWT thread sets or
	 * clears.
	 */
	private volatile ModelApplication modelApplication = null;
	public Model3DView(Main main) {
		this.main = main;
	}
	public void open() {
		if (shell == null) {
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		} else {
			shell.open();
		}
	}
	public void update(final ANPacket20 anPacket20) {
		if(shell != null) {
			// setState runs on the AWT event thread. Both references are checked again there
			// because the window may close between posting and running.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					ModelApplication app = modelApplication;
					if(shell != null && app != null) {
						// Orientation indices 0, 1 and 2 are passed as roll, pitch and yaw.
						app.setState(anPacket20.orientation[0], anPacket20.orientation[1], anPacket20.orientation[2]);
					}
				}
			});
		}
	}
	protected void createContents() {
		shell = new Shell(main.shell, SWT.SHELL_TRIM);
		shell.setMinimumSize(new Point(600, 600));
		shell.setText(main.messages.getString("model_3d"));
		Window.setShellIcon(shell, "/com/nordania/images/an_icon.png");
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				// The application is stopped and both references are cleared, so a later open()
				// creates a new application and window.
				modelApplication.stop();
				shell.dispose();
			    modelApplication = null;
				shell = null;
			}
		});
		FillLayout fl_shell = new FillLayout(SWT.HORIZONTAL);
		shell.setLayout(fl_shell);
		Composite composite = new Composite(shell, SWT.EMBEDDED);
        Frame frame = SWT_AWT.new_Frame(composite);
        Panel panel = new Panel();
        frame.add(panel);
        panel.setLayout(new BorderLayout(0, 0));
        // Native libraries are unpacked to the system temp directory, and jME logging is switched
        // off.
        NativeLibraryLoader.setCustomExtractionFolder(System.getProperty("java.io.tmpdir"));
        Logger.getLogger("com.jme3").setLevel(Level.OFF);
        AppSettings settings = new AppSettings(true);
        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        DisplayMode[] modes = device.getDisplayModes();
        // Refresh rate and bit depth come from the first display mode the default screen reports.
        // Audio is disabled and rendering is capped at 30 frames per second.
        settings.setFrequency(modes[0].getRefreshRate());
        settings.setBitsPerPixel(modes[0].getBitDepth());
        settings.setAudioRenderer(null);
        settings.setFrameRate(30);
		modelApplication = new ModelApplication();
        modelApplication.setSettings(settings);
        modelApplication.createCanvas();
        JmeCanvasContext ctx = (JmeCanvasContext) modelApplication.getContext();
        // The application is made its context's listener, and the canvas is added to the panel,
        // before startCanvas begins rendering.
        ctx.setSystemListener(modelApplication);
        panel.add(ctx.getCanvas());
        panel.setBackground(Color.black);
        modelApplication.startCanvas();
	}
}
