/*
 * Shows and edits the baud rates, and where supported the RS232/RS422 mode, of a device's primary,
 * auxiliary and GPIO 1/2 serial ports through packet 182. createContents builds the controls,
 * fills them via updateVisibility from deviceInformation, then calls setUpToDate(false), which
 * disables editing and starts a timer that requests packet 182 every second. A received packet 182
 * selects matching entries and calls setUpToDate(true), which stops the requests. Save builds a
 * packet from the controls, checks the rates against the device's ranges and the host port, sends
 * it and then rereads the configuration.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket182;
import com.nordania.anPackets.ANPacketDecoder;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class PortConfiguration extends ConfigurationWindow
{
	private static final int PACKET_REQUEST_PERIOD = 1000;
	
	private Label lblPrimaryPort;
	private Combo comboPrimaryBaud;
	private Combo comboPrimaryMode;
	private Label lblGpio;
	private Combo comboGpio12Baud;
	private Label blank;
	private Label lblAuxiliaryPort;
	private Combo comboAuxiliaryBaud;
	private Combo comboAuxiliaryMode;
	private Button btnPermanent;
	private Button btnSave;
	/**
	 * True once the controls show a packet 182 from the device; the request timer only runs and
	 * reschedules while this is false.
	 */
	private boolean upToDate;

	public PortConfiguration(Main main)
	{
		super();
		this.main = main;
	}

	public void update(ANPacket packet)
	{
		switch(packet.id)
		{
			case 182:
				ANPacket182 anPacket182 = new ANPacket182(packet, (int)main.deviceInformation.getDeviceId());
				update(anPacket182);
				break;
		}
	}

	private void update(ANPacket182 anPacket182)
	{
		if(shell == null)
			return;
		
		// Widget changes are posted to the UI thread, and shell is checked again there because the
		// window may have closed before the task runs.
		main.display.asyncExec(() -> {
			if(shell == null)
				return;

			btnPermanent.setSelection(anPacket182.permanent);

			// Index 0 is always the "unknown" entry, so the search starts at 1 and falls back to 0
			// when the reported rate is not in the list.
			int selectedIndex = 0;
			for(int i = 1; i < comboPrimaryBaud.getItemCount(); i++)
			{
				if(anPacket182.primaryBaudRate == Long.parseLong(comboPrimaryBaud.getItem(i)))
				{
					selectedIndex = i;
					break;
				}
			}
			comboPrimaryBaud.select(selectedIndex);
			
			// Mode combo items are {"RS422", "RS232"}, so a true 232 flag selects index 1.
			comboPrimaryMode.select(anPacket182.primary232Mode ? 1 : 0);

			selectedIndex = 0;
			for(int i = 1; i < comboAuxiliaryBaud.getItemCount(); i++)
			{
				if(anPacket182.auxiliaryBaudRate == Long.parseLong(comboAuxiliaryBaud.getItem(i)))
				{
					selectedIndex = i;
					break;
				}
			}
			comboAuxiliaryBaud.select(selectedIndex);
			
			comboAuxiliaryMode.select(anPacket182.auxiliary232Mode ? 1 : 0);

			selectedIndex = 0;
			for(int i = 1; i < comboGpio12Baud.getItemCount(); i++)
			{
				if(anPacket182.gpio1And2BaudRate == Long.parseLong(comboGpio12Baud.getItem(i)))
				{
					selectedIndex = i;
					break;
				}
			}
			comboGpio12Baud.select(selectedIndex);

			setUpToDate(true);
		});
	}
	
	/**
	 * Enables the controls only while they reflect the device. Passing true cancels the pending
	 * timer via timerExec(-1); passing false runs it at once, sending a request and scheduling the
	 * next.
	 */
	protected void setUpToDate(boolean upToDate)
	{
		this.upToDate = upToDate;
		comboPrimaryBaud.setEnabled(upToDate);
		comboGpio12Baud.setEnabled(upToDate);
		comboAuxiliaryBaud.setEnabled(upToDate);
		btnPermanent.setEnabled(upToDate);
		btnSave.setEnabled(upToDate);
		comboPrimaryMode.setEnabled(upToDate);
		comboAuxiliaryMode.setEnabled(upToDate);

		if(upToDate)
			main.display.timerExec(-1, timer);
		else
			timer.run();
	}
	
	protected void createContents()
	{
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("baud_rates"));
		setShellIcon(shell, "/images/an_icon.png");
		shell.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent disposeEvent)
			{
				close();
			}
		});
		// Three columns per row: label, baud combo, and either a mode combo or the blank filler
		// label.
		GridLayout gl_shell = new GridLayout(3, false);
		gl_shell.horizontalSpacing = 10;
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		shell.setLayout(gl_shell);
		
		lblPrimaryPort = new Label(shell, SWT.NONE);
		lblPrimaryPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPrimaryPort.setText(main.messages.getString("primary_port") + ":");
		
		comboPrimaryBaud = new Combo(shell, SWT.NONE);
		comboPrimaryBaud.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		comboPrimaryBaud.setItems(new String[] {main.messages.getString("unknown")});
		comboPrimaryBaud.select(0);
		
		comboPrimaryMode = new Combo(shell, SWT.READ_ONLY);
		comboPrimaryMode.setItems(new String[] {""});
		comboPrimaryMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboPrimaryMode.setItems(new String[] {"RS422", "RS232"});
		comboPrimaryMode.select(0);
		comboPrimaryMode.setVisible(false);
		
		lblGpio = new Label(shell, SWT.NONE);
		lblGpio.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGpio.setText(main.messages.getString("gpio_1_2") + ":");
		
		comboGpio12Baud = new Combo(shell, SWT.NONE);
		comboGpio12Baud.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		comboGpio12Baud.setItems(new String[] {main.messages.getString("unknown")});
		comboGpio12Baud.select(0);
		
		// Fills the third column of the GPIO row so the auxiliary label starts a new row when the
		// baud combos span one column.
		blank = new Label(shell, SWT.NONE);
		blank.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		lblAuxiliaryPort = new Label(shell, SWT.NONE);
		lblAuxiliaryPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAuxiliaryPort.setText(main.messages.getString("auxiliary_port") + ":");
		
		comboAuxiliaryBaud = new Combo(shell, SWT.NONE);
		comboAuxiliaryBaud.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		comboAuxiliaryBaud.setItems(new String[] {main.messages.getString("unknown")});
		comboAuxiliaryBaud.select(0);
		
		comboAuxiliaryMode = new Combo(shell, SWT.READ_ONLY);
		comboAuxiliaryMode.setItems(new String[] {""});
		comboAuxiliaryMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboAuxiliaryMode.setItems(new String[] {"RS422", "RS232"});
		comboAuxiliaryMode.select(0);
		comboAuxiliaryMode.setVisible(false);
		
		btnPermanent = new Button(shell, SWT.CHECK);
		btnPermanent.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 3, 1));
		btnPermanent.setText(main.messages.getString("permanent"));
		
		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 3, 1));
		btnSave.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				try
				{
					// Each baud text is parsed from the combo; the "unknown" entry or typed text
					// that is not a number throws NumberFormatException, handled below by
					// rereading the configuration.
					ANPacket182 packet182 = new ANPacket182((int)main.deviceInformation.getDeviceId());
					packet182.permanent = btnPermanent.getSelection();
					packet182.primaryBaudRate = Long.parseLong(comboPrimaryBaud.getText());
					// GNSS compass devices have no GPIO baud combo shown, so zero is sent, which
					// also matches the zero range used in checkSerialBaudRates.
					if(!main.deviceInformation.isGNSSCompass())
						packet182.gpio1And2BaudRate = Long.parseLong(comboGpio12Baud.getText());
					else
						packet182.gpio1And2BaudRate = 0L;
					packet182.auxiliaryBaudRate = Long.parseLong(comboAuxiliaryBaud.getText());
					// Devices without a selectable mode always get the 232 flag set.
					if(main.deviceInformation.hasSelectablePrimarySerialMode())
						packet182.primary232Mode = (comboPrimaryMode.getSelectionIndex() == 1);
					else
						packet182.primary232Mode = true;
					if(main.deviceInformation.hasSelectableAuxiliarySerialMode())
						packet182.auxiliary232Mode = (comboAuxiliaryMode.getSelectionIndex() == 1);
					else
						packet182.auxiliary232Mode = true;
					
					// Throws IndexOutOfBoundsException for a rate outside the device's range; a
					// non-empty result lists rates the host port could not take, which the user
					// must confirm.
					String badBaudRates = checkSerialBaudRates(packet182);
					if(!badBaudRates.isEmpty())
					{
						String message = String.format("%s\n\n%s\n%s",
							main.messages.getString("baud_rate_warning_message"),
							badBaudRates,
							main.messages.getString("baud_rate_warning_confirmation"));
						MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES | SWT.NO | SWT.APPLICATION_MODAL);
						messageBox.setText(main.messages.getString("baud_rate_warning_title"));
						messageBox.setMessage(message);
						int selection = messageBox.open();
						// Declining discards the edits: setUpToDate(false) reloads the device's
						// values.
						if(selection == SWT.YES)
							sendPacket(packet182);
						else
							setUpToDate(false);
					}
					else
					{
						sendPacket(packet182);
					}
				}
				catch(NumberFormatException | IndexOutOfBoundsException e1)
				{
					System.out.println("Configuration error: invalid baud rate");
					setUpToDate(false);
				}
			}
		});
		btnSave.setText(main.messages.getString("save"));

		timer = new Runnable()
		{
			@Override
			public void run()
			{
				// Only runs while not up to date, and only then reschedules itself, so
				// setUpToDate(true) ends the polling chain.
				if(!upToDate)
				{
					ANPacket packet = new ANPacket(1, 1);
					packet.data[0] = (byte)182;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(PACKET_REQUEST_PERIOD, this);
				}
			}
		};
		
		updateVisibility();
		setUpToDate(false);
	}

	/**
	 * Rebuilds the combo lists from deviceInformation, each with "unknown" prepended, and lays out
	 * the mode columns for the current device type.
	 */
	private void updateVisibility()
	{
		if(main.deviceInformation.hasSelectablePrimarySerialMode())
			shell.setText(main.messages.getString("ports_and_bauds"));
		else
			shell.setText(main.messages.getString("baud_rates"));

		boolean showPrimaryMode = main.deviceInformation.hasSelectablePrimarySerialMode();
		boolean showAuxiliaryMode = main.deviceInformation.hasSelectableAuxiliarySerialMode();

		comboPrimaryBaud.setItems(addFirstBaudArrayElement(main.deviceInformation.getPrimaryBaudRateArray()));
		comboPrimaryBaud.select(0);
		((GridData)comboPrimaryBaud.getLayoutData()).horizontalSpan = (showPrimaryMode ? 1 : 2);
		setControlVisible(comboPrimaryMode, null, showPrimaryMode);
		comboPrimaryMode.select(0);

		comboGpio12Baud.setItems(addFirstBaudArrayElement(main.deviceInformation.getGpioBaudRateArray()));
		comboGpio12Baud.select(0);
		((GridData)comboGpio12Baud.getLayoutData()).horizontalSpan = (showPrimaryMode ? 1 : 2);
		setControlVisible(comboGpio12Baud, lblGpio, !main.deviceInformation.isGNSSCompass());
		setControlVisible(blank, null, showPrimaryMode && !main.deviceInformation.isGNSSCompass());

		comboAuxiliaryBaud.setItems(addFirstBaudArrayElement(main.deviceInformation.getAuxiliaryBaudRateArray()));
		comboAuxiliaryBaud.select(0);
		((GridData)comboAuxiliaryBaud.getLayoutData()).horizontalSpan = (showPrimaryMode ? 1 : 2);
		// A plain setVisible(false) hides the combo but, under GridLayout, keeps its cell, so the
		// auxiliary row still fills three columns while its baud combo spans one.
		if(showPrimaryMode && !showAuxiliaryMode)
			comboAuxiliaryMode.setVisible(false);
		else
			setControlVisible(comboAuxiliaryMode, null, showAuxiliaryMode);
		comboAuxiliaryMode.select(0);

		repack();
	}

	public void clear()
	{
		if(shell == null)
			return;
		
		main.display.asyncExec(() -> {
			if(shell == null)
				return;
			
			setUpToDate(false);
		});
	}

	public void redraw(int packetId)
	{
		// Only packet ids 3 and 13 cause the lists to be rebuilt and the configuration reread.
		if(shell == null || (packetId != 3 && packetId != 13))
			return;

		main.display.asyncExec(() -> {
			if(shell == null)
				return;
			
			updateVisibility();
			setUpToDate(false);
		});
	}
	
	private void sendPacket(ANPacket182 anPacket182)
	{
		try
		{
			ANPacket packet = anPacket182.toANPacket();
			main.transmitData(ANPacketDecoder.packetEncode(packet));

			main.display.asyncExec(() -> {
				if(shell == null)
					return;
				
				try
				{
					// When a serial link is open, the host side follows the new primary rate after
					// a 50 ms pause: the main baud combo is reselected and the port is set to that
					// rate with 8, 1, 0 parameters.
					if(main.serialConnected)
					{
						Thread.sleep(50);
						int primaryBaud = anPacket182.primaryBaudRate.intValue();
						main.comboBaudRate.select(main.comboBaudRate.indexOf(String.valueOf(primaryBaud)));
						main.serialPort.setComPortParameters(primaryBaud, 8, 1, 0);
					}
				}
				catch(InterruptedException e)
				{}
			});
			// The controls are disabled and packet 182 is requested again, so the display shows
			// what the device reports after the change.
			setUpToDate(false);
		}
		catch(Exception exception)
		{
			System.out.println("Configuration error: " + exception);
			setUpToDate(false);
		}
	}
	
	/**
	 * Ranges come from the first and last entries of each device baud array, so those arrays are
	 * taken to be in ascending order. If the host port is open, each requested rate is tried on it
	 * and the original rate restored; an empty string means every rate was accepted or the port
	 * was closed.
	 */
	private String checkSerialBaudRates(ANPacket182 anPacket182) throws IndexOutOfBoundsException
	{
		long minimumPrimaryBaudRate = getMinimumBaudRate(main.deviceInformation.getPrimaryBaudRateArray());
		long maximumPrimaryBaudRate = getMaximumBaudRate(main.deviceInformation.getPrimaryBaudRateArray());
		long minimumAuxiliaryBaudRate = getMinimumBaudRate(main.deviceInformation.getAuxiliaryBaudRateArray());
		long maximumAuxiliaryBaudRate = getMaximumBaudRate(main.deviceInformation.getAuxiliaryBaudRateArray());
		long minimumGpioBaudRate = (main.deviceInformation.isGNSSCompass() ? 0 : getMinimumBaudRate(main.deviceInformation.getGpioBaudRateArray()));
		long maximumGpioBaudRate = (main.deviceInformation.isGNSSCompass() ? 0 : getMaximumBaudRate(main.deviceInformation.getGpioBaudRateArray()));
		
		if(anPacket182.primaryBaudRate < minimumPrimaryBaudRate || anPacket182.primaryBaudRate > maximumPrimaryBaudRate
		|| anPacket182.auxiliaryBaudRate < minimumAuxiliaryBaudRate || anPacket182.auxiliaryBaudRate > maximumAuxiliaryBaudRate
		|| anPacket182.gpio1And2BaudRate < minimumGpioBaudRate || anPacket182.gpio1And2BaudRate > maximumGpioBaudRate)
		throw new IndexOutOfBoundsException("Baud rate not supported by the device");
			
		String badBauds = "";
		if(main.serialPort != null && main.serialPort.isOpen())
		{
			int currentBaud = main.serialPort.getBaudRate();
			if(!main.serialPort.setBaudRate(anPacket182.primaryBaudRate.intValue()))
				badBauds += String.format("%s: %d\n", main.messages.getString("primary_port"), anPacket182.primaryBaudRate);
			if(!main.deviceInformation.isGNSSCompass() && !main.serialPort.setBaudRate(anPacket182.gpio1And2BaudRate.intValue()))
				badBauds += String.format("%s: %d\n", main.messages.getString("gpio_1_2"), anPacket182.gpio1And2BaudRate);
			if(!main.serialPort.setBaudRate(anPacket182.auxiliaryBaudRate.intValue()))
				badBauds += String.format("%s: %d\n", main.messages.getString("auxiliary_port"), anPacket182.auxiliaryBaudRate);
			// Restores the host port's rate after the trial settings.
			main.serialPort.setBaudRate(currentBaud);
		}
			
		return badBauds;
	}
	
	/**
	 * Prepends the localized "unknown" entry, e.g. {"9600", "115200"} becomes {"unknown", "9600",
	 * "115200"}.
	 */
	private String[] addFirstBaudArrayElement(String array[])
	{
		String newArray[] = Arrays.copyOf(array, array.length + 1);
		newArray[0] = main.messages.getString("unknown");
		System.arraycopy(array, 0, newArray, 1, array.length);
		return newArray;
	}
	
	/**
	 * An empty array makes these throw ArrayIndexOutOfBoundsException, which the save handler
	 * catches as an IndexOutOfBoundsException.
	 */
	private int getMinimumBaudRate(String baudRates[])
	{
		return Integer.parseInt(baudRates[0]);
	}
	
	private int getMaximumBaudRate(String baudRates[])
	{
		return Integer.parseInt(baudRates[baudRates.length - 1]);
	}
}
