/*
 * Provides an SWT dialog that uploads a firmware file to a connected device as a series of packets
 * and shows its progress. The upload button reads the file into an array of ANPacket objects and
 * sends the first one. Each packet carries a random transfer ID, a byte offset and up to 224 file
 * bytes. receivePacket then sends whichever packet the device's acknowledged offset points to,
 * until a completion or error code ends the transfer. A self-rearming timer resends the current
 * packet once firmwareTimeout passes. setBootloaderMode also resends it when the mode flag
 * changes. Widget access always checks shell, which is null until createContents runs and again
 * after disposal.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Extends SelectionAdapter so an instance can be added as a selection listener directly; selecting
 * it opens the dialog.
 */
public class FirmwareUpdate extends SelectionAdapter {
	public static final int FILE_TRANSFER_ENCODING_AES256 = 1;
	public static final int FILE_TRANSFER_METADATA_AN_FIRMWARE = 3;
	/**
	 * Header bytes before the file data in the first packet: ID, offset, total size, encoding,
	 * metadata type and a 16-bit metadata size, 4+4+4+1+1+2 = 16.
	 */
	public static final int FILE_TRANSFER_FIRST_HEADER_SIZE = 16;
	/**
	 * Later packets carry only the 4-byte ID and the 4-byte offset before their data.
	 */
	public static final int FILE_TRANSFER_ONGOING_HEADER_SIZE = 8;
	/**
	 * receivePacket treats a packet as an acknowledgement only if it has ID 8 and exactly this
	 * length: transfer ID at byte 0, offset at byte 4, response code at byte 8.
	 */
	public static final int FILE_TRANSFER_ACKNOWLEDGE_SIZE = 9;
	public static final int AN_FIRMWARE_METADATA_SIZE = 48;
	
	/**
	 * Number of file bytes per packet; it is also the divisor that turns an acknowledged byte
	 * offset back into a packet number.
	 */
	public static final int AN_FIRMWARE_PAYLOAD_SIZE = 224;
	/**
	 * Milliseconds. The timer resends the current packet after 1 s without a reply, but after
	 * packet 0 is sent it waits 20 s instead.
	 */
	public static final int ONGOING_PACKETS_FIRMWARE_TIMEOUT = 1000;
	public static final int FIRST_PACKET_FIRMWARE_TIMEOUT = 20000;
	
	public void widgetSelected(SelectionEvent e) {
		open();
	}
	
	public static final String[] errorMessages = {
	"Bad Metadata",
	"Timeout"
	};
	
	/**
	 * Response codes read from byte 8 of an acknowledgement. receivePacket treats READY and
	 * INDEX_MISMATCH alike, as a request for the packet at the given offset; any code other than
	 * those two and COMPLETED_SUCCESSFULLY ends the upload as an error.
	 */
	public static final int FILE_TRANSFER_COMPLETED_SUCCESSFULLY = 0x00;
	public static final int FILE_TRANSFER_READY	= 0x01;
	public static final int FILE_TRANSFER_INDEX_MISMATCH	= 0x02;
	
	public static final int FILE_TRANSFER_REFUSED = 0x40;
	public static final int FILE_TRANSFER_BAD_METADATA = 0x41;
	public static final int FILE_TRANSFER_TIMEOUT = 0x42;
	public static final int FILE_TRANSFER_RETRY_ERROR = 0x43;
	public static final int FILE_TRANSFER_STORAGE_ERROR = 0x44;
	public static final int FILE_TRANSFER_DATA_INVALID = 0x45;
	public static final int FILE_TRANSFER_PACKET_LENGTH_INVALID = 0x46;
	public static final int FILE_TRANSFER_TOTAL_SIZE_INVALID = 0x47;
	public static final int FILE_TRANSFER_OVERFLOW_ERROR = 0x48;
	public static final int FILE_TRANSFER_BUSY = 0x49;
	public static final int FILE_TRANSFER_CANCELLED = 0x4a;
	public static final int FILE_TRANSFER_INCORRECT_DEVICE = 0x4b;
	
	public static final int FILE_TRANSFER_FILE_NOT_FOUND = 0x80;
	public static final int FILE_TRANSFER_ACCESS_DENIED = 0x81;

	
	
	
	
