/*
 * Runs the desktop manager window for a device that speaks the AN packet protocol. It builds the
 * SWT shell, menus, indicators, tables and an embedded WorldWind globe, then feeds every decoded
 * packet through processPacket to the sub-windows and displays. toggleConnect opens a UART, TCP or
 * UDP SerialDataInterface, and the NetworkEvents callbacks connectionOpened and connectionClosed
 * drive onConnectChange, which sets the controls and opens or closes a log file. The shared
 * deviceStatus record is replaced or patched as packets arrive, and most redraws are rate-limited
 * by timeout fields that hold the next allowed time in milliseconds. A one-second UI timer polls
 * the device and blanks the displays when data stops, while a background PortScanner refreshes the
 * port list.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket115;
import com.nordania.anPackets.ANPacket20;
import com.nordania.anPackets.ANPacket23;
import com.nordania.anPackets.ANPacket25;
import com.nordania.anPackets.ANPacket26;
import com.nordania.anPackets.ANPacket28;
import com.nordania.anPackets.ANPacket30;
import com.nordania.anPackets.ANPacket49;
import com.nordania.anPackets.ANPacket73;
import com.nordania.anPackets.ANPacket74;
import com.nordania.anPackets.ANPacket77;
import com.nordania.anPackets.ANPacket82;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import gov.nasa.worldwind.BasicModel;
import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.awt.WorldWindowGLCanvas;
import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.layers.LayerList;
import gov.nasa.worldwind.layers.MarkerLayer;
import gov.nasa.worldwind.layers.RenderableLayer;
import gov.nasa.worldwind.layers.placename.PlaceNameLayer;
import gov.nasa.worldwind.render.BasicShapeAttributes;
import gov.nasa.worldwind.render.Material;
import gov.nasa.worldwind.render.Path;
import gov.nasa.worldwind.render.PointPlacemark;
import gov.nasa.worldwind.render.ShapeAttributes;
import gov.nasa.worldwind.render.markers.BasicMarker;
import gov.nasa.worldwind.render.markers.BasicMarkerAttributes;
import gov.nasa.worldwind.render.markers.Marker;
import gov.nasa.worldwind.view.orbit.BasicOrbitView;

import java.awt.Frame;
import java.awt.Toolkit;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import jssc.SerialPortList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;

import peak.can.basic.PCANBasic;
import peak.can.basic.TPCANBaudrate;
import peak.can.basic.TPCANHandle;
import peak.can.basic.TPCANStatus;
import peak.can.basic.TPCANType;

/**
 * Acts as both the packet sink (ANPPPacketProcessor) and the connection-event listener
 * (NetworkEvents). Each sub-window is built with this instance, so it can read the shared state
 * and send through transmitData.
 */
public class Main implements ANPPPacketProcessor, NetworkEvents{
	/**
	 * Milliseconds with no packet other than id 1 before the timer treats the device as gone.
	 * processPacket pushes deviceConnectionTimeout this far ahead on each such packet.
	 */
	protected static final int DEVICE_TIMEOUT = 1000;
	/**
	 * Minimum gap in milliseconds between redraws of each view. Each one pairs with a Timeout
	 * field that stores the time before which the redraw is skipped, so a burst of packets inside
	 * the period is dropped, not queued.
	 */
	protected static final int WORLDWIND_REDRAW_PERIOD = 250;
	protected static final int AHRS_REDRAW_PERIOD = 100;
	protected static final int STATE_GRAPHS_REDRAW_PERIOD = 100;
	protected static final int POSITION_GRAPH_REDRAW_PERIOD = 200;
	protected static final int SATELLITES_REDRAW_PERIOD = 500;
	protected static final int RAW_SENSORS_REDRAW_PERIOD = 100;
	protected static final int STATUS_REDRAW_PERIOD = 200;
	protected static final int STATE_REDRAW_PERIOD = 200;
	/**
	 * Minimum gap between two placemarks for the same event input, so a flag that stays set across
	 * packet 20s adds at most one marker per 100 ms.
	 */
	protected static final int EVENT_MINIMUM_PERIOD = 100;
	protected static final int COMMUNICATIONS_REDRAW_PERIOD = 250;
	
	/**
	 * Threshold for thinning the position history. It is compared with the sum of the squared
	 * latitude and longitude differences in radians, so it is the square of the smallest angular
	 * step that is kept.
	 */
	protected static final double historyResolution = Math.pow(Math.atan(7.83927971443699e-08), 2.0);
	/**
	 * Keys under which the chosen serial port, baud rate and network settings are stored in the
	 * user Preferences node for this package.
	 */
	protected static final String PREFERENCE_BAUD_RATE = "BAUD_RATE";
	protected static final String PREFERENCE_PORT = "COM_PORT";
	protected static final String PREFERENCE_NETWORK_ADDRESS = "NETWORK_ADDRESS";
	protected static final String PREFERENCE_NETWORK_PORT = "NETWORK_PORT";
	protected static final String PREFERENCE_NETWORK_TYPE = "NETWORK_TYPE";

	protected static final String DEG_SYM = "\u00B0";
	protected static final String PLM_SYM = "\u00B1";
	
	protected static final int TARGET_DEVICE = 19;
	protected static final String SOFTWARE_VERSION = "1.04";

	protected Display display;
	protected Shell shell;
	
	protected Composite mainBar;
	protected Combo comboPort;
	protected Combo comboBaudRate;
	protected Button btnConnect;
	protected Button btnCANConnect; 
	
	protected Terminal terminal;
	protected RawSensorsGraph rawSensorsGraph;
	protected DeviceInformation deviceInformation;
	protected FirmwareUpdate firmwareUpdate;
	protected MagneticCalibration  magneticCalibration;
	protected AttitudeIndicator attitudeIndicatorCanvas;
	protected Model3DView model3dView;
	protected SensorConfiguration sensorConfiguration;
	protected PacketRates packetRates;
	protected DataPortsConfig dataPortsConfig;
	protected PortConfiguration portConfiguration;
	protected FilterOptions filterOptions;
	protected AlignmentConfiguration alignmentConfiguration;
	protected GPIOConfiguration gpioConfiguration;
	protected OdometerConfiguration odometerConfiguration;
	protected Status status;
	protected DetailedSatellites detailedSatellites;
	protected OrientationGraph orientationGraph;
	protected VelocityAccelerationGraph velocityAccelerationGraph;
	protected PositionGraph positionGraph;
	
	protected StatusIndicator connectionIndicator;
	protected StatusIndicator gnssStatusIndicator;
	protected StatusIndicator systemHealthIndicator;
		
	protected WorldWindowGLCanvas worldWindCanvas;
	protected LogConverter logConverter;
	protected ResourceBundle messages;
	protected ReferencePositionOffset referencePointOffsets;
	protected DebugWindow debugWindow;
	protected GPIOOutputConfiguration gpioOutput;

	protected Table gpsTable;
	protected Table stateTable;
	protected Group grpAlerts;
	protected GridLayout gl_grpAlerts;
	/**
	 * Built on first use by the Reset and About menu items. Their dispose listeners set these back
	 * to null, so the next selection rebuilds the dialog.
	 */
	protected Shell resetDialog = null;
	protected Shell aboutDialog = null;
	protected ManualInitialisation manualInitialisation;
	protected ConfigurationExport configurationExport;
	protected DualAntennaConfiguration dualAntennaConfiguration;

	protected CommunicationsStatistics communicationsStatistics;
	protected GNSSReceiverInformation gnssReceiverInformation;
	protected HeaveGraph heaveGraph;
	protected NorthSeekingStatus northSeekingStatus;
	protected NTRIPClient ntripclient;
	protected NetworkConnect networkConnectDialog;
	protected GimbalConfiguration gimbalConfiguration;
	protected SerialPassthrough serialPassthrough;
	protected NMEA2kTerminal nmea2kTerminal;
	protected ArbitraryPacket arbitraryPacket;
	protected BiasesGraph biasesGraph;
	protected FOGDebugging fogDebugging;
	protected fastrtkcalc fast;
	protected MenuItem mntmNMEA2k;

	/**
	 * The marker shows the latest position and heading. positionHistory holds the trail points and
	 * positionHistoryPath draws them in positionHistoryLayer. The list is only changed inside
	 * SwingUtilities.invokeLater blocks.
	 */
	protected Marker vehicleMarker;
	protected MarkerLayer markerLayer;
	
	protected RenderableLayer positionHistoryLayer;
	protected ArrayList<Position> positionHistory;
	protected  Path positionHistoryPath;
	
	/**
	 * zoomSet stays true after the first pan to the device; updateWorldWind clears it while the
	 * INS filter is uninitialised, so the view pans again once the filter recovers.
	 * truncateHistoryCounter counts timer ticks up to the next thinning pass.
	 */
	protected Boolean zoomSet = false;
	protected int truncateHistoryCounter = 0;
	
	/**
	 * False while comboPort shows only the placeholder entry. PortScanner uses it so that entry is
	 * not counted as a port.
	 */
	protected Boolean serialPortsAvailable;
	/**
	 * Network settings are loaded from preferences in createContents and overwritten from the
	 * Network Connect dialog in toggleConnect. networkConnectionType, from 0 to 3, selects TCP or
	 * UDP and whether a remote address is used.
	 */
	protected String networkAddress = null;
	protected int networkPort = 16718;
	protected int networkConnectionType = 0;
	
	/**
	 * physConnectionType follows the transport as reported by connectionOpened and
	 * connectionClosed, and drives onConnectChange. dataConnectionType follows whether packets are
	 * actually arriving: processPacket sets it, the timeout timer clears it, and the connection
	 * and health indicators read it.
	 */
	NetworkEvents.ConnectionType physConnectionType = ConnectionType.CONNECTION_NONE;
	NetworkEvents.ConnectionType dataConnectionType = ConnectionType.CONNECTION_NONE;
	
	/**
	 * Set from packet 2; true while the device reports it is in bootloader mode.
	 */
	protected Boolean bootloaderMode = false;
	/**
	 * Id of the last logged packet in the 20 to 179 range. It starts at 179, so the first such
	 * packet above 21 gets a time-stamp record in the log.
	 */
	int lastPacketId = 179;

	/**
	 * Host clock minus device UTC time in milliseconds. updateWorldWind keeps it, and it is
	 * subtracted from host time when the log is stamped.
	 */
	long timeOffset = 0;
	
	/**
	 * Each of these holds the System.currentTimeMillis value before which the matching update is
	 * skipped. At zero, the first call always runs.
	 */
	protected long deviceConnectionTimeout = 0;
	protected long worldWindRedrawTimeout = 0;
	protected long ahrsRedrawTimeout = 0;
	protected long satellitesRedrawTimeout = 0;
	protected long rawSensorsRedrawTimeout = 0;
	protected long stateGraphsRedrawTimeout = 0;
	protected long positionGraphRedrawTimeout = 0;
	protected long statusRedrawTimeout = 0;
	protected long stateRedrawTimeout = 0;
	protected long orientationStandardDeviationTimeout = 0;
	protected long event1Timeout = 0;
	protected long event2Timeout = 0;
	protected long communicationsRedrawTimeout = 0;
		
	/**
	 * deviceStatus is replaced on each packet 20 and patched in place by packets 21, 23 and 39.
	 * oldDeviceStatus keeps the previous packet 20 for updateAlerts. anPacket30 and anPacket73
	 * hold the last satellite-count and system-state packets that the tables read.
	 */
	public ANPacket20 deviceStatus = new ANPacket20();
	public ANPacket20 oldDeviceStatus = new ANPacket20();
	public ANPacket30 anPacket30 = new ANPacket30();
	public ANPacket73 anPacket73 = new ANPacket73();
	
	protected Preferences preferences;
	private String preferenceBaudRate;
	private String preferencePort;

	/**
	 * Open only while a serial-type connection is up. processPacket writes each received packet to
	 * it, re-encoded; onConnectChange closes it and passes the name to the log converter.
	 */
	protected BufferedOutputStream logFileStream = null;
	protected String logFilename = null;
	
	/**
	 * debugging is set from the command line. development gates extra menus, the FOG view and
	 * beeps.
	 */
	protected static Boolean debugging = false;
	protected static Boolean development = false;
	
