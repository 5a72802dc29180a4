/*
 * Exports the connected device's configuration packets to an .anpp file and imports such a file
 * back into the device, from a small SWT window with a status label and two buttons. Export sends
 * one request listing the wanted packet IDs; update() collects the replies until each ID is
 * marked, then saveConfiguration() writes them. Import decodes the file, reorders the packets, and
 * sends them one at a time, each waiting for an acknowledge through update() before
 * attemptNextPacketImport() sends the next. A single one-shot Timer drives retries and timeouts
 * for both modes, so the two share configurationPackets, retries and the timer.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket0;
import com.nordania.anPackets.ANPacket11;
import com.nordania.anPackets.ANPacket13;
import com.nordania.anPackets.ANPacket181;
import com.nordania.anPackets.ANPacket182;
import com.nordania.anPackets.ANPacket202;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ConfigurationExport extends Window{
	protected static final long CONFIGURATION_IMPORT_TIMEOUT_MS = 500;
	protected static final long COMPASS_CONFIGURATION_IMPORT_TIMEOUT_MS = 2000;
	protected static final int  CONFIGURATION_IMPORT_RETRIES = 5;
	protected static final long CONFIGURATION_EXPORT_TIMEOUT_MS = 10000;
	protected static final int  CONFIGURATION_EXPORT_RETRIES = 1;
	protected static final long DATAPORTS_IMPORT_TIMEOUT_MS = 15000;
	protected static final long NETWORK_IMPORT_TIMEOUT_MS = 5000;
	
	/**
	 * Absolute export path once Export is pressed, or the path chosen in the import dialog; also
	 * the default name offered by that dialog.
	 */
	private String configurationFilename = "";
	private Label lblImportStatus;
	private Timer configTimer;
	/**
	 * Per-packet acknowledge wait during import: 2000 ms for a GNSS compass, otherwise 500 ms, set
	 * by reloadConfigurationList().
	 */
	private long configurationImportTimeout = CONFIGURATION_IMPORT_TIMEOUT_MS;
	private boolean exporting;
	private boolean importing;
	/**
	 * Index into configurationPackets of the packet currently being imported and awaiting
	 * acknowledge.
	 */
	private int packetIndex;
	/**
	 * Shared by export and import: counts resends of the current request, reset at the start of
	 * each operation and for each new import packet.
	 */
	private int retries = 0;
	/**
	 * Absolute System.currentTimeMillis() deadline for reconnecting after a 202 or 11 packet, set
	 * in attemptNextPacketImport().
	 */
	private long networkTimeout = 0; // Used During DataPorts/Network Import
	private int importFailures = 0;
	/**
	 * Export: replies collected so far, with null placeholders. Import: the packets to send, in
	 * transmit order.
	 */
	private ArrayList<ANPacket> configurationPackets = new ArrayList<ANPacket>();
	/**
	 * configurationPacketIDs and packetCompleted are parallel arrays: packetCompleted[i] marks
	 * whether configurationPacketIDs[i] has been seen.
	 */
	private int[] configurationPacketIDs;
	private boolean[] packetCompleted;

	public ConfigurationExport(Main main) {
		super();
		this.main = main;
		// Empty arrays let update() and Arrays.fill run before the list is first loaded.
		configurationPacketIDs = new int[0];
		packetCompleted = new boolean[0];
		exporting = false;
		importing = false;
	}
	
	/**
	 * Called with each received packet, possibly off the UI thread, so all work is posted to the
	 * display thread and shell is checked again there in case the window closed meanwhile.
	 */
	public void update(ANPacket packet){		
		if(shell != null && packet != null){
			main.display.asyncExec(
					() -> {if(shell != null) {
						if(exporting){
							// Loop Through Needed Packets to Find Out the One That Was Just Received
							for(int i=0; i<configurationPacketIDs.length; ++i){
								// If That Packet Wasn't Received Before, Save It For Export
								if(packet.id == configurationPacketIDs[i] && !packetCompleted[i]){
									configurationPackets.add(packet);
									packetCompleted[i] = true;
									
									// This Is To Make Sure All Export Packets Are Catched A GNSS Ethernet Compass Does NOT Return 184 But Do Have A Second Baudrate
									if(packet.id == 13) {
										ANPacket13 info = new ANPacket13(packet);
										// The null added for 184 keeps configurationPackets.size()
										// in step with the ID count; saveConfiguration() skips
										// nulls when writing.
										if(info.deviceID == 26 && info.deviceSubType == 1) {
											for(int j=0; j<configurationPacketIDs.length; ++j){
												if(configurationPacketIDs[j] == 184) {
													packetCompleted[j] = true;
													configurationPackets.add(null);
													break;
												}
											}
										}
									}
		
									// Look for Completion to Display Success
									if(configurationPackets.size() == configurationPacketIDs.length){
										boolean success = saveConfiguration();
										if(success)
											lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("export_successful"));
										else
											lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("unable_to_export_file"));
										exporting = false;
										// Stops the pending timeout so configTimeout does not
										// retry or report a timeout after the file is saved.
										cancelTimer();
									}
								}
							}
						}else if(importing){
							// An acknowledge with length 4 is decoded; other packets are ignored
							// while importing.
							if(packet.id == 0 && packet.length == 4){ // Check For Acknowledge Packet Received
								// Get Acknowledge Packet Information
								ANPacket0 ack = new ANPacket0(packet);
								
								// Check That What Is Being Acknowledged Matches the Current Import Packet
								if(ack.packetIdBeingAcknowledged == configurationPackets.get(packetIndex).id){
									if(ack.acknowledgeResult == 0){
										// Attempt Next Packet
										Main.printDebug("Acknowledge Received for Packet ID:" + ack.packetIdBeingAcknowledged);
										attemptNextPacketImport();
									}else{ // Otherwise Assume Failure and Stop Importing the Configuration
										// A non-zero result ends the whole import at once, unlike
										// a timeout, which skips just that packet through
										// packetImportFailure().
										importing = false;
										cancelTimer();
										lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("configuration_failed"));
										Main.printDebug("Acknowledge Failure ID:" + ack.packetIdBeingAcknowledged + " Result:" + ack.acknowledgeResult);
									}
								}
							}
						}}
					}
			);
		}
	}
	
	/**
	 * The list is rebuilt first so the request reflects the device's current supported packets.
	 */
	public void requestConfiguration(){		
		reloadConfigurationList();
		sendConfigurationRequest();
	}
	
	private void sendConfigurationRequest(){
		// Builds one packet whose data holds the wanted IDs, one byte each; the (byte) cast keeps
		// the low 8 bits, so IDs up to 255 pass unchanged in bit pattern.
		ANPacket packet = new ANPacket(configurationPacketIDs.length, 1);
		for(int i=0; i<configurationPacketIDs.length; ++i)
			packet.data[i] = (byte)configurationPacketIDs[i];
		
		main.transmitData(ANPacketDecoder.packetEncode(packet));
	}
	
	/**
	 * Rebuilds the wanted ID list from the device's supported packets, keeping 3, 11, 13, 14, 69
	 * and anything 180 or above except 190, 191 and 193. For example, supported {3, 20, 180, 190,
	 * 202} gives {3, 180, 202}. packetCompleted is reallocated to match, so any earlier marks are
	 * cleared.
	 */
	public void reloadConfigurationList() {
		configurationImportTimeout = (main.deviceInformation.isGNSSCompass()) ? COMPASS_CONFIGURATION_IMPORT_TIMEOUT_MS : CONFIGURATION_IMPORT_TIMEOUT_MS;
		
		ArrayList<Integer> packetsToRequest = new ArrayList<Integer>();
		for (int packetId : main.deviceInformation.getSupportedPackets()) 
			if((packetId == 3 || packetId == 13 || packetId == 14 || packetId == 11 || packetId == 69 || packetId >= 180) && packetId != 190 && packetId != 191 && packetId != 193) // Include Configuration Packets
				packetsToRequest.add(packetId);
		
		configurationPacketIDs = new int[packetsToRequest.size()]; 
		for(int i=0; i<packetsToRequest.size(); ++i)
			configurationPacketIDs[i] = packetsToRequest.get(i);
		packetCompleted = new boolean[configurationPacketIDs.length];
	}

	@Override
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("configuration_export"));
		setShellIcon(shell, "/images/an_icon.png");
		shell.setMinimumSize(250, 100);
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);

		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				// Cancelling the timer keeps a pending configTimeout from acting on a closed
				// window.
				cancelTimer();
				configurationPackets.clear();
				close();
			}
		});

		lblImportStatus = new Label(shell, SWT.NONE);
		GridData gd_lblImportStatus = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd_lblImportStatus.widthHint = 300;
		lblImportStatus.setLayoutData(gd_lblImportStatus);
		lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("ready"));


		Button btnExport = new Button(shell, SWT.NONE);
		btnExport.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		btnExport.setText(main.messages.getString("export"));
		btnExport.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {				
				lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("ready"));

				// For a device string "My Unit", the name becomes "MyUnitConfiguration_" plus the
				// yy-MM-dd_HH-mm-ss stamp and ".anpp".
				DateFormat df = new SimpleDateFormat("yy-MM-dd_HH-mm-ss");
				String deviceName = main.deviceInformation.getDeviceInformationPacket().deviceIdString();
				configurationFilename = deviceName.replace(" ", "").replace("&", "") + "Configuration_" + df.format(new Date()) + ".anpp";
				if (main.deviceConnection) {
					try {
						// An empty log path falls back to the working directory before the path is
						// resolved.
						if(Main.logFilePath.isEmpty()) Main.logFilePath = ".";
						
						// An illegal path throws InvalidPathException, caught below, so no request
						// is sent.
						configurationFilename = Paths.get(Main.logFilePath, configurationFilename).toAbsolutePath().normalize().toString();
						
						// Request Configuration Packets
						lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("exporting_file"));
						Arrays.fill(packetCompleted, false);
						exporting = true;
						retries = 0;
						configurationPackets.clear();
						// The timeout is armed before the request goes out so a reply can never
						// arrive with no timer to cancel.
						startTimer(CONFIGURATION_EXPORT_TIMEOUT_MS);
						requestConfiguration();
					} catch (InvalidPathException e) {
						lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("unable_to_export_file"));
					}
				} else
					lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("no_device_connected"));
			}
		});

		Button btnImport = new Button(shell, SWT.NONE);
		btnImport.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		btnImport.setText(main.messages.getString("import"));
		btnImport.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("ready"));

				if (main.deviceConnection) {										
					// Select Configuration File
					FileDialog openDlg = new FileDialog(shell, SWT.OPEN);
					openDlg.setText(main.messages.getString("select_configuration_file"));
					openDlg.setFilterPath(Paths.get(Main.logFilePath).toAbsolutePath().normalize().toString());
					openDlg.setFilterExtensions(new String[] { "*.anpp" });
					openDlg.setFileName(configurationFilename);
					// FileDialog.open() returns null if the user cancels, handled by the else
					// branch.
					configurationFilename = openDlg.open();

					if (configurationFilename != null) {											
						lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("importing_file"));
						Arrays.fill(packetCompleted, false);
						importing = true;
						// Reloading resets packetCompleted to the device's list so the file's
						// contents can be checked against it.
						reloadConfigurationList();
						configurationPackets.clear();									
						
						// Import Configuration File
						FileInputStream fileInStream = null;
						BufferedInputStream bufferInStream = null;
						int bytesRead;
						packetIndex = 0;
						importFailures = 0;
						retries = 0;
						try {
							fileInStream = new FileInputStream(configurationFilename);
							bufferInStream = new BufferedInputStream(fileInStream);
							ANPacketDecoder anPacketDecoder = new ANPacketDecoder();
							ANPacket baudPacket = null;
							ANPacket packetsPeriodPacket = null;
							ANPacket ipConfigurationPacket = null;
							ANPacket ipDataportsConfigurationPacket = null;
							
							// Reads straight into the decoder's free space after its current
							// bytes, then decodes every complete packet before reading more.
							while ((bytesRead = bufferInStream.read(anPacketDecoder.buffer, anPacketDecoder.bufferLength, anPacketDecoder.bufferSpace())) > 0) {
								// Add Bytes to Decoder
								anPacketDecoder.bufferLength += bytesRead;

								// Decode Packets
								ANPacket packet = null;
								while((packet = anPacketDecoder.packetDecode()) != null) {
									// Store Baud, Packet Period and Network Packets Separately, Then Save Packet if Necessary
									if(packet.id == 182) // Baudrates Packet
										baudPacket = packet;
									 else if(packet.id == 181) { // Packet Period Packet, Make Sure To Clear Existing Packet Periods
										// Rewriting 181 with clearExistingPacketPeriods set makes
										// the import replace the device's packet periods rather
										// than add to them.
										ANPacket181 packet181 = new ANPacket181(packet);
										packet181.clearExistingPacketPeriods = true;
										packetsPeriodPacket = packet181.toANPacket();
									} else if(packet.id == 11) // Network Configuration Packet
										ipConfigurationPacket = packet;
									else if(packet.id == 202) // Network DataPorts Configuration Packet
										ipDataportsConfigurationPacket = packet;
									else if(packet.id >= 180 && packet.id <= 203) // Other Configuration Packets
										configurationPackets.add(packet);
									
									// Mark Packet as Loaded - NOT Just Configuration Packets - To Help Debug Import (Don't Display Failures if Packets 13 and 14 are Missing)
									for(int i=0; i<configurationPacketIDs.length; ++i)
										if(packet.id == configurationPacketIDs[i])
											packetCompleted[i] = true;
								}
							}

							// Order of Packets Added Affects Import, Baudrate Must Be Last for USB, First for Ethernet, and DataPorts Must be Prior to Network Configuration
							if(packetsPeriodPacket != null) configurationPackets.add(packetsPeriodPacket);
							// Resulting order without a network connection is 181, 202, 11, 182;
							// with one it is 181, 182, 202, 11, each only if present in the file.
							if(main.networkConnection == null) {
								if(ipDataportsConfigurationPacket != null) configurationPackets.add(ipDataportsConfigurationPacket);
								if(ipConfigurationPacket != null) configurationPackets.add(ipConfigurationPacket);
								if(baudPacket != null) configurationPackets.add(baudPacket);
							} else {
								if(baudPacket != null) configurationPackets.add(baudPacket);
								if(ipDataportsConfigurationPacket != null) configurationPackets.add(ipDataportsConfigurationPacket);
								if(ipConfigurationPacket != null) configurationPackets.add(ipConfigurationPacket);
							}
						} catch (IOException exception) {
							lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("cant_read_file"));
							importing = false;
							return;
						} finally {
							// Only the file stream is closed here; closing the decoder-side
							// buffered stream is not done.
							if (fileInStream != null) {
								try {
									fileInStream.close();
								} catch (IOException e) {
								}
							}
						}

						// A file with no sendable configuration packets ends the import at once
						// with an error status.
						if (configurationPackets.size() > 0) {
							// Add Any Missing Packets to Log and Append Them to Import Message
							String importMessage = "Importing Configuration Packets:";
							for(int i=0; i<packetCompleted.length; ++i) {
								if(!packetCompleted[i])
									Main.printDebug("Missing Packet While Importing: " + configurationPacketIDs[i]);
								else if((configurationPacketIDs[i] >= 180 && configurationPacketIDs[i] <= 203) || configurationPacketIDs[i] == 11)
									importMessage += " " + configurationPacketIDs[i];
							}
							main.addStringToLog(importMessage);
							Main.printDebug(importMessage);
							
							// Transmit Packets in a Row with Retries if the Timeout is Reached
							main.transmitData(ANPacketDecoder.packetEncode(configurationPackets.get(packetIndex)));
							startTimer(configurationImportTimeout);
						} else {
							importing = false;
							lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("unable_to_import_file"));
						}
					} else
						lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("no_file_selected"));
				} else
					lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("no_device_connected"));
			}
		});
	}

	public void clear(){
		if(shell != null) 
			main.display.asyncExec(
					() -> {if(shell != null) lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("ready"));}
			);
	}

	/**
	 * Only packet 3 triggers a list rebuild; any other ID does nothing.
	 */
	public void redraw(int packetId) {
		if(packetId == 3) {
			reloadConfigurationList();
			return;
		}
	}

	/**
	 * Each call replaces the timer, so at most one timeout is pending and a restart always
	 * discards the earlier one.
	 */
	private void startTimer(long delay){
		cancelTimer();
		configTimer = new Timer(); //At this line a new Thread will be created
		configTimer.schedule(new configTimeout(), delay); //delay in milliseconds
	}

	/**
	 * The Timer reference is kept after cancel; startTimer() always creates a fresh one.
	 */
	private void cancelTimer(){
		if(configTimer != null){
			try{
				configTimer.cancel(); //terminate the timer thread
			}catch(Exception e){}
		}
	}

	/**
	 * Writes each non-null collected packet, encoded, in the order received. The list is cleared
	 * in every case, so a failed write cannot be retried from memory.
	 */
	private boolean saveConfiguration(){
		boolean success = false;
		FileOutputStream fileOutStream = null;
		try {
			fileOutStream = new FileOutputStream(configurationFilename);
			for(int j = 0; j < configurationPackets.size(); ++j) {
				ANPacket packet = configurationPackets.get(j);
				if(packet != null) { // Placeholder Entries Are NULL
					byte[] data = ANPacketDecoder.packetEncode(packet);
					fileOutStream.write(data);
				}
			}
			cancelTimer();
			success = true;
		} catch (IOException exception) {
			Main.printDebug(exception.getMessage());
		} finally {
			configurationPackets.clear();
			if (fileOutStream != null) {
				try {
					fileOutStream.close();
				} catch (IOException e) {
				}
			}
		}
		return success;
	}

	/**
	 * Fires once per startTimer() call on the timer thread and hands all decisions to the display
	 * thread, where the four branches pick retry or give-up for export or import by the mode flag
	 * and retries count.
	 */
	class configTimeout extends TimerTask {
		public void run() {
			main.display.asyncExec(
					() -> {if(exporting && retries < CONFIGURATION_EXPORT_RETRIES){
						// If GNSS Compass, Simulate Possible Packets to Be Replied
						if(main.deviceInformation.isGNSSCompass()) {
							// GNSS Compass Baudrate Packet via Ethernet
							if(main.deviceInformation.isEthernet()) {
								// The synthesized baud packet goes through update like a reply. It
								// only counts if 182 is still outstanding, and the request is then
								// retried like any other.
								ANPacket182 defaultCompassBaudPacket = new ANPacket182(19);
								defaultCompassBaudPacket.permanent = true;
								defaultCompassBaudPacket.primary232Mode = true;
								defaultCompassBaudPacket.primaryBaudRate = 115200L;
								defaultCompassBaudPacket.auxiliary232Mode = true;
								defaultCompassBaudPacket.auxiliaryBaudRate = 115200L;
								update(defaultCompassBaudPacket.toANPacket());
							} else { // GNSS Compass Network Packet via USB/Serial
								ANPacket11 defaultNetworkConfigurationPacket = new ANPacket11(19);
								update(defaultNetworkConfigurationPacket.toANPacket());
								
								ANPacket202 defaultIpDataportsConfigurationPacket = new ANPacket202(19);
								update(defaultIpDataportsConfigurationPacket.toANPacket());
							}
						}
							 
						// Attempt to Export Again
						Main.printDebug("Configuration Export Retry");
						// The resend asks for every ID again; already-marked IDs are dropped by
						// update(), so repeated replies do no harm.
						sendConfigurationRequest();
						startTimer(CONFIGURATION_EXPORT_TIMEOUT_MS);
						retries++;
					}else if(exporting && retries >= CONFIGURATION_EXPORT_RETRIES){
						Main.printDebug("Configuration Export Timeout");
						boolean packetsWereReceived = false;
						// Any single mark decides between saving a partial file and reporting a
						// plain timeout.
						for(boolean pc : packetCompleted) if(pc) { packetsWereReceived = true; break; }
						if(packetsWereReceived) { // Some Packets Received - Check For Which Were Missed When Saving the File
							for(int i=0; i<configurationPacketIDs.length; ++i)
								if(!packetCompleted[i]) {
									String missingPacketMessage = "Missing Packet While Exporting: " + configurationPacketIDs[i];
									main.addStringToLog(missingPacketMessage);
									Main.printDebug(missingPacketMessage);
								}
							
							// Saves whatever arrived, including placeholders, even though the file
							// will lack the listed IDs.
							saveConfiguration(); // Packets Are Still Saved When Some Configuration Packets Are Missing
							lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("export_missing_packets"));
							Main.printDebug("Configuration Exported But Packets Are Missing");
						} else // No Packets Received
							lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("request_timed_out"));
						exporting = false;
						cancelTimer();
					}else if(importing && retries < CONFIGURATION_IMPORT_RETRIES){						
						// Change Baudrate If Necessary On Serial Port
						if(configurationPackets.get(packetIndex).id == 182 && main.serialConnected){						
							ANPacket182 baudratesPacket = new ANPacket182(configurationPackets.get(packetIndex), 0);
							if(shell != null) {
								// Posted runnables run after the current one returns, so the baud
								// change happens after the resend below has already been attempted
								// on the old connection.
								main.display.asyncExec(() -> {
									// Looks up the file's primary baud rate as text in the baud
									// combo and reconnects only if it differs from the selection.
									int newBaudIndex = main.comboBaudRate.indexOf(baudratesPacket.primaryBaudRate.toString());
									if(main.comboBaudRate.getSelectionIndex() != newBaudIndex)
										reconnect(newBaudIndex, null, null);
								});
							}
						}else if(configurationPackets.get(packetIndex).id == 202 && !main.serialConnected) {
							if(shell != null) {
								lblImportStatus.setText(main.messages.getString("status") + " : Setting up data ports...");									
								main.display.asyncExec(() -> {
									if(main.networkConnection == null) {
										ANPacket202 dataportsPacket = new ANPacket202(configurationPackets.get(packetIndex), (int) main.deviceInformation.getDeviceId());
										// Reconnects using the first data port's TCP/UDP port,
										// then either gives up on this packet once networkTimeout
										// passes or polls again in 1 s.
										reconnect(null, null, dataportsPacket.dataPorts[0].tcpUdpPort);
										
										if(System.currentTimeMillis() > networkTimeout)
											packetImportFailure();
										else
											startTimer(1000);
									}
								});
							}														
						}else if(configurationPackets.get(packetIndex).id == 11 && !main.serialConnected) {							
							if(shell != null) {
								lblImportStatus.setText(main.messages.getString("status") + " : Setting up network...");									
								main.display.asyncExec(() -> {
									if(main.networkConnection == null) {										
										ANPacket11 networkPacket = new ANPacket11(configurationPackets.get(packetIndex), (int) main.deviceInformation.getDeviceId());
										// Reconnects to the IP address from the file's network
										// packet, with the same deadline and 1 s polling as for
										// data ports.
										reconnect(null, networkPacket.ipAddress.getHostAddress(), null);
										
										if(System.currentTimeMillis() > networkTimeout)
											packetImportFailure();
										else
											startTimer(1000);
									}
								});
							}														
						}
						
						Main.printDebug("Configuration Import Retry on Packet ID " + configurationPackets.get(packetIndex).id);
						
						// Import Configuration Again After the Possible Network Reconnection(s)
						if(main.serialConnected || main.networkConnection != null) {
							main.transmitData(ANPacketDecoder.packetEncode(configurationPackets.get(packetIndex)));
							startTimer(configurationImportTimeout);
							retries++;
						}						
					}else if(importing && retries >= CONFIGURATION_IMPORT_RETRIES) {
						packetImportFailure();
					}}
			);
		}
	}
	
	/**
	 * Records a timed-out packet in the log and moves on rather than stopping the import.
	 */
	private void packetImportFailure() {
		++importFailures;
		String importFailedMessage = "Configuration Import Failed on Packet ID " + configurationPackets.get(packetIndex).id;
		Main.printDebug(importFailedMessage);
		main.addStringToLog(importFailedMessage);								
		
		// Attempt Next Packet
		attemptNextPacketImport();			
	}
	
	private void attemptNextPacketImport() {
		// packetIndex stops at the last entry; reaching it, by acknowledge or by failure, ends the
		// import.
		if(packetIndex < configurationPackets.size() - 1) {
			cancelTimer();
			packetIndex += 1;
			
			// Import/Transmit Next Packet
			main.transmitData(ANPacketDecoder.packetEncode(configurationPackets.get(packetIndex)));
			// Each packet gets its own full set of retries.
			retries = 0;
			
			// Calculate Network Packets Timeout to Avoid Reading Timeout Indefinitely
			if(configurationPackets.get(packetIndex).id == 202)
				networkTimeout = System.currentTimeMillis() + DATAPORTS_IMPORT_TIMEOUT_MS;
			else if(configurationPackets.get(packetIndex).id == 11)
				networkTimeout = System.currentTimeMillis() + NETWORK_IMPORT_TIMEOUT_MS;
			
			startTimer(configurationImportTimeout);
		} else { // Get to the end of the configuration packets
			importing = false;
			cancelTimer();
			
			// Display Message Accordingly
			String importMessage = "";
			if(importFailures == 0) {
				lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("import_successful"));
				importMessage = "Import Completed";
			}else if(importFailures >= configurationPackets.size()) {
				lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("request_timed_out"));
				importMessage = "Import Failure";
			}else {
				lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("import_missing_packets"));
				importMessage = "Import Completed But Packets Were Skipped";
			}
							
			// Attempt to Update Other Windows
			main.clearConfigurationWindows();
			
			// Log Import Result
			main.addStringToLog(importMessage);
			Main.printDebug(importMessage);
		}
	}
	
	// Reconnect With New Baud Rate, Port or IP Address
	private void reconnect(Integer newBaudIndex, String newIPAddress, Integer port) {
		// A port number is written into the baud combo's text, and an IP address into the port
		// combo's text.
		main.disconnect();
		if(newBaudIndex != null)
			main.comboBaudRate.select(newBaudIndex);
		else if(port != null)
			main.comboBaudRate.setText(Integer.toString(port));
		
		if(newIPAddress != null)
			main.comboPort.setText(newIPAddress);
		
		try {
			// Sleeps 200 ms on the calling thread, which here is the display thread, before
			// connecting again.
			Thread.sleep(200);
			main.connect();
		} catch (InterruptedException e) { e.printStackTrace(); }
	}
}
