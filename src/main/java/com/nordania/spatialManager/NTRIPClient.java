/*
 * Provides a window that fetches an NTRIP caster's sourcetable, lets the user pick a mountpoint,
 * then streams that mountpoint's correction data to the sensor through main.transmitData. The Get
 * mountpoints button runs MountpointsRequester on its own thread, which fills the shared
 * datastreams map and the combo box through syncExec. Connect runs GNSSRequester, which sends the
 * mountpoint request and checks the reply header with checkStatus, then loops in forwardGNSS;
 * there a second thread sends a GGA sentence every 15 seconds when the record asks for one, and
 * lost connections are retried with backoff. Both requesters share clientSocket, inputStream and
 * outputStream, and stayConnected is the flag the UI and worker threads use to stop the loops.
 * Host, port, credentials and the chosen sourcetable line persist in main.preferences.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.prefs.BackingStoreException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.ChunkedInputStream;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Every requester reads the text fields and writes the widgets built in createContents, so that
 * method must have run before either button can start a thread.
 */
public class NTRIPClient extends Window {
	private Text textFieldHost = null;
	private Text textFieldPort;
	private Text textFieldUsername;
	private Text textFieldPassword;
	private Label lblHost;
	private Label lblPort;
	private Label lblUsername;
	private Label lblPassword;
	private Label lblMountpoint;
	private Label lblStatus;
	private Combo comboBoxMountpoint;
	private Button btnGetMountpoints;
	private Button btnConnect;
	private Label lblStatusField;
	/**
	 * Current connection, replaced by whichever requester or reconnect attempt ran last; closing
	 * it from the UI thread is how a read blocked on it is released when the user disconnects.
	 */
	private Socket clientSocket;
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Maps a mountpoint name to its parsed sourcetable line; its keys mirror the combo box items,
	 * and Connect looks up the combo text here, so the map and the combo are cleared and filled
	 * together.
	 */
	private HashMap<String, DataStreamRecord> datastreams;
	/**
	 * True from Connect until Disconnect or a refused reply; forwardGNSS and reconnect keep
	 * looping while it is true and stop once it turns false.
	 */
	private boolean stayConnected;
	/**
	 * Index of the item that auto-complete matched most recently; it is static, so every combo
	 * given addAutoCompleteFeature shares the same value.
	 */
	private static int currentAutoCompleteIndex = 0;
	private Thread MountpointsRequesterThread;
	/**
	 * Stays false while createContents builds the window and restores saved text, so the setText
	 * calls on host and port do not trigger the listeners that clear the mountpoint list.
	 */
	private boolean initialisedComboBox;
	private Thread GNSSRequesterThread;
	private BufferedWriter nmeaWriter = null;  // Used to log the NTRIP client input arguments and sent NMEA strings
	private BufferedOutputStream rtcmWriter = null; // Used to log the RTCM data streamed from the NTRIP caster

	/**
	 * Together with the maximum and the factor below, the wait after attempt n is 10 s times
	 * 2^(n-1), capped at 5 minutes: 10, 20, 40, 80 and 160 s, then 300 s from the sixth attempt
	 * on.
	 */
	private static final int MINIMUM_RECONNECT_INTERVAL_MS = 10000; // 10 seconds
	private static final int MAXIMUM_RECONNECT_INTERVAL_MS = 5 * 60 * 1000; // 5 minutes
	private static final float RECONNECT_BACKOFF_FACTOR = 2.f;
	/**
	 * Only checked when a read returns no bytes; a read that blocks is bounded by the socket
	 * timeout instead.
	 */
	private static final int NTRIP_RECEIVED_TIMEOUT_MS = 20000; // 20 seconds
	private static final int NMEA_SEND_INTERVAL_MS = 15000;	// 15 seconds
	/**
	 * Read and connect timeout of the streaming socket, 21 000 ms, which is six seconds longer
	 * than one GGA send interval.
	 */
	private static final int NETWORK_SOCKET_TIMEOUT_MS = NMEA_SEND_INTERVAL_MS + 6000; // 21 seconds
	/**
	 * Bytes are counted over this window and then shown as a bytes-per-second rate.
	 */
	private static final int DATARATE_REFRESH_INTERVAL_MS = 2000;
	private static final String PREFERENCE_HOST = "HOST";
	private static final String PREFERENCE_PORT = "PORT";
	private static final String PREFERENCE_USERNAME = "USERNAME";
	private static final String PREFERENCE_PASSWORD = "PASSWORD";
	private static final String PREFERENCE_MOUNTPOINT = "MOUNTPOINT";
	/**
	 * Key for the raw sourcetable line of the last used mountpoint, which lets the combo box be
	 * refilled at startup without asking the caster again.
	 */
	private static final String PREFERENCE_MOUNTPOINT_RECORD = "MOUNTPOINT_RECORD";
	private Composite composite;

	/**
	 * Only stores main; the widgets are built later in createContents.
	 */
	public NTRIPClient(Main main) {
		this.main = main;
	}
	