	/**
	 * Null until createContents builds the dialog, and null again after disposal; every
	 * asynchronous UI update checks it first.
	 */
	private Shell shell = null;
	private Main main;
	
	private ProgressBar progressBar;
	private Button btnUpload;
	private Text textFilePath;
	private Label lblFirmwareStatus;
	private Label lblVersion;
	private Label lblDate;
	/**
	 * Resend check that runs on the display every ONGOING_PACKETS_FIRMWARE_TIMEOUT ms; it is
	 * cancelled when the shell is disposed.
	 */
	private Runnable timer;
	
	private String firmwareFilename = "";
	private Boolean connected = false;
	/**
	 * Packets built from the file, where index i holds the bytes starting at offset i*224. Set to
	 * null whenever the upload ends.
	 */
	private ANPacket firmwarePackets[] = null;
	/**
	 * Random value chosen per upload and written into every outgoing packet; acknowledgements that
	 * carry another value are ignored.
	 */
	private int firmwareID;
	/**
	 * Index of the packet currently being sent, set from the latest acknowledged offset.
	 */
	private int firmwarePacketCount;
	/**
	 * Absolute time in ms after which the timer resends the current packet.
	 */
	private long firmwareTimeout;
	private Boolean firmwareUploadActive = false;
	private Boolean bootloaderMode = false;
	/**
	 * Selection index in main.comboBaudRate to return to after the transfer; it is replaced by the
	 * current index when the bootloader request is sent.
	 */
	private int restoreBaudRate = 7;
	
	public FirmwareUpdate(Main main) {
		this.main = main;
	}
	
	/**
	 * Builds the dialog on first use; later calls reopen the existing shell.
	 */
	public void open() {
		if(shell == null) {
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		}
		else
			shell.open();
	}
	
	/**
	 * Records the link state that the upload button uses, and updates the button text. If the link
	 * drops during an upload, the upload is abandoned: the packets are discarded and the bar goes
	 * to error state. UI changes go through asyncExec, so this method can be called off the
	 * display thread.
	 */
	public void onConnectChange(Boolean connect) {
		connected = connect;
		if(!connected) {
			if(firmwareUploadActive) {
				firmwarePackets = null;
				firmwareUploadActive = false;
				if(shell != null)
					main.display.asyncExec(new Runnable() {
						public void run() {
							if(shell != null) {
								progressBar.setState(SWT.ERROR);
								btnUpload.setText(main.messages.getString("upload"));
								lblFirmwareStatus.setText(main.messages.getString("status") + ": " + main.messages.getString("firmware_update_cancelled"));
							}
						}
					});
			}
			else
				if(shell != null)
					main.display.asyncExec(new Runnable() {
						public void run() {
							if(shell != null)
								btnUpload.setText("Connect");
						}
					});
		}
		else {
			if(shell != null)
				main.display.asyncExec(new Runnable() {
					public void run() {
						if(shell != null) {
							btnUpload.setText("Enter Boot Mode");
							btnUpload.pack();
							shell.pack();
						}
					}
				});
		}
	}
	
	/**
	 * Acts only when the mode actually changes. If an upload is running, the current packet is
	 * sent again at once and its timeout restarted. For packet 0 the longer 20 s wait applies, and
	 * it is also written to main.deviceConnectionTimeout.
	 */
	public void setBootloaderMode(Boolean bootloaderMode) {
		if(this.bootloaderMode != bootloaderMode) {
			this.bootloaderMode = bootloaderMode;
			if(firmwareUploadActive) {
				main.transmitData(ANPacketDecoder.packetEncode(firmwarePackets[firmwarePacketCount]));
				if(firmwarePacketCount == 0) {
					long currentTime = System.currentTimeMillis();
					firmwareTimeout = currentTime + FIRST_PACKET_FIRMWARE_TIMEOUT;
					main.deviceConnectionTimeout = currentTime + FIRST_PACKET_FIRMWARE_TIMEOUT;
				}
				else
					firmwareTimeout = System.currentTimeMillis() + ONGOING_PACKETS_FIRMWARE_TIMEOUT;
			}
		
			// While no upload runs, the button label follows the mode: upload in bootloader mode,
			// otherwise the request to enter bootloader mode.
			main.display.asyncExec(new Runnable() {
				public void run() {
					if(shell != null && !firmwareUploadActive) {
						if(bootloaderMode)
							btnUpload.setText(main.messages.getString("upload"));
						else {
							btnUpload.setText(main.messages.getString("enter_bootloader"));
							btnUpload.pack();
							shell.pack();
						}
					}
				}
			});
		}
	}
	
