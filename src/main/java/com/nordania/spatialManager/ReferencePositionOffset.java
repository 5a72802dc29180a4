/*
 * Shows, edits and saves four sets of X, Y and Z offsets in metres. `createContents` builds the
 * dialog and a polling timer, then marks the data stale. While the data is stale, the timer sends
 * a request for packet 194 every second. `update(ANPacket)` takes the reply, fills the twelve
 * fields on the UI thread and marks the data current, which stops the polling. Save packs the
 * fields into one outgoing packet and marks the data stale again, so the fields are refreshed from
 * the device's reply. `clear` also resets the fields to "0" and marks the data stale.
 */
package com.nordania.spatialManager;

import java.util.Locale;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket194;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ReferencePositionOffset extends ConfigurationWindow {
	/**
	 * Delay in milliseconds passed to `timerExec` between repeated requests while the displayed
	 * values are stale.
	 */
	private static final int PACKET_REQUEST_PERIOD = 1000;

	/**
	 * Point n's X, Y and Z fields show `referencePointOffsets[n-1][0..2]` and are saved as floats
	 * in that same order. Point 1 starts at byte 1, point 2 at 13, point 3 at 25 and point 4 at
	 * 37.
	 */
	private Text textPoint1XOffset;
	private Text textPoint1ZOffset;
	private Text textPoint1YOffset;
	private Text textPoint3XOffset;
	private Text textPoint3YOffset;
	private Text textPoint3ZOffset;
	private Text textPoint2XOffset;
	private Text textPoint2YOffset;
	private Text textPoint2ZOffset;
	private Text textPoint4XOffset;
	private Text textPoint4YOffset;
	private Text textPoint4ZOffset;
	/**
	 * Only created when `Main.debugging` is set, so every use checks it for null first.
	 */
	private Button btnPermanent;
	private Button btnSave;
	/**
	 * True once a 194 reply has filled the fields. While false, the fields and buttons are
	 * disabled and the timer keeps rescheduling itself.
	 */
	private boolean upToDate;
	
	/**
	 * Create the dialog.
	 * @param parent
	 */
	public ReferencePositionOffset(Main parent) {
		// Only stores the parent here. The widgets and the timer do not exist until
		// `createContents` runs.
		super();
		main = parent;
	}
	
	/**
	 * Entry point for every received packet. Packets with any id other than 194 are ignored.
	 */
	public void update(ANPacket packet) {
		switch(packet.id) {
		case 194:
			ANPacket194 anPacket194 = new ANPacket194(packet);
			update(anPacket194);
			break;
		}
	}
	
	/**
	 * The check outside the runnable avoids queuing work when there is no window. Widgets may only
	 * be touched on the SWT UI thread, hence `asyncExec`.
	 */
	private void update(ANPacket194 anPacket194) {
		if(shell != null) {
			main.display.asyncExec(() -> {
				// Checked again because the runnable runs later on the UI thread, and the shell
				// field may have changed by then.
				if(shell != null) {
					// `Locale.ENGLISH` forces a '.' decimal point, which `Float.parseFloat`
					// accepts on Save. For example, 1.23456 is shown as "1.235", so Save sends the
					// rounded value.
					textPoint1XOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket194.referencePointOffsets[0][0]));	
					textPoint1YOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket194.referencePointOffsets[0][1]));
					textPoint1ZOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket194.referencePointOffsets[0][2]));
					
					textPoint2XOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket194.referencePointOffsets[1][0]));	
					textPoint2YOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket194.referencePointOffsets[1][1]));
					textPoint2ZOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket194.referencePointOffsets[1][2]));
					
					textPoint3XOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket194.referencePointOffsets[2][0]));	
					textPoint3YOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket194.referencePointOffsets[2][1]));
					textPoint3ZOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket194.referencePointOffsets[2][2]));
					
					textPoint4XOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket194.referencePointOffsets[3][0]));	
					textPoint4YOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket194.referencePointOffsets[3][1]));
					textPoint4ZOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket194.referencePointOffsets[3][2]));
					
					// Mirrors the device's flag, so a debug user sees the current state before
					// saving.
					if(btnPermanent != null) btnPermanent.setSelection(anPacket194.permanent);
					setUpToDate(true);
				}
			});
		}
	}
	
	/**
	 * Enables input only while the shown values match the device. It must not be called before
	 * `createContents` has assigned the timer, or `timer.run()` fails with a null pointer.
	 */
	protected void setUpToDate(boolean upToDate) {
		this.upToDate = upToDate;
		textPoint1XOffset.setEnabled(upToDate);
		textPoint1ZOffset.setEnabled(upToDate);
		textPoint1YOffset.setEnabled(upToDate);
		textPoint3XOffset.setEnabled(upToDate);
		textPoint3YOffset.setEnabled(upToDate);
		textPoint3ZOffset.setEnabled(upToDate);
		textPoint2XOffset.setEnabled(upToDate);
		textPoint2YOffset.setEnabled(upToDate);
		textPoint2ZOffset.setEnabled(upToDate);
		textPoint4XOffset.setEnabled(upToDate);
		textPoint4YOffset.setEnabled(upToDate);
		textPoint4ZOffset.setEnabled(upToDate);
		if(btnPermanent != null)  btnPermanent.setEnabled(upToDate);
		btnSave.setEnabled(upToDate);
		// Stop polling once data is current, otherwise request it again
		if(upToDate) {
			// In SWT a negative delay cancels a pending run of this runnable rather than
			// scheduling one.
			main.display.timerExec(-1, timer);
		}
		else timer.run();
	}
	
	/**
	 * Builds a two-column shell. The four point groups fill it two per row, and the debug checkbox
	 * and the Save button each span both columns.
	 */
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText("Reference Position Offset");
		setShellIcon(shell, "/images/an_icon.png");
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		// Disposing the shell in any way goes through `close()`, so closing the window and
		// disposal share one path.
		shell.addDisposeListener(new DisposeListener() {  
            @Override
            public void widgetDisposed(DisposeEvent disposeEvent) {
            	close();
            }  
        });
		
		Group grpPoint1Offset = new Group(shell, SWT.NONE);
		GridLayout gl_grpPoint1Offset = new GridLayout(3, false);
		grpPoint1Offset.setLayout(gl_grpPoint1Offset);
		GridData gd_grpPoint1Offset = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		grpPoint1Offset.setLayoutData(gd_grpPoint1Offset);
		grpPoint1Offset.setText("Primary Reference Point Offset");
		
		Label lblPoint1XOffset = new Label(grpPoint1Offset, SWT.NONE);
		lblPoint1XOffset.setText("X "+ main.messages.getString("offset") +":");
		
		textPoint1XOffset = new Text(grpPoint1Offset, SWT.BORDER);		
		textPoint1XOffset.setText("0");
		GridData gd_textPoint1XOffset = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textPoint1XOffset.widthHint = 80;
		textPoint1XOffset.setLayoutData(gd_textPoint1XOffset);
		
		Label lblMetres1 = new Label(grpPoint1Offset, SWT.NONE);
		lblMetres1.setText(main.messages.getString("metres"));
		
		Label lblPoint1YOffset = new Label(grpPoint1Offset, SWT.NONE);
		lblPoint1YOffset.setText("Y "+ main.messages.getString("offset") +":");
		
		textPoint1YOffset = new Text(grpPoint1Offset, SWT.BORDER);
		textPoint1YOffset.setText("0");
		textPoint1YOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label lblMetres2 = new Label(grpPoint1Offset, SWT.NONE);
		lblMetres2.setText(main.messages.getString("metres"));
		
		Label lblPoint1ZOffset = new Label(grpPoint1Offset, SWT.NONE);
		lblPoint1ZOffset.setText("Z "+ main.messages.getString("offset") +":");
		
		textPoint1ZOffset = new Text(grpPoint1Offset, SWT.BORDER);
		textPoint1ZOffset.setText("0");
		textPoint1ZOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label lblMetres3 = new Label(grpPoint1Offset, SWT.NONE);
		lblMetres3.setText(main.messages.getString("metres"));
		
		Group grpPoint2Offset = new Group(shell, SWT.NONE);
		// Only the second group's title depends on the device type. Its fields and byte offsets
		// are the same either way.
		if(main.deviceInformation.isBoreas()) grpPoint2Offset.setText("COG Lever Arm Offset");
		else grpPoint2Offset.setText(main.messages.getString("heave") + " "+ main.messages.getString("point") +" 2 "+ main.messages.getString("offset"));
		
		grpPoint2Offset.setLayout(new GridLayout(3, false));
		GridData gd_grpPoint2Offset = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		grpPoint2Offset.setLayoutData(gd_grpPoint2Offset);
		
		Label lblPoint2XOffset = new Label(grpPoint2Offset, SWT.NONE);
		lblPoint2XOffset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPoint2XOffset.setText("X "+ main.messages.getString("offset") +":");
		
		textPoint2XOffset = new Text(grpPoint2Offset, SWT.BORDER);
		textPoint2XOffset.setText("0");
		GridData gd_textPoint2XOffset = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textPoint2XOffset.widthHint = 80;
		textPoint2XOffset.setLayoutData(gd_textPoint2XOffset);
		
		Label lblMetres4 = new Label(grpPoint2Offset, SWT.NONE);
		lblMetres4.setText(main.messages.getString("metres"));
		
		Label lblPoint2YOffset = new Label(grpPoint2Offset, SWT.NONE);
		lblPoint2YOffset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPoint2YOffset.setText("Y "+ main.messages.getString("offset") +":");
		
		textPoint2YOffset = new Text(grpPoint2Offset, SWT.BORDER);
		textPoint2YOffset.setText("0");
		textPoint2YOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblMetres5 = new Label(grpPoint2Offset, SWT.NONE);
		lblMetres5.setText(main.messages.getString("metres"));
		
		Label lblPoint2ZOffset = new Label(grpPoint2Offset, SWT.NONE);
		lblPoint2ZOffset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPoint2ZOffset.setText("Z "+ main.messages.getString("offset") +":");
		
		textPoint2ZOffset = new Text(grpPoint2Offset, SWT.BORDER);
		textPoint2ZOffset.setText("0");
		textPoint2ZOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblMetres6 = new Label(grpPoint2Offset, SWT.NONE);
		lblMetres6.setText(main.messages.getString("metres"));
		
		Group grpPoint3Offset = new Group(shell, SWT.NONE);
		grpPoint3Offset.setLayout(new GridLayout(3, false));
		GridData gd_grpPoint3Offset = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		grpPoint3Offset.setLayoutData(gd_grpPoint3Offset);
		grpPoint3Offset.setText(main.messages.getString("heave") + " "+ main.messages.getString("point") +" 3 "+ main.messages.getString("offset"));
		
		Label lblPoint3XOffset = new Label(grpPoint3Offset, SWT.NONE);
		lblPoint3XOffset.setText("X "+ main.messages.getString("offset") +":");
		
		textPoint3XOffset = new Text(grpPoint3Offset, SWT.BORDER);
		textPoint3XOffset.setText("0");
		textPoint3XOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblMetres7 = new Label(grpPoint3Offset, SWT.NONE);
		lblMetres7.setText(main.messages.getString("metres"));
		
		Label lblPoint3YOffset = new Label(grpPoint3Offset, SWT.NONE);
		lblPoint3YOffset.setText("Y "+ main.messages.getString("offset") +":");
		
		textPoint3YOffset = new Text(grpPoint3Offset, SWT.BORDER);
		textPoint3YOffset.setText("0");
		textPoint3YOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblMetres8 = new Label(grpPoint3Offset, SWT.NONE);
		lblMetres8.setText(main.messages.getString("metres"));
		
		Label lblPoint3ZOffset = new Label(grpPoint3Offset, SWT.NONE);
		lblPoint3ZOffset.setText("Z "+ main.messages.getString("offset") +":");
		
		textPoint3ZOffset = new Text(grpPoint3Offset, SWT.BORDER);
		textPoint3ZOffset.setText("0");
		textPoint3ZOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblMetres9 = new Label(grpPoint3Offset, SWT.NONE);
		lblMetres9.setText(main.messages.getString("metres"));
		
		Group grpPoint4Offset = new Group(shell, SWT.NONE);
		grpPoint4Offset.setLayout(new GridLayout(3, false));
		GridData gd_grpPoint4Offset = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		grpPoint4Offset.setLayoutData(gd_grpPoint4Offset);
		grpPoint4Offset.setText(main.messages.getString("heave") + " "+ main.messages.getString("point") +" 4 "+ main.messages.getString("offset"));
		
		Label lblPoint4XOffset = new Label(grpPoint4Offset, SWT.NONE);
		lblPoint4XOffset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPoint4XOffset.setText("X "+ main.messages.getString("offset") +":");
		
		textPoint4XOffset = new Text(grpPoint4Offset, SWT.BORDER);
		textPoint4XOffset.setText("0");
		textPoint4XOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblMetres10 = new Label(grpPoint4Offset, SWT.NONE);
		lblMetres10.setText(main.messages.getString("metres"));
		
		Label lblPoint4YOffset = new Label(grpPoint4Offset, SWT.NONE);
		lblPoint4YOffset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPoint4YOffset.setText("Y "+ main.messages.getString("offset") +":");
		
		textPoint4YOffset = new Text(grpPoint4Offset, SWT.BORDER);
		textPoint4YOffset.setText("0");
		textPoint4YOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblMetres11 = new Label(grpPoint4Offset, SWT.NONE);
		lblMetres11.setText(main.messages.getString("metres"));
		
		Label lblPoint4ZOffset = new Label(grpPoint4Offset, SWT.NONE);
		lblPoint4ZOffset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPoint4ZOffset.setText("Z "+ main.messages.getString("offset") +":");
		
		textPoint4ZOffset = new Text(grpPoint4Offset, SWT.BORDER);
		textPoint4ZOffset.setText("0");
		textPoint4ZOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblMetres12 = new Label(grpPoint4Offset, SWT.NONE);
		lblMetres12.setText(main.messages.getString("metres"));
		
		// The checkbox starts selected and disabled. `setUpToDate(true)` enables it, and the
		// device reply then sets its state.
		if(Main.debugging) {
			btnPermanent = new Button(shell, SWT.CHECK);
			btnPermanent.setEnabled(false);
			btnPermanent.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
			btnPermanent.setText("Permanent");
			btnPermanent.setSelection(true);
		}
		
		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));	
		// Every field is parsed before anything is sent. If any box holds text that
		// `Float.parseFloat` rejects, the exception skips the transmit and `setUpToDate(false)`,
		// so nothing is sent and the fields stay enabled for correction.
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// The layout filled below is one flag byte followed by twelve 4-byte floats.
					// That makes 1 + 12×4 = 49 bytes, the same number as the first constructor
					// argument.
					ANPacket packet = new ANPacket(49, 194);
					// Without the debug checkbox the flag is always 1. With it, the flag is 1 only
					// when the box is ticked.
					packet.data[0] = (byte) ((btnPermanent == null || btnPermanent.getSelection()) == true ? 1 : 0);
					// Each float is written 4 bytes after the previous one. For example, point 1's
					// X goes at 1, Y at 5 and Z at 9, and point 4's Z goes at 45 and ends at byte
					// 48.
					TypeConversion.floatToBytes(packet.data, 1, Float.parseFloat(textPoint1XOffset.getText()));
					TypeConversion.floatToBytes(packet.data, 5, Float.parseFloat(textPoint1YOffset.getText()));
					TypeConversion.floatToBytes(packet.data, 9, Float.parseFloat(textPoint1ZOffset.getText()));
					TypeConversion.floatToBytes(packet.data, 13, Float.parseFloat(textPoint2XOffset.getText()));
					TypeConversion.floatToBytes(packet.data, 17, Float.parseFloat(textPoint2YOffset.getText()));
					TypeConversion.floatToBytes(packet.data, 21, Float.parseFloat(textPoint2ZOffset.getText()));
					TypeConversion.floatToBytes(packet.data, 25, Float.parseFloat(textPoint3XOffset.getText()));
					TypeConversion.floatToBytes(packet.data, 29, Float.parseFloat(textPoint3YOffset.getText()));
					TypeConversion.floatToBytes(packet.data, 33, Float.parseFloat(textPoint3ZOffset.getText()));
					TypeConversion.floatToBytes(packet.data, 37, Float.parseFloat(textPoint4XOffset.getText()));
					TypeConversion.floatToBytes(packet.data, 41, Float.parseFloat(textPoint4YOffset.getText()));
					TypeConversion.floatToBytes(packet.data, 45, Float.parseFloat(textPoint4ZOffset.getText()));
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					// Marks the values stale after sending. This disables input and starts polling
					// at once, so the fields show what the device reports rather than what was
					// typed.
					setUpToDate(false);
				} catch(Exception e1) {}
			}
		});
		btnSave.setText(main.messages.getString("save"));

		// Assigned before the final `setUpToDate(false)`, which calls it directly.
		timer = new Runnable() {
			public void run() {
				// Each run checks the flag again. A run already scheduled when the data became
				// current sends nothing and does not reschedule, so the loop ends by itself.
				if(!upToDate) {
					// The request carries 194 in its first data byte, the same id that
					// `update(ANPacket)` handles.
					ANPacket packet = new ANPacket(1,1);
					packet.data[0] = (byte) 194;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					// Reschedules itself. Combined with the check above, this repeats the request
					// once per period until a reply arrives.
					main.display.timerExec(PACKET_REQUEST_PERIOD, this);
				}
			}
		};
		
		// Opens with input disabled and sends the first request immediately, rather than showing
		// the "0" placeholders as real values.
		setUpToDate(false);
	}
	
	/**
	 * Can be called from any thread. It queues the reset on the UI thread, and only if a window
	 * exists.
	 */
	public void clear() {
		if(shell != null) {
			main.display.asyncExec(() -> {
				if(shell != null) {
					textPoint1XOffset.setText("0");
					textPoint1YOffset.setText("0");
					textPoint1ZOffset.setText("0");
					
					textPoint2XOffset.setText("0");
					textPoint2YOffset.setText("0");
					textPoint2ZOffset.setText("0");
					
					textPoint3XOffset.setText("0");
					textPoint3YOffset.setText("0");
					textPoint3ZOffset.setText("0");
					
					textPoint4XOffset.setText("0");
					textPoint4YOffset.setText("0");
					textPoint4ZOffset.setText("0");
					
					// Besides disabling input, this restarts polling, so the "0" placeholders are
					// replaced by the next 194 reply.
					setUpToDate(false);
				}
			});
		}
	}
}