	@Override
	protected void createContents() {

		shell = new Shell(main.shell);
		shell.setText("NTRIP Client");
		setShellIcon(shell, "/images/an_icon.png");
		shell.setLayout(new GridLayout(4, false));
		initialisedComboBox = false;

		// Closing the window only hides it, so a running connection and its worker threads carry
		// on while it is hidden.
		shell.addListener(SWT.Close, new Listener() {
			@Override
			public void handleEvent(Event event) {
				event.doit = false; // prevent the shell close
				shell.setVisible(false);  // hide the window
			}
		});
		
		// SWT disposes a child shell with its parent, so this also runs when the main shell goes
		// away.
		shell.addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				close();
			}
		});
		
		lblMountpoint = new Label(shell, SWT.NONE);
		lblMountpoint.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMountpoint.setText("Mountpoint:");
		
		datastreams = new HashMap<String, DataStreamRecord>();
		comboBoxMountpoint = new Combo(shell, SWT.DROP_DOWN);
		comboBoxMountpoint.setEnabled(false);
		comboBoxMountpoint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Typing in the combo box jumps to the first item with that prefix; see
		// addAutoCompleteFeature.
		addAutoCompleteFeature(comboBoxMountpoint);
		
		lblStatus = new Label(shell, SWT.NONE);
		lblStatus.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblStatus.setText("Status:");
		
		lblStatusField = new Label(shell, SWT.NONE);
		GridData gd_lblStatusField = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_lblStatusField.widthHint = 200;
		lblStatusField.setLayoutData(gd_lblStatusField);
		lblStatusField.setText(" "); // Extra space to make initial window dimension wider
		
		lblHost = new Label(shell, SWT.NONE);
		lblHost.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHost.setText("NTRIP Caster Host:");
		
		textFieldHost = new Text(shell, SWT.BORDER);
		// A new host means the listed records belong to another caster, so the list is emptied and
		// the combo stays disabled until a fetch succeeds and updateState enables it again.
		textFieldHost.addModifyListener(new ModifyListener() {
			

			public void modifyText(ModifyEvent modifyEvent) {

				// Only clear the combo box and the HashMap when the mountpoint combo
				// box is fully initialised.
				if (initialisedComboBox)
				{
					comboBoxMountpoint.setEnabled(false);
					datastreams.clear();
					comboBoxMountpoint.removeAll();
				}
			}
		});
		textFieldHost.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		lblPort = new Label(shell, SWT.NONE);
		lblPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPort.setText("Port:");
		
		textFieldPort = new Text(shell, SWT.BORDER);
		textFieldPort.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent modifyEvent) {

				// Only clear the combo box and the HashMap when the mountpoint combo
				// box is fully initialised.
				if (initialisedComboBox) {
					comboBoxMountpoint.setEnabled(false);
					datastreams.clear();
					comboBoxMountpoint.removeAll();
				}
			}
		});
		textFieldPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		lblUsername = new Label(shell, SWT.NONE);
		lblUsername.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblUsername.setText("Username:");
		
		textFieldUsername = new Text(shell, SWT.BORDER);
		textFieldUsername.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		lblPassword = new Label(shell, SWT.NONE);
		lblPassword.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPassword.setText("Password:");
		
		textFieldPassword = new Text(shell, SWT.PASSWORD | SWT.BORDER);
		textFieldPassword.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		composite = new Composite(shell, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 4, 1));
		composite.setLayout(new GridLayout(2, false));
		
		btnGetMountpoints = new Button(composite, SWT.NONE);
		btnGetMountpoints.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		// The requester constructor resolves the host and parses the port here on the UI thread,
		// so an unknown host or a port such as "21o1" lands in the catch below before any thread
		// starts.
		btnGetMountpoints.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (textFieldHost.getText().equals("") || textFieldPort.getText().equals("")) {
					lblStatusField.setText("<host>:<port> Required");
					return;
				}
				
				try {
					MountpointsRequester r = new MountpointsRequester();
					// A fetch that is still running gets an interrupt before the new thread takes
					// its place in the field.
					if(MountpointsRequesterThread != null && MountpointsRequesterThread.isAlive()) {
						MountpointsRequesterThread.interrupt();
					}
					MountpointsRequesterThread = new Thread(r);
					MountpointsRequesterThread.start();
				} catch (Exception e1) {
						lblStatusField.setText("Invalid <host>:<port>");
						return;
				}
			}
		});
		btnGetMountpoints.setText("Get mountpoints");
		
		// Preload the last used mountpoint
		String mountpoint = main.preferences.get(PREFERENCE_MOUNTPOINT, "");
		String mountpointRecord = main.preferences.get(PREFERENCE_MOUNTPOINT_RECORD, "");
		// Both the mountpoint name and its saved record line must be present and differ from their
		// own key names; the record is parsed again, and a malformed saved line only prints a
		// stack trace, leaving the combo empty and disabled.
		if (!mountpoint.equals("") && !mountpoint.equals(PREFERENCE_MOUNTPOINT) && !mountpointRecord.equals("") && !mountpointRecord.equals(PREFERENCE_MOUNTPOINT_RECORD)) {
			DataStreamRecord r = null;
			try {
				r = new DataStreamRecord(mountpointRecord);
				datastreams.put(r.mountpoint, r);
				comboBoxMountpoint.setEnabled(true);
				comboBoxMountpoint.add(mountpoint);
				comboBoxMountpoint.select(0);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
		btnConnect = new Button(composite, SWT.NONE);
		GridData gd_btnConnect = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
		gd_btnConnect.widthHint = 120;
		btnConnect.setLayoutData(gd_btnConnect);
		btnConnect.setText("Connect");
		btnConnect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// stayConnected decides whether the same button acts as Connect or as Disconnect.
				if (!stayConnected) {
					if (textFieldHost.getText().equals("") || textFieldPort.getText().equals("")) {
						lblStatusField.setText("<host>:<port> Required");
						return;
					}
					
					if (comboBoxMountpoint.getItems().length == 0) {
						lblStatusField.setText("Mountpoint Required");
						return;
					}

					// A latitude of exactly zero counts as no position yet; the GGA sentence sent
					// to the caster is built from main.anPacket20.position.
					if (main.anPacket20.position[0] == 0) {
						lblStatusField.setText("Position Required");
						return;
					}

					// Lock the connection settings while connected.
					stayConnected = true;
					btnConnect.setText("Disconnect");
					comboBoxMountpoint.setEnabled(false);
					textFieldHost.setEnabled(false);
					textFieldPort.setEnabled(false);
					textFieldUsername.setEnabled(false);
					textFieldPassword.setEnabled(false);
					btnGetMountpoints.setEnabled(false);

					// The combo is editable, so its text may name no fetched record; that case
					// leaves through updateStateDisconnected, which also unlocks the fields that
					// were just locked.
					DataStreamRecord record = datastreams.get(comboBoxMountpoint.getText());

					if (record == null) {
						lblStatusField.setText("Invalid Mountpoint");
						updateStateDisconnected();
						return;
					}
					
					// Close log files left open by a previous connection.
					close_log_files();

					if (Main.debugging && Main.loggingEnabled) { // Don't log the network calls unless in debug mode.
						// Create the NTRIP client input and sent NMEA log file.
						if (Main.logFilePath.isEmpty())
							Main.logFilePath = ".";

						DateFormat df = new SimpleDateFormat("yy-MM-dd_HH-mm-ss");
						String nmeaFilename = "NTRIP-NMEA_" + df.format(new Date()) + ".txt";
						nmeaFilename = Paths.get(Main.logFilePath, nmeaFilename).toAbsolutePath().normalize().toString();
						try {
							// When a log file cannot be opened its writer is left null, and
							// write_nmea and the receive loop skip a null writer, so logging
							// failure does not stop the connection.
							nmeaWriter = new BufferedWriter(new FileWriter(nmeaFilename));
							// Write NTRIP client arguments for future reference.
							nmeaWriter.append("host: " + textFieldHost.getText() + "\n");
							nmeaWriter.append("port: " + textFieldPort.getText() + "\n");
							nmeaWriter.append("mountpoint: " + comboBoxMountpoint.getText() + "\n");
							nmeaWriter.append("NMEA required: " + record.nmea + "\n");
							nmeaWriter.append("\n");
							nmeaWriter.flush();
						} catch (IOException e1) {
							nmeaWriter = null;
						}

						// Create the RTCM file to write all the RTCM stream data to.
						String rtcmFilename = "NTRIP-RTCM_" + df.format(new Date()) + ".rtcm";
						rtcmFilename = Paths.get(Main.logFilePath, rtcmFilename).toAbsolutePath().normalize().toString();
						try {
							rtcmWriter = new BufferedOutputStream(new FileOutputStream(rtcmFilename));
						} catch (IOException e1) {
							rtcmWriter = null;
						}
					}

					// start GNSS Requester thread
					try {
						// The requester copies host, port and credentials now, so edits made later
						// do not affect this connection or its reconnects.
						GNSSRequester r = new GNSSRequester(record);
						if(GNSSRequesterThread != null && GNSSRequesterThread.isAlive()) {
							GNSSRequesterThread.interrupt();
						}
						GNSSRequesterThread = new Thread(r);
						GNSSRequesterThread.start();
					} catch (Exception e1) {
						lblStatusField.setText("Invalid <host>:<port>");
						updateStateDisconnected();
						return;
					}

				}
				else if (stayConnected) {
					try {
						// The flag is cleared before the interrupt and the socket close, so
						// forwardGNSS and reconnect already see false when those wake them up.
						stayConnected = false;
						if(GNSSRequesterThread != null)
							GNSSRequesterThread.interrupt();  // Stop sending the NMEA and processing the received RTCM
						if (clientSocket != null)
							clientSocket.close();  // Stop potential socket receive blocking call
						btnConnect.setText("Connect");
						comboBoxMountpoint.setEnabled(true);
						textFieldHost.setEnabled(true);
						textFieldPort.setEnabled(true);
						textFieldUsername.setEnabled(true);
						textFieldPassword.setEnabled(true);
						btnGetMountpoints.setEnabled(true);
						lblStatusField.setText("Disconnected");

					} catch (IOException e1) {
						return;
					}
				}	
			}
		});
		
		stayConnected = false;
		
		// Restore the saved connection settings
		textFieldHost.setText(main.preferences.get(PREFERENCE_HOST, ""));
		String port = main.preferences.get(PREFERENCE_PORT, "");
		if (port.equals(""))
			textFieldPort.setText("2101");
		else
			textFieldPort.setText(port);
		textFieldUsername.setText(main.preferences.get(PREFERENCE_USERNAME, ""));
		textFieldPassword.setText(main.preferences.get(PREFERENCE_PASSWORD, ""));
		
		// From here on, edits to host or port clear the mountpoint list.
		initialisedComboBox = true;


	}

	/**
	 * Fetches the caster's sourcetable with a GET on the root path and refills datastreams and the
	 * combo box; it is constructed on the UI thread and run on a worker thread.
	 */
	public class MountpointsRequester implements Runnable {
		
		final String host;
		final InetAddress ip;
		final int port;
		final String username;
		final String password;
		
		public MountpointsRequester() throws UnknownHostException, Exception {
			host = textFieldHost.getText();
			ip = InetAddress.getByName(host);
			port = Integer.parseInt(textFieldPort.getText());
			username = textFieldUsername.getText();
			password = textFieldPassword.getText();
		}

		/**
		 * Opens a new connection with 3 s connect and read timeouts, sends one request, then
		 * appends everything read to reply until end of stream. A read timeout after some data
		 * counts as the end of the reply, while a timeout with nothing received is rethrown. Any
		 * socket still held in the shared field is closed first.
		 */
		private String writeRequest (String reply, boolean useBasicAuthentication)
			throws SocketTimeoutException, IOException
		{
			if (clientSocket != null) {
				clientSocket.close();
			}

			clientSocket = new Socket();
			clientSocket.setSoTimeout(3000);
			clientSocket.connect(new InetSocketAddress(ip, port), 3000);
			inputStream = clientSocket.getInputStream();
			outputStream = new BufferedOutputStream(clientSocket.getOutputStream());

			byte[] request;

			if (!useBasicAuthentication) {

				request = ("GET / HTTP/1.1\r\n" + 
						"Host: " + host + ":" + port + "\r\n" +
						"Ntrip-Version: Ntrip/2.0\r\n" +
						"User-Agent: NTRIP SpatialManager/2.0\r\n" +
						"Accept: */* \r\n" +
						"Connection: close\r\n\r\n").getBytes();
			}
			else {

				// Basic credentials are username:password in Base64, so user "a" with password "b"
				// sends "Authorization: Basic YTpi".
				String base64String = Base64.getEncoder().encodeToString((username+":"+password).getBytes());
				String authorisationHeader = "Authorization: Basic " + base64String;
				request = ("GET / HTTP/1.1\r\n" +
						"Host: " + host + ":" + port + "\r\n" +
						authorisationHeader + "\r\n" +
						"Ntrip-Version: Ntrip/2.0\r\n" + 
						"User-Agent: NTRIP SpatialManager/2.0\r\n" +
						"Accept: */* \r\n" +
						"Connection: close\r\n\r\n").getBytes();
			}

			outputStream.write(request, 0, request.length);
			outputStream.flush();
			
			byte[] buffer = new byte[4096];
			int bytesReceived = 0;
			try {
				// read returns -1 only once the caster closes the connection; each chunk of up to
				// 4096 bytes is turned into text with the default charset and appended.
				while ((bytesReceived = inputStream.read(buffer, 0, buffer.length)) >= 0) {
					reply = reply + new String(buffer, 0, bytesReceived);
				}
			} catch (SocketTimeoutException e) {
				// No more data is left to receive
				if (reply.isEmpty())
					throw e;
			}
			clientSocket.close();

			return reply;
		}

		@Override
		public void run() {

			String reply = "";

			try {
				boolean useBasicAuthentication = false;
				// The first request carries no credentials; only a reply that is both 401
				// Unauthorized and offers Basic is retried, once, with the Authorization header.
				reply = writeRequest(reply, useBasicAuthentication);

				if (reply.contains("WWW-Authenticate: Basic") &&
					reply.contains("401 Unauthorized")) {

					reply = "";
					useBasicAuthentication = true;
					reply = writeRequest(reply, useBasicAuthentication);
				}
			} catch (SocketTimeoutException e1) {
				// reply is only assigned when writeRequest returns, so after a throw it still
				// holds the empty string set before the call, and the fetch ends here with a
				// status.
				if (reply == "") {
					setStatus("Server timeout");
					return;
				}

				// No more data is left to receive
				
			} catch (IOException e) {
				if (reply == "") {
					setStatus("Connection Failed");
					return;
				}

				// No more data is left to receive
			}
		
			ArrayList<DataStreamRecord> records = new ArrayList<DataStreamRecord>();
			
			String line = "";
			String version = "";
			String status = "";
			String contentType = "";
			// The reply is walked line by line: the status line first, then header lines up to a
			// blank one, then the sourcetable body.
			Scanner scanner = new Scanner(reply);
			scanner.useLocale(Locale.ENGLISH);
			if (scanner.hasNextLine()) {
				status = scanner.nextLine();	// save the status of the connection request
				// Each header line gets "\n" appended, so an empty line becomes "\n", which
				// matches the whitespace-only pattern and ends the loop. A status line without
				// "HTTP", such as "SOURCETABLE 200 OK", skips header parsing entirely.
				while (status.contains("HTTP") && !Pattern.matches("^\\s+$",line) && scanner.hasNextLine()) {
					line = scanner.nextLine() + "\n";
					if (line.contains("Ntrip-Version:")) {
						version = line;
					}
					else if (line.contains("Content-Type:")) {
						contentType = line;
					}
				}
				
				// With no Ntrip-Version header, or version 1.0, the status line alone decides:
				// "SOURCETABLE 200 OK" or an HTTP 200 goes on to the body, a 401 reports whether
				// Basic was offered, and anything else counts as no caster.
				if (version == "" || version.contains("Ntrip/1.0")) {

					if (status.contains("SOURCETABLE 200 OK") ||
						status.contains("HTTP/1.0 200 OK") ||
						status.contains("HTTP/1.1 200 OK")) {
					}
					else
					if (status.contains("HTTP/1.0 401 Unauthorized") || // HTTP
						status.contains("HTTP/1.1 401 Unauthorized")) { // HTTP
						if (!reply.contains("WWW-Authenticate: Basic")) {
							setStatus("Unsupported authentication");
						}
						else {
							setStatus("Unauthorized");
						}
						scanner.close();
					return;
					}
					else{
						setStatus("NTRIP Caster not found");
						scanner.close();
						return;
					}

					setStatus("Retrieving sourcetable");
				}
				else
				if (version.contains("Ntrip/2.0")) {
					if (status.contains("HTTP/1.0 200 OK") ||
						status.contains("HTTP/1.1 200 OK")) { // HTTP
						// check type
						if (contentType.contains("gnss/sourcetable")) {
							;
						}
						else{
							setStatus("Unknown content");
							scanner.close();
							return;
						}
						setStatus("Retrieving sourcetable");
					} 
					else
					if (status.contains("HTTP/1.0 401 Unauthorized") ||
						status.contains("HTTP/1.1 401 Unauthorized")) { // HTTP
						if (!reply.contains("WWW-Authenticate: Basic")) {
							setStatus("Unsupported authentication");
						}
						else {
							setStatus("Unauthorized");
						}
						scanner.close();
						return;
					} 
					else{
						setStatus("NTRIP Caster not found");
						scanner.close();
						return;
					}
					
				} else{
					setStatus("Unsupported NTRIP version");
					scanner.close();
					return;
				}
				
				// The old list is cleared only once the header has been accepted, so every early
				// return above keeps whatever mountpoints were listed.
				clearCombobox();
				
				// Process sourcetable
				while (scanner.hasNextLine()) {
					line = scanner.nextLine();
					
					// Only lines starting "STR;" become records, and lines with other prefixes are
					// skipped; a single STR line that fails to parse abandons the whole fetch
					// after the list has already been cleared.
					if (line.startsWith("STR;")) {
						try {
							DataStreamRecord record = new DataStreamRecord(line);
							records.add(record);
						} catch (Exception e) {
							setStatus("Invalid mountpoint records");
							scanner.close();
							return;
						}
					}
				}
			} else {
				setStatus("Connection Failed");
				scanner.close();
				return;
			}
			
			scanner.close();
			
			if (records.isEmpty()) {
				setStatus("No mountpoints found");
				return;
			}
			
			// sort the records based on the mountpoint name
			Collections.sort(records, new Comparator<DataStreamRecord>() {

				@Override
				public int compare(DataStreamRecord o1, DataStreamRecord o2) {
					// Case-insensitive order by name, so "ALIC", "bree" and "CUT0" sort in that
					// order.
					return o1.mountpoint.compareToIgnoreCase(o2.mountpoint);
				}
				
			});
			
			// Put records into HashMap and add items to combobox
			for (DataStreamRecord r:records) {
				// Each record goes into datastreams on the UI thread, the same thread on which the
				// Connect handler and the modify listeners read and clear the map.
				main.display.syncExec(() -> datastreams.put(r.mountpoint, r));
				addComboboxItem(r.mountpoint);
			}

			//Populate combobox textbox with last used mount point.
			comboboxDefault();
			
			// comboboxDefault has just selected the saved mountpoint, or the first item if it is
			// missing, and this enables the combo.
			updateState();

			setStatus("Mountpoints Received");
		}

	}

	/**
	 * Opens the stream for one mountpoint record, checks the reply, then receives corrections
	 * until disconnect; its run method is the body of GNSSRequesterThread.
	 */
	public class GNSSRequester implements Runnable {
		final String host;
		final InetAddress ip;
		final int port;
		final String username;
		final String password;
		final DataStreamRecord record;
		
		public GNSSRequester(DataStreamRecord record) throws UnknownHostException, Exception {
			host = textFieldHost.getText();
			ip = InetAddress.getByName(host);
			port = Integer.parseInt(textFieldPort.getText());
			username = textFieldUsername.getText();
			password = textFieldPassword.getText();
			this.record = record;
		}
		
		@Override
		public void run() {
			
			byte[] request = null;
			
			try {
				// The streams opened here replace the shared inputStream and outputStream that
				// forwardGNSS and the NMEA thread use later.
				if (clientSocket != null)
					clientSocket.close();
				clientSocket = new Socket();
				clientSocket.setSoTimeout(NETWORK_SOCKET_TIMEOUT_MS);
				clientSocket.connect(new InetSocketAddress(ip, port), NETWORK_SOCKET_TIMEOUT_MS);

				outputStream = new BufferedOutputStream(clientSocket.getOutputStream());
				inputStream = clientSocket.getInputStream();

				String authorisationHeader = "";
				// The record's authentication field chooses the header: 'N' sends none, and 'B' or
				// a zero char sends Basic credentials built as in MountpointsRequester.
				if (record.authentication == 'N') {
					/* no authorization needed */
					authorisationHeader = "";
				}
				else
				if (record.authentication == 'B' || record.authentication == 0) {
					/* basic */
					String base64String = Base64.getEncoder().encodeToString((username+":"+password).getBytes());
					authorisationHeader = "Authorization: Basic " + base64String;
				}
				else
				if (record.authentication == 'D') { // digest
					setStatus("Unsupported authentication");
					clientSocket.close();
				}
				else
				{
					setStatus("Unsupported authentication. Attempting connection anyway");
					clientSocket.close();
					return;
				}
 
				String NMEAGGAString = "";
				// A GGA sentence is built only when the record's NMEA field is 1; it is logged and
				// sent once as the Ntrip-GGA request header, and forwardGNSS repeats it on the
				// open stream.
				if (record.nmea == 1) {

					// Get current time
					Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					// hhmmss.sss
					String time = String.format(Locale.ENGLISH, "%02d%02d%02d.%03d", calendar.get(Calendar.HOUR_OF_DAY),
							calendar.get(Calendar.MINUTE),
							calendar.get(Calendar.SECOND),
							calendar.get(Calendar.MILLISECOND));
					
					/*

					NTRIP Rev2
						 EXAMPLE: $GPGGA,hhmmss.ss,ddmm.mm,a,ddmm.mm,a,x,xx,x.x,x.x,M,x.x,M,x.x,xxxx

						 Legend:
							 a = N (North) or S (South) for latitudes, E (East) or W (West) for longitudes, uppercase
							 d = degree (two digits for latitudes and three digits for longitudes)
							 hh = hour in international time (UTC 00...23)
							 mm = minutes (00...59)
							 ss.sss = seconds with fraction (00 00…59 59.9999...), the fraction can be omitted
							 x.x = horizontal dilution of precision (fixed point with arbitrary length, more precisely
								 1...9.9...9)
							 x.x,M = WGS84 orthometric height above geoid in meters (fixed point with arbitrary length,
								 more precisely -9...-9.9...9...+9.9...9)
							 x.x,M = height of the geoid (mean sea level) relative to WGS84 ellipsoid in meters (fixed point
								 with arbitrary length, more precisely -9...-9.9...9...+9.9...9)
							 x = position fix, 1 = standard
							 xx = number of satellites in use (not those in view)
							 xxxx = age of differential GPS data in seconds (empty field when DGPS is not used)
					
					*/

					// ddmm.mmmm
					double latitudeDecimalDegrees = main.anPacket20.position[0] * 180.0 / Math.PI;
					// position holds radians, converted to degrees above. Whole degrees come
					// first, then the fractional part times 60 as minutes, padded to width 10 with
					// 7 decimals: -33.8765 degrees gives 'S' and "33" followed by "52.5900000".
					char latitudeCharacter = latitudeDecimalDegrees < 0 ? 'S' : 'N';
					String latitude = String.format(Locale.ENGLISH, "%02d%010.7f", (int)Math.abs(latitudeDecimalDegrees), Math.abs(latitudeDecimalDegrees - (int)latitudeDecimalDegrees) * 60);
					
					// dddmm.mmmm
					double longitudeDecimalDegrees = main.anPacket20.position[1] * 180.0 / Math.PI;
					char longitudeCharacter = longitudeDecimalDegrees < 0 ? 'W' : 'E';
					// Longitudes use three degree digits, so 151.2 degrees gives 'E' and "151"
					// followed by "12.0000000".
					String longitude = String.format(Locale.ENGLISH, "%03d%010.7f", (int)Math.abs(longitudeDecimalDegrees), Math.abs(longitudeDecimalDegrees - (int)longitudeDecimalDegrees) * 60);
					
					// fix quality
					int quality = 1;
					
					// number of satellites
					int numberSatellites = 10;
					
					// horizontal Dilution
					double horizontalDilution = 2.0;
					
					// altitude over geoid, in metres
					double altitude = main.anPacket20.position[2];

					// height of the geoid above the ellipsoid, in metres
					double height = altitude; // hack - we don't have this information
					
					// Heights use the #.## pattern with English symbols, so 12.3456 m prints as
					// "12.35" with a dot whatever the system locale is.
					DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
					DecimalFormat df = new DecimalFormat("#.##", decimalFormatSymbols);
					
					// After the satellite count come HDOP, the altitude with its M unit, the
					// second height with its M unit, and two empty trailing fields.
					String checkSumData = "GPGGA,"+time+","+latitude+","+latitudeCharacter+","+longitude+","+longitudeCharacter+","+quality+","+numberSatellites+","+
								horizontalDilution + "," + df.format(altitude)+",M,"+df.format(height)+",M,,";

					// NMEA checksum is the XOR of every character between '$' and '*', printed as
					// two uppercase hex digits; for the body "AB" it is 0x41 ^ 0x42 = 0x03,
					// printed "03".
					int checksum = 0;
					for (char c : checkSumData.toCharArray()) {
						checksum ^= c;
					}
					
					NMEAGGAString = "$" + checkSumData + "*" + String.format("%02X", checksum);

					// Write the GGA.
					write_nmea(NMEAGGAString);
				}

				// The request adds the Authorization and Ntrip-GGA headers only when they are
				// non-empty; reconnect resends these same bytes unchanged, so their GGA keeps the
				// first position and time.
				request = ("GET /" + record.mountpoint + " HTTP/1.1\r\n" + "Host: " + host + ":"
						+ port + "\r\n" + "Ntrip-Version: Ntrip/2.0\r\n"
						+ "User-Agent: NTRIP SpatialManager/2.0\r\n" + "Accept: */*\r\n"
						+ (authorisationHeader.equals("") ? "" : authorisationHeader + "\r\n")
						+ (NMEAGGAString.equals("") ? "" : "Ntrip-GGA: " + NMEAGGAString + "\r\n")
						+ "Connection: close\r\n\r\n").getBytes();

				outputStream.write(request, 0, request.length);
				outputStream.flush();

				// Check connection request state
				String line = "";
				int tmp;
				String version = "";
				String status = "";
				String contentType = "";
				String transferEncoding = "";

				// Read status line
				line = "";
				// The header is read one byte at a time from the raw socket stream up to each
				// '\n', so no correction byte after the header is consumed here; the '\r' stays at
				// the end of each line.
				while(true) {
					tmp = inputStream.read();
					if (tmp == -1 || tmp == '\n')
						break;
					line = line + (char) tmp;
				}
				status = line;

				// A blank header line is "\r", which the whitespace pattern matches, and end of
				// stream yields "", which also stops the loop; a repeated header keeps its last
				// value.
				while (status.contains("HTTP") && !Pattern.matches("^\\s+$", line) && !line.equals("")) {
					// Read in next line
					line = "";

					while(true) {
						tmp = inputStream.read();
						if (tmp == -1 || tmp == '\n')
							break;
						line = line + (char) tmp;
					}

					if (line.contains("Ntrip-Version:")) {
						version = line;
					} else if (line.contains("Content-Type:")) {
						contentType = line;
					} else if (line.contains("Transfer-Encoding:")) {
						transferEncoding = line;
					}
				}

				// On refusal checkStatus has already set the status and closed the socket.
				if (!checkStatus(status, version, contentType)) {
					updateStateDisconnected();
					return;
				}

				updateStateConnected();
				// Settings are saved only after the caster accepted the request, so a failed
				// attempt does not overwrite the last accepted ones; forwardGNSS then holds this
				// thread until disconnect.
				setPreferences();

				// Check the datastream record to determine whether the GGA should be transmitted to the NTRIP Caster
				forwardGNSS(request, transferEncoding.contains("chunked"), (record.nmea == 1));
			} catch (SocketTimeoutException e1) {
				// A timeout while connecting or reading the header ends the attempt without
				// retrying; reconnection only happens once streaming has begun in forwardGNSS.
				setStatus("Server timeout");
				try { clientSocket.shutdownInput(); } catch (IOException e) {
					e.printStackTrace();
				}
				updateStateDisconnected();
			} catch (IOException e) {
				setStatus("Connection error");
				updateStateDisconnected();
			}
		}

		/**
		 * Each pass of the outer loop streams on the current socket until it fails, then
		 * reconnects and starts over; the loop condition is the only exit, so this returns once
		 * stayConnected is false.
		 */
		private void forwardGNSS (byte[] request, boolean usesChunkedEncoding, boolean sendNMEA) {

			/*
			 * Only transmits the NMEA if the datastream record requires NMEA.
			 * Refreshes the status with the data rate every 2 seconds.
			 */
			// keep sending NMEA and receiving corrections indefinitely
			while (stayConnected) {
				Thread gga_thread = null;
				try {
					// One packet object is reused for every chunk. Chunked decoding is applied
					// again on each pass, since reconnect replaces inputStream with a plain socket
					// stream; the chunked flag comes from the first reply only.
					ANPacket anPacket = new ANPacket(0xff, 0x37);

					if (usesChunkedEncoding)
						inputStream = new ChunkedInputStream(inputStream);

					// The GGA runs on its own thread so it goes out every 15 s while this thread
					// blocks in read; that thread ends on an interrupt or on its first failed
					// write, and the receive loop watches for its end.
					if (sendNMEA) {
						// Runnable for sending the NMEA
						Runnable nmeaRunnable = () ->
						{
							// Send off the NMEA GGA string every 15 seconds.

							while (!Thread.currentThread().isInterrupted()) {
								String NMEAGGAString = "";

								// Get current time
								Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
								// hhmmss.sss
								String time = String.format(Locale.ENGLISH, "%02d%02d%02d.%03d", calendar.get(Calendar.HOUR_OF_DAY),
									calendar.get(Calendar.MINUTE),
									calendar.get(Calendar.SECOND),
									calendar.get(Calendar.MILLISECOND));

								/*

								NTRIP Rev2
									 EXAMPLE: $GPGGA,hhmmss.ss,ddmm.mm,a,ddmm.mm,a,x,xx,x.x,x.x,M,x.x,M,x.x,xxxx

									 Legend:
										 a = N (North) or S (South) for latitudes, E (East) or W (West) for longitudes, uppercase
										 d = degree (two digits for latitudes and three digits for longitudes)
										 hh = hour in international time (UTC 00...23)
										 mm = minutes (00...59)
										 ss.sss = seconds with fraction (00 00…59 59.9999...), the fraction can be omitted
										 x.x = horizontal dilution of precision (fixed point with arbitrary length, more precisely
											 1...9.9...9)
										 x.x,M = WGS84 orthometric height above geoid in meters (fixed point with arbitrary length,
											 more precisely -9...-9.9...9...+9.9...9)
										 x.x,M = height of the geoid (mean sea level) relative to WGS84 ellipsoid in meters (fixed point
											 with arbitrary length, more precisely -9...-9.9...9...+9.9...9)
										 x = position fix, 1 = standard
										 xx = number of satellites in use (not those in view)
										 xxxx = age of differential GPS data in seconds (empty field when DGPS is not used)

								*/

								// ddmm.mmmm
								double latitudeDecimalDegrees = main.anPacket20.position[0] * 180.0 / Math.PI;
								char latitudeCharacter = latitudeDecimalDegrees < 0 ? 'S' : 'N';
								String latitude = String.format(Locale.ENGLISH, "%02d%010.7f", (int) Math.abs(latitudeDecimalDegrees), Math.abs(latitudeDecimalDegrees - (int) latitudeDecimalDegrees) * 60);

								// dddmm.mmmm
								double longitudeDecimalDegrees = main.anPacket20.position[1] * 180.0 / Math.PI;
								char longitudeCharacter = longitudeDecimalDegrees < 0 ? 'W' : 'E';
								String longitude = String.format(Locale.ENGLISH, "%03d%010.7f", (int) Math.abs(longitudeDecimalDegrees), Math.abs(longitudeDecimalDegrees - (int) longitudeDecimalDegrees) * 60);

								// fix quality
								int quality = 1;

								// number of satellites in use
								int numberSatellites = 10;

								// horizontal Dilution
								double horizontalDilution = 2.0;

								// altitude over geoid, in metres
								double altitude = main.anPacket20.position[2];

								// height of the geoid above the ellipsoid, in metres
								double height = altitude; // hack - we don't have this information

								DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
								DecimalFormat df = new DecimalFormat("#.##", decimalFormatSymbols);

								String checkSumData = "GPGGA," + time + "," + latitude + "," + latitudeCharacter + "," + longitude + "," + longitudeCharacter + "," + quality + "," + numberSatellites + "," +
									horizontalDilution + "," + df.format(altitude) + ",M," + df.format(height) + ",M,,";

								int checksum = 0;
								for (char c : checkSumData.toCharArray()) {
									checksum ^= c;
								}

								NMEAGGAString = "$" + checkSumData + "*" + String.format("%02X", checksum);

								// Write the GGA.
								write_nmea(NMEAGGAString);

								try {
									// Send the NMEA string to the NTRIP Caster.
									outputStream.write((NMEAGGAString + "\r\n").getBytes());
									outputStream.flush();
								} catch (IOException e1) {
									Main.printDebug(System.currentTimeMillis() + " Error sending NMEA string to NTRIP server, " +  e1.getMessage());
									break;
								}

								try {
									// An interrupt during the sleep clears the flag and throws, so
									// the break is what stops the loop here.
									Thread.sleep(NMEA_SEND_INTERVAL_MS);
								} catch (InterruptedException e1) {
									break;
								}
							}
						};

						// Start the runnable that sends the GGA string.
						gga_thread = new Thread(nmeaRunnable);
						gga_thread.start();
					}

					long timeoutNtripReceived = 0;
					long timeoutDatarateRefresh = 0;
					int bytesReceived = 0;
					int bytesForDatarate = 0;

					// timeoutNtripReceived starts at 0, so a first read that already returns end
					// of stream stops the loop at once. With no GGA needed, gga_thread is null and
					// the short-circuit skips it; otherwise the loop also ends once the GGA thread
					// has died.
					timeoutDatarateRefresh = System.currentTimeMillis() + DATARATE_REFRESH_INTERVAL_MS;

					// Receive and forward corrections until it times out or it is disconnected.
					while (!Thread.currentThread().isInterrupted() && (!sendNMEA || gga_thread.isAlive())) {
						// A read blocks up to the 21 s socket timeout, which throws
						// SocketTimeoutException into the IOException catch below; -1 means end of
						// stream.
						if ((bytesReceived = inputStream.read(anPacket.data, 0, 255)) > 0) {

							bytesForDatarate += bytesReceived;

							// Each read becomes one packet whose length is the byte count, so
							// packet boundaries follow network reads rather than message
							// boundaries in the data.
							anPacket.length = bytesReceived;

							// Log data if configured.
							if (Main.debugging && Main.loggingEnabled) {
								if (rtcmWriter != null) {
									rtcmWriter.write(anPacket.data, 0, bytesReceived);
									rtcmWriter.flush();
								}
							}

							// Forward to the AN sensor.
							main.transmitData(ANPacketDecoder.packetEncode(anPacket));

							// Reset the timeout for receiving data from the NTRIP Caster.
							timeoutNtripReceived = System.currentTimeMillis() + NTRIP_RECEIVED_TIMEOUT_MS;
						}
						else {
							if (System.currentTimeMillis() > timeoutNtripReceived) {
								Main.printDebug(System.currentTimeMillis() + " RTCM receive data timeout.");
								break;
							}
						}

						if (System.currentTimeMillis() > timeoutDatarateRefresh){

							// Bytes are divided by the 2 s window: 1000 bytes gives round(1000 /
							// 2.0) = 500 bytes/s. The check runs only after a read returns, so the
							// time actually elapsed can exceed the window.
							bytesForDatarate = Math.round((float)bytesForDatarate / (DATARATE_REFRESH_INTERVAL_MS / 1000.0f));

							// Refresh the GUI status with the datarate.
							setStatus(String.format("Connected (%d bytes/s)",bytesForDatarate));

							timeoutDatarateRefresh = System.currentTimeMillis() + DATARATE_REFRESH_INTERVAL_MS;

							bytesForDatarate = 0;
						}
					}

					// Stop the NMEA send thread as we are going to disconnect.
					if (gga_thread != null)
					{
						if (gga_thread.isAlive())
							gga_thread.interrupt();
						// Make sure the gga thread has actually stopped.
						try {
							gga_thread.join();
						} catch (InterruptedException ignored) {
						}
					}

					// The receive loop has ended; reconnect unless we are in the middle of disconnecting.
					if (!(Thread.currentThread().isInterrupted() || !stayConnected))
					{
						setStatus("Server connection lost");
						reconnect(request);
					}
				} catch (IOException e2) {
					// Socket timeouts, reads on a socket closed by Disconnect and other read
					// failures all land here; the GGA thread is stopped and joined before any
					// reconnect replaces the output stream it writes to.
					Main.printDebug(System.currentTimeMillis() + " NTRIP client IOException " + e2.getMessage());

					if (gga_thread != null)
					{
						if (gga_thread.isAlive())
							gga_thread.interrupt();
						// Make sure the gga thread has actually stopped.
						try {
							gga_thread.join();
						} catch (InterruptedException ignored) {
						}
					}

					// stayConnected still being true means the connection failed rather than the
					// user disconnecting, so the loop reconnects and starts another pass.
					if (stayConnected) {
						setStatus("Server connection lost");
						reconnect(request);
						continue;
					}
					setStatus("Disconnected");
					updateStateDisconnected();
				}
			}
		}

		/**
		 * Retries the saved request on a new socket until checkStatus accepts the reply or
		 * stayConnected turns false, sleeping with exponential backoff between attempts; an
		 * interrupt during the sleep returns at once.
		 */
		private void reconnect(byte[] request) {
			boolean reconnected = false;
			int attempt = 1;
			int reconnectDelay = MINIMUM_RECONNECT_INTERVAL_MS;

			while (!reconnected && stayConnected) {

				try
				{
					setStatus("Reconnecting... #" + attempt);

					// Attempt 1 waits 10 000 ms and attempt 3 waits 10 000 × 2² = 40 000 ms;
					// attempt 6 would be 320 000 ms, so the 300 000 ms cap applies from there on.
					reconnectDelay = (int)(MINIMUM_RECONNECT_INTERVAL_MS * Math.pow(RECONNECT_BACKOFF_FACTOR, (double)(attempt - 1)));
					if (reconnectDelay > MAXIMUM_RECONNECT_INTERVAL_MS)
						reconnectDelay = MAXIMUM_RECONNECT_INTERVAL_MS;

					if (clientSocket != null)
						clientSocket.close();
					clientSocket = new Socket();
					clientSocket.setSoTimeout(NETWORK_SOCKET_TIMEOUT_MS);
					clientSocket.connect(new InetSocketAddress(ip, port), NETWORK_SOCKET_TIMEOUT_MS);
					outputStream = new BufferedOutputStream(clientSocket.getOutputStream());
					inputStream = clientSocket.getInputStream();
					outputStream.write(request, 0, request.length);
					outputStream.flush();

					// Check connection request state
					String line = "";
					int tmp;
					String version = "";
					String status = "";
					String contentType = "";
					
					// Read status line
					line = "";
					while(true) {
						tmp = inputStream.read();
						if (tmp == -1 || tmp == '\n')
							break;
						line = line + (char) tmp;
					}
					status = line;

					while (status.contains("HTTP") && !Pattern.matches("^\\s+$",line) && !line.equals("")) {
						// Read in next line
						line = "";

						while(true) {
							tmp = inputStream.read();
							if (tmp == -1 || tmp == '\n')
								break;
							line = line + (char) tmp;
						}

						if (line.contains("Ntrip-Version:")) {
							version = line;
						} else if (line.contains("Content-Type:")) {
							contentType = line;
						}
					}

					// A refusal such as Unauthorized counts as a failed attempt and is retried
					// after the delay; checkStatus has already set the status and closed the
					// socket.
					if (checkStatus(status, version, contentType))
						reconnected = true;
				} catch (IOException e) {
					// Not reconnected yet, try again after the backoff delay.
				}
				
				if (!reconnected)
				{
					attempt++;
					try {
						Thread.sleep(reconnectDelay);
					} catch (InterruptedException e1) {
						return;
					}
				}
			}
		}

		/**
		 * Decides from the status line, Ntrip-Version and Content-Type whether the stream is
		 * usable, shows the result, and closes the shared socket on refusal. Version 1 replies are
		 * judged by the status line alone, where "ICY 200 OK" is accepted and "SOURCETABLE 200 OK"
		 * is reported as an invalid mountpoint; version 2 needs a 200 with gnss/data.
		 */
		private boolean checkStatus (String status, String version, String contentType) {

			try
			{
			if (version == "" || version.contains("Ntrip/1.0")) {
				if (status.contains("ICY 200 OK") ||
					status.contains("HTTP/1.0 200 OK") || // HTTP
					status.contains("HTTP/1.1 200 OK")) { // HTTP

					setStatus("Connected");
					return true;
				} 
				else
				if (status.contains("SOURCETABLE 200 OK")) {
					setStatus("Invalid Mountpoint");
					clientSocket.close();
					return false;
				}
				else
				if (status.contains("HTTP/1.0 401 Unauthorized") || // HTTP
					status.contains("HTTP/1.1 401 Unauthorized")) {  // HTTP

					setStatus("Unauthorized");
					clientSocket.close();
					return false;
				} 
				else
				{
					// Some sort of connection error - not an HTTP response.
					setStatus("Unknown Error");
					clientSocket.close();
					return false;
				}
			}
			else
			if (version.contains("Ntrip/2.0")) {
				if (status.contains("HTTP/1.0 200 OK") ||
					status.contains("HTTP/1.1 200 OK")) { // HTTP
					// check type
					if (contentType.contains("gnss/data")) {
						setStatus("Connected");
						return true;
					}
					else
					if (contentType.contains("gnss/sourcetable")) {
						setStatus("Invalid Mountpoint");
						clientSocket.close();
						return false;
					}
					else {
						setStatus("Unknown Error");
						clientSocket.close();
						return false;
					}
				} 
				else
				if (status.contains("HTTP/1.0 401 Unauthorized") ||
					status.contains("HTTP/1.1 401 Unauthorized")) { // HTTP
					
					setStatus("Unauthorized");
					clientSocket.close();
					return false;
				} 
				else {
					// Some sort of connection error - not an HTTP response.
					setStatus("Unknown Error");
					clientSocket.close();
					return false;
				}
			} else{
				setStatus("Unsupported NTRIP version");
				clientSocket.close();
				return false;
			}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Problem assessing status has occurred.
			// Rationale: Allows user to try connection regardless.
			// hack - not fully correct.
			return true;
		}
		
		/**
		 * Makes its own request on a separate 5 s socket, reads realm, qop, nonce and opaque from
		 * the challenge header lines, and returns a Digest header value built from them and the
		 * stored credentials; on an I/O error it returns the empty string.
		 */
		public String getDigestAccessAuthorisation() {
			BufferedInputStream inputStream;
			BufferedOutputStream outputStream;
			String authorisationHeader = "";
			
			try (Socket clientSocket = new Socket()) {
				clientSocket.setSoTimeout(5000);
				clientSocket.connect(new InetSocketAddress(ip, port), 5000);
				outputStream = new BufferedOutputStream(clientSocket.getOutputStream());
				inputStream = new BufferedInputStream(clientSocket.getInputStream());
				
				byte[] request = ("GET /" + record.mountpoint + " HTTP/1.1\r\n" +
						"Host: " + host + ":" + port + "\r\n" +
						"Ntrip-Version: Ntrip/2.0\r\n" +
						"User-Agent: NTRIP " + Main.programTitle() + "/7.4\r\n" +
						"Accept: */*\r\n" +
						"Connection: close\r\n\r\n").getBytes();
				
				outputStream.write(request, 0, request.length);
				outputStream.flush();
				
				String line = "";
				int tmp;
				String status = "";
				String realm = "";
				String qop = "";
				String nonce = "";
				String opaque = "";
				
				// Read status line
				line = "";
				while(true) {
					tmp = inputStream.read();
					if (tmp == -1 || tmp == '\n')
						break;
					line = line + (char) tmp;
				}
				status = line;
				
				while (status.contains("HTTP") && !Pattern.matches("^\\s+$",line)) {
					// Read in next line
					line = "";

					while(true) {
						tmp = inputStream.read();
						if (tmp == -1 || tmp == '\n')
							break;
						line = line + (char) tmp;
					}
			
					if (line.contains("Digest realm=")) {
						Matcher m = Pattern.compile("realm=\"(.*)\"").matcher(line);
						
						if (m.find())
							realm = m.group(1);
					}
					else
					if (line.contains("qop=")) {
						Matcher m = Pattern.compile("qop=\"(.*)\"").matcher(line);
						
						if (m.find())
							qop = m.group(1);
					}
					else
					if (line.contains("nonce=")) {
						Matcher m = Pattern.compile("nonce=\"(.*)\"").matcher(line);
						
						if (m.find())
							nonce = m.group(1);
					}
					else
					if (line.contains("opaque=")) {
						Matcher m = Pattern.compile("opaque=\"(.*)\"").matcher(line);
						
						if (m.find())
							opaque = m.group(1);
					}
				}
						
				// HA1=MD5(username:realm:password)
				String ha1 = MD5.getMD5(username+":"+realm+":"+password);
				
				// HA2=MD5(GET:/mountpoint)
				String ha2 = MD5.getMD5("GET:/" + record.mountpoint);
				
				// NTRIP RESPONSE=MD5(HA1:nonce:HA2)
				String response = MD5.getMD5(ha1 + ":" + nonce + ":" + ha2);
				
				// Parameters are joined by a comma and a newline, with nc and cnonce as fixed
				// values.
				authorisationHeader = 
						"Digest " + "username="+username+",\n"+
						"realm=\""+realm+"\",\n"+
						"nonce=\""+nonce+"\",\n"+
						"uri=\"/"+record.mountpoint+"\",\n"+
						"qop=auth,\n"+
						"nc=00000001,\n"+
						"cnonce=\"0a4f113b\",\n"+
						"response=\""+response+"\",\n"+
						"opaque=\""+opaque+"\"\n";

				clientSocket.close();
				return authorisationHeader;
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return authorisationHeader;
		}
	}

	/**
	 * One STR line of a sourcetable, split on ';' in field order; recordString keeps the raw line
	 * so it can be saved and parsed again at startup.
	 */
	public class DataStreamRecord {
		public String type;				// STR
		public String mountpoint;
		public String identifier;
		public String format;
		public String formatDetails;
		public int carrier;
		public String navSystem;
		public String network;
		public String country;
		public double latitude;
		public double longitude;
		public int nmea;				// 0 = no, 1 = yes
		public int solution;			// 0 = single base, 1 = network
		public String generator;
		public String compression;
		public char authentication;	// N = none, B = Basic, D = Digest
		public char fee;				// N = no, Y = yes
		public int bitrate;
		public String misc;
		public String recordString;
		
		/**
		 * next throws when the fields run out, and nextDouble or nextInt throw on non-numeric
		 * text, so latitude, longitude, NMEA and solution must be numbers; carrier and bitrate may
		 * be non-numeric and then stay 0, and misc is optional.
		 */
		public DataStreamRecord(String recordString) throws Exception {
			Scanner scanner = new Scanner(recordString);
			scanner.useDelimiter(";"); // use ; as the delimiter
			// The English locale makes "52.59" parse with a dot as the decimal separator, whatever
			// the default locale is.
			scanner.useLocale(Locale.ENGLISH);
			this.recordString = recordString;
			
			type = scanner.next();
			mountpoint = scanner.next();
			identifier = scanner.next();
			format = scanner.next();
			formatDetails = scanner.next();
			if (scanner.hasNextInt())
				carrier = scanner.nextInt();
			else
				scanner.next();
			navSystem = scanner.next();
			network = scanner.next();
			country = scanner.next();
			latitude = scanner.nextDouble();
			longitude = scanner.nextDouble();
			nmea = scanner.nextInt();
			solution = scanner.nextInt();
			generator = scanner.next();
			compression = scanner.next();
			authentication = scanner.next().charAt(0);
			fee = scanner.next().charAt(0);
			if (scanner.hasNextInt())
				bitrate = scanner.nextInt();
			else{
					if (scanner.hasNext())
						scanner.next();  // Skip a bitrate field that is not an integer.
			}

			if (scanner.hasNext())
				misc = scanner.next();

			scanner.close();
		}
		
		public void consoleOutput() {
			System.out.println("type = " + type + 
					"\nmountpoint = " + mountpoint +
					"\nidentifier = " + identifier +
					"\nformat = " + format +
					"\nformatDetails = " + formatDetails +
					"\ncarrier = " + carrier +
					"\nnavSystem = " + navSystem +
					"\nnetwork = " + network +
					"\ncountry = " + country +
					"\nlatitude = " + latitude +
					"\nlongitude = " + longitude +
					"\nnmea = " + nmea +
					"\nsolution = " + solution +
					"\ngenerator = " + generator +
					"\ncompression = " + compression +
					"\nauthentication = " + authentication +
					"\nfee = " + fee +
					"\nbitrate = " + bitrate +
					"\nmisc = " + misc + "\n");
		}

		@Override
		public String toString() {
			return mountpoint;
		}
		
		
	}
	
	/**
	 * Returns the lowercase hex MD5 of the input, or the empty string when no MD5 provider is
	 * available.
	 */
	public static class MD5 {
	    public static String getMD5(String input) {
	    	String hash = "";
	    	
	        try {
	            // Static getInstance method is called with hashing MD5
	            MessageDigest md = MessageDigest.getInstance("MD5");

	            // digest() method is called to calculate message digest
	            //  of an input digest() return array of byte
	            byte[] messageDigest = md.digest(input.getBytes());

	            // Convert byte array into signum representation
	            BigInteger number = new BigInteger(1, messageDigest);

	            // Convert message digest into hex value
	            hash = number.toString(16);

	            // BigInteger drops leading zeros, so a digest starting with byte 0x0a prints only
	            // 31 digits; zeros are prepended up to 32.
	            while (hash.length() < 32) {
	                hash = "0" + hash;
	            }
	        } 
	        catch (NoSuchAlgorithmException e) {
	            e.printStackTrace();
	        }
	        return hash;
	    }
	}

	/**
	 * Writes a GGA line to the NMEA log only while debug logging is on and the file is open; after
	 * a write error the writer is dropped and later sentences go unlogged.
	 */
	private void write_nmea(String NMEAGGAString)
	{
		if (Main.debugging && Main.loggingEnabled) {
			if (nmeaWriter != null) {
				try {
					nmeaWriter.write(NMEAGGAString + "\r\n");
					nmeaWriter.flush();
				} catch (IOException e) {
					nmeaWriter = null;
				}
			}
		}
	}

	/**
	 * Called before a new Connect opens fresh files and from updateStateDisconnected; errors on
	 * close are ignored.
	 */
	private void close_log_files()
	{
		if (nmeaWriter != null)
			try {
				nmeaWriter.close();
			} catch (IOException ignored) {
			}
		if (rtcmWriter != null)
			try {
				rtcmWriter.close();
			} catch (IOException ignored) {
			}
	}

	/**
	 * Worker threads may not touch SWT widgets, so the label is set through syncExec, which blocks
	 * the caller until the UI thread has run it.
	 */
	private void setStatus (String status) {
		main.display.syncExec(new Runnable() {
			@Override
			public void run() {
				lblStatusField.setText(status);
			}
		});
	}
	
	/**
	 * Enables the combo after a successful fetch; the modify listeners are what disable it.
	 */
	private void updateState() {
		main.display.syncExec(new Runnable() {
			@Override
			public void run() {
				comboBoxMountpoint.setEnabled(true);
			}
		});
	}

	private void clearCombobox() {
		main.display.syncExec(new Runnable() {
			@Override
			public void run() {
				datastreams.clear();
				comboBoxMountpoint.removeAll();
			}
		});
	}

	private void addComboboxItem(String s) {
		main.display.syncExec(new Runnable() {
			@Override
			public void run() {
				comboBoxMountpoint.add(s);
			}
		});
	}

	private void comboboxDefault() {
		main.display.syncExec(new Runnable() {
			@Override
			public void run() {
				// Preload the last used mountpoint
				String s = main.preferences.get(PREFERENCE_MOUNTPOINT, "");
				// indexOf is reached only when the name is a datastreams key, and each key was
				// also added to the combo, so the index is valid.
				if (!s.equals("") && datastreams.containsKey(s)) {
					comboBoxMountpoint.select(comboBoxMountpoint.indexOf(s));
				}
				else
				{
					if (comboBoxMountpoint.getItemCount() > 0)
						comboBoxMountpoint.select(0);
				}
			}
		});
	}

	/**
	 * On each key release the text is completed to the first item that starts with it, ignoring
	 * case, and the completed suffix is left selected so the next key replaces it.
	 */
	public static void addAutoCompleteFeature(final Combo combo) {
		combo.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent keyEvent) {
				Combo cmb = (Combo) keyEvent.getSource();
				setClosestMatch(cmb);
			}

			@Override
			public void keyPressed(KeyEvent keyEvent) {
				// keyCode 8 is backspace; moving the selection start back one makes the key delete
				// the last typed character together with the highlighted suggestion.
				if (keyEvent.keyCode == 8) {
					Combo cmb = (Combo) keyEvent.getSource();
					Point pt = cmb.getSelection();
					cmb.setSelection(new Point(Math.max(0, pt.x - 1), pt.y));
				}
			}

			// With items "ALIC" and "BRST", typing "b" finds index 1, sets the text to "BRST" and
			// selects from caret 1 to 4, leaving "RST" highlighted. With no match, as for "bx", it
			// returns to the last matched index and moves the caret back one, undoing the typed
			// character.
			private void setClosestMatch(Combo cmb) {
				String str = cmb.getText();
				String[] cItems = cmb.getItems();
				int index = -1;

				for (int i = 0; i < cItems.length; i++) {
					if (cItems[i].toLowerCase().startsWith(str.toLowerCase())) {
						index = i;
						currentAutoCompleteIndex = i;
						break;
					}
				}
				int moveBack = 0;
				Point pt = cmb.getSelection();
				if (index == -1) {
					moveBack = 1;
					index = currentAutoCompleteIndex;
				}

				// Guards against the shared static index pointing past the end of a shorter list,
				// and against an empty combo.
				if (index < cItems.length) {
					cmb.select(index);
					cmb.setText(cItems[index]);
					cmb.setSelection(new Point(Math.max(0, pt.x - moveBack), cItems[index].length()));
				}
			}
		});
	}

	/**
	 * Called from the worker thread once the caster accepted the request; it locks the same fields
	 * the Connect handler locked.
	 */
	private void updateStateConnected() {
		main.display.syncExec(new Runnable() {
			@Override
			public void run() {
				stayConnected = true;
				btnConnect.setText("Disconnect");
				comboBoxMountpoint.setEnabled(false);
				textFieldHost.setEnabled(false);
				textFieldPort.setEnabled(false);
				textFieldUsername.setEnabled(false);
				textFieldPassword.setEnabled(false);
				btnGetMountpoints.setEnabled(false);
			}
		});
	}

	/**
	 * Closes the log files on the calling thread, then clears stayConnected and unlocks the fields
	 * on the UI thread; clearing the flag is what stops forwardGNSS and reconnect.
	 */
	private void updateStateDisconnected() {

		close_log_files();

		main.display.syncExec(new Runnable() {
			@Override
			public void run() {
				stayConnected = false;
				btnConnect.setText("Connect");
				comboBoxMountpoint.setEnabled(true);
				textFieldHost.setEnabled(true);
				textFieldPort.setEnabled(true);
				textFieldUsername.setEnabled(true);
				textFieldPassword.setEnabled(true);
				btnGetMountpoints.setEnabled(true);
			}
		});
	}

	/**
	 * Saves the connection fields and the selected record's raw line, which createContents reads
	 * back at startup; flush writes them to the backing store.
	 */
	private void setPreferences() {
		main.display.syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					main.preferences.put(PREFERENCE_MOUNTPOINT,comboBoxMountpoint.getText());
					main.preferences.put(PREFERENCE_HOST,textFieldHost.getText());
					main.preferences.put(PREFERENCE_PORT,textFieldPort.getText());
					main.preferences.put(PREFERENCE_USERNAME,textFieldUsername.getText());
					main.preferences.put(PREFERENCE_PASSWORD,textFieldPassword.getText());
					main.preferences.put(PREFERENCE_MOUNTPOINT, comboBoxMountpoint.getText());
					main.preferences.put(PREFERENCE_MOUNTPOINT_RECORD, datastreams.get(comboBoxMountpoint.getText()).recordString);
					main.preferences.flush();
				} catch (BackingStoreException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void clear() {
	}

	/**
	 * Incoming packets are not handled here; the GGA builders read main.anPacket20 directly.
	 */
	@Override
	public void update(ANPacket packet) {
	}

	@Override
	public void redraw(int packetId) {
	}
}