	/**
	 * Handles acknowledgements from the device and moves the transfer forward by sending the
	 * packet the device asks for next.
	 */
	public void receivePacket(ANPacket packet) {
		if(packet.id == 8 && packet.length == FILE_TRANSFER_ACKNOWLEDGE_SIZE && firmwareUploadActive) {
			
			final int responseCode = packet.data[8] & 0xff;
			int packetFirmwareID = TypeConversion.bytesToInt32(packet.data, 0);
			final long packetFirmwareDataIndex = TypeConversion.bytesToUInt32(packet.data, 4);
			
			
			// Any acknowledgement of the right shape restarts the resend timer, even before the
			// transfer ID is compared.
			firmwareTimeout = System.currentTimeMillis() + ONGOING_PACKETS_FIRMWARE_TIMEOUT;
			
			if(packetFirmwareID != firmwareID)
				return;
			
			
			if(responseCode == FILE_TRANSFER_READY || responseCode == FILE_TRANSFER_INDEX_MISMATCH) {
				// Local copy, so that another thread setting firmwarePackets to null cannot make
				// the steps below fail.
				ANPacket packets[] = firmwarePackets;
				if(packets == null || !firmwareUploadActive)
					return;
				// The device reports a byte offset, so dividing by 224 gives the packet to send;
				// for example, offset 448 selects packet 2. A resend after INDEX_MISMATCH works
				// the same way.
				firmwarePacketCount = (int) (packetFirmwareDataIndex / AN_FIRMWARE_PAYLOAD_SIZE);
				
				if(firmwarePacketCount < packets.length) {
					main.transmitData(ANPacketDecoder.packetEncode(packets[firmwarePacketCount]));
					if(firmwarePacketCount == 0)
						firmwareTimeout = System.currentTimeMillis() + FIRST_PACKET_FIRMWARE_TIMEOUT;
					
					
					// Percentage of packets already acknowledged: with packet 2 of 3 next, 100*2/3
					// gives 66.
					final int completion = (int) (100 * (double) firmwarePacketCount / packets.length);
					
					main.display.asyncExec(new Runnable() {
						public void run() {
							if(shell != null)
								progressBar.setSelection(completion);
						}
					});
					
				}
				else {
					// An offset past the last packet ends the upload and is reported as
					// FILE_TRANSFER_OVERFLOW_ERROR.
					firmwareUploadActive = false;
					firmwarePackets = null;
					
					main.display.asyncExec(new Runnable() {
						public void run() {
							try {
								// Restores the saved baud index on a UART link and applies the
								// selected rate. Failures are ignored so that the status text
								// still updates.
								if(main.serialDataInterface instanceof UARTSerialConnection) {
									main.comboBaudRate.select(restoreBaudRate);
									UARTSerialConnection uartSerialConnection = (UARTSerialConnection) main.serialDataInterface;
									uartSerialConnection.setBaud(Integer.parseInt(main.comboBaudRate.getText()));
								}
							} catch(Exception e) {}
							if(shell != null) {
								btnUpload.setText(main.messages.getString("upload"));
								lblFirmwareStatus.setText(main.messages.getString("status") + ": " + main.messages.getString("firmware_update_error") + " " + FILE_TRANSFER_OVERFLOW_ERROR);
							}
						}
					});
				}
				
			}
			else if(responseCode == FILE_TRANSFER_COMPLETED_SUCCESSFULLY) {
				// Success clears the transfer state, restores the baud rate and fills the progress
				// bar.
				firmwareUploadActive = false;
				firmwarePackets = null;
				main.display.asyncExec(new Runnable() {
					public void run() {
						try {
							if(main.serialDataInterface instanceof UARTSerialConnection) {
								main.comboBaudRate.select(restoreBaudRate);
								UARTSerialConnection uartSerialConnection = (UARTSerialConnection) main.serialDataInterface;
								uartSerialConnection.setBaud(Integer.parseInt(main.comboBaudRate.getText()));
							}
						} catch(Exception e) {}
						if(shell != null) {
							progressBar.setSelection(100);
							btnUpload.setText(main.messages.getString("upload"));
							lblFirmwareStatus.setText(main.messages.getString("status") + ": " + main.messages.getString("firmware_update_complete"));
						}
					}
				});
			}
			
			else {
				// Any other code aborts the upload. The baud rate is restored through
				// main.setPrimaryBaud and the code is shown, with its own message for
				// FILE_TRANSFER_INCORRECT_DEVICE.
				firmwareUploadActive = false;
				firmwarePackets = null;
				main.display.asyncExec(new Runnable() {
					public void run() {
						try {
							main.setPrimaryBaud(restoreBaudRate);
						} catch(Exception e) {}
						
						if(shell != null) {
							btnUpload.setText(main.messages.getString("upload"));
							if(responseCode == FILE_TRANSFER_INCORRECT_DEVICE)
								lblFirmwareStatus.setText(main.messages.getString("status") + ": Error, incorrect firmware file for this device");
							else
								lblFirmwareStatus.setText(main.messages.getString("status") + ": " + main.messages.getString("firmware_update_error") + " " + responseCode);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Reads the first 16 bytes of the file named in the path field to show its version and date.
	 * It needs createContents to have run, because it reads and writes widgets. A missing or
	 * unreadable file lands in the catch, which marks both labels invalid.
	 */
	protected void checkFirmwareFile() {
		try {
    		FileInputStream file = new FileInputStream (new File(textFilePath.getText()));
    		byte data[] = new byte[16];
    		file.read(data);
			
			
			//Check File Version
			float version = (float) TypeConversion.bytesToUInt32(data, 8) / 1000;
			
			//Check File Date
			long timestamp = TypeConversion.bytesToUInt32(data, 12);
			
			// Date expects milliseconds, so the 32-bit seconds value from bytes 12 to 15 is
			// multiplied by 1000.
			Date date = new Date(timestamp*1000);
			
			
			
			String identifier = new String(data, 0, 4, "US-ASCII");
			
			// Only a file whose first four bytes spell ANFW gets its version and date shown.
			if(identifier.equals("ANFW") == false) {
				lblVersion.setText(main.messages.getString("version") + ": " + main.messages.getString("invalid_firmware_file"));
				lblDate.setText(main.messages.getString("date") + ": " + main.messages.getString("invalid_firmware_file"));
			}
			else {
				lblVersion.setText(main.messages.getString("version") + ": " + Float.toString(version));
				lblDate.setText(main.messages.getString("date") + ": " + date.toString());
			}
			
			file.close();
		}
		catch(Exception e) {
			lblVersion.setText(main.messages.getString("version") + ": " + main.messages.getString("invalid_firmware_file"));
			lblDate.setText(main.messages.getString("date") + ": " + main.messages.getString("invalid_firmware_file"));
		}
	}
	
	/**
	 * Builds the dialog, wires up its buttons and starts the resend timer; it must run before any
	 * method that touches widgets.
	 */
	protected void createContents() {
		
		
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("firmware_update"));
		InputStream iconStream = Main.class.getResourceAsStream("/com/nordania/images/an_icon.png");
		final Image icon = new Image(main.display, iconStream);
		try {
			iconStream.close();
		} catch(IOException ioException) {}
		shell.setImage(icon);
		// Disposal clears the upload flag and cancels the timer, since a negative delay in
		// timerExec cancels a pending runnable. It then sets shell to null so that open() rebuilds
		// the dialog.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				firmwareUploadActive = false;
				main.display.timerExec(-1, timer);
				icon.dispose();
				shell.dispose();
				shell = null;
			}
		});
		
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.horizontalSpacing = 10;
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		shell.setLayout(gl_shell);
		
		lblFirmwareStatus = new Label(shell, SWT.NONE);
		lblFirmwareStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lblFirmwareStatus.setText(main.messages.getString("status") + ": " + main.messages.getString("firmware_update_ready"));
		
		textFilePath = new Text(shell, SWT.BORDER);
		GridData gd_textFilePath = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textFilePath.widthHint = 300;
		textFilePath.setLayoutData(gd_textFilePath);
		textFilePath.setText(firmwareFilename);
		
		Button btnSelectFile = new Button(shell, SWT.NONE);
		btnSelectFile.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnSelectFile.setText(main.messages.getString("select_file"));
		btnSelectFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				dialog.setFilterExtensions(new String[] { "*.anfw" });
				dialog.setFileName(firmwareFilename);
				String fileName = dialog.open();
				if(fileName != null) {
					firmwareFilename = fileName;
					textFilePath.setText(fileName);
					checkFirmwareFile();
				}
				else {
					lblVersion.setText(main.messages.getString("version") + ": " + main.messages.getString("no_file_selected"));
					lblDate.setText(main.messages.getString("date") + ": " + main.messages.getString("no_file_selected"));
				}
			}
		});
		
		
		lblVersion = new Label(shell, SWT.NONE);
		lblVersion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lblVersion.setText(main.messages.getString("version") + ": " + main.messages.getString("no_file_selected"));
		
		
		lblDate = new Label(shell, SWT.NONE);
		lblDate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblDate.setText(main.messages.getString("date") + ": " + main.messages.getString("no_file_selected"));
		
		new Label(shell, SWT.NONE);
		
		progressBar = new ProgressBar(shell, SWT.NONE);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		btnUpload = new Button(shell, SWT.NONE);
		btnUpload.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		
		// The initial label depends on link state and mode; onConnectChange and setBootloaderMode
		// keep it up to date afterwards.
		if(connected) {
			if(bootloaderMode)
				btnUpload.setText(main.messages.getString("upload"));
			else
				btnUpload.setText(main.messages.getString("enter_bootloader"));
			
		}
		else
			btnUpload.setText(main.messages.getString("connect"));
		
		
		// One button serves four steps in turn: connect, request bootloader mode, start the
		// upload, and cancel a running upload.
		btnUpload.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if(!connected) {
					main.toggleConnect(false);
				}
				else if(bootloaderMode == false) {
					
					// While the mode flag is off, this packet is sent twice. The current baud
					// index is then saved, and the link switches to 115200 after a 1 s pause that
					// blocks the display thread.
					ANPacket packet = new ANPacket(1, 2);
					packet.data[0] = 0;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					restoreBaudRate = main.comboBaudRate.getSelectionIndex();
					try {
						Thread.sleep(1000);
						main.setPrimaryBaud(115200L);
					} catch(Exception exception) {}
				}
				else if(firmwareUploadActive == false) {
					checkFirmwareFile();
					
					BufferedInputStream file = null; 
	    			
					try {
			    		File fileInfo = new File(textFilePath.getText());
			    		long fileSize = fileInfo.length();
			    		// Files larger than 2,000,000 bytes are rejected before any packet is
			    		// built.
			    		if(fileSize > 2000000) {
			    			lblFirmwareStatus.setText("Error: Firmware File Too Large");
			    			return;
			    		}
			    		file = new BufferedInputStream(new FileInputStream (fileInfo));
			    		// Rounds up so a short tail gets its own packet; for example, 500 bytes
			    		// gives 2 full packets plus one for the last 52 bytes, 3 in all.
			    		int packetCount = (int) (fileSize / AN_FIRMWARE_PAYLOAD_SIZE);
			    		if(fileSize % AN_FIRMWARE_PAYLOAD_SIZE > 0)
			    			packetCount++;
			    		
			    		firmwarePackets = new ANPacket[packetCount];
			    		
			    		Random generator = new Random();
			    		
			    		firmwareID = generator.nextInt();
			    		
			    		// Packet 0 starts the transfer. Before the first 224 file bytes it carries
			    		// the ID, offset 0, the total file size, the encoding, the metadata type
			    		// and the metadata size.
			    		firmwarePackets[0] = new ANPacket(0xf0, 9);
			    		
			    		TypeConversion.int32ToBytes(firmwarePackets[0].data, 0, firmwareID);
			    		
			    		TypeConversion.int32ToBytes(firmwarePackets[0].data, 4, 0); //Index in file transfer, first packet
			    		TypeConversion.int32ToBytes(firmwarePackets[0].data, 8, (int) fileSize & 0xffffffff);
			    		
			    		firmwarePackets[0].data[12] = FILE_TRANSFER_ENCODING_AES256; //Encoding
			    		firmwarePackets[0].data[13] = FILE_TRANSFER_METADATA_AN_FIRMWARE; //Metadata
			    		TypeConversion.int16ToBytes(firmwarePackets[0].data, 14, AN_FIRMWARE_METADATA_SIZE);
			    		
			    		file.read(firmwarePackets[0].data, FILE_TRANSFER_FIRST_HEADER_SIZE, AN_FIRMWARE_PAYLOAD_SIZE);
			    		
			    		// Each later packet holds the ID, its byte offset and the next chunk read
			    		// from the file. Its length is the number of bytes read plus the 8-byte
			    		// header, so in the 500-byte example packet 2 has offset 448 and length
			    		// 60.
			    		for(int i = 1; i < firmwarePackets.length; i++) {
			    			firmwarePackets[i] = new ANPacket(0xe8, 9);
			    			
			    			TypeConversion.int32ToBytes(firmwarePackets[i].data, 0, firmwareID);
			    			TypeConversion.int32ToBytes(firmwarePackets[i].data, 4, i * AN_FIRMWARE_PAYLOAD_SIZE);
			    			
			    			firmwarePackets[i].length = file.read(firmwarePackets[i].data, FILE_TRANSFER_ONGOING_HEADER_SIZE, AN_FIRMWARE_PAYLOAD_SIZE) + FILE_TRANSFER_ONGOING_HEADER_SIZE;
			    			
			    			
			    		}
			    		
			    		// Transfer state is set before packet 0 goes out, so receivePacket and the
			    		// timer already see an active upload, and the timer waits the full 20 s.
			    		firmwarePacketCount = 0;
			    		firmwareTimeout = System.currentTimeMillis() + FIRST_PACKET_FIRMWARE_TIMEOUT;
			    		main.deviceConnectionTimeout = System.currentTimeMillis() + FIRST_PACKET_FIRMWARE_TIMEOUT;
			    		firmwareUploadActive = true;
			    		progressBar.setState(SWT.NORMAL);
			    		main.transmitData(ANPacketDecoder.packetEncode(firmwarePackets[firmwarePacketCount]));
			    		lblFirmwareStatus.setText(main.messages.getString("status") + ": " + main.messages.getString("firmware_update_in_progress"));
			    		btnUpload.setText("Cancel");
			    		progressBar.setSelection(0);
			    		
			    	} catch(IOException exception) {
			    		lblFirmwareStatus.setText(main.messages.getString("status") + ": " + main.messages.getString("cant_read_file"));
			    	}
					finally {
						if(file != null)
							try {
								file.close();
							} catch (IOException e1) {
								
							}
					}
				}
				else {
					// Cancel clears the packets and the flag, so later acknowledgements and timer
					// runs do nothing.
					firmwareUploadActive = false;
					firmwarePackets = null;
					btnUpload.setText(main.messages.getString("upload"));
					progressBar.setState(SWT.ERROR);
					lblFirmwareStatus.setText(main.messages.getString("status") + ": " + main.messages.getString("firmware_update_cancelled"));
				}
			}
		});
		
		// Runs on the display thread and re-arms itself every second. When the timeout has expired
		// during an upload, it resends either the bootloader request, if the mode flag is still
		// off, or else the current packet.
		timer = new Runnable() {
			@Override
			public synchronized void run() {
				if(firmwareUploadActive && firmwareTimeout < System.currentTimeMillis()) {
					firmwareTimeout = System.currentTimeMillis() + ONGOING_PACKETS_FIRMWARE_TIMEOUT;
					if(firmwareUploadActive) {
						if(bootloaderMode == false) {
							ANPacket packet = new ANPacket(1, 2);
							packet.data[0] = 0;
							main.transmitData(ANPacketDecoder.packetEncode(packet));
						}
						else {
							main.transmitData(ANPacketDecoder.packetEncode(firmwarePackets[firmwarePacketCount]));
							
							if(firmwarePacketCount == 0) {
								long currentTime = System.currentTimeMillis();
								firmwareTimeout = currentTime + FIRST_PACKET_FIRMWARE_TIMEOUT;
								main.deviceConnectionTimeout = currentTime + FIRST_PACKET_FIRMWARE_TIMEOUT;
							}
						}
					}
				}
				
				main.display.timerExec(ONGOING_PACKETS_FIRMWARE_TIMEOUT, this);
			}
		};
		// This first call starts the cycle; each run schedules the next one.
		timer.run();
		
		// A file chosen in an earlier dialog is shown again with its version and date.
		if(firmwareFilename.compareTo("") != 0)
			checkFirmwareFile();
		
	}
}
