/*
 * Provides a base for the application's SWT windows, which build their shell lazily and tear it
 * down fully on close. open builds the shell through the subclass's createContents, then lays it
 * out and opens it, while close cancels the optional timer, disposes the shell and drops the
 * reference so the next open builds it again. Subclasses supply contents, packet updates, clearing
 * and redrawing. Static helpers hide grid-laid controls, load class-path images, attach icons and
 * show error boxes.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

//=================================================================================================
//=================================================================================================
//=================================================================================================

abstract class Window
{
  /**
   * Null until open runs createContents and again after close, so a null shell means the window
   * must be rebuilt.
   */
  protected Shell shell;
  protected Main main;
  /**
   * When set, close cancels it through the display's timerExec with a negative delay, which stops
   * a pending run.
   */
  protected Runnable timer;   // Optional timer for window drawing

//-------------------------------------------------------------------------------------------------
// Open the window

  public void open()
  {
    open(true);
  }

//-------------------------------------------------------------------------------------------------
// Open the window

  public void open(boolean packflag)
  {
    // createContents must assign shell, or the layout call after it fails on null.
    if(shell == null) {
      createContents();
      shell.layout();
      if(packflag) {
        shell.pack();
        // Fixing the minimum at the packed size keeps the user from shrinking the window below
        // what its contents need.
        shell.setMinimumSize(shell.getSize());
      }
      shell.open();
    }
    else
      shell.open();
  }

//-------------------------------------------------------------------------------------------------
// Close the window

  public void close()
  {
    if(shell != null) {
      if(timer != null)
        main.display.timerExec(-1, timer);

      // The shell may already be disposed, so dispose is only called while it is live.
      if(shell.isDisposed() == false)
        shell.dispose();

      // Clearing the reference makes the next open call createContents again.
      shell = null;
    }
  }

//-------------------------------------------------------------------------------------------------
// Inheriting class must implement the following methods

  public abstract void clear();
  /**
   * Subclasses receive decoded packets here. createContents runs once per open/close cycle, not on
   * every open.
   */
  public abstract void update(ANPacket pkt);
  protected abstract void createContents();
  public abstract void redraw(int ratems);

//-------------------------------------------------------------------------------------------------
// Modify visibility of specified control and optional label

  public static void setControlVisible(Control control, Label label, boolean visible)
  {
    // Both control and label must carry GridData layout data, or these casts throw.
    GridData gd = (GridData)control.getLayoutData();
    // Setting exclude makes GridLayout leave out the hidden widget's space as well as hiding it.
    // This takes effect at the parent's next layout.
    gd.exclude = !visible;
    control.setVisible(visible);

    if(label != null) {
      gd = (GridData)label.getLayoutData();
      gd.exclude = !visible;
      label.setVisible(visible);
    }
  }

//-------------------------------------------------------------------------------------------------
// Load the image of the given resource, closing the resource's stream

  public static Image loadImage(Display display, String resource)
  {
    // The path is resolved against the Main class, so a leading slash means the class-path root.
    InputStream stream = Main.class.getResourceAsStream(resource);
    Image image = new Image(display, stream);
    try {
      stream.close();
    } catch(IOException e) {
    }
    return image;
  }

//-------------------------------------------------------------------------------------------------
// Give a shell the icon image of the given resource; the image is disposed with the shell

  public static void setShellIcon(Shell shell, String resource)
  {
    Image icon = loadImage(shell.getDisplay(), resource);
    shell.setImage(icon);
    // SWT images hold native resources that garbage collection does not free. Tying disposal to
    // the shell releases the icon exactly once.
    shell.addDisposeListener(disposeEvent -> icon.dispose());
  }

//-------------------------------------------------------------------------------------------------
// Show an error message box over a shell; an empty title leaves the box untitled

  public static void showError(Shell shell, String title, String message)
  {
    MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
    messageBox.setText(title);
    messageBox.setMessage(message);
    // Blocks until the user dismisses the box.
    messageBox.open();
  }

//-------------------------------------------------------------------------------------------------
// Redo pack to reduce window size when necessary

  public void repack()
  {
    // Without clearing the old minimum, pack could not make the shell smaller. For example, a
    // 400-pixel minimum would stop a 300-pixel preferred width, which then becomes the new
    // minimum.
    shell.setMinimumSize(0, 0);
    shell.layout();
    shell.pack();
    shell.setMinimumSize(shell.getSize());
  }
}

//=================================================================================================
//=================================================================================================
//=================================================================================================
