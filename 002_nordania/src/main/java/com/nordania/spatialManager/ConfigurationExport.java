/*
 * Copies a device's configuration to and from a file over the packet link, driven by the Export
 * and Import buttons of a small SWT dialog. Export sends one request naming every wanted packet
 * ID; update() gathers the matching replies and saveConfiguration() writes them out once all
 * arrive or the timer gives up. Import decodes a chosen file into a queue and sends it one packet
 * at a time, and each acknowledgement seen by update() or each timeout in configTimeout moves
 * packetIndex forward. Both flows share configurationPackets, packetCompleted, retries and one
 * timer, and exportingActive decides which flow an incoming packet or a timeout belongs to.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket0;
import com.nordania.anPackets.ANPacket13;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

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
import org.eclipse.swt.widgets.Shell;

public class ConfigurationExport {

	/**
	 * Import waits this long for the acknowledgement of each single packet, while export waits the
	 * longer time below for the whole set of replies.
	 */
	protected static final long CONFIGURATION_IMPORT_TIMEOUT_MS = 1000;		// 1 second
	protected static final long CONFIGURATION_EXPORT_TIMEOUT_MS = 10000;	// 10 seconds
	/**
	 * Because configTimeout compares retries against this with a strict less-than, a value of 1
	 * means each request or packet is sent at most twice before it is given up on.
	 */
	protected static final int CONFIGURATION_RETRIES = 1;									// Retry once

	private Shell shell = null;
	private Main main;
	private String configurationFilename = "";
	private Label lblImportStatus;
	/**
	 * A java.util.Timer runs its task on its own background thread, so configTimeout hands its
	 * work back to the UI thread before touching any state.
	 */
	private Timer configTimer;
	private boolean exportingActive;
	/**
	 * Position in configurationPackets of the packet currently waiting for an acknowledgement
	 * during import.
	 */
	private int packetIndex;
	private int retries = 0;
	private int importFailures = 0;
	/**
	 * During export this holds replies in arrival order and may hold a null placeholder; during
	 * import it holds the decoded file packets in the order they will be sent.
	 */
	private ArrayList<ANPacket> configurationPackets = new ArrayList<ANPacket>();
	/**
	 * Position i of the active ID list pairs with packetCompleted[i], and its length is the number
	 * of distinct replies an export waits for.
	 */
	private int[] configurationPacketIDs = {
			182,
			180,
			181,
			184,
			185,
			186,
			188,
			189,
			192,
			194,
			195,
			196,
			3,
			198,
			199
		};
	
	// Spatial Dual Configuration Packets
	private int[] spatialDualConfigurationPacketIDs = {
			182,
			180,
			181,
			184,
			185,
			186,
			188,
			189,
			192,
			194,
			195,
			196,
			3,
			198,
			69,
			199
		};

	// Spatial FOG Configuration Packets
	private int[] spatialFOGConfigurationPacketIDs = {
			182,
			180,
			181,
			185,
			186,
			188,
			189,
			192,
			194,
			195,
			196,
			3,
			197,
			198,
			69,
			199
		};
	
	// Certus Configuration Packets
	private int[] certusConfigurationPacketIDs = {
			11,
			13,
			69,
			180,
			181,
			182,
			184,
			185,
			186,
			188,
			189,
			192,
			194,
			195,
			196,
			197,
			198,
			199,
			202,
			203,
			14
		};
	
	// Boreas Configuration Packets
	private int[] boreasConfigurationPacketIDs = {
			11,
			13,
			69,
			180,
			181,
			182,
			185,
			186,
			188,
			192,
			194,
			195,
			196,
			197,
			198,
			199,
			202,
			203,
			14
		};
	
	// GNSS Compass Configuration Packets
	private int[] gnssCompassConfigurationPacketIDs = {
			3,
			69,
			181,
			182,
			184,
			185,
			186,
			188,
			194,
			195,
			11,
			202
		}; 	

	// Motus Configuration Packets
	private int[] motusConfigurationPacketIDs = {
			182,
			180,
			181,
			185,
			186,
			188,
			189,
			192,
			194,
			195,
			196,
			3,
			198,
			199
		};


	/**
	 * Boxed Boolean rather than boolean so that Arrays.asList(packetCompleted) in the timeout
	 * yields a list of flags that contains(true) can search.
	 */
	private Boolean[] packetCompleted;
	
	public ConfigurationExport(final Main main) {
		this.main = main;		
		// Default to the GNSS Compass Configuration Packets
		configurationPacketIDs = gnssCompassConfigurationPacketIDs;
		// Both arrays are indexed with the same i everywhere, so they must stay the same length.
		packetCompleted = new Boolean[configurationPacketIDs.length];
	}

	/**
	 * Open the Dialog Box
	 */
	public void open() {
		// Create the contents if they do not exist
		if(this.shell == null){
			// The dispose listener sets shell to null, so a dialog that was closed is rebuilt here
			// rather than reopened.
			this.createContents();
			// Size the shell to its contents
			this.shell.pack();
			// Open the shell
			this.shell.open();
			this.shell.layout();
		// The contents already exist so just open.
		}else {
			this.shell.open();
		}		
	}
	
	/**
	 * Update the Interface with the latest data packet
	 * @param packet
	 */
	public void update(final ANPacket packet) {
		// Only Process Packets when the interface is open
		if( this.shell != null ){
			// asyncExec queues the body for the SWT UI thread, where label updates must happen,
			// and it also serialises this handler with the button and timer handlers that run on
			// that thread.
			this.main.display.asyncExec( new Runnable() {
				public void run() {					

					// Checked again because the dialog may be disposed between queuing this
					// runnable and running it.
					if( shell != null ){
						// Are we exporting or importing configuration?
						if( exportingActive ){
							// Handle Export
							for( int i = 0; i < configurationPacketIDs.length; i++ ){
								// The completed flag drops a second copy of an ID already stored,
								// so the size check below counts distinct IDs; after a save the
								// flags stay true, so late duplicates are ignored too.
								if( packet.id == configurationPacketIDs[i] && !packetCompleted[i] ){
									configurationPackets.add(packet);
									packetCompleted[i] = true;
									
									// Device ID 26 with sub type 1 does not return packet 184
									// Insert a null packet in its place so that the export can complete
									if (packet.id == 13) {
										ANPacket13 info = new ANPacket13(packet);
										if (info.deviceID == 26 && info.deviceSubType == 1) {
											
											for (int j = 0; j < configurationPacketIDs.length; j++) {
												if( configurationPacketIDs[j] == 184 ){		
													packetCompleted[j] = true;
													configurationPackets.add(null);
													// Only the first list position holding that ID is
													// filled.
													break;
												}
											}
										}
									}
									
									// Determine if we have all the packets we need to save configuration to a file
									if(configurationPackets.size() == configurationPacketIDs.length ){
										// With the 12-entry GNSS compass list, the twelfth
										// distinct reply (or placeholder) triggers the save;
										// saveConfiguration then cancels the timer and empties the
										// list.
										boolean success = saveConfiguration();
										if( success ){
											lblImportStatus.setText( 
												main.messages.getString("status") + " : " + 
												main.messages.getString("export_successful")
											);
										}else{
											lblImportStatus.setText( 
												main.messages.getString("status") + " : " + 
												main.messages.getString("unable_to_export_file")
											);
										}									
									}
								}
							}
						}else{
							// Handle ACK / NACK to Importing Configuration
							if( packet.id == 0 && packet.length == 4 ){
								// ANPacket0 reads out the result code and the ID of the packet
								// being acknowledged from the 4-byte payload.
								ANPacket0 ack = new ANPacket0(packet);
								// Check if ACK 
								if( ack.acknowledgeResult == 0 ){
									// Do we have more configuration packets to send?
									if( packetIndex < (configurationPackets.size()-1) ){
										// Cancel the configuration timer
										cancelTimer();
										// Increment our Packet Index
										packetIndex++;
										// Transmit the next packet;
										main.transmitData(ANPacketDecoder.packetEncode(configurationPackets.get(packetIndex)));
										// Each new packet starts with a fresh retry allowance.
										retries = 0;
										startTimer(CONFIGURATION_IMPORT_TIMEOUT_MS);
									}else{
										// Cancel the configuration timer
										cancelTimer();
										// Let the user know what happened
										String importMessage = "";
										// The outcome rests only on how many packets timed out
										// earlier: none means success, at least as many as were
										// queued means all failed, and anything in between means
										// some were skipped.
										if( importFailures == 0 ){
											lblImportStatus.setText( 
												main.messages.getString("status") + " : " + 
												main.messages.getString("import_successful")
											);
											importMessage = "Import Completed ID:" + ack.packetIdBeingAcknowledged;	
										}else if( importFailures >= configurationPackets.size() ){
											lblImportStatus.setText( 
													main.messages.getString("status") + " : " + 
													main.messages.getString("request_timed_out")
												);		
											importMessage = "Import Failure ID:" + ack.packetIdBeingAcknowledged;												
										}else{
											lblImportStatus.setText( 
													main.messages.getString("status") + " : " + 
													main.messages.getString("import_missing_packets")
												);		
											importMessage = "Import Completed But Packets Were Skipped";												
										}
										// Add the import result to the log
										main.addStringToLog(importMessage);
										// Print the import result to the Console
										if( Main.debugging ){
											System.out.println(importMessage);
										}
									}
								// ACK returned Failure
								}else{
									// Cancel the configuration timer
									cancelTimer();
									// A refusal ends the import: the timer is cancelled and
									// nothing further is sent, so any remaining queued packets
									// stay unsent.
									lblImportStatus.setText( 
										main.messages.getString("status") + " : " + 
										main.messages.getString("configuration_failed")
									);
									if( Main.debugging ){
										System.out.println("Acknowledge Failure ID:" + ack.packetIdBeingAcknowledged + " Result:" + ack.acknowledgeResult);
									}
								}
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Requests Configuration Data From The Device
	 */
	public void requestConfiguration() {
		// The payload carries one byte per wanted ID in list order; IDs above 127 become negative
		// byte values with the same low eight bits, so 182 is stored as -74.
		ANPacket packet = new ANPacket(configurationPacketIDs.length, 1);
		for(int i = 0; i < configurationPacketIDs.length; i++){
			packet.data[i] = (byte)configurationPacketIDs[i];
		}			
		main.transmitData(ANPacketDecoder.packetEncode(packet));		
	}

	/**
	 * Create the Dialog Contents
	 */
	protected void createContents() {
		this.shell = new Shell(this.main.shell);
		this.shell.setText(this.main.messages.getString("configuration_export"));
		final InputStream iconStream = Main.class.getResourceAsStream("/images/an_icon.png");
		// The stream is closed once the Image has read it, and the Image itself is disposed in the
		// dispose listener because it holds native resources.
		final Image icon = new Image(this.main.display, iconStream);
		try {
			iconStream.close();
		} catch (IOException exception) {
		}
		this.shell.setImage(icon);
		this.shell.setMinimumSize(250, 100);
		// Two columns: the status label spans both, and each button takes one.
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		this.shell.setLayout(gl_shell);
		
		// Create the Status Indicator
		lblImportStatus = new Label(shell, SWT.NONE);
		// The status label spans both grid columns above the buttons, and the width hint reserves
		// room for longer status texts.
		GridData gd_lblImportStatus = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd_lblImportStatus.widthHint = 300;
		lblImportStatus.setLayoutData(gd_lblImportStatus);
		lblImportStatus.setText( 
			this.main.messages.getString("status") + " : " + 
			this.main.messages.getString("ready")
		);
		
		// Export Button
		Button btnExport = new Button(shell, SWT.NONE);
		btnExport.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		btnExport.setText(this.main.messages.getString("export"));
		btnExport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// User pressed the Export Button
				lblImportStatus.setText( 
					main.messages.getString("status") + " : " + 
					main.messages.getString("ready")
				);
				// Make sure device is connected
				if( main.deviceConnection ){					
					// Build the default filename
					DateFormat df = new SimpleDateFormat("yy-MM-dd_HH-mm-ss");
					// The timestamp pattern gives each export a new name, ordered by year first so
					// names sort by time.
					configurationFilename = "GNSSCompassConfiguration_" + df.format(new Date()) + ".anpp";	
					// Find the current .jar file directory and place files in that directory
					try{
						// Finds the folder holding the running jar or class directory, decoding
						// URL escapes such as %20, then cuts off everything after the last slash;
						// if any step throws, the bare name is kept and the file is written
						// relative to the working directory.
						String jarPath = URLDecoder.decode(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath(), "UTF-8");
						jarPath = jarPath.substring(0, jarPath.lastIndexOf("/"));
						configurationFilename = jarPath + "/" + configurationFilename;
					}catch(Exception e) { 
					}
					lblImportStatus.setText( 
							main.messages.getString("status") + " : " + 
							main.messages.getString("exporting_file")
					);
					// Reset the packet completed
					Arrays.fill(packetCompleted, false);
					exportingActive = true;
					configurationPackets.clear();
					retries = 0;
					startTimer(CONFIGURATION_EXPORT_TIMEOUT_MS);
					requestConfiguration();					
				// No Device Connected
				}else{
					lblImportStatus.setText( 
						main.messages.getString("status") + " : " + 
						main.messages.getString("no_device_connected")
					);
				}
			}
		});

		// Import Button
		final Button btnImport = new Button(shell, SWT.NONE);
		btnImport.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		btnImport.setText(this.main.messages.getString("import"));
		btnImport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// User pressed the Import Button
				lblImportStatus.setText( 
						main.messages.getString("status") + " : " + 
						main.messages.getString("ready")
					);
				if( main.deviceConnection ){
					// The dialog preselects the last used or exported filename; open() returns
					// null when the user cancels.
					FileDialog openDlg = new FileDialog(shell, SWT.OPEN);			
					openDlg.setText(main.messages.getString("select_configuration_file"));
					openDlg.setFilterExtensions(new String[] {"*.anpp"});	
					openDlg.setFileName(configurationFilename);
					configurationFilename = openDlg.open();
					if( configurationFilename != null ){						
						lblImportStatus.setText( 
							main.messages.getString("status") + " : " + 
							main.messages.getString("importing_file")
						);	
						// Set Completed Packets Array to False
						Arrays.fill(packetCompleted, false);
						// Importing, not exporting
						exportingActive = false;	
						
						// Read the file
						configurationPackets.clear();
						FileInputStream fileInStream = null;
						BufferedInputStream bufferInStream = null;
						int bytesRead;
						// Reset before reading so the first send and the first timeout refer to a
						// fresh queue.
						packetIndex = 0;
						importFailures = 0;
						retries = 0;
						
						try {
							fileInStream = new FileInputStream(configurationFilename);
							bufferInStream = new BufferedInputStream(fileInStream);
							ANPacketDecoder anPacketDecoder = new ANPacketDecoder();					
							// Each read appends into the decoder's buffer at its current fill
							// level, no further than its free space, and the loop ends when read
							// returns -1 at end of file.
							while( (bytesRead = bufferInStream.read(anPacketDecoder.buffer, anPacketDecoder.bufferLength, anPacketDecoder.bufferSpace())) > 0 ){
								// Reset Baud Packet
								ANPacket baudPacket = null;
								anPacketDecoder.bufferLength += bytesRead;
								ANPacket packet = null;
								while( (packet = anPacketDecoder.packetDecode()) != null ){							
									// Add packet to list of packets
									// Skip packets 3, 13, 14, 69 and 6
									// And import the baud rate packet last
									if( packet.id == 182 ){
										// Held back, replacing any earlier 182 from the same read,
										// and appended after the other packets decoded from that
										// read.
										baudPacket = packet;
									}else if (			(packet.id != 3)
													 && (packet.id != 13)
													 && (packet.id != 14)
													 && (packet.id != 69)
													 && (packet.id != 6)) {
										configurationPackets.add(packet);
									}						
									// Mark specific packet ID / Initialization Completed
									for( int i = 0; i < configurationPacketIDs.length; i++ ){						
										if( packet.id == configurationPacketIDs[i] ){
											packetCompleted[i] = true;
										}
									}
								}
								// Send the baud rate packet last
								if (baudPacket != null) {
									configurationPackets.add(baudPacket);
								}
							}
						}catch(IOException exception ){
							// Packets decoded before the error stay queued, and the import below
							// still proceeds with them if there are any.
							lblImportStatus.setText( 
									main.messages.getString("status") + " : " + 
									main.messages.getString("cant_read_file")
								);	
						} finally {
							// Closing the file stream releases the file; the buffered wrapper
							// holds no separate system resource.
							if( fileInStream != null ){
								try {
									fileInStream.close();
								} catch (IOException exception) {
								}
							}
						}
						// Only Attempt To Import If Configuration Packets Were Found
						if (configurationPackets.size() > 0 ){
							String importMessage = "Importing Configuration Packets:";
							// The log line lists every ID found in the file; missing ones go only
							// to the console when debugging.
							for( int i = 0; i < packetCompleted.length; i++ ){
								if( packetCompleted[i] == false ){
									if( Main.debugging ){
										System.out.println("Missing Packet While Importing: " + configurationPacketIDs[i]);
									}
								}else{
									importMessage += " " + configurationPacketIDs[i];
								}
							}
							main.addStringToLog(importMessage);
							// Print the packets being imported to the Console
							if( Main.debugging ){
								System.out.println(importMessage);
							}
							// Only the first packet is sent here; the rest follow from update() on
							// each acknowledgement or from configTimeout when one is missed.
							main.transmitData(ANPacketDecoder.packetEncode(configurationPackets.get(packetIndex)));
							startTimer(CONFIGURATION_IMPORT_TIMEOUT_MS);
						}else{
							lblImportStatus.setText( 
								main.messages.getString("status") + " : " + 
								main.messages.getString("unable_to_import_file")
							);			
						}				
					}else{
						lblImportStatus.setText( 
							main.messages.getString("status") + " : " + 
							main.messages.getString("no_file_selected")
						);
					}
				}else{
					lblImportStatus.setText( 
						main.messages.getString("status") + " : " + 
						main.messages.getString("no_device_connected")
					);
				}
			}
		});	
		
		// Handle Dispose Event
		this.shell.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent disposeEvent) {
				// The timer is cancelled first so no timeout fires against a dialog that is gone.
				cancelTimer();
				icon.dispose();
				configurationPackets.clear();
				shell.dispose();
				// A null shell lets open() rebuild the dialog and turns any still-queued update
				// runnables into no-ops.
				shell = null;
			}
		});		
	}
	
	/**
	 * Starts the Configuration Timer
	 * @param delay
	 */
	private void startTimer(long delay) {
		// Cancelling first keeps at most one timeout pending; a new Timer is needed because a
		// cancelled Timer cannot take further tasks.
		cancelTimer();
		configTimer = new Timer();
		configTimer.schedule(new configTimeout(), delay);
	}
	
	/**
	 * Cancels the Configuration Timer
	 */
	private void cancelTimer() {
		if( configTimer != null ){
			try{
				// Cancelling also lets the Timer's background thread finish.
				configTimer.cancel();
			}catch( Exception e ){
			}
		}
	}
	
	/**
	 * Saves Configuration Packets in Memory To File
	 */
	private boolean saveConfiguration() {
		// Writes each non-null packet, encoded back to back in list order, which is the same
		// framing the import decoder reads. The timer is cancelled only on success, and the list
		// is cleared in every case so a later export starts empty.
		boolean success = false;
		FileOutputStream fileOutStream = null;
		try {
			fileOutStream = new FileOutputStream(configurationFilename);
			byte[] data;
			for(int j = 0; j < configurationPackets.size(); j++){
				ANPacket packet = configurationPackets.get(j);
				// Some configuration requests return nothing when exported
				if (packet != null) {
					data = ANPacketDecoder.packetEncode(packet);		
					fileOutStream.write(data);
				}
			}
			cancelTimer();
			success = true;
		}catch(IOException exception ){
			if( Main.debugging ){
				System.out.println(exception);
			}
		}finally {
			configurationPackets.clear();
			if( fileOutStream != null ){
				try {
					fileOutStream.close();
				} catch (IOException exception) {
				}
			}
		}
		return success;
	}
	
	/**
	 * Configuration Timeout Event
	 *
	 */
	class configTimeout extends TimerTask {
		public void run() {
			main.display.asyncExec( new Runnable() {
				public void run() {
					if( exportingActive && retries < CONFIGURATION_RETRIES ){
						if( Main.debugging ){
							System.out.println("Configuration Export Retry");
						}
						// The full request is resent; replies already stored keep their flags, so
						// repeats of them are ignored by update().
						requestConfiguration();
						startTimer(CONFIGURATION_EXPORT_TIMEOUT_MS);
						retries++;
					}else if( exportingActive && retries >= CONFIGURATION_RETRIES ){
						if( Main.debugging ){
							System.out.println("Configuration Export Timeout");
						}
						// Did we receive some packets?  If so notify the user that they may need to check which packets are missing and re-export. 

						boolean packetsWereReceived = (Arrays.asList(packetCompleted).contains(true));
						if (packetsWereReceived) {
							for( int i = 0; i < configurationPacketIDs.length; i++ ){						
								if( packetCompleted[i] == false ){
									String missingPacketMessage = "Missing Packet While Exporting: " + configurationPacketIDs[i];
									main.addStringToLog(missingPacketMessage);
									if( Main.debugging ){
										System.out.println(missingPacketMessage);
									}
								}
							}
							// A failed save leaves the write-error text in place instead of the
							// missing-packets text.
							if( !saveConfiguration() ){
								lblImportStatus.setText( 
									main.messages.getString("status") + " : " + 
									main.messages.getString("unable_to_export_file")
								);
								return;
							}
							lblImportStatus.setText( 
									main.messages.getString("status") + " : " + 
									main.messages.getString("export_missing_packets")
							);
							if( Main.debugging ){
								System.out.println("Configuration Exported But Packets Are Missing");
							}

						} else {
							lblImportStatus.setText( 
								main.messages.getString("status") + " : " + 
								main.messages.getString("request_timed_out")
							);
						}
					}else if( !exportingActive && retries < CONFIGURATION_RETRIES ){
						if( Main.debugging ){
							System.out.println("Configuration Import Retry on Packet ID " + configurationPackets.get(packetIndex).id);
						}
						// The same packet is resent once before it counts as a failure.
						main.transmitData(ANPacketDecoder.packetEncode(configurationPackets.get(packetIndex)));
						startTimer(CONFIGURATION_IMPORT_TIMEOUT_MS);
						retries++;
					}else{
						// The second timeout on a packet counts it as failed and moves on, so one
						// silent packet does not stop the rest of the import.
						importFailures++;
						String importFailedMessage = "Configuration Import Failed on Packet ID " + configurationPackets.get(packetIndex).id;
						if( Main.debugging ){
							System.out.println(importFailedMessage);
						}
						// Add Failed Message to log
						main.addStringToLog(importFailedMessage);
						if( packetIndex < (configurationPackets.size()-1) ){
							// Increment our Packet Index
							packetIndex++;
							// Transmit the next packet;
							main.transmitData(ANPacketDecoder.packetEncode(configurationPackets.get(packetIndex)));
							retries = 0;
							startTimer(CONFIGURATION_IMPORT_TIMEOUT_MS);
						}else{
							String importMessage = "";
							// With 5 queued packets, 5 failures shows the timed-out status, while
							// 2 failures shows the skipped-packets status.
							if( importFailures >= configurationPackets.size() ){
								lblImportStatus.setText( 
										main.messages.getString("status") + " : " + 
										main.messages.getString("request_timed_out")
									);	
								importMessage = "Import Failure";								
							}else{
								lblImportStatus.setText( 
										main.messages.getString("status") + " : " + 
										main.messages.getString("import_missing_packets")
									);	
								importMessage = "Import Completed But Packets Were Skipped";	
							}
							main.addStringToLog(importMessage);
							// Print the import result to the Console
							if( Main.debugging ){
								System.out.println(importMessage);
							}
						}
					}
				}
			});
		}
	}
}
