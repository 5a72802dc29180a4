/*
 * Drives a GNSS receiver firmware upload from a small SWT dialog. Once the dialog is open, a timer
 * polls the device every second for packet 69. When a reply reports a nonzero receiver model and a
 * .tar file has been chosen, Update is enabled. Pressing it starts AshtechUpdateThread, which
 * sends NMEA set-up commands and then streams the file in 224-byte chunks wrapped in id-55
 * packets, waiting for each chunk's acknowledgement before sending the next. Acknowledgements come
 * in through update and updateAshtech, which set the shared volatile packetAcknowledged flag;
 * cancel stops the thread and restores the buttons after a user cancel, a failure, a success or
 * window disposal.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket69;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.trimblePackets.TypeConversion;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TrimbleMBFirmwareUpdate extends Window
{
	/**
	 * Bytes of firmware carried in each file-write packet; the chunk count and each chunk's byte
	 * offset are both derived from it.
	 */
	public static final int ASHTECH_FIRMWARE_UPDATE_PAYLOAD_SIZE = 224;
	private Label textStatus;
	private Text textFirmwareName;
	private Button btnSelectFirmware;
	private ProgressBar progressBar;
	private Button btnUpdate;
	private String firmwarePath;
	/**
	 * Non-null only while an upload runs; update uses it to decide whether id-55 replies are
	 * parsed at all.
	 */
	private AshtechUpdateThread ashtechUpdateThread = null;
	private ANPacket69 anPacket69;
	/**
	 * Written by the path that handles incoming packets and polled by the upload thread, hence
	 * volatile; it is reset to false before each chunk is sent.
	 */
	private volatile boolean packetAcknowledged = false;
	/**
	 * Decides what the Update/Cancel button does: false starts an upload, true cancels it.
	 */
	private boolean updateInProgress = false;
	
	public TrimbleMBFirmwareUpdate(Main main)
	{
		this.main = main;
	}
	
	/**
	 * Close the shell if open.
	 * @return true if the shell was not already closed false otherwise. 
	 */
	public boolean closeShell()
	{
		if(shell != null && shell.isDisposed() == false)
		{
			// Closing is posted to the display thread, so true means only that the shell was still
			// open, not that it has already closed.
			main.display.asyncExec(() -> shell.close());
			return true;
		}
		return false;
	}
	
	protected void cancel(String message)
	{
		// Cleared first so that the next press of the button starts a new upload rather than
		// cancelling again.
		updateInProgress = false;
		if(ashtechUpdateThread != null)
		{
			// The interrupt breaks the thread out of its sleep calls; when cancel runs on that
			// same thread, the flag just set makes join throw at once instead of waiting on
			// itself.
			ashtechUpdateThread.interrupt();
			try
			{
				ashtechUpdateThread.join();
			}
			catch(InterruptedException e1) {}
			ashtechUpdateThread = null;
		}
		
		// Widget changes are posted to the display thread because cancel is also reached from the
		// upload thread, not only from UI handlers.
		main.display.asyncExec(() ->
		{
			if(shell != null)
			{
				textStatus.setText(message);
				btnSelectFirmware.setEnabled(true);
				btnUpdate.setText("Update");
				// Update is re-enabled only when a receiver model has been reported and a file is
				// still selected.
				btnUpdate.setEnabled(anPacket69 != null && anPacket69.gnssReceiverModel > 0 && firmwarePath != null);
			}
		});
	}
	
	@Override
	public void update(ANPacket packet)
	{
		switch(packet.id)
		{
		case 55:
			// Replies with id 55 are parsed only during an upload, and only if they are long
			// enough to reach the status character at index 14.
			if(ashtechUpdateThread != null && packet.length >= 16)
			{
				updateAshtech(packet);
			}
			break;
		case 69:
			// Kept in a field so the file-select and cancel handlers can check the receiver model
			// later.
			anPacket69 = new ANPacket69(packet);
			update(anPacket69);
			break;
		default:
			break;
		}
	}
	
	private void update(ANPacket69 anPacket69)
	{
		if(anPacket69.gnssReceiverModel > 0)
		{
			main.display.asyncExec(() ->
			{
				// The status-text check makes this fire only during the initial probe, so later
				// periodic replies do not overwrite progress or error messages.
				if(shell != null && textStatus.getText().equals("Checking Receiver Type"))
				{
					textStatus.setText("Ready");
					btnUpdate.setEnabled(firmwarePath != null);
				}
			});
		}
	}
	
	private void updateAshtech(ANPacket anPacket)
	{
		String nmea = new String(anPacket.data, StandardCharsets.US_ASCII);
		// Only file-write replies carry acknowledgement status; any other reply is just logged in
		// debug mode.
		if(nmea.startsWith("PASHR,FIL,WRT,"))
		{
			// Index 14 is the first character after the 14-character prefix. '0' acknowledges the
			// chunk. '8' is only logged and neither acknowledges nor cancels, so the send loop
			// keeps retrying. Any other character aborts the upload.
			if(anPacket.data[14] != '0' && anPacket.data[14] != '8')
			{
				cancel("Firmware Update Failed, Code " + (char)anPacket.data[14]);
			}
			
			if(anPacket.data[14] == '0')
			{
				Main.printDebug("Trimble MB-Two packet acknowledged");
				packetAcknowledged = true;
			}
			else
			{
				Main.printDebug(new String(anPacket.data));
			}
		}
		else if(Main.debugging)
		{
			Main.printDebug(new String(anPacket.data));
		}
	}
	
	@Override
	protected void createContents()
	{
		// Setup window
		shell = new Shell(main.shell);
		shell.setText("GNSS Firmware Update");
		setShellIcon(shell, "/images/an_icon.png");
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);

		// Disposing the window cancels any running upload so the thread does not outlive the
		// dialog.
		shell.addDisposeListener(event ->
		{
			this.cancel("Ready");
			this.close();
		});
		
		textStatus = new Label(shell, SWT.NONE);
		textStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// The packet-69 handler looks for this exact text before switching the status to Ready.
		textStatus.setText("Checking Receiver Type");
		
		// Text box for selected firmware name
		textFirmwareName = new Text(shell, SWT.BORDER);
		textFirmwareName.setEnabled(false);
		textFirmwareName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textFirmwareName.setText("Select GNSS Firmware File");
		
		// Select firmware button
		btnSelectFirmware = new Button(shell, SWT.NONE);
		btnSelectFirmware.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Create file select dialog
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				dialog.setFilterExtensions(new String[] {"*.tar"});
				// open returns null when the dialog is dismissed, which clears the name and
				// disables Update.
				firmwarePath = dialog.open();
				if(firmwarePath == null)
				{
					textFirmwareName.setText("Select GNSS Firmware File");
					btnUpdate.setEnabled(false);
				}
				else
				{
					try
					{
						Path path = Paths.get(firmwarePath);
						textFirmwareName.setText(path.getFileName().toString());
						// Update needs both a parsable path and a reported receiver model, so it
						// stays disabled until packet 69 has arrived.
						btnUpdate.setEnabled(anPacket69 != null && anPacket69.gnssReceiverModel > 0);
					}
					catch(InvalidPathException ipe)
					{
						// The file dialog returned a path that cannot be parsed
						firmwarePath = null;
						textFirmwareName.setText("Invalid Path");
						btnUpdate.setEnabled(false);
					}
				}
			}
		});
		btnSelectFirmware.setText("Select File");
		
		// Progress bar
		progressBar = new ProgressBar(shell, SWT.NONE);
		GridData gd_progressBar = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
		gd_progressBar.minimumHeight = 20;
		gd_progressBar.widthHint = 350;
		progressBar.setLayoutData(gd_progressBar);
		
		// Start update button
		btnUpdate = new Button(shell, SWT.NONE);
		btnUpdate.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnUpdate.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Disabled at once to swallow repeated clicks; the posted runnable below
				// re-enables it as Cancel once the upload has started.
				btnUpdate.setEnabled(false);
				if(updateInProgress == false)
				{
					if(firmwarePath != null)
					{
						updateInProgress = true;
						main.display.asyncExec(() ->
						{
							if(shell != null)
							{
								textStatus.setText("Firmware Update Started");
								btnSelectFirmware.setEnabled(false);
								btnUpdate.setText("Cancel");
								btnUpdate.setEnabled(true);
							}
						});

						// A new thread is created for each upload; cancel joins the old one and
						// nulls this field.
						ashtechUpdateThread = new AshtechUpdateThread();
						ashtechUpdateThread.start();
					}
				}
				else
				{
					cancel("Cancelled By the User, Power Cycle the Device");
				}
			}
		});
		btnUpdate.setText("Update");
		btnUpdate.setEnabled(false);
		
		// Start timer to make periodic request for receiver type
		timer = new Runnable()
  		{
  			@Override
  			public void run()
  			{
  				ANPacket packet = new ANPacket(1, 1);
				packet.data[0] = (byte)69;
				
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				
				main.display.timerExec(1000, this);
  			}
  		};
		timer.run();
	}
	
	private ANPacket generateNMEAANPacket(byte[] data)
	{
		// Wraps an NMEA sentence in an id-55 packet that is five bytes longer, to hold the '*HH'
		// checksum and CR LF.
		ANPacket packet = new ANPacket(data.length + 5, 55);
		int checksum = 0;
		for(int i=0; i<data.length; i++)
		{
			packet.data[i] = data[i];
			// The leading '$' is left out of the XOR checksum; masking with 0xff undoes sign
			// extension for bytes above 0x7F.
			if(i != 0)
			{
				checksum = (checksum ^ data[i]) & 0xff;
			}
		}
		
		// Checksum NMEA
		byte[] formattedChecksum = String.format("*%02X\r\n", checksum).getBytes(StandardCharsets.US_ASCII);
		
		// Append the checksum
		for(int i=0; i<5; i++)
		{
			packet.data[data.length + i] = formattedChecksum[i];
		}
		
		return packet;
	}
	
	private ANPacket generateAshtechFilePacket(byte[] data, int length, int index, Boolean last)
	{
		// Builds the "$PASHS,FIL,WRT,DAT,len_high, len_low, more, offset, data, checksum" packet.
		ANPacket packet = new ANPacket(29+length, 55);
		byte[] start = "$PASHS,FIL,WRT,DAT,".getBytes();
		for(int i=0; i<start.length; i++)
		{
			packet.data[i] = start[i];
		}

		// Add a 16-bit int into the packet: used to store length of the data payload
		TypeConversion.int16ToBytes(packet.data, 19, length);
		// 0 marks the final chunk; 1 means more chunks follow.
		packet.data[21] = (byte)(last ? 0 : 1);
		if(packet.data[21] == 0)
		{
			Main.printDebug("Sent final packet");
		}
		// Add the byte offset of the payload as a 32-bit int at position 22
		TypeConversion.int32ToBytes(packet.data, 22, index);
		int checksum = 0;
		// Copies the payload into place while summing, mod 256, every byte from the length field
		// to the end of the payload; the header text is not included in the sum.
		for(int i = 19; i < 26 + length; i++)
		{
			if(i >= 26){
				packet.data[i] = data[i-26]; 
			}	
			checksum = (checksum + packet.data[i]) & 0xff;
		}
		packet.data[26 + length] = (byte)checksum;
		packet.data[27 + length] = 13;
		packet.data[28 + length] = 10;
		return packet;
	}
	

	public class AshtechUpdateThread extends Thread
	{
		@Override
		public void run()
		{
			File firmwareFile = new File(firmwarePath);
			// The bare file name is reused in the open and upgrade commands.
			String fileName = firmwareFile.getName();
			
			try
			{
				// Delete any existing *.tar files
				byte[] delete = "$PASHS,FIL,DEL,0,,\"*.tar\"".getBytes(StandardCharsets.US_ASCII);
				ANPacket packet = generateNMEAANPacket(delete);
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				// No reply is awaited for these set-up commands; only the fixed sleeps separate
				// them.
				sleep(2000);
				
				// Disable output messages
				byte[] quiet = "$PASHS,OUT,ALL,A,OFF".getBytes(StandardCharsets.US_ASCII);
				packet = generateNMEAANPacket(quiet);
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				sleep(2000);
								
				// Open file
				byte[] start = ("$PASHS,FIL,WRT,OPN,0," + fileName + ",0").getBytes(StandardCharsets.US_ASCII);
				packet = generateNMEAANPacket(start);
				main.transmitData(ANPacketDecoder.packetEncode(packet));
			}
			catch(InterruptedException e)
			{
				// An interrupt here comes from cancel, which has already updated the window, so
				// the thread just exits.
				return;
			}

			// Load firmware file
			try(BufferedInputStream firmwareFileStream = new BufferedInputStream(new FileInputStream(firmwareFile))){
				// Wait before sending the file packets
				sleep(1000);
				long firmwareFileLength = firmwareFile.length();

				// Split the firmware file into payload sized chunks
				// if there is remaining data then add one more packet
				int totalPackets = (int) (firmwareFileLength / ASHTECH_FIRMWARE_UPDATE_PAYLOAD_SIZE);
				if(firmwareFileLength % ASHTECH_FIRMWARE_UPDATE_PAYLOAD_SIZE > 0)
					totalPackets += 1;
				byte payload[] = new byte[ASHTECH_FIRMWARE_UPDATE_PAYLOAD_SIZE];
				// Update Ashtech GNSS unit
				for(int i = 0; i < totalPackets; i++)
				{
					// bytesRead becomes the packet's length field, so a short final read sends a
					// shorter chunk instead of stale bytes left in the buffer.
					int bytesRead = firmwareFileStream.read(payload, 0, ASHTECH_FIRMWARE_UPDATE_PAYLOAD_SIZE);
					// Computed from the chunks already sent, so the value stays below 100 inside
					// the loop.
					final double percentage = 100 * ((double)i / (double)totalPackets);

					// Generate packet
					ANPacket packet = generateAshtechFilePacket(payload, bytesRead, i * ASHTECH_FIRMWARE_UPDATE_PAYLOAD_SIZE, i == totalPackets-1);
					if(bytesRead != ASHTECH_FIRMWARE_UPDATE_PAYLOAD_SIZE){
						Main.printDebug("Final packet size " + bytesRead);
					}
					packetAcknowledged = false;
					
					// Transmit packet until it is acknowledged
					int j = 0;
					// Up to 500 polls 10 ms apart, about 5 seconds. The packet is sent on the
					// first poll and on every 25th poll after it, so roughly every 250 ms and at
					// most 20 times.
					while(packetAcknowledged == false && j < 500)
					{
						if(j++ % 25 == 0)
						{
							// j has already been incremented, so it is 1 on the first send and
							// only resends are logged.
							if(j > 1)
							{
								Main.printDebug("Trimble MB-Two: Resent packet " + i);
							}
							main.transmitData(ANPacketDecoder.packetEncode(packet));
						}
						sleep(10);
					}
					
					// Handle failed transmission of packet
					if(packetAcknowledged == false)
					{
						cancel("Error Sending Firmware Packet " + i);
						return;
					}
					
					// Update the progress bar status
					if(i % 20 == 0)
					main.display.asyncExec(new Runnable()
					{
						@Override
						public void run()
						{
							if(shell != null)
							{
								textStatus.setText(String.format("Firmware Update in Progress %.2f%%", percentage));
								progressBar.setSelection((int)percentage);
							}
						}
					});
				}
				
				// Upgrade using the uploaded file
				byte[] performUpgrade = ("$PASHS,UPL,UPG,"  + fileName).getBytes(StandardCharsets.US_ASCII);
				// The upgrade command is sent twice, one second apart, with no acknowledgement
				// check.
				ANPacket packet = generateNMEAANPacket(performUpgrade);
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				
				sleep(1000);
				
				// Send the upgrade command again
                main.transmitData(ANPacketDecoder.packetEncode(packet));
				
				// File is uploaded
				main.display.asyncExec(new Runnable()
				{
					@Override
					public void run()
					{
						if(shell != null)
						{
							progressBar.setSelection(100);
							// Reusing cancel resets the buttons and the thread reference while
							// showing the final message.
							cancel("Firmware Uploaded, Wait 2 Minutes Then Power Cycle");
						}
					}
				});
				
			}
			catch(IOException e)
			{
				// This also covers a file that cannot be opened, because the stream is created
				// inside the try.
				cancel("Error Reading Firmware File");
			}
			catch(InterruptedException e) {}
		}
	}

	@Override
	public void clear()
	{
		// Clearing the window also stops any upload that is running.
		cancel("Ready");
	}
	
	@Override
	public void redraw(int packetId)
	{
		
	}
}