	protected Boolean requestGNSSHotStart = true;
	
	public ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	
	SerialDataInterface serialDataInterface;
	NMEA2kViewer nmea2kViewer;
	
	/**
	 * Result of the last PCAN probe. onConnectChange uses it to re-enable the CAN button after a
	 * disconnect.
	 */
	boolean canAvailable = false;
	
	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(String[] args) {
		// A single argument equal to "debugging" turns on debug output and the title suffix, and
		// makes logs go to the working directory instead of the jar's folder.
		if (args.length == 1 && args[0].compareTo("debugging") == 0){
			debugging = true;
			System.out.println("Debugging active");
		}
		
		try {
			Main window = new Main();
			window.open();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// Exits explicitly after the window loop ends, so the port scanner thread or any other
		// non-daemon thread cannot keep the process alive.
		System.exit(0);
	}

	/**
	 * Open the window.
	 */
	public void open() {
		// Builds the widgets, then runs the SWT event loop on this thread until the shell is
		// disposed. Widget access from other threads has to come back to this thread through
		// display.asyncExec or syncExec.
		display = Display.getDefault();
		createContents();
		mainBar.pack();
		shell.open();
		shell.layout();
		
		if (development){
			Toolkit.getDefaultToolkit().beep();
		}
				
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		display.dispose();
	}
		
	/**
	 * Picks the connection lamp from dataConnectionType, so it shows whether packets are flowing
	 * rather than whether a port is open. A serial link in bootloader mode shows the bootloader
	 * text instead of connected.
	 */
	protected void updateConnectionIndicator(){
		if (dataConnectionType == ConnectionType.CONNECTION_SERIAL){
			if (bootloaderMode){
				connectionIndicator.setState(1, 1, messages.getString("bootloader"));
			} else {
				connectionIndicator.setState(2, 2, messages.getString("connected"));
			}
		} else if (dataConnectionType == ConnectionType.CONNECTION_CAN) {
			connectionIndicator.setState(1, 1, messages.getString("can_connection"));
		} else {
			connectionIndicator.setState(0, 0, messages.getString("no_connection"));
		}
	}		
	
	/**
	 * Checks conditions in priority order and shows only the first match. With no live serial
	 * data, or in bootloader mode, health is unknown. With the alert flag set, the most severe
	 * cause wins, so a system failure hides any sensor or GNSS failure. Without alerts, an
	 * uninitialised filter is reported before an uninitialised heading, and only when every check
	 * passes is the device healthy.
	 */
	protected void updateSystemHealthIndicator(){
		if (dataConnectionType != ConnectionType.CONNECTION_SERIAL || bootloaderMode){
			systemHealthIndicator.setState(1, 0, messages.getString("unknown"));
		} else if (deviceStatus.status.statusAlert) {
			if (deviceStatus.status.systemFailure){
				systemHealthIndicator.setState(2, 0, messages.getString("system_failure"));
			} else if (deviceStatus.status.accelerometerSensorFailure || deviceStatus.status.gyroscopeSensorFailure || deviceStatus.status.magnetometerSensorFailure || deviceStatus.status.pressureSensorFailure){
				systemHealthIndicator.setState(3, 0, messages.getString("sensor_failure"));
			} else if (deviceStatus.status.gnssFailure){
				systemHealthIndicator.setState(4, 0, messages.getString("gnss_failure"));
			} else if (deviceStatus.status.lowVoltageAlarm || deviceStatus.status.highVoltageAlarm){
				systemHealthIndicator.setState(5, 0, messages.getString("voltage_alarm"));
			} else if (deviceStatus.status.minimumTemperatureAlarm || deviceStatus.status.maximumTemperatureAlarm){
				systemHealthIndicator.setState(6, 0, messages.getString("temperature_alarm"));
			} else if (deviceStatus.status.accelerometerOverRange || deviceStatus.status.gyroscopeOverRange || deviceStatus.status.magnetometerOverRange || deviceStatus.status.pressureOverRange){
				systemHealthIndicator.setState(7, 1, messages.getString("sensor_overrange"));
			} else if (deviceStatus.status.dataOverflowAlarm){
				systemHealthIndicator.setState(8, 1, messages.getString("data_overrun"));
			} else if (deviceStatus.status.gnssAntennaAlarm){
				systemHealthIndicator.setState(9, 1, messages.getString("antenna_connection"));
			} else {
				systemHealthIndicator.setState(10, 0, messages.getString("failure"));
			}
		} else if (!deviceStatus.status.insFilterInitialised || !deviceStatus.status.orientationFilterInitialised) {
			systemHealthIndicator.setState(11, 1, messages.getString("filter_not_ready"));
		} else if (!deviceStatus.status.headingInitialised){
			systemHealthIndicator.setState(12, 1, messages.getString("heading_not_ready"));
		} else {
			systemHealthIndicator.setState(0, 2, messages.getString("healthy"));
		}
				
	}

	/**
	 * Maps fix types 1 to 7 to their labels. A set fix flag with any other type leaves the
	 * indicator as it was.
	 */
	protected void updateGnssFixIndicator(){
		if (deviceStatus.status.gnssFix) {
			if (deviceStatus.status.gnssFixType == 1){
				gnssStatusIndicator.setState(1, 1, messages.getString("2d_fix"));
			} else if (deviceStatus.status.gnssFixType == 2){
				gnssStatusIndicator.setState(2, 2, messages.getString("3d_fix"));
			} else if (deviceStatus.status.gnssFixType == 3){
				gnssStatusIndicator.setState(3, 2, messages.getString("sbas_fix"));
			} else if (deviceStatus.status.gnssFixType == 4){
				gnssStatusIndicator.setState(4, 2, messages.getString("differential_fix"));
			} else if (deviceStatus.status.gnssFixType == 5){
				gnssStatusIndicator.setState(5, 2, messages.getString("omnistar_fix"));
			} else if (deviceStatus.status.gnssFixType == 6){
				gnssStatusIndicator.setState(6, 2, messages.getString("rtk_float_fix"));
			} else if (deviceStatus.status.gnssFixType == 7){
				gnssStatusIndicator.setState(7, 2, messages.getString("rtk_fixed_fix"));
			}
		} else {
			gnssStatusIndicator.setState(0, 0, messages.getString("no_fix"));
		}
		
	}
	
	
	/**
	 * Synchronised so that sends from the UI timer, the dialogs and packet handling reach
	 * sendSerialData one at a time. With no open interface the data is dropped and a message is
	 * printed.
	 */
	protected synchronized void transmitData(byte[] data) {	
		
		if (this.serialDataInterface != null){
			this.serialDataInterface.sendSerialData(data);
		} else {
			System.out.println("Transmit failed.");
		}
	}

	/**
	 * Applies a new baud rate to an open UART connection as parameter 0 and selects the matching
	 * combo entry; for other connection types nothing happens. Any failure, including a parse
	 * error on a combo item, is swallowed. A rate not in the list leaves the combo selection
	 * unchanged.
	 */
	void setPrimaryBaud(long baud_rate){
		try {
			if( serialDataInterface instanceof UARTSerialConnection) {
				this.serialDataInterface.setParameter(0, baud_rate);
				
				for (int j = 0; j < this.comboBaudRate.getItemCount(); j++) {
					long baud = Long.parseLong(this.comboBaudRate.getItem(j));
					if (baud_rate == baud){
						this.comboBaudRate.select(j);
						return;
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Brings the controls in line with physConnectionType. It runs on the UI thread:
	 * connectionOpened, connectionClosed and toggleConnect's error path reach it there.
	 */
	protected void onConnectChange(){	
		switch(physConnectionType){
		case CONNECTION_NONE: // The serial port is now closed
			comboPort.setEnabled(true);
			comboBaudRate.setEnabled(true);
			btnCANConnect.setEnabled(false);
			btnConnect.setEnabled(true);
			btnCANConnect.setText(messages.getString("connect"));
			btnConnect.setText(messages.getString("connect"));

			// Disabled just above and re-enabled here only if the last port scan found a usable
			// CAN channel.
			btnCANConnect.setEnabled( canAvailable );

			firmwareUpdate.onConnectChange(false);
			networkConnectDialog.disable(false);

				
			// Closing flushes the buffered log, and the null reference stops processPacket from
			// writing to it.
			if (logFileStream != null){
				try {
					logFileStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				logFileStream = null;
			}

			// Clears the data state and blanks the displays at once instead of waiting for the
			// one-second timeout check.
			dataConnectionType = ConnectionType.CONNECTION_NONE;
			deviceStatus.status.gnssFix = false;
			updateConnectionIndicator();
			updateSystemHealthIndicator();
			updateGnssFixIndicator();
			updateStateTable(true);
			updateAHRS(true);
			
			for (int i = 0; i < 5; i++){
				gpsTable.getItem(i).setText(1, "0");
			}
			// Hands the log just closed to the converter as its file, or null if no log was opened
			// this session.
			logConverter.setLogFilename(logFilename);
			break;
		case CONNECTION_SERIAL: // Setup the network link
			comboPort.setEnabled(false);
			comboBaudRate.setEnabled(false);
			btnCANConnect.setEnabled(false);
			btnConnect.setEnabled(true);
			btnConnect.setText(messages.getString("disconnect"));

			firmwareUpdate.onConnectChange(true);
			networkConnectDialog.disable(true);

			// Requests packet 2, so the boot-mode reply sets bootloaderMode for the indicators and
			// the firmware update view.
			ANPacket packet = new ANPacket(1, 1);
			packet.data[0] = 2;

			transmitData(ANPacketDecoder.packetEncode(packet));

			// The name is a fixed prefix plus the local time as yy-MM-dd_HH-mm-ss and the .anpp
			// extension, so each connection gets its own file at one-second resolution.
			logFilename = "GNSSCompassLog_";
			DateFormat df = new SimpleDateFormat("yy-MM-dd_HH-mm-ss");
			logFilename += df.format(new Date()) + ".anpp";
			
			try {
				// Puts the log next to the jar or class folder: the code-source URL path is
				// URL-decoded and cut after its last slash. In debugging mode the prefix is empty,
				// so the file lands in the working directory. If any step fails the stream stays
				// null and the session is not logged.
				String jarPath = URLDecoder.decode(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath(), "UTF-8");
				jarPath = jarPath.substring(0, jarPath.lastIndexOf("/")) + "/";
				if (debugging){
					jarPath = "";
				}				
				logFilename = jarPath + logFilename;
				logFileStream = new BufferedOutputStream(new FileOutputStream(logFilename));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			break;
		// In CAN mode the serial controls and firmware update are disabled, the CAN button becomes
		// the disconnect control, and no log file is opened.
		case CONNECTION_CAN: // Setup the CAN Link
			comboPort.setEnabled(false);
			comboBaudRate.setEnabled(false);
			btnCANConnect.setEnabled(true);
			btnConnect.setEnabled(false);
			btnCANConnect.setText(messages.getString("disconnect"));
			
			firmwareUpdate.onConnectChange( false);
			networkConnectDialog.disable( true );
			break;

		default:
			break;
		}
	}

	/**
	 * Builds all state and widgets in a fixed order. Preferences and sub-windows come first
	 * because menu items register them as listeners, then the top bar, menus, tables and globe.
	 * The poll timer and port scanner start last because they touch those widgets.
	 */
	protected void createContents() {
		messages = ResourceBundle.getBundle("com/nordania/spatialManager/MessagesBundle");

		preferences = Preferences.userNodeForPackage(this.getClass());
		preferenceBaudRate = preferences.get(PREFERENCE_BAUD_RATE, "");
		preferencePort = preferences.get(PREFERENCE_PORT, "");
		networkAddress = preferences.get(PREFERENCE_NETWORK_ADDRESS, "");
		String portString = preferences.get(PREFERENCE_NETWORK_PORT, "");
		String networkType = preferences.get(PREFERENCE_NETWORK_TYPE, "");
		
		// Both numbers are parsed in one try, so if the stored port is missing or bad the type is
		// not read either. On first run both strings are empty, the first parse throws, and the
		// defaults 16718 and 0 remain.
		try {
			networkPort = Integer.parseInt(portString);
			networkConnectionType = Integer.parseInt(networkType);
		} catch (NumberFormatException e) {
			//Problems with load, core settings just keep defaults
		}
		
		terminal = new Terminal(this);
		rawSensorsGraph = new RawSensorsGraph(this);
		deviceInformation = new DeviceInformation(this);
		firmwareUpdate = new FirmwareUpdate(this);
		magneticCalibration = new MagneticCalibration(this);
		sensorConfiguration = new SensorConfiguration(this);
		packetRates = new PacketRates(this);
		dataPortsConfig = new DataPortsConfig(this);
		portConfiguration = new PortConfiguration(this);
		filterOptions = new FilterOptions(this);
		alignmentConfiguration = new AlignmentConfiguration(this);
		debugWindow = new DebugWindow(this);
		gpioConfiguration = new GPIOConfiguration(this);
		odometerConfiguration = new OdometerConfiguration(this);
		status = new Status(this);
		orientationGraph = new OrientationGraph(this);
		velocityAccelerationGraph = new VelocityAccelerationGraph(this);
		positionGraph = new PositionGraph(this);
		detailedSatellites = new DetailedSatellites(this);
		logConverter = new LogConverter(this);
		referencePointOffsets = new ReferencePositionOffset(this);
		gpioOutput = new GPIOOutputConfiguration(this);
		manualInitialisation = new ManualInitialisation(this);
		configurationExport = new ConfigurationExport(this);
		model3dView = new Model3DView(this);
		dualAntennaConfiguration = new DualAntennaConfiguration(this);
		communicationsStatistics = new CommunicationsStatistics(this);
		gnssReceiverInformation = new GNSSReceiverInformation(this);
		heaveGraph = new HeaveGraph(this);
		northSeekingStatus = new NorthSeekingStatus(this);
		ntripclient = new NTRIPClient(this);
		networkConnectDialog = new NetworkConnect(this);
		gimbalConfiguration = new GimbalConfiguration(this);
		serialPassthrough = new SerialPassthrough(this);
		nmea2kTerminal = new NMEA2kTerminal(this);
		arbitraryPacket = new ArbitraryPacket(this, 0);
		biasesGraph = new BiasesGraph(this);
		fogDebugging = new FOGDebugging(this);
		fast = new fastrtkcalc(this);
		
		shell = new Shell();
		shell.setImage(new Image(display, Main.class.getResourceAsStream("/com/nordania/images/an_icon.png")));
		shell.setMaximized(true);
		String programTitle = "GNSS Compass Manager";
		
		if (debugging){
			programTitle += " Debugging";
		}
		
		shell.setText(programTitle);
		shell.setLayout(new GridLayout(1, false));
		
		
		
		// The top bar is a six-column grid whose cells, left to right, hold the indicators, the
		// serial/CAN/map column, the attitude display, the state table, the satellites and the
		// alerts.
		mainBar = new Composite(shell, SWT.NONE);
		mainBar.setLayout(new GridLayout(6, false));
		mainBar.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 1, 1));
		
		// When the window closes, the data state is cleared and any open connection is
		// disconnected and dropped, so the port is released before the event loop ends.
		shell.addDisposeListener(new DisposeListener() {
			
			public void widgetDisposed(DisposeEvent disposeEvent) {
				dataConnectionType = ConnectionType.CONNECTION_NONE;
				if (serialDataInterface != null){
					serialDataInterface.disconnect();
					serialDataInterface = null;
				}
				
			}
		});
			
		Composite grpIndicators = new Composite(mainBar, SWT.NONE);
		GridLayout gl_grpIndicators = new GridLayout(1, false);
		gl_grpIndicators.horizontalSpacing = 0;
		gl_grpIndicators.marginHeight = 0;
		gl_grpIndicators.marginWidth = 0;
		gl_grpIndicators.verticalSpacing = 0;
		grpIndicators.setLayout(gl_grpIndicators);
		grpIndicators.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true, 1, 1));
		
		Composite grpSerMap = new Composite(mainBar, SWT.NONE);
		GridLayout gl_grpSerMap = new GridLayout(1, false);
		gl_grpSerMap.marginHeight = 0;
		gl_grpSerMap.marginWidth = 0;
		gl_grpSerMap.horizontalSpacing = 0;
		grpSerMap.setLayout(gl_grpSerMap);
		grpSerMap.setLayoutData(new GridData(SWT.LEFT, SWT.NONE, false, false, 1, 1));

		Group grpSerialPort = new Group(grpSerMap, SWT.NONE);
		GridLayout gl_grpSerialPort = new GridLayout(1, false);
		grpSerialPort.setLayout(gl_grpSerialPort);
		grpSerialPort.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 1, 1));
		grpSerialPort.setText(messages.getString("serial_port"));
		

		Group grpCANPort = new Group(grpSerMap, SWT.NONE);
		GridLayout gl_grpCANPort = new GridLayout(1, false);
		grpCANPort.setLayout(gl_grpCANPort);

		GridData gd_grpCANPort = new GridData(SWT.FILL, SWT.NONE, false, true, 1, 1);
		// exclude keeps this group out of the grid layout, so the CAN controls take no space.
		// grpState and grpAlerts below are excluded the same way.
		gd_grpCANPort.exclude = true;
		grpCANPort.setLayoutData(gd_grpCANPort);
		grpCANPort.setText(messages.getString("can_port"));

		Group grpMap = new Group(grpSerMap, SWT.NONE);
		GridLayout gl_grpMap = new GridLayout(1, false);
		grpMap.setLayout(gl_grpMap);
		grpMap.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));
		grpMap.setText(messages.getString("map"));
		
		Composite grpDisplays = new Composite(mainBar, SWT.NONE);
		GridLayout gl_grpDisplays = new GridLayout(1, false);
		grpDisplays.setLayout(gl_grpDisplays);
		grpDisplays.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, false, 1, 1));
 
		Group grpState = new Group(mainBar, SWT.NONE);
		GridLayout gl_grpState = new GridLayout(1, false);
		grpState.setLayout(gl_grpState);
		GridData gd_grpState = new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1);
		grpState.setLayoutData(gd_grpState);
		grpState.setText(messages.getString("state"));
		gd_grpState.exclude = true;
		
		Group grpSatellites = new Group(mainBar, SWT.NONE);
		GridLayout gl_grpSatellites = new GridLayout(1, false);
		grpSatellites.setLayout(gl_grpSatellites);
		GridData gd_grpStatus = new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1);
		grpSatellites.setLayoutData(gd_grpStatus);
		grpSatellites.setText("Satellites");

		grpAlerts = new Group(mainBar, SWT.NONE);
		gl_grpAlerts = new GridLayout(2, false);
		grpAlerts.setLayout(gl_grpAlerts);
		GridData gd_grpAlerts = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		grpAlerts.setLayoutData(gd_grpAlerts);
		grpAlerts.setText(messages.getString("alerts"));
		gd_grpAlerts.exclude = true;
		
		connectionIndicator = new StatusIndicator(grpIndicators, SWT.NONE);
		connectionIndicator.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		
		systemHealthIndicator = new StatusIndicator(grpIndicators, SWT.NONE);
		GridData gd_systemHealthIndicator = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		gd_systemHealthIndicator.minimumWidth = 75;
		gd_systemHealthIndicator.minimumHeight = 75;
		systemHealthIndicator.setLayoutData(gd_systemHealthIndicator);
		// Clicking the health lamp opens the detailed Status window.
		systemHealthIndicator.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				status.open();
			}
		});
		// This first call shows the unknown state, since no data has arrived and deviceStatus is
		// still a default ANPacket20.
		updateSystemHealthIndicator();
		
		gnssStatusIndicator = new StatusIndicator(grpIndicators, SWT.NONE);
		GridData gd_gnssStatusIndicator = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		gd_gnssStatusIndicator.minimumWidth = 75;
		gd_gnssStatusIndicator.minimumHeight = 75;
		gnssStatusIndicator.setLayoutData(gd_gnssStatusIndicator);
		updateGnssFixIndicator();
		
		// Starts with a disabled placeholder entry; PortScanner replaces it with real ports on its
		// first pass that finds any.
		comboPort = new Combo(grpSerialPort, SWT.READ_ONLY);
		comboPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		comboPort.add(messages.getString("no_serial_ports"));

		comboPort.select(0);
		comboPort.setEnabled(false);
		serialPortsAvailable = false;
	
		comboBaudRate = new Combo(grpSerialPort, SWT.READ_ONLY);
		comboBaudRate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));

		String[] items = { "1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400",
				"250000", "460800", "500000", "800000", "921600", "1000000", "2000000" };
		comboBaudRate.setItems(items);
		// Restores the saved baud rate if it is one of the listed items, otherwise selects index
		// 7, which is 115200.
		int baudIndex = comboBaudRate.indexOf(preferenceBaudRate);
		if (baudIndex != -1){ 
			comboBaudRate.select(baudIndex);
		} else {
			comboBaudRate.select(7);
		}
		
		btnConnect = new Button(grpSerialPort, SWT.NONE);
		btnConnect.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		btnConnect.setText(messages.getString("connect"));
		// Stays disabled until PortScanner finds at least one serial port or a saved network
		// address.
		btnConnect.setEnabled(false);

		btnConnect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				toggleConnect(false);
			}
		});

		btnCANConnect = new Button(grpCANPort, SWT.NONE);
		btnCANConnect.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		btnCANConnect.setText(messages.getString("connect"));
		btnCANConnect.setEnabled(false);
		
		// The CAN button toggles. The first press creates a viewer with this object as both
		// callback targets; the next press disconnects it and drops the reference.
		btnCANConnect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if ( nmea2kViewer == null ) {
					nmea2kViewer = new NMEA2kViewer( nmea2kTerminal, Main.this, Main.this );
				} else
				{
					nmea2kViewer.disconnect();
					nmea2kViewer = null;
				}
			}
		});
		
		updateConnectionIndicator();
		
		Menu menu = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menu);
		
		MenuItem mntmFile = new MenuItem(menu, SWT.CASCADE);
		mntmFile.setText(messages.getString("file_menu"));
		
		Menu menuFile = new Menu(mntmFile);
		mntmFile.setMenu(menuFile);
		
		MenuItem mntmExit = new MenuItem(menuFile, SWT.NONE);
		mntmExit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		mntmExit.setText(messages.getString("exit"));
		
		MenuItem mntmViews = new MenuItem(menu, SWT.CASCADE);
		mntmViews.setText(messages.getString("view_menu"));
		Menu menuViews = new Menu(mntmViews);
		mntmViews.setMenu(menuViews);
		
		MenuItem mntmDeviceInformation = new MenuItem(menuViews, SWT.NONE);
		mntmDeviceInformation.addSelectionListener(deviceInformation);
		mntmDeviceInformation.setText(messages.getString("device_information"));
		
		MenuItem mntmStatus = new MenuItem(menuViews, SWT.NONE);
		mntmStatus.addSelectionListener(status);
		mntmStatus.setText(messages.getString("status"));
		
		MenuItem mntmSatellites = new MenuItem(menuViews, SWT.NONE);
		mntmSatellites.addSelectionListener(detailedSatellites);
		mntmSatellites.setText(messages.getString("satellites"));
		
		MenuItem mntmRawSensors = new MenuItem(menuViews, SWT.NONE);
		mntmRawSensors.addSelectionListener(rawSensorsGraph);
		mntmRawSensors.setText(messages.getString("raw_sensors"));
		
		MenuItem mntmOrientation = new MenuItem(menuViews, SWT.NONE);
		mntmOrientation.addSelectionListener(orientationGraph);
		mntmOrientation.setText(messages.getString("orientation"));
		
		MenuItem mntmPosition = new MenuItem(menuViews, SWT.NONE);
		mntmPosition.addSelectionListener(positionGraph);
		mntmPosition.setText(messages.getString("position"));
		
		MenuItem mntmVelocityAndAcceleration = new MenuItem(menuViews, SWT.NONE);
		mntmVelocityAndAcceleration.addSelectionListener(velocityAccelerationGraph);
		mntmVelocityAndAcceleration.setText(messages.getString("velocity_and_acceleration"));
		
		MenuItem mntmCommunications = new MenuItem(menuViews, SWT.NONE);
		mntmCommunications.addSelectionListener(communicationsStatistics);
		mntmCommunications.setText("Communications");

		MenuItem mntmGNSSReceiverInformation = new MenuItem(menuViews, SWT.NONE);
		mntmGNSSReceiverInformation.addSelectionListener(gnssReceiverInformation);
		mntmGNSSReceiverInformation.setText("GNSS Receiver Information");
		
		MenuItem mntmHeave = new MenuItem(menuViews, SWT.NONE);
		mntmHeave.addSelectionListener(heaveGraph);
		mntmHeave.setText("Heave");

		if (development){
			MenuItem mntmBias = new MenuItem(menuViews, SWT.NONE);
			mntmBias.addSelectionListener(biasesGraph);
			mntmBias.setText("Biases");
		}

		if (development){
			MenuItem mntmFOG = new MenuItem(menuViews, SWT.NONE);
			mntmFOG.addSelectionListener(fogDebugging);
			mntmFOG.setText("FOG");
			
			//Debugging FOG
			fogDebugging.update(new ANPacket115());
		}
		
		MenuItem mntmConfiguration = new MenuItem(menu, SWT.CASCADE);
		mntmConfiguration.setText(messages.getString("configuration"));
		Menu menuConfiguration = new Menu(mntmConfiguration);
		mntmConfiguration.setMenu(menuConfiguration);
		
		MenuItem mntmConfigurationExport = new MenuItem(menuConfiguration, SWT.NONE);
		mntmConfigurationExport.addSelectionListener(configurationExport);
		mntmConfigurationExport.setText(messages.getString("configuration_export"));
		
		MenuItem mntmSensors = new MenuItem(menuConfiguration, SWT.NONE);
		mntmSensors.addSelectionListener(sensorConfiguration);
		mntmSensors.setText(messages.getString("sensor_ranges"));
		
		MenuItem mntmFilter = new MenuItem(menuConfiguration, SWT.NONE);
		mntmFilter.addSelectionListener(filterOptions);
		mntmFilter.setText(messages.getString("filter_options"));
		
		MenuItem mntmPackets = new MenuItem(menuConfiguration, SWT.NONE);
		mntmPackets.addSelectionListener(dataPortsConfig);
		mntmPackets.setText(messages.getString("data_ports_configuration"));
		
		MenuItem mntmAlignment = new MenuItem(menuConfiguration, SWT.NONE);
		mntmAlignment.addSelectionListener(alignmentConfiguration);
		mntmAlignment.setText(messages.getString("alignment"));
		
		if (development){
			MenuItem mntmDebug = new MenuItem(menuConfiguration, SWT.NONE);
			mntmDebug.addSelectionListener(debugWindow);
			mntmDebug.setText("Debug");
		}
		
		MenuItem mntmHeaveOffset = new MenuItem(menuConfiguration, SWT.NONE);
		mntmHeaveOffset.addSelectionListener(referencePointOffsets);
		mntmHeaveOffset.setText("Reference Point Offsets");

		MenuItem mntmReset = new MenuItem(menuConfiguration, SWT.NONE);
		// Builds the reset dialog once and reuses it while it exists. Both of its buttons send
		// fixed four-byte payloads through transmitData, so with no open connection the request is
		// dropped there.
		mntmReset.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				if (resetDialog == null){
					resetDialog = new Shell(shell);
					resetDialog.setText(messages.getString("reset"));
					resetDialog.setImage(new Image(display, Main.class.getResourceAsStream("/com/nordania/images/an_icon.png")));
					
					GridLayout gl_dialog = new GridLayout(1, false);
					gl_dialog.marginTop = 20;
					gl_dialog.marginRight = 20;
					gl_dialog.marginLeft = 20;
					gl_dialog.marginBottom = 20;
					gl_dialog.verticalSpacing = 20;
					resetDialog.setLayout(gl_dialog);
					
					// Clears the field when the dialog closes, so the next menu selection builds a
					// new one instead of opening a disposed shell.
					resetDialog.addDisposeListener(new DisposeListener() {
						public void widgetDisposed(DisposeEvent disposeEvent) {
							resetDialog.dispose();
							resetDialog = null;
						}
					});
					
					Button btnReset = new Button(resetDialog, SWT.NONE);
					btnReset.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent event) {
							// Sends a packet with id 5 and a fixed four-byte payload; the first
							// constructor argument is the payload length.
							ANPacket anPacket = new ANPacket(4, 5);
							anPacket.data[0] = 0x7E;
							anPacket.data[1] = 0x7A;
							anPacket.data[2] = 0x05;
							anPacket.data[3] = 0x21;
							transmitData(ANPacketDecoder.packetEncode(anPacket));
						}
					});
					btnReset.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
					btnReset.setText(messages.getString("reset"));
					
					Button btnFactoryRestore = new Button(resetDialog, SWT.NONE);
					btnFactoryRestore.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent event) {
							// Factory restore is sent only after the user answers Yes to the modal
							// confirmation. It is a packet with id 4 and its own fixed four-byte
							// payload.
							MessageBox messageBox = new MessageBox(resetDialog, SWT.APPLICATION_MODAL | SWT.YES | SWT.NO);
							messageBox.setText(messages.getString("factory_restore_confirmation"));
							messageBox.setMessage(messages.getString("confirm_factory_restore"));
						    
							if (messageBox.open() == SWT.YES) {
							    ANPacket anPacket = new ANPacket(4, 4);
								anPacket.data[0] = 0x1C;
								anPacket.data[1] = (byte)0x9E;
								anPacket.data[2] = (byte)0x42;
								anPacket.data[3] = (byte)0x85;
								transmitData(ANPacketDecoder.packetEncode(anPacket));
							} 
						}
					});
					btnFactoryRestore.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
					btnFactoryRestore.setText(messages.getString("factory_restore"));
								
					
					resetDialog.pack();
					resetDialog.open();
				} else {
					resetDialog.open();
				}
				
			}
		});
		mntmReset.setText(messages.getString("reset"));
		
		MenuItem mntmPosition_1 = new MenuItem(menuConfiguration, SWT.NONE);
		mntmPosition_1.addSelectionListener(manualInitialisation);
		mntmPosition_1.setText("Manual Initialisation");
		
		MenuItem mntmTools = new MenuItem(menu, SWT.CASCADE);
		mntmTools.setText(messages.getString("tools_menu"));
		Menu menuTools = new Menu(mntmTools);
		mntmTools.setMenu(menuTools);
		
		MenuItem mntmTerminal = new MenuItem(menuTools, SWT.NONE);
		mntmTerminal.addSelectionListener(terminal);
		mntmTerminal.setText(messages.getString("terminal"));
		
		MenuItem mntmFirmwareUpdate = new MenuItem(menuTools, SWT.NONE);
		mntmFirmwareUpdate.addSelectionListener(firmwareUpdate);
		mntmFirmwareUpdate.setText(messages.getString("firmware_update"));
		
		MenuItem mntmLogConverter = new MenuItem(menuTools, SWT.NONE);
		mntmLogConverter.addSelectionListener(logConverter);
		mntmLogConverter.setText(messages.getString("log_converter"));
		
		MenuItem mntmNtripClient = new MenuItem(menuTools, SWT.NONE);
		mntmNtripClient.addSelectionListener(ntripclient);
		mntmNtripClient.setText("NTRIP Client");
		
		MenuItem mntmNetworkConnect = new MenuItem(menuTools, SWT.NONE);
		mntmNetworkConnect.addSelectionListener(networkConnectDialog);
		mntmNetworkConnect.setText("Network Connect");
		
		if (development) {

			MenuItem mntmArbitraryPacket = new MenuItem(menuTools, SWT.NONE);
			mntmArbitraryPacket.addSelectionListener( arbitraryPacket );
			mntmArbitraryPacket.setText( "Arbitrary Packets" );

			MenuItem mntmFastCalc = new MenuItem(menuTools, SWT.NONE);
			mntmFastCalc.addSelectionListener(fast);
			mntmFastCalc.setText("FastCalc");

		}
			
		MenuItem mntmHelp = new MenuItem(menu, SWT.CASCADE);
		mntmHelp.setText(messages.getString("help_menu"));
		Menu menuHelp = new Menu(mntmHelp);
		mntmHelp.setMenu(menuHelp);
		
		MenuItem mntmAbout = new MenuItem(menuHelp, SWT.NONE);
		mntmAbout.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same build-once pattern as the reset dialog: created on first selection,
				// reopened while it exists, rebuilt after it is closed.
				if (aboutDialog == null){
					aboutDialog = new Shell(shell);
					aboutDialog.setText(messages.getString("about"));
					aboutDialog.setImage(new Image(display, Main.class.getResourceAsStream("/com/nordania/images/an_icon.png")));
					
					GridLayout gl_dialog = new GridLayout(1, false);
					gl_dialog.marginTop = 10;
					gl_dialog.marginRight = 10;
					gl_dialog.marginLeft = 10;
					gl_dialog.marginBottom = 10;
					gl_dialog.verticalSpacing = 10;
					aboutDialog.setLayout(gl_dialog);
					
					
					aboutDialog.addDisposeListener(new DisposeListener() {
						public void widgetDisposed(DisposeEvent disposeEvent) {
							aboutDialog.dispose();
							aboutDialog = null;
						}
					});
					
					Canvas canvas = new Canvas(aboutDialog, SWT.NO_REDRAW_RESIZE);
					GridData gd_canvas = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
					gd_canvas.heightHint = 50;
					gd_canvas.widthHint = 227;
					canvas.setLayoutData(gd_canvas);
					// Loads, draws and disposes the logo on every paint, so no image handle
					// outlives a paint.
					canvas.addPaintListener(new PaintListener(){
						public void paintControl(PaintEvent e) {
							Image logo = new Image(display, Main.class.getResourceAsStream("/com/nordania/images/an_logo.png"));
							e.gc.drawImage(logo, 0, 0);
							logo.dispose();
						}
					});
					
					Label lblSpatialManagerVersion = new Label(aboutDialog, SWT.NONE);
					lblSpatialManagerVersion.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
					lblSpatialManagerVersion.setText("GNSS Compass Manager Version " + SOFTWARE_VERSION);

					Date date;
					// The build date shown is the last-modified time of Main.class as reported by
					// its resource connection. If that cannot be read, a fixed fallback date is
					// shown instead.
					try {
						date = new Date(Main.class.getResource("Main.class").openConnection().getLastModified());
					} catch (Exception exception) {
						date = new GregorianCalendar(2013, Calendar.JANUARY, 0).getTime();
					}
					
					Label lblBuildDate = new Label(aboutDialog, SWT.NONE);
					lblBuildDate.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
					lblBuildDate.setText("Build Date: " + date);
					
					Label lblCopyright = new Label(aboutDialog, SWT.NONE);
					lblCopyright.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
					lblCopyright.setText("Copyright (c) 2016");
					
					Label lblAdvanced = new Label(aboutDialog, SWT.NONE);
					lblAdvanced.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
					lblAdvanced.setText("Example Instruments");
					
					Label lblHttpwwwadvancednavigationcomau = new Label(aboutDialog, SWT.NONE);
					lblHttpwwwadvancednavigationcomau.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
					lblHttpwwwadvancednavigationcomau.setText("http://www.instruments.example");
					
					aboutDialog.pack();
					aboutDialog.open();
				} else {
					aboutDialog.open();
				}
				
			}
		});
		mntmAbout.setText(messages.getString("about"));
		// The attitude display is held at a fixed width of 360 pixels and stretches only
		// vertically.
		attitudeIndicatorCanvas = new AttitudeIndicator(grpDisplays, SWT.NONE);
		GridData gd_attitudeIndicatorCanvas = new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1);
		gd_attitudeIndicatorCanvas.minimumWidth = 360;
		gd_attitudeIndicatorCanvas.widthHint = 360;
		attitudeIndicatorCanvas.setLayoutData(gd_attitudeIndicatorCanvas);
		attitudeIndicatorCanvas.setLayout(null);
		attitudeIndicatorCanvas.pack();
		grpDisplays.pack();
		
		stateTable = new Table(grpState, SWT.HIDE_SELECTION | SWT.BORDER);
		stateTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 4));
		stateTable.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				int tableWidth = stateTable.getClientArea().width;
				if (tableWidth < 160){ 
					tableWidth = 160;
				}
			}
		});
		

		TableColumn descrColumn = new TableColumn(stateTable, SWT.LEFT);
		TableColumn stateColumn = new TableColumn(stateTable, SWT.RIGHT);
		TableColumn unitsColumn = new TableColumn(stateTable, SWT.LEFT);
		TableColumn plusmColumn = new TableColumn(stateTable, SWT.RIGHT);
		TableColumn errorColumn = new TableColumn(stateTable, SWT.RIGHT);
		TableColumn unit2Column = new TableColumn(stateTable, SWT.LEFT);
		
		// Five rows are created first and then filled through the STATE_TABLE_ constants. Column 1
		// holds the value, column 2 its unit, column 4 the standard deviation and column 5 that
		// unit.
		TableItem stateItem;
		
		stateItem = new TableItem(stateTable, SWT.NONE);
		stateItem = new TableItem(stateTable, SWT.NONE);
		stateItem = new TableItem(stateTable, SWT.NONE);
		stateItem = new TableItem(stateTable, SWT.NONE);
		stateItem = new TableItem(stateTable, SWT.NONE);
		
		stateItem = stateTable.getItem(STATE_TABLE_LAT);
		stateItem.setText(0, messages.getString("latitude"));
		stateItem.setText(1, "--------------------");
		stateItem.setText(2, DEG_SYM + "E");
		stateItem.setText(3, PLM_SYM);
		stateItem.setText(4, "-------------");
		stateItem.setText(5, "m");
		
		stateItem = stateTable.getItem(STATE_TABLE_LON);
		stateItem.setText(0, messages.getString("longitude"));
		stateItem.setText(1, "--------------------");
		stateItem.setText(2, DEG_SYM + "N");
		stateItem.setText(3, PLM_SYM);
		stateItem.setText(4, "-------------");
		stateItem.setText(5, "m");
		
		stateItem = stateTable.getItem(STATE_TABLE_PIT);
		stateItem.setText(0, messages.getString("pitch"));
		stateItem.setText(1, "--------------------");
		stateItem.setText(2, DEG_SYM);
		stateItem.setText(3, PLM_SYM);
		stateItem.setText(4, "-------------");
		stateItem.setText(5, DEG_SYM);

		stateItem = stateTable.getItem(STATE_TABLE_ROL);
		stateItem.setText(0, messages.getString("roll"));
		stateItem.setText(1, "--------------------");
		stateItem.setText(2, DEG_SYM);
		stateItem.setText(3, PLM_SYM);
		stateItem.setText(4, "-------------");
		stateItem.setText(5, DEG_SYM);
		
		stateItem = stateTable.getItem(STATE_TABLE_LEN);
		stateItem.setText(0, messages.getString("distance"));
		stateItem.setText(1, "--------------------");
		stateItem.setText(2, "m");
		stateItem.setText(3, PLM_SYM);
		stateItem.setText(4, "-------------");
		stateItem.setText(5, "m");
		
		// The columns are packed after the placeholder dashes are set, so their widths fit that
		// text.
		descrColumn.pack();
		stateColumn.pack();
		unitsColumn.pack();
		plusmColumn.pack();
		errorColumn.pack();
		unit2Column.pack();
		
		gpsTable = new Table(grpSatellites, SWT.HIDE_SELECTION | SWT.BORDER);
		gpsTable.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false, 1, 1));

		gpsTable.setHeaderVisible(true);
		gpsTable.setLinesVisible(true);
		
		// Splits the table width evenly between the two columns, with a floor of 160 pixels. For
		// an odd width such as 161, the first column gets 81 and the second 80.
		gpsTable.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				int tableWidth = gpsTable.getClientArea().width;
				if (tableWidth < 160){ 
					tableWidth = 160;
				}
				gpsTable.getColumn(0).setWidth(tableWidth - tableWidth/2);
				gpsTable.getColumn(1).setWidth(tableWidth/2);

			}
		});
		TableColumn gnssColumn = new TableColumn(gpsTable, SWT.CENTER);
		gnssColumn.setResizable(false);
		gnssColumn.setText(messages.getString("satellite_system"));
		
		TableColumn satsColumn = new TableColumn(gpsTable, SWT.CENTER);
		satsColumn.setResizable(false);
		satsColumn.setText(messages.getString("number_satellites"));

		TableItem item;
		 
		// Row order is fixed: 0 GPS, 1 GLONASS, 2 BeiDou, 3 Galileo, 4 SBAS. Packet 30 handling
		// and the resets in onConnectChange and the timer write column 1 by these indices.
		item = new TableItem(gpsTable, SWT.NONE);
		item.setText(0, messages.getString("gps"));
		item.setText(1, "0");
		item = new TableItem(gpsTable, SWT.NONE);
		item.setText(0, messages.getString("glonass"));
		item.setText(1, "0");
		item = new TableItem(gpsTable, SWT.NONE);
		item.setText(0, messages.getString("beidou"));
		item.setText(1, "0");
		item = new TableItem(gpsTable, SWT.NONE);
		item.setText(0, messages.getString("galileo"));
		item.setText(1, "0");
		item = new TableItem(gpsTable, SWT.NONE);
		item.setText(0, messages.getString("sbas"));
		item.setText(1, "0");
		
		gnssColumn.pack();
		satsColumn.pack();
		
		
		
		Button btnResetView = new Button(grpMap, SWT.NONE);
		btnResetView.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		// WorldWind objects are driven on the AWT event thread, so the pan runs inside
		// invokeLater. With both latitude and longitude non-zero, it pans to the device at 10 km
		// over 2 seconds. Otherwise it pans to a whole-globe view from 20,000 km above 0,0.
		btnResetView.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						BasicOrbitView view = (BasicOrbitView) worldWindCanvas.getView();
						if (deviceStatus.position[0] != 0 && deviceStatus.position[1] != 0){
							view.addPanToAnimator(new Position(LatLon.fromRadians(deviceStatus.position[0], deviceStatus.position[1]), 10000.0), Angle.fromRadians(0.0), Angle.fromRadians(0.0), 1.0, 2000L, false);      
						} else {
							view.addPanToAnimator(new Position(LatLon.fromRadians(0.0, 0.0), 20000000.0), Angle.fromRadians(0.0), Angle.fromRadians(0.0), 1.0, 2000L, false);      
						}
					}
				});
			}
		});
		btnResetView.setText(messages.getString("reset_view"));
		
		Button btnClearHistory = new Button(grpMap, SWT.NONE);
		btnClearHistory.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		btnClearHistory.setText(messages.getString("clear_history"));
		
		btnClearHistory.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Empties the trail on the AWT thread, the same thread that appends and thins it,
				// then redraws. Event placemarks in the same layer are kept.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						positionHistory.clear();
						positionHistoryPath.setPositions(positionHistory);
						worldWindCanvas.redraw();
					}
				});
			}
		});
		
		mainBar.pack();		
		gpsTable.pack();
		
		// Set before the AWT frame is created, so AWT does not clear the embedded canvas
		// background on each repaint.
		System.setProperty("sun.awt.noerasebackground", "true");
		
		// SWT.EMBEDDED lets SWT_AWT host an AWT Frame in this composite. That frame carries the
		// WorldWind GL canvas below the top bar and takes the remaining height.
		Composite composite = new Composite(shell, SWT.EMBEDDED | SWT.NO_BACKGROUND);

		GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_composite.heightHint = 600;
		composite.setLayoutData(gd_composite);
		
		Frame frame = SWT_AWT.new_Frame(composite);       

		worldWindCanvas = new WorldWindowGLCanvas();
		worldWindCanvas.setModel(new BasicModel());
		frame.add(worldWindCanvas);
        
        // The trail follows the terrain, so it is drawn on the ground rather than at the recorded
        // heights.
        positionHistoryPath = new Path();
        positionHistoryPath.setFollowTerrain(true);
        
        ShapeAttributes pathAttrs = new BasicShapeAttributes();
        pathAttrs.setOutlineWidth(3);
        pathAttrs.setEnableAntialiasing(true);
        pathAttrs.setOutlineMaterial(Material.RED);
        positionHistoryPath.setAttributes(pathAttrs);
                
        positionHistoryLayer = new RenderableLayer();
        positionHistoryLayer.addRenderable(positionHistoryPath);
        positionHistory = new ArrayList<Position>();
         
        // A red directional sphere placed at 0,0 until the first packet 20; updateWorldWind moves
        // it and sets its heading.
        vehicleMarker = new BasicMarker(Position.fromDegrees(0, 0, 0), new BasicMarkerAttributes(Material.RED, "gov.nasa.worldwind.render.markers.DirectionalSphere", (double)1, 10.0, (double)0.1));

		ArrayList<Marker> markers = new ArrayList<Marker>();
		markers.add(vehicleMarker);

		// With the elevation override, the marker is drawn at 20 m whatever height its position
		// carries.
		markerLayer = new MarkerLayer(markers);
	    markerLayer.setOverrideMarkerElevation(true);
	    markerLayer.setElevation(20);
		
	    // Finds the index of the last place-name layer, or 0 if there is none. The history layer
	    // is appended first, then the marker layer is inserted at that index. This pushes the
	    // place names after the marker, so their labels are drawn over it.
	    int compassPosition = 0;
	    LayerList layers = worldWindCanvas.getModel().getLayers();
	    for (Layer l : layers){
	        if (l instanceof PlaceNameLayer){
	            compassPosition = layers.indexOf(l);
	        }
	    }
	    
	    layers.add(positionHistoryLayer);
		layers.add(compassPosition, markerLayer);

		
		// Runs on the UI thread once a second and reschedules itself with timerExec until the
		// shell is disposed. The first run happens immediately below.
		final Runnable timer = new Runnable() {
			@Override
			public void run() {
				if (shell.isDisposed()) return;
								
				// No packet has pushed deviceConnectionTimeout forward within DEVICE_TIMEOUT, so
				// the data state is cleared and the displays are blanked. This repeats on every
				// tick until data returns.
				if (System.currentTimeMillis() > deviceConnectionTimeout){
					deviceStatus.status.gnssFix = false;
					dataConnectionType = ConnectionType.CONNECTION_NONE;
					updateConnectionIndicator();
					updateGnssFixIndicator();
					updateSystemHealthIndicator();
					updateStateTable(true);
					updateAHRS(true);

					for (int i = 0; i < 5; i++){
						gpsTable.getItem(i).setText(1, "0");
					}
				}
				
				if (serialDataInterface != null){

					// While a connection object exists, the trail is thinned every 30th tick. The
					// counter climbs from 0 to 29, and on the tick where it already holds 29 the
					// pass runs and the counter resets.
					if (truncateHistoryCounter >= 29){
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// Only lists of more than 10 points are thinned. Each point is
								// compared with the last point kept: if the squared radian
								// distance is under historyResolution it is removed, and i is
								// stepped back so the element that moved into slot i is not
								// skipped.
								if (positionHistory.size() > 10){
									double[] lastPosition = positionHistory.get(0).asRadiansArray();
									
									for (int i = 1; i < positionHistory.size(); i++){
										double[] position = positionHistory.get(i).asRadiansArray();
										double latitudeDifference = (position[0] - lastPosition[0]);
										double longitudeDifference = (position[1] - lastPosition[1]);
										
										if (latitudeDifference*latitudeDifference + longitudeDifference*longitudeDifference < historyResolution){
											positionHistory.remove(i--);
										} else {
											lastPosition = position;
										}
									}
								}
								
								// The path is handed the list again after the removals, so its
								// rendering matches the thinned trail.
								positionHistoryPath.setPositions(positionHistory);
							}
						});
						truncateHistoryCounter = 0;
					} else {
						truncateHistoryCounter++;
					}
					
					ANPacket packet;
					// Request packets 2, 23 and 30
					packet = new ANPacket(3, 1);
					// Each reply refreshes the boot mode, the status flags and the satellite
					// counts. Any reply also keeps deviceConnectionTimeout from expiring while the
					// device answers.
					packet.data[0] = 2;
					packet.data[1] = 23;
					packet.data[2] = 30;
					transmitData(ANPacketDecoder.packetEncode(packet));
				}
				
				display.timerExec(1000, this);
			}
		};
		timer.run();

		// The scanner runs on its own thread and does its widget work through display.syncExec.
		Thread portScannerThread = new Thread(new PortScanner());
		portScannerThread.start();
		
		
		
		// Points the log converter at the directory holding the jar or class folder as its
		// starting location. Unlike the log path in onConnectChange, no trailing slash is kept
		// here.
		try {
			String jarPath = URLDecoder.decode(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath(), "UTF-8");
			jarPath = jarPath.substring(0, jarPath.lastIndexOf("/"));
			logConverter.setLogFilename(jarPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles one decoded packet. It logs the packet when a log is open, marks data as flowing,
	 * dispatches on packet.id to update deviceStatus, the tables and the sub-windows, and finally
	 * offers every packet to configurationExport. Widget changes are posted with
	 * display.asyncExec. Most ids check the length first and ignore packets of any other length.
	 */
	public void processPacket(ANPacket packet) throws UnsupportedEncodingException {		
		long currentTime = System.currentTimeMillis();

		if (logFileStream != null){
			// Packets 20 to 179, other than 60 and 61, take part in time stamping. When such a
			// packet has an id above 21 and no higher than the previous one, a new burst has
			// begun, and a packet 21 with host time minus timeOffset is written before it. For
			// example, after 28 and 30 a following 28 is stamped, while id 20 never triggers a
			// stamp.
			if (packet.id >= 20 && packet.id < 180 && packet.id != 60 && packet.id != 61){
				if (packet.id <= lastPacketId && packet.id > 21){
					Date date = new Date();
					long matchedTime = date.getTime() - timeOffset;
					// Splits milliseconds into whole seconds and microseconds: 5123 ms gives 5 s
					// and 123000 µs.
					long utc_time = matchedTime/1000;
					int microseconds = ((int)(matchedTime % 1000))*1000;
					
					ANPacket unixTime = new ANPacket(8, 21);
					TypeConversion.int32ToBytes(unixTime.data, 0, (int) utc_time);
					TypeConversion.int32ToBytes(unixTime.data, 4, microseconds);
					try {
						logFileStream.write(ANPacketDecoder.packetEncode(unixTime));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				lastPacketId = packet.id;
			}
			
			try {
				logFileStream.write(ANPacketDecoder.packetEncode(packet)); // Could be network or serial
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Send a Device Information Request to identify the device
		if (packet.id != 1){
			// The first packet after a gap sets the data state to serial, whatever the transport
			// is. It also asks for packet 3, flags a hot start request and requests the
			// configuration. Id 1 is excluded, so it neither starts this nor extends the timeout.
			if (dataConnectionType == ConnectionType.CONNECTION_NONE)
			{
				dataConnectionType = ConnectionType.CONNECTION_SERIAL;
				ANPacket requestPacket = new ANPacket(1, 1);
				requestPacket.data[0] = 3;
				transmitData(ANPacketDecoder.packetEncode(requestPacket));
				requestGNSSHotStart = true;

				configurationExport.requestConfiguration();

				display.asyncExec(new Runnable() {
				public void run() {
						updateConnectionIndicator();
					}
				});
			}

			// Reset Device Connection Timeout
			deviceConnectionTimeout = currentTime + DEVICE_TIMEOUT;
		}

		switch (packet.id){
		case 0: // Acknowledge
			// In the acknowledge payload, byte 0 is the id being acknowledged and byte 3 the
			// result, zero meaning success. Masking with 0xFF prints both unsigned.
			if (packet.length == 4){
				if (packet.data[3] == 0){
					terminal.addText("Acknowledge Success on Packet ID:" + (packet.data[0]&0xFF) + '\n');
				} else {
					terminal.addText("Acknowledge Failure on Packet ID:" + (packet.data[0]&0xFF) + " Result:" + (packet.data[3]&0xFF) + '\n');
				}
			}
			break;
		case 2: // Boot Mode
			// Byte 0 equal to zero means bootloader mode. The field is set before the indicators
			// are redrawn, and in that mode the GNSS fix is also cleared.
			Boolean bootloaderMode = (packet.data[0] == 0);
			this.bootloaderMode = bootloaderMode;
			
			firmwareUpdate.setBootloaderMode(bootloaderMode);

			display.asyncExec(new Runnable() {
			public void run() {
					updateConnectionIndicator();
					updateSystemHealthIndicator();
				}
			});

			if (bootloaderMode){
				display.asyncExec(new Runnable() {
					public void run() {
						deviceStatus.status.gnssFix = false;
						updateGnssFixIndicator();
					}
				});
			}
			break;
		case 3: // Device Information
			if (packet.length == 24){
				deviceInformation.update(packet);
			}
			break;
		case 6: // Terminal Output
			String packetPrint = new String(packet.data, "US-ASCII");
			terminal.addText(packetPrint);
			break;
		case 8: // Firmware Update Rx
			firmwareUpdate.receivePacket(packet);
			break;

		case 10:

			serialPassthrough.update( packet );
			break;

		case 20: //AN Packet 20
			if (packet.length >= 100){
				// The previous record is kept before replacement so updateAlerts can compare
				// flags. Event placemarks are added only once the INS filter is initialised, at
				// most one per input every EVENT_MINIMUM_PERIOD.
				oldDeviceStatus = deviceStatus;
				deviceStatus = new ANPacket20(packet);
				
				if (deviceStatus.status.insFilterInitialised && (deviceStatus.status.event1Flag || deviceStatus.status.event2Flag)) {
					if (deviceStatus.status.event1Flag && (event1Timeout < currentTime)){
						PointPlacemark pointPlacemark = new PointPlacemark(Position.fromRadians(deviceStatus.position[0], deviceStatus.position[1], 0));
						pointPlacemark.setLabelText("Event 1");
						pointPlacemark.setAltitudeMode(WorldWind.CLAMP_TO_GROUND);
						positionHistoryLayer.addRenderable(pointPlacemark);
						event1Timeout = currentTime + EVENT_MINIMUM_PERIOD;
					}
					
					if (deviceStatus.status.event2Flag && (event2Timeout < currentTime)) {
						PointPlacemark pointPlacemark = new PointPlacemark(Position.fromRadians(deviceStatus.position[0], deviceStatus.position[1], 0));
						pointPlacemark.setLabelText("Event 2");
						pointPlacemark.setAltitudeMode(WorldWind.CLAMP_TO_GROUND);
						positionHistoryLayer.addRenderable(pointPlacemark);
						event2Timeout = currentTime + EVENT_MINIMUM_PERIOD;
					}
					// Past 200 renderables the placemarks of both events are cleared; the history
					// path shares the layer and is put back.
					if (positionHistoryLayer.getNumRenderables() > 200){
						positionHistoryLayer.removeAllRenderables();
						positionHistoryLayer.addRenderable(positionHistoryPath);
					}
				}
				// Throttle example with STATUS_REDRAW_PERIOD 200: packets at 1000, 1100 and 1201
				// ms redraw the status at 1000 and 1201 only. Packet 23 below shares this same
				// timeout field.
				if (statusRedrawTimeout < currentTime){
					display.asyncExec(new Runnable() {
						public void run() {
							updateGnssFixIndicator();
							updateSystemHealthIndicator();
							updateAlertsList();
							status.update(deviceStatus.status);
						}
					});
					statusRedrawTimeout = currentTime + STATUS_REDRAW_PERIOD;
				}

				if (stateGraphsRedrawTimeout < currentTime){
					orientationGraph.updatePacket20(deviceStatus);
					velocityAccelerationGraph.update(deviceStatus);
					stateGraphsRedrawTimeout = currentTime + STATE_GRAPHS_REDRAW_PERIOD;
				}
				
				if (positionGraphRedrawTimeout < currentTime){
					positionGraph.updatePosition(deviceStatus);
					positionGraphRedrawTimeout = currentTime + POSITION_GRAPH_REDRAW_PERIOD;
				}

				// These calls throttle themselves. The state table and attitude display post their
				// widget work asynchronously, while the globe work goes to the AWT thread.
				updateStateTable(false);
				updateAHRS(false);
				updateWorldWind();
				updateAlerts();
			}
			break;
		case 21: // Unix Time Stamp
			if (packet.length == 8){
				// Builds the Date in milliseconds: 5 s and 250000 µs give 5250 ms.
				deviceStatus.unixTimeStamp = TypeConversion.bytesToUInt32(packet.data, 0);
				deviceStatus.microseconds = TypeConversion.bytesToUInt32(packet.data, 4);
				deviceStatus.time = new Date(deviceStatus.unixTimeStamp*1000 + deviceStatus.microseconds/1000);
			}
			break;
		case 23: // AN Packet 23
			if (packet.length == 4){
				// Replaces only the status flags. The next packet 20 carries its own status and
				// overwrites them.
				deviceStatus.status = new ANPacket23(packet);

				if (statusRedrawTimeout < currentTime){
					display.asyncExec(new Runnable() {
						public void run() {
							updateGnssFixIndicator();
							updateSystemHealthIndicator();
							updateAlertsList();
							status.update(deviceStatus.status);
						}
					});
					statusRedrawTimeout = currentTime + STATUS_REDRAW_PERIOD;
				}
									
			}
			break;
		case 25: // Standard Deviation Packet
			// There is no length check here, and the packet is parsed inside the runnable on the
			// UI thread. The value is the root of the first two velocity deviations squared: 0.3
			// and 0.4 give 0.50.
			display.asyncExec(new Runnable() {
				public void run() {
					ANPacket25 anPacket25 = new ANPacket25(packet);
					double vel_std = 0;
					vel_std += anPacket25.velocityStandardDeviation[0]*anPacket25.velocityStandardDeviation[0];
					vel_std += anPacket25.velocityStandardDeviation[1]*anPacket25.velocityStandardDeviation[1];
					vel_std = Math.sqrt(vel_std);

					stateTable.getItem(4).setText(4, String.format("%.2f", vel_std));
				}
			});
			break;
		case 26: // Orientation Standard Deviation
			// Limited to one update per 100 ms. The values are radians converted to degrees, with
			// index 1 going to the pitch row and index 0 to the roll row.
			if (packet.length == 12 && orientationStandardDeviationTimeout < currentTime){
				orientationGraph.updatePacket26(packet);
				orientationStandardDeviationTimeout = currentTime + 100;
				display.asyncExec(new Runnable() {
					public void run() {
						ANPacket26 anPacket26 = new ANPacket26(packet);
						stateTable.getItem(STATE_TABLE_PIT).setText(4, String.format("%.2f", anPacket26.orientationStandardDeviation[1] * 180/Math.PI));
						stateTable.getItem(STATE_TABLE_ROL).setText(4, String.format("%.2f", anPacket26.orientationStandardDeviation[0] * 180/Math.PI));
					}
				});
			} 
			break;
		case 28: // Raw Sensors Packet
			// Parsed on every packet but handed to the graph at most every
			// RAW_SENSORS_REDRAW_PERIOD. Packet 115 shares this same timeout.
			if (packet.length == 48){
				ANPacket28 anPacket28 = new ANPacket28(packet);
				if (rawSensorsRedrawTimeout < currentTime){
					rawSensorsGraph.update(anPacket28);
					
					rawSensorsRedrawTimeout = currentTime + RAW_SENSORS_REDRAW_PERIOD;
				}
			}
			break;
		case 30:
			// The five counts go to the gpsTable rows in their fixed order, on the UI thread.
			if (packet.length == 13){
				anPacket30 = new ANPacket30(packet);
				display.asyncExec(new Runnable() {
					public void run() {
						gpsTable.getItem(0).setText(1, Integer.toString(anPacket30.gpsSatellites));
						gpsTable.getItem(1).setText(1, Integer.toString(anPacket30.glonassSatellites));
						gpsTable.getItem(2).setText(1, Integer.toString(anPacket30.beidouSatellites));
						gpsTable.getItem(3).setText(1, Integer.toString(anPacket30.galileoSatellites));
						gpsTable.getItem(4).setText(1, Integer.toString(anPacket30.sbasSatellites));
					}
				});
			}
			break;
		case 31: // Detailed Satellites
			// Accepted when the length is a multiple of 7, which includes an empty packet.
			if (packet.length % 7 == 0){
				detailedSatellites.update(packet);
			}
			break;
		case 39: // Euler Orientation
			if (packet.length == 12){
				// Only the Euler angles are patched into deviceStatus, in radians. Roll is at 0,
				// pitch at 1 and heading at 2, as updateStateTable and updateWorldWind read them.
				deviceStatus.orientation[0] = TypeConversion.bytesToFloat(packet.data, 0);
				deviceStatus.orientation[1] = TypeConversion.bytesToFloat(packet.data, 4);
				deviceStatus.orientation[2] = TypeConversion.bytesToFloat(packet.data, 8);

				updateAHRS(false);
				updateStateTable(false);
				orientationGraph.updatePacket20(deviceStatus);
			}
			break;
		case 49: // Running Time
			ANPacket49 anPacket49 = new ANPacket49(packet);
			System.out.println("running for " + anPacket49.runningTimeSeconds/60 + "minutes"); 
			break;
		case 50: // Magnetic Calibration
			if (packet.length == 12){
				magneticCalibration.update(packet);
			}
			break;
		case 51: // Odometer Configuration
			if (packet.length == 20){
				odometerConfiguration.update(packet);
			}
			break;
		case 54:  // Geoid Height
			if (packet.length == 4){
				positionGraph.updateGeoidHeight(packet);
			}
			break;
		case 58: // Heave Graph
			if (packet.length == 16){
				heaveGraph.update(packet);
			}
			break;
		case 69:
			if (packet.length == 48){
				gnssReceiverInformation.update(packet);
			}
			break;
		case 71:
			if (packet.length == 28){
				northSeekingStatus.update(packet);
			}
			break;
		case 72: // Get Gimbal Configuration
		// Ids 72 and 199 fall through to the same handler, with no length check.
		case 199: // Advanced Gimbal
			gimbalConfiguration.update(packet);
			break;
		case 73: // System State
			anPacket73 = new ANPacket73(packet);
			updateStateTable(false);
			break;
		case 74:
			ANPacket74 anPacket74 = new ANPacket74(packet);
			rawSensorsGraph.setBias(anPacket74);
			biasesGraph.setBias( anPacket74 );
			break;
		case 77: // Raw Sensors v2
			ANPacket77 anPacket77 = new ANPacket77(packet);
			rawSensorsGraph.update(anPacket77);
			orientationGraph.updatePacket77(anPacket77);
			break;
		case 82:
			ANPacket82 pack = new ANPacket82(packet);
			System.out.println("82 = " + pack.cycles +" + " + pack.memory);
			break;
		case 115: // Raw FOG 
			if (development){
				ANPacket115 anPacket115 = new ANPacket115(packet);
				if (rawSensorsRedrawTimeout < currentTime){
					fogDebugging.update(anPacket115);
					rawSensorsRedrawTimeout = currentTime + RAW_SENSORS_REDRAW_PERIOD;
				}
			}
			break;
		case 180:  // Packet Timer
			if (packet.length == 4){
				packetRates.update(packet);
			}
			break;
		case 181: // Packet Periods
			// Accepted when the length minus 2 divides by 5, for example 2, 7 or 12 bytes.
			if ((packet.length -2) % 5 == 0){
				dataPortsConfig.update(packet);
				packetRates.update(packet);
			}
			break;
		case 182: // Port Configuration
			if (packet.length == 17){
				dataPortsConfig.update(packet);
				portConfiguration.update(packet);
			}
			break;
		case 184: // Sensor Configuration
			if (packet.length == 4){
				sensorConfiguration.update(packet);
			}
			break;
		case 185: // Alignment Configuration
			if (packet.length == 73){
				alignmentConfiguration.update(packet);
			}
			break;
		case 186: // Filter Configuration
			if (packet.length == 17){
				filterOptions.update(packet);
			}
			break;
		case 188: // GPIO Configuration
			if (packet.length == 13){
				dataPortsConfig.update(packet);
				gpioConfiguration.update(packet);
			}
			break;
		case 189: // Magnetic Calibration Configuration
			if (packet.length == 49){
				magneticCalibration.update(packet);
			}
			break;
		case 191: // Magnetic Calibration
			if (packet.length == 3){
				magneticCalibration.update(packet);
			}
			break;
		case 192: // Odometer Configuration
			if (packet.length == 8){
				odometerConfiguration.update(packet);
			}
			break;
		case 194: // Reference Point Offsets Configuration
			if (packet.length == 49){
				referencePointOffsets.update( packet );
			}
			break;
			
		case 195: // GPIO Output Configuration
			if (packet.length == 33){
				gpioOutput.update(packet);
			}
			break;
			
		case 196: //Dual Antenna Configuration
			if (packet.length == 17){
				dualAntennaConfiguration.update(packet);
			}
			break;

		case 202: 
			dataPortsConfig.update(packet);
			break;

		}

		// Every packet, whatever its id or length, is also offered to the configuration export.
		configurationExport.update(packet);
	}
		
	/**
	 * Throttled to one call per AHRS_REDRAW_PERIOD, shared by blanking and normal calls. The speed
	 * passed is the magnitude of the three velocity components: 3, 4 and 0 give 5. The 3D model
	 * view is updated on the calling thread, outside the posted runnable.
	 */
	public void updateAHRS(boolean disable){
		long currentTime = System.currentTimeMillis();
		if (currentTime < ahrsRedrawTimeout) return;
		ahrsRedrawTimeout = currentTime + AHRS_REDRAW_PERIOD;
			
		display.asyncExec(new Runnable() {
			public void run() {
				float speed = (float) Math.sqrt((deviceStatus.velocity[0] * deviceStatus.velocity[0]) + (deviceStatus.velocity[1] * deviceStatus.velocity[1]) + (deviceStatus.velocity[2] * deviceStatus.velocity[2]));
				attitudeIndicatorCanvas.setState(deviceStatus.orientation[0], deviceStatus.orientation[1], deviceStatus.orientation[2], speed, (float) deviceStatus.position[2], disable);
			}
		});
		model3dView.update(deviceStatus);
	}

	public void updateAlerts(){
		if (deviceStatus.status.gnssAntennaAlarm != oldDeviceStatus.status.gnssAntennaAlarm){
		}

		if (deviceStatus.status.dataOverflowAlarm != oldDeviceStatus.status.dataOverflowAlarm){
		}

		if (deviceStatus.status.highVoltageAlarm != oldDeviceStatus.status.highVoltageAlarm){
		}

		if (deviceStatus.status.lowVoltageAlarm != oldDeviceStatus.status.lowVoltageAlarm){
		}

		if (deviceStatus.status.maximumTemperatureAlarm != oldDeviceStatus.status.maximumTemperatureAlarm){
		}
		if (deviceStatus.status.minimumTemperatureAlarm != oldDeviceStatus.status.minimumTemperatureAlarm){
		}
	}

	/**
	 * Shares one timeout between blanking and normal calls. A blanking call within
	 * STATE_REDRAW_PERIOD of the last accepted call is dropped, and the table keeps its values
	 * until a later call is accepted.
	 */
	public void updateStateTable(boolean disable){
		long currentTime = System.currentTimeMillis();
		if (currentTime < stateRedrawTimeout) return;
		stateRedrawTimeout = currentTime + STATE_REDRAW_PERIOD;
		
		if (disable){
			display.asyncExec(new Runnable() {
				public void run() {
					for (int i = 0; i < 5; i++){
						stateTable.getItem(i).setText(1, "--------------");
						stateTable.getItem(i).setText(4, "----------");
					}

				}
			});
		} else {	
			display.asyncExec(new Runnable() {
				public void run() {
					// Negative angles are shown as positive degrees with the opposite hemisphere
					// letter: a latitude of -0.5 rad shows as 28.647890 with °S.
					if (deviceStatus.position[0] < 0){
						stateTable.getItem(STATE_TABLE_LAT).setText(1, String.format("%.6f", (-deviceStatus.position[0]) * 180/Math.PI));
						stateTable.getItem(STATE_TABLE_LAT).setText(2, DEG_SYM + "S");
					} else {
						stateTable.getItem(STATE_TABLE_LAT).setText(1, String.format("%.6f", deviceStatus.position[0] * 180/Math.PI));
						stateTable.getItem(STATE_TABLE_LAT).setText(2, DEG_SYM + "N");
					}
					
					if (deviceStatus.position[1] < 0){
						stateTable.getItem(STATE_TABLE_LON).setText(1, String.format("%.6f", (-deviceStatus.position[1]) * 180/Math.PI));
						stateTable.getItem(STATE_TABLE_LON).setText(2, DEG_SYM + "W");
					} else {
						stateTable.getItem(STATE_TABLE_LON).setText(1, String.format("%.6f", deviceStatus.position[1] * 180/Math.PI));
						stateTable.getItem(STATE_TABLE_LON).setText(2, DEG_SYM + "E");
					}
					
					stateTable.getItem(STATE_TABLE_PIT).setText(1, String.format("%.1f", deviceStatus.orientation[1] * 180/Math.PI));
					stateTable.getItem(STATE_TABLE_ROL).setText(1, String.format("%.1f", deviceStatus.orientation[0] * 180/Math.PI));
					stateTable.getItem(STATE_TABLE_LEN).setText(1, String.format("%.2f", anPacket73.distance));
					stateTable.getItem(STATE_TABLE_LAT).setText(4, String.format("%.2f", deviceStatus.positionStandardDeviation[0]));
					stateTable.getItem(STATE_TABLE_LON).setText(4, String.format("%.2f", deviceStatus.positionStandardDeviation[1]));
					stateTable.getItem(STATE_TABLE_LEN).setText(4, String.format("%.2f", anPacket73.distanceStandardDeviation));
				}
			});
		}

	}

	/**
	 * Runs at most once per WORLDWIND_REDRAW_PERIOD. It first re-estimates the host-to-device
	 * clock offset, then pans once to the device after the filter initialises, then extends the
	 * trail and moves the marker on the AWT thread.
	 */
	public void updateWorldWind(){
		long currentTime = System.currentTimeMillis();
		
		if (worldWindRedrawTimeout > currentTime) return;
		worldWindRedrawTimeout = currentTime + WORLDWIND_REDRAW_PERIOD;

		if (deviceStatus.status.utcTimeValid){
			Date date = new Date();
			long newTimeOffset = date.getTime() - (deviceStatus.unixTimeStamp*1000 + deviceStatus.microseconds/1000);
			// Offset changes of 50 ms or less are ignored, so jitter in packet arrival does not
			// shift the log stamps. An offset moving from 1000 to 1040 stays at 1000, but a move
			// to 1100 is taken.
			if (Math.abs(newTimeOffset - timeOffset) > 50){
				if (debugging){
					System.out.println("Time jump of " + (newTimeOffset - timeOffset) + " Offset " + newTimeOffset + " milliseconds");
				}
				timeOffset = newTimeOffset;
			}
		}

		if (!zoomSet && deviceStatus.status.insFilterInitialised){
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					BasicOrbitView view = (BasicOrbitView) worldWindCanvas.getView();
					view.addPanToAnimator(new Position(LatLon.fromRadians(deviceStatus.position[0], deviceStatus.position[1]), 10000.0), Angle.fromRadians(0.0), Angle.fromRadians(0.0), 1.0, 2000L, false);  
				}
			});
			zoomSet = true;
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The trail grows only while the filter is initialised. While it is not, zoomSet
				// is cleared so the next initialisation pans to the device again.
				if (deviceStatus.status.insFilterInitialised){
					positionHistory.add(Position.fromRadians(deviceStatus.position[0], deviceStatus.position[1], deviceStatus.position[2]));
					positionHistoryPath.setPositions(positionHistory);
				} else {
					zoomSet = false;
				}

				vehicleMarker.setHeading(Angle.fromRadians(deviceStatus.orientation[2]));
				vehicleMarker.setPosition(Position.fromRadians(deviceStatus.position[0], deviceStatus.position[1], deviceStatus.position[2]));

				worldWindCanvas.redraw();
			}
		});
	}

	
	// Maps used to prevent duplicates
	public static Map<String, Widget> activeAlertMap1 = new HashMap<String, Widget>();
	public static Map<String, Widget> activeAlertMap2 = new HashMap<String, Widget>();

	/**
	 * Keyed by alert text: activeAlertMap1 holds the icon and activeAlertMap2 the label of each
	 * shown alert, so an alert appears once and both widgets are disposed together. It must run on
	 * the UI thread, as updateAlertsList does through asyncExec. The caller lays out grpAlerts
	 * afterwards.
	 */
	public void switchAlert(String alert_text, Boolean active, Boolean red){
		if (active) {
			if (activeAlertMap1.containsKey(alert_text) == true )
				return;
			
			if (development)
				Toolkit.getDefaultToolkit().beep();

			Status.StatusIcon icon = status.new StatusIcon(grpAlerts, SWT.NONE);
			if (red) {	icon.setColour(1); }
			else {	icon.setColour(1); }
			icon.setState(true);
			icon.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false, 1, 1));
			Label label = new Label(grpAlerts, SWT.SHADOW_NONE);
			label.setText(alert_text);
			label.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false, 1, 1));
	
			activeAlertMap1.put( alert_text, icon );
			activeAlertMap2.put( alert_text, label );
		} else
		{
			if( development == true ) return;

			if (activeAlertMap1.containsKey(alert_text) == true ) {
				Widget w = activeAlertMap1.get( alert_text );
				w.dispose();
				w = activeAlertMap2.get( alert_text );
				w.dispose();
				activeAlertMap1.remove( alert_text );
				activeAlertMap2.remove( alert_text );
			}
		}
}

	/**
	 * Runs on each accepted status redraw with a fixed list of labels and flags. grpAlerts.layout
	 * then places any added widgets and closes the gaps left by removed ones.
	 */
	public void updateAlertsList(){

		switchAlert("System Failure", deviceStatus.status.systemFailure, true);
		switchAlert("GNSS Antenna Fault", deviceStatus.status.gnssAntennaAlarm, true);
		switchAlert("Accelerometer Sensor Failure", deviceStatus.status.accelerometerSensorFailure, true);
		switchAlert("Gyroscope Sensor Failure", deviceStatus.status.gyroscopeSensorFailure, true);
		switchAlert("Magnetometer Sensor Failure", deviceStatus.status.magnetometerSensorFailure, true);
		switchAlert("Accelerometer Overrange", deviceStatus.status.accelerometerOverRange, true);
		switchAlert("Gyroscope Overrange", deviceStatus.status.gyroscopeOverRange, true);
		switchAlert("Magnetometer Overrange", deviceStatus.status.magnetometerOverRange, true);
		switchAlert("Temperature Low", deviceStatus.status.minimumTemperatureAlarm, true);
		switchAlert("Temperature High", deviceStatus.status.maximumTemperatureAlarm, true);
		switchAlert("Data Overflow", deviceStatus.status.dataOverflowAlarm, true);
		switchAlert("Dual Antenna Heading Outage", deviceStatus.status.atmosphericAltitudeActive, true);
		switchAlert("GNSS Failure", deviceStatus.status.gnssFailure, true);

		grpAlerts.layout();
	}
	
	/* *** Network Events Handler methods */
	@Override
	public void updateStatusMessage(String statusMessage) {
		networkConnectDialog.updateStatusMessage( statusMessage );
	}
	
	@Override
	public void connectionOpened(ConnectionType connectionType) {
		// Records the transport state at once and defers the control update to the UI thread, so
		// widgets are changed only there.
		physConnectionType = connectionType;

		display.asyncExec(new Runnable() {
			public void run() {
				System.out.println("Connection Opened()");
				onConnectChange();
			}
		});		
	}
	
	@Override
	public void connectionClosed() {
		physConnectionType = ConnectionType.CONNECTION_NONE;

		display.asyncExec(new Runnable() {
			public void run() {
				System.out.println("Connection Closed()");
				// The interface reference is dropped before onConnectChange, so the next
				// toggleConnect opens a new connection and PortScanner resumes its scans.
				serialDataInterface = null;
				onConnectChange();
			}
		});			
	}

	@Override
	public void networkEventUpdateCommunicationsStatistics(
			int packetsDecoded, int bytesDecoded, int bytesDiscarded, int lrcErrors,
			int crcErrors) {
		networkConnectDialog.networkEventUpdateCommunicationsStatistics( packetsDecoded, bytesDecoded, bytesDiscarded, lrcErrors, crcErrors );
	}
	
 	/**
 	 * With a connection object present, it disconnects it and re-enables the network dialog.
 	 * Otherwise it saves changed port and baud preferences, then opens a UART connection, or a
 	 * network connection when the Network entry is selected or forceNetwork is true.
 	 */
 	public void toggleConnect( boolean forceNetwork ) {
		if( serialDataInterface != null) {
			this.serialDataInterface.disconnect();

			this.networkConnectDialog.disable(false);

		} else {
			// Open the current active connection
			
			try {
				String baudRate = comboBaudRate.getText();
				String port = comboPort.getText();

				// Preferences are written and flushed only when the selection differs from the
				// stored values.
				if (!preferenceBaudRate.equals(baudRate) || !preferencePort.equals(port)){
					preferences.put(PREFERENCE_PORT, port);
					preferences.put(PREFERENCE_BAUD_RATE, baudRate);

					preferencePort = port;
					preferenceBaudRate = baudRate;
					preferences.flush();
				}
				
				if( port.equals("Network") == false && forceNetwork == false ) {
					//- Do Serial Mode
					serialDataInterface = new UARTSerialConnection(port, baudRate, this, this);
				} else
				{
					try {
						//- Load current fields into storage if ok
						try {
							// Values come from the Network Connect dialog. A bad port number keeps
							// the previous port and type, but the address read just before is
							// already replaced.
							networkAddress = this.networkConnectDialog.textAddress.getText();
							networkPort = Integer.parseInt(this.networkConnectDialog.textPort.getText());
							networkConnectionType = this.networkConnectDialog.comboConnectionType.getSelectionIndex();
						} catch (Exception e ) {	
							//- Keep the old values if anything fails
						}

						preferences.put(PREFERENCE_NETWORK_PORT, Integer.toString(networkPort));
						preferences.put(PREFERENCE_NETWORK_TYPE, Integer.toString(networkConnectionType));
						preferences.put(PREFERENCE_NETWORK_ADDRESS, networkAddress);
						preferences.put(PREFERENCE_PORT, "Network");


						//- NetworkMode Based on Selected Mode
						switch (networkConnectionType) {
						// Type 0 connects TCP to the given host and type 1 uses TCP with no
						// address; types 2 and 3 do the same for UDP. Any other value leaves
						// serialDataInterface null.
						case 0: serialDataInterface = new TCPNetworkConnection(InetAddress.getByName(networkAddress), networkPort, this, this);
							break;
						case 1: serialDataInterface = new TCPNetworkConnection(null, networkPort, this, this);
							break;
						case 2: serialDataInterface = new UDPNetworkConnection(InetAddress.getByName(networkAddress), networkPort, this, this);
							break;
						case 3:
							serialDataInterface = new UDPNetworkConnection(null, networkPort, this, this);
							break;
						}

						//- Change the Name in the dropbox
						comboPort.removeAll();
						// The port list is reduced to the single Network entry. PortScanner does
						// no work while an interface exists.
						comboPort.add("Network");
						comboPort.select(0);

					} catch (UnknownHostException e ) {
						updateStatusMessage( "Error, Cannot resolve host" );
					} catch (IOException e ) {
						updateStatusMessage( "Error, Cannot open port" );
					}
				}
			} catch (Exception exception) {
				// Any other failure, such as the serial port failing to open, resets the transport
				// to none and refreshes the controls directly.
				System.out.println(exception);
				physConnectionType = ConnectionType.CONNECTION_NONE;
				onConnectChange();
			}
		}
	}

	/**
	 * Polls once a second on its own thread until the shell is disposed, doing each pass on the UI
	 * thread through syncExec. A pass is skipped while a connection exists. Otherwise it can probe
	 * a PCAN channel, then rebuilds comboPort when the serial port names or the Network entry
	 * change.
	 */
	public class PortScanner implements Runnable {
		
		PCANBasic can = null;
		TPCANHandle channel = TPCANHandle.PCAN_USBBUS1;

	    boolean canAPIInitialised = false;

		public void run() {
			while (shell.isDisposed() == false) {
		    
				display.syncExec(new Runnable() {
					@Override
					public void run() {
						
						// Checked again inside syncExec because the shell can be disposed between
						// the loop test and this call.
						if (shell.isDisposed() || serialDataInterface != null || physConnectionType != ConnectionType.CONNECTION_NONE){
							return;
						}
			        	
						// Start Monitoring the PCAN Channel
						if( can != null  && canAPIInitialised == true)
						{
							// The probe opens the channel at 250 kbit/s and releases it
							// immediately on success, so the button only reflects availability and
							// no channel stays held.
							TPCANStatus canStatus = can.Initialize(channel, TPCANBaudrate.PCAN_BAUD_250K, TPCANType.PCAN_TYPE_NONE, 0, (short)0 );
							
							canAvailable = false;
							if( canStatus == TPCANStatus.PCAN_ERROR_OK )
							{
								canAvailable = true;

								// Release the PCAN Channel
								canStatus = can.Uninitialize(channel);
							}

							btnCANConnect.setEnabled(canAvailable);
						}
			        	
			        	String[] serialPortNames = SerialPortList.getPortNames();
			        	// A saved network address adds a Network entry at index 0, so the serial
			        	// names start at offset networkPortsLength in the combo.
			        	int networkPortsLength = networkAddress.equals("") ? 0 : 1;

			        	int portNamesLength = serialPortNames.length + networkPortsLength;
						int comboLength = comboPort.getItemCount();
						
						// Example: two serial ports plus a saved address give portNamesLength 3. A
						// combo showing only the placeholder counts as 0, so the lists differ and
						// the combo is rebuilt.
						if (!serialPortsAvailable){
							comboLength--;
						}
						
						Boolean portsChanged = (portNamesLength != comboLength);
						
						if (!portsChanged){
							// Equal counts still trigger a rebuild if any name differs at its
							// offset position.
							for (int i = 0; i < serialPortNames.length; i++){
								if (serialPortNames[i].compareTo(comboPort.getItem(i + networkPortsLength)) != 0){
									portsChanged = true;
									break;
								}
							}
						}
						
						if (portsChanged){
							comboPort.removeAll();
							
							if (networkPortsLength > 0){
								comboPort.add("Network");
							}
							
							for (int i = 0; i < serialPortNames.length; i++) {
								comboPort.add(serialPortNames[i]);
							}
							
							// With nothing to offer, the placeholder returns and the combo and
							// connect button are disabled.
							if (serialPortNames.length == 0 && networkPortsLength == 0){
								comboPort.add(messages.getString("no_serial_ports"));

								comboPort.select(0);
								comboPort.setEnabled(false);
								btnConnect.setEnabled(false);
								serialPortsAvailable = false;
								
							} else {
								// Reselects the saved port if it is present, otherwise the first
								// entry.
								int portIndex = comboPort.indexOf(preferencePort);
								
								if (portIndex != -1){ 
									comboPort.select(portIndex);
								} else {
									comboPort.select(0);
								}
								comboPort.setEnabled(true);
								btnConnect.setEnabled(true);

								serialPortsAvailable = true;
							}
 						}
					}
				});
				
				// Sleeps outside syncExec, so the UI thread is not held during the wait.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Row indices of stateTable, assigned from this counter in declaration order when the instance
	 * is created: LAT 0, LON 1, LEN 2, PIT 3 and ROL 4. createContents runs after construction, so
	 * they are set before use. Reordering these lines reorders the rows.
	 */
	private int STATE_TABLE_INDEX = 0;
	private final int STATE_TABLE_LAT = STATE_TABLE_INDEX++;
	private final int STATE_TABLE_LON = STATE_TABLE_INDEX++;
	private final int STATE_TABLE_LEN = STATE_TABLE_INDEX++;
	private final int STATE_TABLE_PIT = STATE_TABLE_INDEX++;
	private final int STATE_TABLE_ROL = STATE_TABLE_INDEX++;

}
