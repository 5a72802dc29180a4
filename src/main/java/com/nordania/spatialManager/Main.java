/*
 * Runs the desktop manager for a navigation device. main turns command-line switches into static
 * flags, then open builds an SWT window with connection controls, status indicators, a
 * satellite-count table and an optional map, and runs the event loop until the window closes.
 * Connecting opens either a jSerialComm serial port, whose SerialReader listener decodes incoming
 * bytes into packets and passes each one to update, or a NetworkConnection. update logs each
 * packet, caches the latest packets 20, 29 and 30, and hands the packet to the child windows
 * created in initialiseWindows; packets sent from this class go out through transmitData. Work
 * arrives from the serial listener, the port-scanner thread and a one-second UI timer, so code
 * that touches widgets is posted to the SWT display thread with asyncExec or syncExec. main must
 * set the flags before open runs, and the child windows must exist before the widgets are built.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket0;
import com.nordania.anPackets.ANPacket2;
import com.nordania.anPackets.ANPacket20;
import com.nordania.anPackets.ANPacket23;
import com.nordania.anPackets.ANPacket29;
import com.nordania.anPackets.ANPacket3;
import com.nordania.anPackets.ANPacket30;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;
import com.nordania.ubxPackets.UBXPacketDecoder;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Acts as the hub of the program: it owns the connection, the cached packets and the list of child
 * windows, and overrides the Window hooks open, createContents, clear, redraw and update so that
 * these calls fan out to the children.
 */
public class Main extends com.nordania.spatialManager.Window {

	// Constants
	private static final int MINIMUM_WINDOW_WIDTH = 600;
	private static final int MINIMUM_WINDOW_HEIGHT = 300;
	/**
	 * These are the baud-rate choices offered in Serial mode. Values are matched as text, so a
	 * requested rate must equal one of these strings exactly, or open and the connection-type
	 * listener fall back to a default.
	 */
	protected static final String DEFAULT_BAUD_RATES[] = new String[] { "2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400", "250000", "460800",
		 																"500000", "800000", "921600", "1000000", "2000000", "4000000"};
	/**
	 * Used when -s gives no baud rate or an unparsable one, and when a requested rate is not among
	 * DEFAULT_BAUD_RATES.
	 */
	protected static final int DEFAULT_BAUDRATE = 115200;
	protected static final int DEFAULT_BAUDRATE_ARIES = 2000000;
	/**
	 * Used when -e gives no usable port, and as networkPort until a stored preference replaces it.
	 */
	protected static final int DEFAULT_NETWORK_PORT = 16718;
	/**
	 * Each packet other than ID 1 pushes deviceConnectionTimeout this far ahead; the one-second
	 * timer calls clear once that deadline has passed.
	 */
	protected static final int DEVICE_TIMEOUT = 1000; // milliseconds
	/**
	 * After the device time offset is changed, update waits at least this long before changing it
	 * again.
	 */
	protected static final int TIME_UPDATE_PERIOD = 250; // milliseconds
	/**
	 * The redraw periods below throttle update: each view is refreshed at most once per period,
	 * however fast packets arrive.
	 */
	protected static final int AHRS_REDRAW_PERIOD = 40; //25Hz
	protected static final int STATE_GRAPHS_REDRAW_PERIOD = 100; //10Hz
	protected static final int POSITION_GRAPH_REDRAW_PERIOD = 200; //5Hz
	protected static final int SATELLITES_REDRAW_PERIOD = 500; //2Hz
	protected static final int STATUS_REDRAW_PERIOD = 100; //10Hz
	/**
	 * This is the minimum gap between two map placemarks for the same event input.
	 */
	protected static final int EVENT_MINIMUM_PERIOD = 100;
	/**
	 * This is the SimpleDateFormat pattern for the timestamp that startLogging puts into each log
	 * file name.
	 */
	protected static final String FILENAME_DATE_FORMAT = "yy-MM-dd_HH-mm-ss";
	/**
	 * These are the keys under the Preferences node for this package; connect writes them and
	 * createContents reads them back on the next start.
	 */
	protected static final String PREFERENCE_BAUD_RATE = "BAUD_RATE";
	protected static final String PREFERENCE_SERIAL_PORT = "COM_PORT";
	protected static final String PREFERENCE_NETWORK_ADDRESS = "NETWORK_ADDRESS";
	protected static final String PREFERENCE_NETWORK_PORT = "NETWORK_PORT";
	protected static final String PREFERENCE_NETWORK_TYPE = "NETWORK_TYPE";
	protected static final String PREFERENCE_CONNECTION_TYPE = "CONNECTION_TYPE";
	protected static final String PREFERENCE_LOG_PATH = "LOG_PATH";
	protected static final String DEVICE_NAME = "Certus Mini";
	protected static final String BUILD_DATE = "20 August 2024";
	protected static final String SOFTWARE_VERSION = "7.4"; //This is the version number displayed
	/**
	 * Because this is false, the map's clear-history button leaves the threat table alone.
	 */
	private static final boolean SPECIAL_BUILD_GPR = false; //For creating a special build for the GPR software
	private static final int MAXIMUM_GPR_TABLE_THREATS = 100; //(threats not received over this limit will not show up in the table)
	/**
	 * The communications group, attitude indicator, status group and map group are placed into
	 * this many columns of the shell's GridLayout.
	 */
	protected static final int GRID_LAYOUT_COLUMNS = 3; //The number of columns for the main window


	// Window elements
	protected Display display;
	/**
	 * createContents creates the shell; several posted tasks check shell for null so they do
	 * nothing before it exists.
	 */
	protected Shell shell;
	protected MenuBar menuBar;
	protected Map map;
	protected Combo comboConnectionType;
	protected Combo comboPort;
	protected Combo comboBaudRate;
	protected Button btnConnect;
	protected Group grpStatus;
	/**
	 * Each indicator takes a level of 0, 1 or 2 and a text; the update...Indicator methods choose
	 * both from the cached packets.
	 */
	protected StatusIndicator connectionIndicator;
	protected StatusIndicator gnssStatusIndicator;
	protected StatusIndicator systemHealthIndicator;
	protected StatusIndicator headingHealthIndicator;
	/**
	 * Loaded from the MessagesBundle resource bundle in createContents; every key passed to
	 * getString must exist there, or ResourceBundle throws MissingResourceException.
	 */
	protected ResourceBundle messages;
	protected Table table;
	protected AttitudeIndicator attitudeIndicatorCanvas;

	// Windows
	protected AboutDialog aboutDialog;
	/**
	 * Each child window is created in initialiseWindows with a reference back to this object, and
	 * update forwards packets to these fields by packet ID.
	 */
	protected AlignmentConfiguration alignmentConfiguration;
	protected CANSettings canSettings;
	protected CoarseAlignmentStatus coarseAlignmentStatus;
	protected CommunicationsStatistics communicationsStatistics;
	protected ConfigurationExport configurationExport;
	protected DeviceInformation deviceInformation;
	protected DeviceNameConfiguration deviceNameConfiguration;
	protected DiscoveryDisplay discoveryDisplay;
	protected DualAntennaConfiguration dualAntennaConfiguration;
	protected EthernetSettings ethernetSettings;
	protected FilterOptions filterOptions;
	protected FirmwareUpdate firmwareUpdate;
	protected FPGAStatus fpgaStatus;
	protected GimbalConfiguration gimbalConfiguration;
	protected GNSSConfiguration gnssConfiguration;
	protected GNSSFirmwareUpdate gnssFirmwareUpdate;
	protected GNSSReceiverInformation gnssReceiverInformation;
	protected GPIOConfiguration gpioConfiguration;
	protected GPIOOutputConfiguration gpioOutputConfiguration;
	protected LogConverter logConverter;
	protected LogPlaybackDialog logPlayback;
	protected MagneticCalibration magneticCalibration;
	protected ManualInitialisation manualInitialisation;
	protected NetworkConnect networkConnect;
	protected NorthSeekingStatus northSeekingStatus;
	protected NTRIPClient ntripClient;
	protected OdometerConfiguration odometerConfiguration;
	protected Orientation orientation;
	protected PacketRates packetRates;
	protected PortConfiguration portConfiguration;
	protected PositionHeight position;
	protected RawSensors rawSensors;
	protected ReferencePositionOffset referencePointOffsets;
	protected ResetDialog resetDialog;
	protected Satellites satellites;
	protected SensorConfiguration sensorConfiguration;
	protected SerialPassthrough serialPassthrough;
	protected Settings settings;
	protected Status status;
	protected Terminal terminal;
	protected Time timeWindow;
	protected VelocityAcceleration velocityAcceleration;
	protected VesselMotion vesselMotion;
	protected RawGNSS rawGNSS;

	/**
	 * clearWindows, clearConfigurationWindows and redraw walk this list, in the order in which
	 * initialiseWindows added the windows.
	 */
	private ArrayList<Window> windows = new ArrayList<Window>();

	// Serial connection
	protected SerialPort serialPort;
	/**
	 * The link counts as idle only when serialConnected is false and networkConnection is null;
	 * the connect button, the port scanner and disconnect all test this pair.
	 */
	protected NetworkConnection networkConnection = null;
	protected boolean serialConnected = false;
	/**
	 * PortScanner sets this flag after it rebuilds the port list; the serial auto-connect thread
	 * in open polls it to know when the combo can be used.
	 */
	protected boolean serialPortsAvailable;

	//Network Connection
	protected String networkAddress = null;
	protected int networkPort = DEFAULT_NETWORK_PORT;
	/**
	 * connect resolves the host for types 0 and 2, with 2 marking UDP; for type 3 it marks UDP and
	 * passes a null address.
	 */
	protected int networkConnectionType = 0; // 0=TCP, 2=UDP

	// Device state
	protected boolean deviceConnection = false;
	/**
	 * Makes sure the configuration export is requested only once per connection; clear resets it,
	 * so the next identification asks again.
	 */
	protected boolean configurationRequested = false;
	/**
	 * Boot modes 0 to 3 are accepted from packet 2, and any other value is treated as 1. The
	 * health and heading indicators show detail only in mode 1.
	 */
	protected int bootMode = 1;
	/**
	 * update uses this to spot the start of a new packet cycle in the log. Starting at 179 means
	 * the first logged packet with ID 20 to 179 is always less than or equal to it, so that packet
	 * is treated as a new cycle.
	 */
	int lastPacketId = 179;

	// Timing
	long timeOffset_ms = 0;
	protected long deviceConnectionTimeout = 0;
	protected long timeUpdateTimeout = 0;
	protected long ahrsRedrawTimeout = 0;
	protected long satellitesRedrawTimeout = 0;
	protected long stateGraphsRedrawTimeout = 0;
	protected long positionGraphRedrawTimeout = 0;
	protected long statusRedrawTimeout = 0;
	protected long sensorTemperaturesRedrawTimeout = 0;
	protected long orientationStandardDeviationTimeout = 0;
	protected long event1Timeout, event2Timeout;
	/**
	 * A value of 0 means the heading has never locked since the last clear, so no elapsed time is
	 * shown.
	 */
	protected long lastHeadingLockTime = 0;
	/**
	 * connect stamps this when a network link opens and disables the button; the timer enables the
	 * button again once more than 1000 ms have passed.
	 */
	protected long networkConnectTimeout = 0;
	
	// AN packet variables
	protected ANPacket20 anPacket20 = new ANPacket20();
	protected ANPacket29 anPacket29 = new ANPacket29();
	protected ANPacket30 anPacket30 = new ANPacket30();

	protected Preferences preferences;
	/**
	 * These hold the baud rate and port last saved, so connect writes preferences only when the
	 * user picked something different.
	 */
	private String preferenceBaudPort;
	private String preferenceSerialPort;

	// Logging
	protected BufferedOutputStream logFileStream = null;
	protected String logFilename = null;
	/**
	 * Set by -l in main, or from the stored preference in createContents when -l was not given;
	 * startLogging treats an empty value as the current directory.
	 */
	protected static String logFilePath = "";
	protected static boolean loggingEnabled = true;
	
	// command line arguments
	protected static boolean debugging = false;
	protected static boolean development = false;
	protected static boolean OPKoutput = false;
	protected static boolean forceBootloaderUpdate = false;
	protected static boolean noMap = false;
	protected static boolean autoConnect = false;
	protected static boolean maximized = false;
	protected static long forceDeviceId = 0;
	protected static boolean primaryMonitor = false;
	protected static boolean argNetworkConnection = false;
	protected static boolean argSerialConnection = false;
	protected static String argAddress;
	/**
	 * Holds a network port for -e and a baud rate for -s, and is shown in the second combo either
	 * way.
	 */
	protected static int argPortBaud;

	// Device state
	protected boolean requestGNSSHotStart = true;
	
	protected LeapSecondsUtil leapSecondsUtil;
	
	int threatCount;
	
	//Table that shows the threats (only used for GPR)
	private Table tableThreats;
	
	//Not used
	private Label textLatitudeLongitude;
	
	/**
	 * Created on the first packet 108 or 109 and then kept, so UBX bytes split over several
	 * packets accumulate in the same decoder.
	 */
	private UBXPacketDecoder ubxPacketDecoder1;
	private UBXPacketDecoder ubxPacketDecoder2;

	/**
	 * Builds the window title, which is also written as the first record of each log. With a
	 * forced device ID it takes the name that ANPacket3 gives for that ID; -i 0, a negative ID or
	 * an unparsable ID leaves forceDeviceId at 0, so DEVICE_NAME is used. It then appends "
	 * Manager " and the version, plus " Debugging" in debug mode.
	 */
	public static String programTitle() {
		String programTitle;
		if (forceDeviceId > 0) {
			ANPacket3 anPacket3 = new ANPacket3();
			anPacket3.deviceID = forceDeviceId;
			programTitle = anPacket3.deviceIdString();
		}
		else {
			programTitle = DEVICE_NAME;
		}
		programTitle += " Manager " + SOFTWARE_VERSION;
		if (debugging) {
			programTitle += " Debugging";
		}
		return programTitle;
	}
	
	public static void main(String[] args) {

		// Runs before anything else so that the warning logger is cleared before any reflective
		// access happens.
		disableJava11AccessWarnings();
		
		// These rendering properties must be set before any AWT or Swing code starts, because they
		// are read when that code first initialises.
		if(System.getProperty("os.name").toLowerCase().contains("win")) {
			System.setProperty("sun.java2d.uiScale.enabled", "false"); //Disable scaling
		}
		System.setProperty("sun.java2d.dpiaware", "true");
		
		// Builds the usage line shown by help, from the device name with spaces removed and the
		// version.
		String cmdLineSyntax = "java -jar " + DEVICE_NAME.replace(" ", "") + "Manager-" + SOFTWARE_VERSION + ".jar";
		CommandLineParser parser = new DefaultParser();
		try {
			// parse the command line arguments
			CommandLine cmd = parser.parse( getCliOptions(true), args);	
			
			// Bare words that are not options act as keywords: "debugging" and "OPKoutput" must
			// match case exactly, while "noMap" and "forceBootloader" ignore case.
			for(String arg : cmd.getArgList()) {
			    if (arg.compareTo("debugging") == 0) {
			    	debugging = true;
					System.out.println("Debug mode active.");
			    } else if (arg.compareTo("OPKoutput") == 0) {
			    	OPKoutput = true;
					System.out.println("OPK Output in State.CSV is active.");
			    } else if (arg.compareToIgnoreCase("noMap") == 0) {
			    	noMap = true;
			    	System.out.println("Don't display the map.");
			    } else if (arg.compareToIgnoreCase("forceBootloader") == 0) {
			    	forceBootloaderUpdate = true;
			    	System.out.println("Forcing bootloader for firmware update.");
			    }
			}

			// Printing help does not stop the program, and the window still opens. Because the
			// keyword loop runs first, "debugging -h" lists the hidden options.
			if (cmd.hasOption("h")) {
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp(cmdLineSyntax, "Options:", getCliOptions(debugging), "", true);
			}

			if (cmd.hasOption("l")) {
				// Quotes passed through by a shell are stripped, so "/data/logs" written with
				// quotes is used as /data/logs.
				logFilePath = cmd.getOptionValue("l");
				// Remove quotes from the path
				logFilePath = logFilePath.replace("\"", "");
				logFilePath = logFilePath.replace("\'", "");
				System.out.println("Using log file directory: " + logFilePath);
			}
			
			if (cmd.hasOption("n")) {
				loggingEnabled  = false;
				System.out.println("Disabled log output.");
			}

			if (cmd.hasOption("i")) {
				try {
					// A value that is not a number, or one that is 0 or below, leaves
					// forceDeviceId at 0.
					forceDeviceId  = Long.parseLong(cmd.getOptionValue("i"));
					if (forceDeviceId <= 0) {
						forceDeviceId = 0;
					} else {
						System.out.println("Forcing device ID: " + forceDeviceId);
					}
				} catch (NumberFormatException e) {
					forceDeviceId  = 0;
				}
			}

			if (cmd.hasOption("p")) {
				primaryMonitor  = true;
				System.out.println("Opening on primary monitor.");
			}

			// -e and -s share an OptionGroup, so giving both makes the parser throw and neither is
			// applied.
			if (cmd.hasOption("e")) {
				String[] parts = cmd.getOptionValue("e").split(":");
				argAddress = parts[0];
				argPortBaud = DEFAULT_NETWORK_PORT;
				if (parts.length == 2) {
					try {
						argPortBaud = Integer.parseInt(parts[1]);
					} catch (NumberFormatException e) {
					}
				}
				argNetworkConnection = true;
				System.out.println("Network " + argAddress + ":" + argPortBaud);
			} else if (cmd.hasOption("s")) {
				// Parsed the same way as -e: "COM3" alone uses DEFAULT_BAUDRATE, while
				// "COM3:2000000" uses 2000000.
				String[] parts = cmd.getOptionValue("s").split(":");
				argAddress = parts[0];
				argPortBaud = DEFAULT_BAUDRATE;
				if (parts.length == 2) {
					try {
						argPortBaud = Integer.parseInt(parts[1]);
					} catch (NumberFormatException e) {
					}
				}
				argSerialConnection = true;
				System.out.println("Serial " + argAddress + ":" + argPortBaud);
			}

			if (cmd.hasOption("c")) {
				autoConnect = true;
				System.out.println("Connecting automatically.");
			}

			if (cmd.hasOption("m")) {
				maximized = true;
			}

		} catch (ParseException exp) {
			// oops, something went wrong
			System.out.println("Ignoring bad command line arguments.");
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp( cmdLineSyntax, getCliOptions(debugging));
		}
		
		// Show the user interface
		try  {
			// open blocks in the event loop until the shell is disposed.
			Main window = new Main();
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Ends the process once the window has closed, whatever background threads are still
		// alive.
		System.exit(0);
	}
	
	/**
	 * Builds the option set. With includeHidden set it also adds -i and -p, which main always
	 * accepts but help shows only when debugging is on.
	 */
	private static Options getCliOptions(boolean includeHidden) {
		// Options in this group exclude each other, so -e and -s cannot be combined.
		OptionGroup connectionOptions = new OptionGroup();
		Option networkOption = new Option("e", "network", true, "Set network connection details\nExample:\n-e 192.168.1.10:16718");
		networkOption.setArgName("IP_address>:<port");
		connectionOptions.addOption(networkOption);
		Option serialOption = new Option("s", "serial", true, "Set serial connection details\nExamples:\n-s COM3:115200\n-s ttyUSB0:2000000");
		serialOption.setArgName("serial_port>:<baud_rate");
		connectionOptions.addOption(serialOption);
		Option logPathOption = new Option("l", "logpath", true, "Path to output directory for log files");
		logPathOption.setArgName("path");
		Options options = new Options();
		options.addOption("h", "help", false, "Print this help message")
			.addOption("n", "logdisable", false, "Disable log output")
			.addOption("c", "connect", false, "Auto connect on launch with the details entered as arguments or with the details used previously")
			.addOption("m", "maximized", false, "Maximize window on launch")
			.addOption(logPathOption)
			.addOptionGroup(connectionOptions);
		
		if (includeHidden) {
			Option deviceIdOption = new Option("i", "id", true, "Run the manager forcing this device ID\nExample:\n-i 28");
			deviceIdOption.setArgName("device_id");
			options.addOption(deviceIdOption);
			
			Option primaryMonitorOption = new Option("p", "primary", false, "Force opening the application in the primary monitor to avoid graphical issues");
			primaryMonitorOption.setArgName("primary_monitor");
			options.addOption(primaryMonitorOption);
		}
		
		return options;
	}

	/**
	 * Open the window.
	 */
	@Override
	public void open() {
		
		display = Display.getDefault();
		createContents();
		// The shell is laid out and packed before it is placed, so the centring below uses its
		// final size.
		shell.layout();
		shell.pack();
		// Centres the shell on the primary monitor's client area. For a client area at x 0 and
		// 1920 wide and a shell 800 wide, middleX is 0 + (1920 - 800) / 2 = 560.
		if (primaryMonitor) {
			Rectangle shellBounds = shell.getBounds();
			Rectangle monitorClientArea = display.getPrimaryMonitor().getClientArea();
			int middleX = monitorClientArea.x + (monitorClientArea.width - shellBounds.width) / 2;
			int middleY = monitorClientArea.y + (monitorClientArea.height - shellBounds.height) / 2;
			shell.setLocation(middleX, middleY);
		}
		shell.setMaximized(maximized);
		shell.open();

		// -c alone connects with the stored details, which createContents has put in the combos.
		if (autoConnect && !argNetworkConnection && !argSerialConnection) {
			argNetworkConnection = comboConnectionType.getSelectionIndex() == 1;
			argSerialConnection = !argNetworkConnection;
			argAddress = argNetworkConnection ? comboPort.getText() : preferenceSerialPort;
			argPortBaud = Integer.parseInt(comboBaudRate.getText());
		}
		// The network path can fill the combos at once, because unlike the serial port list they
		// do not depend on the port scanner.
		if (argNetworkConnection) {
			comboConnectionType.select(1);
			comboPort.setText(argAddress);
			comboBaudRate.setText(String.valueOf(argPortBaud));
			if (autoConnect) {
				connect();
			}
		} else if (argSerialConnection) {
			comboConnectionType.select(0);
			// The serial port list is filled by PortScanner on its own thread, so this helper
			// polls every 10 ms for up to 3000 ms. If no ports have appeared by then, nothing is
			// selected and no connection is made.
			new Thread(() -> {
				long timeout = System.currentTimeMillis() + 3000;
				while (!serialPortsAvailable && System.currentTimeMillis() <= timeout) {
					try { Thread.sleep(10); } catch (InterruptedException e) {}
				}
				if (serialPortsAvailable) {
					// Widget access is posted to the display thread, because this helper thread
					// must not touch SWT widgets.
					display.asyncExec(() -> {
						int portIndex = comboPort.indexOf(argAddress);
						// A requested port that is missing falls back to the first listed port.
						// Auto-connect is then cancelled unless the address was "auto", so "-s
						// auto -c" connects to whichever port is listed first.
						if (portIndex != -1) {
							comboPort.select(portIndex);
						} else {
							comboPort.select(0);
							if (!argAddress.equals("auto")) {
								autoConnect = false;
							}
						}
						// A baud rate not in the list falls back to DEFAULT_BAUDRATE, so "-s
						// COM3:12345" selects 115200.
						int baudIndex = comboBaudRate.indexOf(String.valueOf(argPortBaud));
						if (baudIndex != -1) {
							comboBaudRate.select(baudIndex);
						} else {
							int baudRate = DEFAULT_BAUDRATE;
							comboBaudRate.select(comboBaudRate.indexOf(String.valueOf(baudRate)));
						}
						if (autoConnect) {
							connect();
						}
					});
				}
			}, "Serial auto connect").start();
		}
		// An exception thrown by a dispatched event is printed and the loop carries on, so one
		// failing callback does not close the window.
		while (!shell.isDisposed()) {
			try {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			display.dispose();
		} catch (SWTException e) {
			// ignore errors on dispose
		}
	}
	
	/**
	 * Suppresses the Java 9+ illegal reflective access warnings by clearing the
	 * internal illegal access logger.
	 */
	public static void disableJava11AccessWarnings() {
		// Reads the Unsafe singleton through its private theUnsafe field, finds the static-field
		// offset of IllegalAccessLogger.logger, and writes null into it. On a runtime where any of
		// these classes, fields or methods is absent, the exception is swallowed and startup
		// carries on.
		try {
			Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
			Field field = unsafeClass.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			Object unsafe = field.get(null);
		
			Method putObjectVolatile = unsafeClass.getDeclaredMethod("putObjectVolatile", Object.class, long.class, Object.class);
			Method staticFieldOffset = unsafeClass.getDeclaredMethod("staticFieldOffset", Field.class);
		
			Class<?> loggerClass = Class.forName("jdk.internal.module.IllegalAccessLogger");
			Field loggerField = loggerClass.getDeclaredField("logger");
			Long offset = (Long)staticFieldOffset.invoke(unsafe, loggerField);
			putObjectVolatile.invoke(unsafe, loggerClass, offset, null);
		} catch (Exception ignored) {}
	}

	/**
	 * Only the connection state and boot mode are read. Modes 0 and 3 show bootloader and mode 2
	 * shows updating, all at level 1; mode 1 shows connected at level 2. An unknown mode is
	 * printed and leaves the indicator as it was.
	 */
	protected void updateConnectionIndicator() {
		if (deviceConnection) {
			switch(bootMode) {
			case 0:
				connectionIndicator.setState(1, messages.getString("bootloader"));
				break;
			case 1:
				connectionIndicator.setState(2, messages.getString("connected"));
				break;
			case 2:
				connectionIndicator.setState(1, messages.getString("updating"));
				break;
			case 3:
				connectionIndicator.setState(1, messages.getString("bootloader"));
				break;
			default:
				System.out.println("ERROR: unknown boot mode " + bootMode);
			}
		} else {
			connectionIndicator.setState(0, messages.getString("no_connection"));
		}
	}
	
	/**
	 * Shows detail only for a connected device in application mode (boot mode 1). When statusAlert
	 * is set, the first matching alarm in this order wins; failures give level 0 and over-range,
	 * overflow and antenna alarms give level 1.
	 */
	protected void updateSystemHealthIndicator() {
		if (deviceConnection && bootMode == 1) {
			if (anPacket20.status.statusAlert) {
				if (anPacket20.status.systemFailure) {
					systemHealthIndicator.setState(0, messages.getString("system_failure"));
				}
				else if (anPacket20.status.accelerometerSensorFailure || anPacket20.status.gyroscopeSensorFailure || anPacket20.status.magnetometerSensorFailure || anPacket20.status.pressureSensorFailure) {
					systemHealthIndicator.setState(0, messages.getString("sensor_failure"));
				}
				else if (anPacket20.status.gnssFailure) {
					systemHealthIndicator.setState(0, messages.getString("gnss_failure"));
				}
				else if (anPacket20.status.lowVoltageAlarm || anPacket20.status.highVoltageAlarm) {
					// A low-voltage alarm on a device that reports logging is shown as a logging
					// alarm; a high-voltage alarm always shows as a voltage alarm.
					if (deviceInformation.hasLogging() && !anPacket20.status.highVoltageAlarm) {
						systemHealthIndicator.setState(0, messages.getString("logging_alarm"));
					} else {
						systemHealthIndicator.setState(0, messages.getString("voltage_alarm"));
					}
				}
				else if (anPacket20.status.minimumTemperatureAlarm || anPacket20.status.maximumTemperatureAlarm) {
					systemHealthIndicator.setState(0, messages.getString("temperature_alarm"));
				}
				else if (anPacket20.status.accelerometerOverRange || anPacket20.status.gyroscopeOverRange || anPacket20.status.magnetometerOverRange || anPacket20.status.pressureOverRange) {
					systemHealthIndicator.setState(1, messages.getString("sensor_overrange"));
				}
				else if(anPacket20.status.dataOverflowAlarm) {
					systemHealthIndicator.setState(1, messages.getString("data_overrun"));
				}
				else if(anPacket20.status.gnssAntennaAlarm) {
					systemHealthIndicator.setState(1, messages.getString("antenna_connection"));
				}
				else {
					systemHealthIndicator.setState(0, messages.getString("failure"));
				}
			} else {
				// Without an alert, a non-INS device needs only its orientation filter
				// initialised, while an INS device needs both its INS and orientation filters.
				// Heading initialisation is checked next, and only then is the device shown as
				// healthy.
				if (!deviceInformation.isINS() && !anPacket20.status.orientationFilterInitialised) {
					systemHealthIndicator.setState(1, messages.getString("filter_not_ready"));
				} else if (deviceInformation.isINS() && (!anPacket20.status.insFilterInitialised || !anPacket20.status.orientationFilterInitialised)) {
						systemHealthIndicator.setState(1, messages.getString("filter_not_ready"));
				} else if (!anPacket20.status.headingInitialised) {
					systemHealthIndicator.setState(1, messages.getString("heading_not_ready"));
				} else {
					systemHealthIndicator.setState(2, messages.getString("healthy"));
				}
			}
		} else {
			systemHealthIndicator.setState(0, messages.getString("unknown"));
		}
	}

	protected void updateGnssFixIndicator() {
		// Fix type 1 (2D) gets level 1, and types 2 to 7 get level 2, each with its own text.
		if (anPacket20.status.gnssFix) {
			if (anPacket20.status.gnssFixType == 1) {
				gnssStatusIndicator.setState(1, messages.getString("2d_fix"));
			} else if (anPacket20.status.gnssFixType == 2) {
				gnssStatusIndicator.setState(2, messages.getString("3d_fix"));
			} else if (anPacket20.status.gnssFixType == 3) {
				gnssStatusIndicator.setState(2, messages.getString("sbas_fix"));
			} else if (anPacket20.status.gnssFixType == 4) {
				gnssStatusIndicator.setState(2, messages.getString("differential_fix"));
			} else if (anPacket20.status.gnssFixType == 5) {
				gnssStatusIndicator.setState(2, messages.getString("omnistar_fix"));
			} else if (anPacket20.status.gnssFixType == 6) {
				gnssStatusIndicator.setState(2, messages.getString("rtk_float_fix"));
			} else if (anPacket20.status.gnssFixType == 7) {
				gnssStatusIndicator.setState(2, messages.getString("rtk_fixed_fix"));
			}
		} else {
			gnssStatusIndicator.setState(0, messages.getString("no_fix"));
		}
	}
	
	protected void updateHeadingIndicator() {
		// Check velocity heading ok
		float speed = (float) Math.sqrt(anPacket20.velocity[0] * anPacket20.velocity[0] + anPacket20.velocity[1] * anPacket20.velocity[1] + anPacket20.velocity[2] * anPacket20.velocity[2]);
		boolean hasBoreasHeading = anPacket20.status.headingInitialised && deviceInformation.hasBoreasHeading();

		if (anPacket20.status.headingInitialised && deviceConnection && bootMode == 1) {
			// A valid floating heading from packet 29 is checked first, so it shows as floating
			// even when another heading source is active.
			if (anPacket29.headingValid && anPacket29.floatingHeading) {
				headingHealthIndicator.setState(1, "Heading\nFloating");
				lastHeadingLockTime = System.currentTimeMillis();
			} else if (hasBoreasHeading || anPacket20.status.magnetometersActive || (anPacket20.status.velocityHeadingActive && anPacket20.status.gnssFixType > 1 && speed > 1.25) || anPacket20.status.externalHeadingActive) {
				headingHealthIndicator.setState(2, "Heading\nLocked");
				lastHeadingLockTime = System.currentTimeMillis();
			} else {
				// Shows whole seconds since the last lock under 60 s, and whole minutes under 3600
				// s. For example, 150 s gives 150 / 60 = "2m", while an hour or more, or no lock
				// since the last clear, shows no time.
				long lastLock = (System.currentTimeMillis() - lastHeadingLockTime) / 1000;
				if (lastLock < 60 && lastHeadingLockTime > 0) {
					headingHealthIndicator.setState(1, "Heading\nUnlocked\n" + lastLock + "s");
				} else if (lastLock < 3600 && lastHeadingLockTime > 0) {
					headingHealthIndicator.setState(1, "Heading\nUnlocked\n" + (lastLock / 60) + "m");
				} else {
					headingHealthIndicator.setState(1, "Heading\nUnlocked");
				}
			}
		} else {
			headingHealthIndicator.setState(0, "Heading\nInvalid");
		}
	}

	/**
	 * Callers run this on the display thread, because each indicator update touches widgets.
	 */
	private void updateAllIndicators() {
		updateConnectionIndicator();
		updateSystemHealthIndicator();
		updateHeadingIndicator();
		updateGnssFixIndicator();
	}
	
	/**
	 * Synchronised so that the timer, the UI thread and any other sender cannot interleave the
	 * bytes of two packets. Data goes to the serial port when one is open, and also to the network
	 * connection when one exists.
	 */
	protected synchronized void transmitData(byte[] data) {
		if (serialConnected) {
			int offset = 0;
			// Write the data to the serial port making sure that all of it was written
			// and if not then re-write the remainder
			int attempts_remaining = 5;
			while (true) {
				int bytes_written = 0;
				try {
					if ((data == null) || (data.length == 0) || (offset >= data.length)) {
						System.out.println("Error: Bad input to serial write");
						break;
					}
					if (serialPort == null || !serialPort.isOpen()) {
						System.out.println("Error: Bad serialPort object");
						break;
					}
					while (serialPort.bytesAwaitingWrite() > serialPort.getDeviceWriteBufferSize()/2) Thread.sleep(10);
					bytes_written = serialPort.writeBytes(data, data.length - offset, offset);
				} catch (InterruptedException e) {
				}
				if (bytes_written < 0) {
					System.out.println("Error writing to serial port.");
					break;
				}
				if (bytes_written == data.length - offset) {
					// All data written OK so exit loop
					break;
				}
				// Not all data written so re-write remainder
				if (--attempts_remaining > 0) {
					offset += bytes_written;
					if ((offset >=0) && (offset < data.length)) {
						// Try again while still data left and valid offset
						continue;
					} else {
						System.out.println("Bad serial buffer offset " + String.valueOf(offset));
						break;
					}
				} else {
					// No more attempts left so assume error
					System.out.println("Timed out writing to serial port.");
					break;
				}
			} // while (true)
		}
	
		if (networkConnection != null) {
			networkConnection.transmitData(data);
		}
	}

	/**
	 * Each packet is encoded back to its wire form, so the log can be decoded like a live stream.
	 * The stream is buffered, and stopLogging flushes it by closing it. A write error is printed
	 * and logging carries on.
	 */
	protected void addPacketToLog(ANPacket packet) {
		if (logFileStream != null) {
			try {
				logFileStream.write(ANPacketDecoder.packetEncode(packet));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	protected void addStringToLog(String message) {
		// Wraps the text in a packet with ID 6, the ID that update routes to the terminal, so the
		// text sits in the log as an ordinary packet.
		ANPacket packet = new ANPacket(message.length(), 6);
		packet.data = message.getBytes();
		addPacketToLog(packet);
	}

	protected static void printDebug(String message) {
		if (debugging) {
			System.out.println(message);
		}
	}
	
	protected void connect() {
		if (shell == null) return;
		// The whole connection runs on the display thread, so connect can be called from the
		// auto-connect helper or from any other thread.
		display.asyncExec(() -> {
			if (shell == null) return;
			try {
				String baudRate = comboBaudRate.getText();
				String port = comboPort.getText();
				// In Network mode the port combo holds the host address and the baud combo holds
				// the TCP or UDP port number; preferences are written and flushed only when one of
				// these, or the connection type, has changed.
				if (comboConnectionType.getSelectionIndex() == 1) {
					try {
						if (!String.valueOf(networkPort).equals(baudRate) || !networkAddress.equals(port) || !comboConnectionType.getText().equals(preferences.get(PREFERENCE_CONNECTION_TYPE, ""))) {
							preferences.put(PREFERENCE_CONNECTION_TYPE, comboConnectionType.getText());
							preferences.put(PREFERENCE_NETWORK_ADDRESS, port);
							preferences.put(PREFERENCE_NETWORK_PORT, baudRate);
							preferences.flush();
						}

						networkAddress = port;
						networkPort = Integer.parseInt(baudRate);
						Boolean udpConnection = false;
						InetAddress address = null;
						switch (networkConnectionType) {
						// Type 2 falls through to case 0, so UDP and TCP both resolve the host;
						// type 3 only sets UDP.
						case 2:
							udpConnection = true;
						case 0:
							address = InetAddress.getByName(networkAddress);
							break;
						case 3:
							udpConnection = true;
						}

						networkConnection = new NetworkConnection(this, address, networkPort, udpConnection, networkConnect);
						setConnected(true);
						// The button stays disabled until the timer sees networkConnectTimeout
						// more than 1000 ms old.
						btnConnect.setEnabled(false);
						networkConnectTimeout = System.currentTimeMillis();
					} catch (UnknownHostException e) {
						networkConnect.updateStatusMessage("Error, Cannot resolve host");
					} catch (IOException e) {
						networkConnect.updateStatusMessage("Error, Cannot open port");
					}
				} else {
					// In Serial mode the saved port and baud rate are updated in both the
					// preferences and the cached fields, so the next comparison uses the new
					// values.
					if (!preferenceBaudPort.equals(baudRate) || !preferenceSerialPort.equals(port) || !comboConnectionType.getText().equals(preferences.get(PREFERENCE_CONNECTION_TYPE, ""))) {
						preferences.put(PREFERENCE_CONNECTION_TYPE, comboConnectionType.getText());
						preferences.put(PREFERENCE_SERIAL_PORT, port);
						preferences.put(PREFERENCE_BAUD_RATE, baudRate);
						preferenceSerialPort = port;
						preferenceBaudPort = baudRate;
						preferences.flush();
					}

					serialPort = SerialPort.getCommPort(port);
					
					// The port is set to 8 data bits, one stop bit and no parity at the chosen
					// rate before it is opened.
					serialPort.setComPortParameters(Integer.parseInt(baudRate), 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
					
					if(serialPort.openPort(0)) {
						// From here on, jSerialComm calls SerialReader on its own thread whenever
						// data is available.
						serialPort.addDataListener(new SerialReader());
						serialConnected = true;
						setConnected(true);
						networkConnect.disable(true);
					} else {
						System.out.println("The serial port can't be opened with the selected parameters. Error code: " + serialPort.getLastErrorCode());
						// Nothing is connected at this point, so disconnect returns at once.
						disconnect();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				disconnect();
			}
		});
	}

	/**
	 * Changes the baud rate of the open serial port in place, and keeps the combo in step on the
	 * display thread.
	 */
	protected void changeBaudRate(int baudRate) {
		if (shell == null) return;
		display.asyncExec(() -> {
			if (shell == null) return;
			if (serialPort != null) {
				comboBaudRate.select(comboBaudRate.indexOf(String.valueOf(baudRate)));
				serialPort.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
			}
		});
	}

	protected void disconnect() {
		// Returns at once when nothing is connected, so calling it twice is harmless, as when the
		// dispose listener follows a user disconnect.
		if (!serialConnected && networkConnection == null) {
			return;
		}
		boolean isNetworkConnection = false;
		boolean disconnectButtonPressed = false;
		if (serialConnected) {
			serialConnected = false;
			try {
				// The port is captured in a local and closed on its own thread, so a blocking
				// close does not stall the UI, and a later connect that replaces serialPort does
				// not affect it.
				final SerialPort portToClose = serialPort;
				Thread serialDisconnectThread = new Thread(() -> {
					portToClose.removeDataListener();
					portToClose.closePort();
				});
				serialDisconnectThread.start();
			} catch (Exception e) {}
		}

		if (networkConnection != null) {
			isNetworkConnection = true;
			networkConnection.stop();
			networkConnection = null;
			if (!shell.isDisposed()) {
				btnConnect.setEnabled(true);
				// A focused connect button is taken to mean the user pressed it to disconnect.
				disconnectButtonPressed = btnConnect.isFocusControl();
			}
		}

		// A network drop during a firmware update on a GNSS compass that the user did not cause
		// reconnects at once and leaves the update window connected; any other disconnect marks
		// the device gone and resets the indicators.
		if (firmwareUpdate.updateInProgress() && deviceInformation.isGNSSCompass() && isNetworkConnection && !disconnectButtonPressed) {
			setConnected(false, false); // keep the firmware update connected and reconnect
			connect();
		} else {
			deviceConnection = false;
			deviceConnectionTimeout = System.currentTimeMillis();
			setConnected(false);
			updateAllIndicators();
		}

	}

	protected void setConnected(boolean connected) {
		setConnected(connected, true);
	}
	
	/**
	 * The second argument lets disconnect keep the firmware update window connected across a
	 * reconnect; the one-argument form always passes true.
	 */
	protected void setConnected(boolean connected, boolean setFirmwareUpdateConnectedToFalse) {
		if (connected) {
			if (map != null) {
				// The map is cleared while the button is still in its old state.
				map.clear(); // Clear before setting button to enabled
			}
			btnConnect.setEnabled(true);
			btnConnect.setText(messages.getString("disconnect"));
			comboPort.setEnabled(false);
			comboBaudRate.setEnabled(false);
			comboConnectionType.setEnabled(false);
			firmwareUpdate.setConnected(true);
			// clear cached packets
			anPacket20 = new ANPacket20();
			anPacket29 = new ANPacket29();
			anPacket30 = new ANPacket30();
			// request boot mode
			ANPacket packet = new ANPacket(1, 1);
			packet.data[0] = 2;
			transmitData(ANPacketDecoder.packetEncode(packet));
			// disable other items
			settings.setConnected(true);
			networkConnect.disable(true);
			networkConnect.copyPortAndAddressFromMain();
			// Child windows keep their state while a firmware update is in progress, so the update
			// survives a reconnect.
			if (!firmwareUpdate.updateInProgress()) {
				clearWindows();

			}
			// request configuration
			gnssConfiguration.requestUpdate();
			// request device info
			deviceInformation.onConnect();
			// Request ethernet configuration
			ethernetSettings.onConnect();

		} else {
			// Logging stops first, so the log file is closed even when the shell is already gone,
			// as on the dispose path.
			stopLogging();
			// Widgets are touched only while the shell is alive, because this also runs from the
			// shell's dispose listener.
			if (!shell.isDisposed()) {
				btnConnect.setText(messages.getString("connect"));
				comboPort.setEnabled(true);
				comboBaudRate.setEnabled(true);
				comboConnectionType.setEnabled(true);
				clear();
			}
			if (setFirmwareUpdateConnectedToFalse) {
				firmwareUpdate.setConnected(false);
			}
			settings.setConnected(false);
			networkConnect.disable(false);
		}
	}

	protected void startLogging() {
		DateFormat df = new SimpleDateFormat(FILENAME_DATE_FORMAT);
		
		String extension = ".anpp";
		
		// The file name is the device ID string with spaces and '&' removed, then "Log_" and the
		// current time in FILENAME_DATE_FORMAT.
		String name = deviceInformation.getDeviceInformationPacket().deviceIdString();
		logFilename = name.replace(" ", "").replace("&", "") + "Log_" + df.format(new Date());
		
		if( logFilePath.isEmpty() ) {
			logFilePath = ".";
		}

		try {
			String tempFilename;
			int index = 0;
			String indexSuffix = "";
			/* if file already exists then append digits until there isn't an existing file */
			do {
				if( index > 0 ) {
					indexSuffix = String.format("_%d", index);
				}

				tempFilename = Paths.get(logFilePath, logFilename+indexSuffix+".anpp").toAbsolutePath().normalize().toString();
				index++;
			} while(new File(tempFilename).isFile());

			logFilename = tempFilename;

			logFileStream = new BufferedOutputStream(new FileOutputStream(logFilename));
			
			// The title is written as the first record, before any device packets.
			addStringToLog("Recorded by " + programTitle()); //Added at beginning of file
			// Asking for the configuration now puts the device settings near the start of the new
			// log.
			configurationExport.requestConfiguration();
			configurationRequested = true;

		} catch (Exception e) {
			e.printStackTrace();
			// If the file cannot be opened, logFileStream stays null, but the configuration is
			// still requested once for this connection.
			if (!configurationRequested) {
				configurationExport.requestConfiguration();
				configurationRequested = true;
			}
		}
	}

	protected void stopLogging() {
		if (logFileStream != null) {
			try {
				// Closing flushes the buffered bytes to disk.
				logFileStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			logFileStream = null;
		}
		
		// The converter is given the file just recorded.
		logConverter.setLogFilename(logFilename);
	}

	/** An interrupted send of data to the device, unchecked so that senders need not declare it. */
	public static class InterruptedExceptionUnchecked extends RuntimeException {
	}

	/**
	 * Runs on its own thread until the shell is disposed. Once a second, while idle in Serial
	 * mode, it rescans the system ports.
	 */
	public class PortScanner implements Runnable {
		@Override
		public void run() {
			while (!shell.isDisposed()) {

				if (!serialConnected && networkConnection == null) {
					// syncExec makes the scan finish on the display thread before this thread
					// sleeps. The conditions are checked again inside, because the state may
					// change before the task runs.
					display.syncExec(() -> {
						if (!shell.isDisposed() && !serialConnected && networkConnection == null && comboConnectionType.getSelectionIndex() == 0) {
							SerialPort[] serialPorts = SerialPort.getCommPorts();
							// The combo is rebuilt only when the number or the names of the ports
							// differ, so the user's selection is not reset every second.
							Boolean portsChanged = serialPorts.length != comboPort.getItemCount();
							if (!portsChanged) {
								for (int i = 0; i < serialPorts.length; i++) {
									if (serialPorts[i].getSystemPortName().compareTo(comboPort.getItem(i)) != 0) {
										portsChanged = true;
										break;
									}
								}
							}
							if (portsChanged) {
								comboPort.removeAll();

								// Add all available ports
								for (int i = 0; i < serialPorts.length; i++) {
									comboPort.add(serialPorts[i].getSystemPortName());
								}

								// With no ports, a placeholder item is shown and both the combo
								// and the connect button are disabled.
								if (serialPorts.length == 0) {
									comboPort.add(messages.getString("no_serial_ports"));
									comboPort.select(0);
									comboPort.setEnabled(false);
									btnConnect.setEnabled(false);

									serialPortsAvailable = false;
								} else {
									// Prefers the port saved in the preferences, and otherwise the
									// first one listed.
									int portIndex = comboPort.indexOf(preferenceSerialPort);
									if (portIndex != -1) {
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
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// ignore this
				}
			}
		}
	}

	/**
	 * Its methods run on jSerialComm's event thread, so update is called off the display thread
	 * and must post any widget work.
	 */
	public class SerialReader implements SerialPortDataListener
	{
		ANPacketDecoder packetDecoder = new ANPacketDecoder();
		
		public int getListeningEvents() { return SerialPort.LISTENING_EVENT_DATA_AVAILABLE; }
		
		@Override
		public void serialEvent(SerialPortEvent event)
		{
			if (event.getEventType() == SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
				try {
					// Reads into the free tail of the decoder buffer and advances bufferLength by
					// the number of bytes read.
					packetDecoder.bufferLength += serialPort.readBytes(packetDecoder.buffer, (packetDecoder.buffer.length - packetDecoder.bufferLength), packetDecoder.bufferLength);
					
					// packetDecode until no more packets;
					ANPacket packet = null;
					// Decodes every complete packet now in the buffer; any partial packet stays
					// there until more bytes arrive.
					while ((packet = packetDecoder.packetDecode()) != null) {
						update(packet);
					}
					communicationsStatistics.update(packetDecoder);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	

	@Override
	protected void createContents() {
		// Preferences are read before the child windows and widgets are built, because the
		// connection-type listener uses them.
		messages = ResourceBundle.getBundle("MessagesBundle");
		preferences = Preferences.userNodeForPackage(this.getClass());
		preferenceBaudPort = preferences.get(PREFERENCE_BAUD_RATE, "");
		preferenceSerialPort = preferences.get(PREFERENCE_SERIAL_PORT, "");
		networkAddress = preferences.get(PREFERENCE_NETWORK_ADDRESS, "");
		// A path given with -l wins over the stored one.
		if( logFilePath.isEmpty() ) {
			logFilePath = preferences.get(PREFERENCE_LOG_PATH, "");
		}
		String portString = preferences.get(PREFERENCE_NETWORK_PORT, "");
		try {
			// A missing or unparsable stored port keeps DEFAULT_NETWORK_PORT.
			networkPort = Integer.parseInt(portString);
		} catch (NumberFormatException e) {
			// ignore port setting for this case
		}
		
		// The child windows must exist before the widgets, because listeners and the
		// connection-type selection below call into them.
		initialiseWindows();

		// A maximised window gets only a close button; centring on the primary monitor removes the
		// maximise button.
		int shellStyle = SWT.CLOSE;
		if (!maximized) {
			shellStyle |= SWT.MIN | SWT.RESIZE;
			if (!primaryMonitor) {
				shellStyle |= SWT.MAX;
			}
		}
		shell = new Shell(display, shellStyle);
		shell.setImage(new Image(display, Main.class.getResourceAsStream("/images/an_icon.png")));
		shell.setMinimumSize(MINIMUM_WINDOW_WIDTH, MINIMUM_WINDOW_HEIGHT);
		shell.setText(programTitle());
		shell.setLayout(new GridLayout(GRID_LAYOUT_COLUMNS, false));
		// Closing the window marks the device gone and closes any open port or network link.
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				deviceConnection = false;
				disconnect();
			}
		});

		Group grpSerialPort = new Group(shell, SWT.NONE);
		GridLayout gl_grpSerialPort = new GridLayout(2, false);
		gl_grpSerialPort.marginHeight = 10;
		gl_grpSerialPort.marginWidth = 10;
		gl_grpSerialPort.horizontalSpacing = 10;
		grpSerialPort.setLayout(gl_grpSerialPort);
		// The communications group grabs spare vertical space only when the map is hidden.
		grpSerialPort.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, noMap, 1, 1));
		grpSerialPort.setText("Communications");

		connectionIndicator = new StatusIndicator(grpSerialPort, SWT.NONE);
		// The connection indicator spans four rows to the left of the two combos and the button.
		connectionIndicator.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 4));

		comboConnectionType = new Combo(grpSerialPort, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData gd_comboConnType = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_comboConnType.widthHint = 150;
		comboConnectionType.setLayoutData(gd_comboConnType);
		comboConnectionType.setItems(new String[] { "Serial", "Network" });

		comboPort = new Combo(grpSerialPort, SWT.DROP_DOWN);
		GridData gd_combo = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_combo.widthHint = 150;
		comboPort.setLayoutData(gd_combo);
		serialPortsAvailable = false;

		comboBaudRate = new Combo(grpSerialPort, SWT.DROP_DOWN);
		GridData gd_combo_1 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_combo_1.widthHint = 150;
		comboBaudRate.setLayoutData(gd_combo_1);

		// Serial mode shows a placeholder and disables connect until PortScanner fills in real
		// ports. The baud combo gets the saved rate, or else the default from deviceInformation.
		// Network mode puts the saved address into the port combo and the port number into the
		// baud combo.
		comboConnectionType.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				if (comboConnectionType.getSelectionIndex() == 0) {
					comboPort.removeAll();
					comboPort.add(messages.getString("no_serial_ports"));
					comboPort.select(0);
					comboPort.setEnabled(false);
					btnConnect.setEnabled(false);

					comboBaudRate.setItems(DEFAULT_BAUD_RATES);
					int baudIndex = comboBaudRate.indexOf(preferenceBaudPort);
					if (baudIndex != -1) {
						comboBaudRate.select(baudIndex);
					} else {
						int baudRate = deviceInformation.getDefaultBaudRate();
						comboBaudRate.select(comboBaudRate.indexOf(String.valueOf(baudRate)));
					}

				} else if (comboConnectionType.getSelectionIndex() == 1) {
					comboPort.removeAll();
					if (networkAddress != null && !networkAddress.equals("Network")) {
						comboPort.add(networkAddress);
						comboPort.select(0);
					}
					comboPort.setEnabled(true);
					comboBaudRate.removeAll();
					comboBaudRate.add(Integer.toString(networkPort));
					comboBaudRate.select(0);
					btnConnect.setEnabled(true);
				}
			}
		});

		btnConnect = new Button(grpSerialPort, SWT.NONE);
		GridData gd_btnConnect = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_btnConnect.widthHint = 150;
		btnConnect.setLayoutData(gd_btnConnect);
		// One button both connects and disconnects, depending on whether a link is open.
		btnConnect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!serialConnected && networkConnection == null) {
					connect();
				} else {
					disconnect();
				}
			}
		});
		btnConnect.setText(messages.getString("connect"));
		preferences.get(PREFERENCE_CONNECTION_TYPE, "");
		// Restores the last connection type; anything other than "Network" selects Serial.
		if (preferences.get(PREFERENCE_CONNECTION_TYPE, "").compareTo("Network") == 0) {
			comboConnectionType.select(1);
		} else {
			comboConnectionType.select(0);
		}
		updateConnectionIndicator();

		menuBar = new MenuBar(this);

		attitudeIndicatorCanvas = new AttitudeIndicator(this, shell, SWT.NONE);
		GridData gd_attitudeIndicatorCanvas = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 2);
		gd_attitudeIndicatorCanvas.heightHint = 200;
		gd_attitudeIndicatorCanvas.minimumWidth = 300;
		gd_attitudeIndicatorCanvas.minimumHeight = 200;
		gd_attitudeIndicatorCanvas.widthHint = 300;
		attitudeIndicatorCanvas.setLayoutData(gd_attitudeIndicatorCanvas);
		attitudeIndicatorCanvas.setLayout(null);

		grpStatus = new Group(shell, SWT.NONE);
		GridLayout gl_grpStatus = new GridLayout(2, false);
		gl_grpStatus.marginHeight = 10;
		gl_grpStatus.marginWidth = 10;
		gl_grpStatus.horizontalSpacing = 10;
		grpStatus.setLayout(gl_grpStatus);
		grpStatus.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 2));
		grpStatus.setText(messages.getString("status"));

		systemHealthIndicator = new StatusIndicator(grpStatus, SWT.NONE);
		GridData gd_systemHealthIndicator = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		gd_systemHealthIndicator.minimumWidth = 75;
		gd_systemHealthIndicator.minimumHeight = 75;
		systemHealthIndicator.setLayoutData(gd_systemHealthIndicator);
		// Clicking the health indicator opens the detailed status window.
		systemHealthIndicator.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				status.open();
			}
		});
		updateSystemHealthIndicator();

		// Rows are added in a fixed order (GPS, GLONASS, BeiDou, Galileo, SBAS). clear and packet
		// 30 write them by index, so that order must match.
		table = new Table(grpStatus, SWT.BORDER | SWT.HIDE_SELECTION);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		TableColumn gnssColumn = new TableColumn(table, SWT.CENTER);
		gnssColumn.setResizable(false);
		gnssColumn.setText(messages.getString("satellite_system"));
		TableColumn satsColumn = new TableColumn(table, SWT.CENTER);
		satsColumn.setResizable(false);
		satsColumn.setText(messages.getString("number_satellites"));
		TableItem item = new TableItem(table, SWT.None);
		item.setText(0, messages.getString("gps"));
		item.setText(1, "0");
		item = new TableItem(table, SWT.None);
		item.setText(0, messages.getString("glonass"));
		item.setText(1, "0");
		item = new TableItem(table, SWT.None);
		item.setText(0, messages.getString("beidou"));
		item.setText(1, "0");
		item = new TableItem(table, SWT.None);
		item.setText(0, messages.getString("galileo"));
		item.setText(1, "0");
		item = new TableItem(table, SWT.None);
		item.setText(0, messages.getString("sbas"));
		item.setText(1, "0");
		gnssColumn.pack();
		satsColumn.pack();
		table.setTopIndex(0);
		table.pack();
		table.addControlListener(new SatelliteTableResizer(this));

		gnssStatusIndicator = new StatusIndicator(grpStatus, SWT.NONE);
		GridData gd_gnssStatusIndicator = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		gd_gnssStatusIndicator.minimumWidth = 75;
		gd_gnssStatusIndicator.minimumHeight = 75;
		gnssStatusIndicator.setLayoutData(gd_gnssStatusIndicator);
		updateGnssFixIndicator();

		headingHealthIndicator = new StatusIndicator(grpStatus, SWT.NONE);
		GridData gd_headingIndicator = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		gd_headingIndicator.minimumWidth = 75;
		gd_headingIndicator.minimumHeight = 75;
		headingHealthIndicator.setLayoutData(gd_headingIndicator);
		updateHeadingIndicator();

		// When the map is hidden, map stays null, and each use of it checks for null.
		if (!noMap) {
			Group grpMap = new Group(shell, SWT.NONE);
			GridLayout gl_grpMap = new GridLayout(2, false);
			gl_grpMap.marginHeight = 10;
			gl_grpMap.marginWidth = 10;
			grpMap.setLayout(gl_grpMap);
			grpMap.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
			grpMap.setText(messages.getString("map"));

			Button btnResetView = new Button(grpMap, SWT.NONE);
			btnResetView.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
			btnResetView.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Resetting the view is posted to the Swing event thread with invokeLater,
					// rather than run on the SWT thread.
					SwingUtilities.invokeLater(() -> {
						map.resetView();
					});
				}
			});
			btnResetView.setText(messages.getString("reset_view"));

			Button btnClearHistory = new Button(grpMap, SWT.NONE);
			btnClearHistory.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
			btnClearHistory.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					map.clearHistory();
					if (SPECIAL_BUILD_GPR) {
						clearThreatTable();
					}
				}
				
				/**
				 * Clear the table of threats and sets the threatCount back to 0 (used for GPR)
				 */
				private void clearThreatTable() {
					tableThreats.removeAll();
					threatCount = 0;
				}
			});
			btnClearHistory.setText(messages.getString("clear_history"));
			
			map = new Map(this);
			
		}

		// Get the leap seconds in the background
		Thread leapSecondsUpdateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				leapSecondsUtil = new LeapSecondsUtil();
			}
		});
		leapSecondsUpdateThread.start();

		// This timer runs on the display thread and reschedules itself every 1000 ms until the
		// shell is disposed; the first run is called directly below.
		Runnable timer = new Runnable() {
			@Override
			public void run() {
				if (!shell.isDisposed()) {
					// No packet for DEVICE_TIMEOUT means the device is gone. clear sets
					// deviceConnection to false, so this fires once for each loss.
					if (deviceConnection && deviceConnectionTimeout < System.currentTimeMillis()) {
						clear();
					}
					if (serialConnected || networkConnection != null) {
						if (networkConnectTimeout + 1000 < System.currentTimeMillis() && !btnConnect.isEnabled()) {
							btnConnect.setEnabled(true);
						}
						// Remove old map entries for realtime mode
						if (map != null) {
							map.truncateHistory();
						}

						// Sends a request packet (ID 1) with the IDs 2, 23 and 30, which update
						// handles as boot mode, status and satellite counts.
						ANPacket packet = new ANPacket(3, 1);
						packet.data[0] = 2;
						packet.data[1] = 23;
						packet.data[2] = 30;
						// poll for packet every second
						transmitData(ANPacketDecoder.packetEncode(packet));
					}
					// Repeat every 1000ms
					display.timerExec(1000, this);
				}
			}
		};
		timer.run();

		// Started only after the combos and button exist, because it reads and rebuilds them.
		Thread portScannerThread = new Thread(new PortScanner());
		portScannerThread.start();

		try {
			// The converter starts at the absolute log directory; an empty path resolves to the
			// current working directory.
			String filename = Paths.get(logFilePath).toAbsolutePath().normalize().toString();
			logConverter.setLogFilename(filename);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Creates every child window with a reference back to this object and registers it in windows.
	 * The order of these lines is the order in which clear and redraw reach the windows.
	 */
	private void initialiseWindows() {
		aboutDialog = new AboutDialog(this);
		this.windows.add(aboutDialog);
		alignmentConfiguration = new AlignmentConfiguration(this);
		this.windows.add(alignmentConfiguration);
		canSettings = new CANSettings(this);
		this.windows.add(canSettings);
		coarseAlignmentStatus = new CoarseAlignmentStatus(this);
		this.windows.add(coarseAlignmentStatus);
		communicationsStatistics = new CommunicationsStatistics(this);
		this.windows.add(communicationsStatistics);
		configurationExport = new ConfigurationExport(this);
		this.windows.add(configurationExport);
		deviceInformation = new DeviceInformation(this);
		this.windows.add(deviceInformation);
		deviceNameConfiguration = new DeviceNameConfiguration(this);
		this.windows.add(deviceNameConfiguration);
		discoveryDisplay = new DiscoveryDisplay(this);
		this.windows.add(discoveryDisplay);
		dualAntennaConfiguration = new DualAntennaConfiguration(this);
		this.windows.add(dualAntennaConfiguration);
		ethernetSettings = new EthernetSettings(this);
		this.windows.add(ethernetSettings);
		filterOptions = new FilterOptions(this);
		this.windows.add(filterOptions);
		firmwareUpdate = new FirmwareUpdate(this);
		this.windows.add(firmwareUpdate);
		fpgaStatus = new FPGAStatus(this);
		this.windows.add(fpgaStatus);
		gimbalConfiguration = new GimbalConfiguration(this);
		this.windows.add(gimbalConfiguration);
		gnssConfiguration = new GNSSConfiguration(this);
		this.windows.add(gnssConfiguration);
		gnssFirmwareUpdate = new GNSSFirmwareUpdate(this);
		this.windows.add(gnssFirmwareUpdate);
		gnssReceiverInformation = new GNSSReceiverInformation(this);
		this.windows.add(gnssReceiverInformation);
		gpioConfiguration = new GPIOConfiguration(this);
		this.windows.add(gpioConfiguration);
		gpioOutputConfiguration = new GPIOOutputConfiguration(this);
		this.windows.add(gpioOutputConfiguration);
		logConverter = new LogConverter(this);
		this.windows.add(logConverter);
		logPlayback = new LogPlaybackDialog(this);
		this.windows.add(logPlayback);
		magneticCalibration = new MagneticCalibration(this);
		this.windows.add(magneticCalibration);
		manualInitialisation = new ManualInitialisation(this);
		this.windows.add(manualInitialisation);
		networkConnect = new NetworkConnect(this);
		this.windows.add(networkConnect);
		northSeekingStatus = new NorthSeekingStatus(this);
		this.windows.add(northSeekingStatus);
		ntripClient = new NTRIPClient(this);
		this.windows.add(ntripClient);
		odometerConfiguration = new OdometerConfiguration(this);
		this.windows.add(odometerConfiguration);
		orientation = new Orientation(this);
		this.windows.add(orientation);
		packetRates = new PacketRates(this);
		this.windows.add(packetRates);
		portConfiguration = new PortConfiguration(this);
		this.windows.add(portConfiguration);
		position = new PositionHeight(this);
		this.windows.add(position);
		rawSensors = new RawSensors(this);
		this.windows.add(rawSensors);
		referencePointOffsets = new ReferencePositionOffset(this);
		this.windows.add(referencePointOffsets);
		resetDialog = new ResetDialog(this);
		this.windows.add(resetDialog);
		satellites = new Satellites(this);
		this.windows.add(satellites);
		sensorConfiguration = new SensorConfiguration(this);
		this.windows.add(sensorConfiguration);
		serialPassthrough = new SerialPassthrough(this);
		this.windows.add(serialPassthrough);
		settings = new Settings(this);
		this.windows.add(settings);
		status = new Status(this);
		this.windows.add(status);
		terminal = new Terminal(this);
		this.windows.add(terminal);
		timeWindow = new Time(this);
		this.windows.add(timeWindow);
		velocityAcceleration = new VelocityAcceleration(this);
		this.windows.add(velocityAcceleration);
		vesselMotion = new VesselMotion(this);
		this.windows.add(vesselMotion);
		rawGNSS = new RawGNSS(this);
		this.windows.add(rawGNSS);
	}

	@Override
	public void clear() {
		// Posted to the display thread, because the timer and setConnected call it. It marks the
		// device gone, clears the cached fix flag, zeros the five satellite rows, forgets the last
		// heading lock and re-arms both event placemarks.
		display.asyncExec(() -> {
			deviceConnection = false;
			configurationRequested = false;
			updateConnectionIndicator();
			anPacket20.status.gnssFix = false;
			updateGnssFixIndicator();
			table.getItem(0).setText(1, "0");
			table.getItem(1).setText(1, "0");
			/* beidou, galileo, sbas */
			table.getItem(2).setText(1, "0");
			table.getItem(3).setText(1, "0");
			table.getItem(4).setText(1, "0");
			updateSystemHealthIndicator();
			lastHeadingLockTime = 0;
			updateHeadingIndicator();
			event1Timeout = 0;
			event2Timeout = 0;
		});
	}
	
	private void clearWindows() {
		// Clears every child window; setConnected calls this on each new connection unless a
		// firmware update is in progress.
		for (Window window : this.windows) {
			window.clear();
		}
	}

	/**
	 * Resets any configuration windows, by calling their
	 * clear() methods.
	 */
	public void clearConfigurationWindows() {
		// Only ConfigurationWindow instances are cleared, so display windows keep their data.
		for (Window window : this.windows) {
			if (window instanceof ConfigurationWindow) {
				window.clear();
			}
		}
	}

	/**
	 * Gets the elevation of the ground from the map's elevation model.
	 *
	 * @param latitudeDegrees The latitude to get the elevation for
	 * @param longitudeDegrees The longitude to get the elevation for
	 * 
	 * @return The ground elevation, or 0 if there is no map
	 */
	public double getMapElevation(double latitudeDegrees, double longitudeDegrees) {
		if (map == null) {
			return 0.0;
		}
		return map.getGroundElevation(latitudeDegrees, longitudeDegrees);
	}

	@Override
	public void redraw(int packetId) {
		// The menu bar and each child window get the packet ID, so each can decide whether it
		// needs to redraw.
		menuBar.redraw();
		
		for (Window window : this.windows) {
			window.redraw(packetId);
		}

		// Visibility of the satellite table and the GNSS fix indicator is set again after device
		// information (packet 3), because isINS depends on it.
		if (packetId == 3) {
			display.asyncExec(() -> {
				boolean isINS = deviceInformation.isINS();
				setControlVisible(table, null, isINS);
				setControlVisible(gnssStatusIndicator, null, isINS);
				grpStatus.layout();
			});
		}
	}

	/**
	 * Returns true on aarch64 OS (Pi)
	 */
	protected static boolean isAarch64() {
		String osArch = System.getProperty("os.arch").toLowerCase();
		return osArch.equals("aarch64"); // Pi
	}
	
	@Override
	public void update(ANPacket packet) {
		// This usually runs on the serial reader thread, so each widget change below is posted
		// with asyncExec, and one timestamp is shared by all the throttling checks.
		long currentTime = System.currentTimeMillis();

		// add to log
		if (logFileStream != null) {
			// Packet IDs 20 to 179, apart from 60 and 61, are tracked. An ID no greater than the
			// previous one marks the start of a new cycle, and a time packet (ID 0x15) is inserted
			// before it. A cycle that starts with ID 20 or 21 gets none, because those already
			// carry the time.
			if (packet.id >= 20 && packet.id < 180 && packet.id != 60 && packet.id != 61) {
				if (packet.id <= lastPacketId) {
					if (packet.id > 0x15 && !deviceInformation.isAries()) {
						Date date = new Date();
						// Estimates device time as system time minus the offset: 1000000123 ms
						// gives 1000000 s and (123 * 1000) = 123000 µs.
						long matchedTime_ms = date.getTime() - timeOffset_ms;
						long utc_time_s = matchedTime_ms / 1000;
						int microseconds = (int)(matchedTime_ms % 1000) * 1000;
						// add specific log view packets
						ANPacket unixTime = new ANPacket(8, 0x15);
						TypeConversion.int32ToBytes(unixTime.data, 0, (int) utc_time_s);
						TypeConversion.int32ToBytes(unixTime.data, 4, microseconds);
						addPacketToLog(unixTime);
					}
				}
				lastPacketId = packet.id;
			}
			addPacketToLog(packet);
		}
		// update connection information
		if (packet.id != 1) {
			if (!deviceConnection || deviceInformation.getDeviceInformationPacket().isPacketInvalid()) {
				deviceInformation.clear();
				deviceConnection = true;
				requestGNSSHotStart = true;
				display.asyncExec(() -> {
					// request a packet to identify the device
					ANPacket requestPacket = new ANPacket(3, 1);
					requestPacket.data[0] = 3;
					requestPacket.data[1] = 13;
					requestPacket.data[2] = 14;
					transmitData(ANPacketDecoder.packetEncode(requestPacket));
					updateConnectionIndicator();
				});
			}
			// Pushes the timeout forward, so the timer clears the device only after a full second
			// with no packets.
			deviceConnectionTimeout = currentTime + DEVICE_TIMEOUT;
		}
		// update views based on packet
		switch (packet.id) {
		case 0:
			// An acknowledgement of four bytes goes to every window that might be waiting on it,
			// then its result is printed; 0 means success.
			if (packet.length == 4) {
				packetRates.update(packet);
				firmwareUpdate.update(packet);
				magneticCalibration.update(packet);
				ANPacket0 ack = new ANPacket0(packet);
				if (ack.acknowledgeResult == 0) {
					terminal.println("Acknowledge Success on Packet ID:" + ack.packetIdBeingAcknowledged);
				} else {
					terminal.println("Acknowledge Failure on Packet ID:" + ack.packetIdBeingAcknowledged + " Result:" + ack.acknowledgeResult);
				}
			}
			break;
		case 2:
			if (packet.length == 1) {
				ANPacket2 packet2 = new ANPacket2(packet);
				// Assume boot mode is application mode if not one of the known boot modes
				int reportedBootMode = 1;
				switch(packet2.bootMode) {
				case 0:
				case 1:
				case 2:
				case 3:
					reportedBootMode = packet2.bootMode;
					break;
				default:
					reportedBootMode = 1;
					System.out.println("ERROR: unsupported boot mode " + packet2.bootMode);
				}
				// If reported boot mode has changed then update status icons.
				if ( reportedBootMode != bootMode ) {
					 bootMode = reportedBootMode;
					display.asyncExec(() -> {
						if (shell == null) return;
						anPacket20.status.gnssFix = false;
						updateAllIndicators();
					});
				}

				firmwareUpdate.update(packet);
			}
			break;
		case 3:
		case 13:
			// Device information is accepted only at these exact lengths: 24 bytes for ID 3 and 36
			// for ID 13.
			if (packet.id == 3 && packet.length == 24 || packet.id == 13 && packet.length == 36) {
				deviceInformation.update(packet);
				gpioConfiguration.update(packet);
				// Starting a log requests the configuration itself; otherwise it is requested once
				// per connection through configurationRequested.
				if (loggingEnabled && logFileStream == null) {
					// Warning: this will re-request configuration packets if log is started on existing data stream
					startLogging();
				} else if (!configurationRequested) {
					configurationExport.requestConfiguration();
					configurationRequested = true;
				}
				
				//Skytraq hot start
				if (deviceInformation.getDeviceId() == 1 && deviceInformation.getHardwareRevision() == 7100 && requestGNSSHotStart) {
					EphemerisDownloader ephemerisDownloader = new EphemerisDownloader(this);
					ephemerisDownloader.downloadEphemerisSkytraq(anPacket20.status.insFilterInitialised, anPacket20.position);
					requestGNSSHotStart = false;
				} else if (deviceInformation.getDeviceId() == 1 && deviceInformation.getHardwareRevision() > 4000 && requestGNSSHotStart) {
					EphemerisDownloader ephemerisDownloader = new EphemerisDownloader(this);
					ephemerisDownloader.downloadEphemeris(anPacket20.status.insFilterInitialised, anPacket20.position);
					requestGNSSHotStart = false;
				} else if (deviceInformation.getDeviceId() == 20 && requestGNSSHotStart) {
					EphemerisDownloader ephemerisDownloader = new EphemerisDownloader(this);
					ephemerisDownloader.downloadEphemeris(anPacket20.status.insFilterInitialised, anPacket20.position);
					requestGNSSHotStart = false;
				}
			}
			break;
		case 6:
			terminal.update(packet);
			break;
		case 8:
			if (packet.length == 9) {
				firmwareUpdate.update(packet);
			}
			break;
		case 10:
			serialPassthrough.update(packet);
			gnssFirmwareUpdate.update(packet);
			break;
		case 11:
			if (packet.length == 30) {
				deviceInformation.update(packet);
				ethernetSettings.update(packet);
				firmwareUpdate.update(packet);
				packetRates.update(packet);
			}
			break;
		case 14:
			deviceInformation.update(packet);
			break;
		case 15:
		    // Decoded only in debug mode; the first three bytes are printed as mode, count and
		    // percent.
		    if (debugging) {
		        int boot_mode = packet.data[0] & 0xFF;
		        int number_subcomponents_updating = packet.data[1] & 0xFF;
		        int percent_complete = packet.data[2] & 0xFF;
		        terminal.println("Received SUBCOMPONENT_UPDATE_STATUS mode=" + boot_mode + " num_updating=" + number_subcomponents_updating + " " + percent_complete + "%");
		    }
		    break;
		case 20:
			if (packet.length >= 100) {
				// Only process complete packets
				anPacket20 = new ANPacket20(packet);
				timeWindow.update(packet);
				status.update(packet);
				if (map != null) {
					map.update(packet);
				}

				// Calculate offset between system time and the device time stamp,
				// updating at most every 250ms
				if (anPacket20.status.utcTimeValid && currentTime > timeUpdateTimeout) {
					Date date = new Date();
					long newTimeOffset_ms = date.getTime() - (anPacket20.unixTimeStamp * 1000L + anPacket20.microseconds / 1000L);
					if (Math.abs(newTimeOffset_ms - timeOffset_ms) > 50) {
						timeOffset_ms = newTimeOffset_ms;
						timeUpdateTimeout = currentTime + TIME_UPDATE_PERIOD;
					}
				}
				// add event flag
				if (anPacket20.status.insFilterInitialised) {
					if (anPacket20.status.event1Flag && currentTime > event1Timeout) {
						// Rate limit events
						boolean limitReached = false;
						String label = "Event 1";
						if (map != null && !limitReached) {
							map.addPlacemark(label, anPacket20.position);
						}
						event1Timeout = currentTime + EVENT_MINIMUM_PERIOD;
					}
					if (anPacket20.status.event2Flag && currentTime > event2Timeout) {
						if (map != null) {
							map.addPlacemark("Event 2", anPacket20.position);
						}
						event2Timeout = currentTime + EVENT_MINIMUM_PERIOD;
					}
				}

				// redraw objects on screen
				if (ahrsRedrawTimeout < currentTime) {
					display.asyncExec(() -> {
						if (shell == null) return;
						float speed = (float) Math.sqrt(anPacket20.velocity[0] * anPacket20.velocity[0] + anPacket20.velocity[1] * anPacket20.velocity[1] + anPacket20.velocity[2] * anPacket20.velocity[2]);
						attitudeIndicatorCanvas.setState(anPacket20.orientation[0], anPacket20.orientation[1], anPacket20.orientation[2], speed, (float) anPacket20.position[2]);
					});
					ahrsRedrawTimeout = currentTime + AHRS_REDRAW_PERIOD;
				}
				if (statusRedrawTimeout < currentTime) {
					display.asyncExec(() -> {
						if (shell == null) return;
						updateGnssFixIndicator();
						updateSystemHealthIndicator();
						updateHeadingIndicator();
					});
					statusRedrawTimeout = currentTime + STATUS_REDRAW_PERIOD;
				}
				if (stateGraphsRedrawTimeout < currentTime) {
					orientation.update(packet);
					velocityAcceleration.update(packet);
					stateGraphsRedrawTimeout = currentTime + STATE_GRAPHS_REDRAW_PERIOD;
				}
				if (positionGraphRedrawTimeout < currentTime) {
					position.update(packet);
					positionGraphRedrawTimeout = currentTime + POSITION_GRAPH_REDRAW_PERIOD;
				}
			}
			break;
		case 21:
			if (packet.length == 8) {
				// Packet 21 updates only the time fields of the cached packet 20 and rebuilds its
				// Date.
				anPacket20.unixTimeStamp = TypeConversion.bytesToUInt32(packet.data, 0);
				anPacket20.microseconds = TypeConversion.bytesToUInt32(packet.data, 4);
				anPacket20.time = new Date(anPacket20.unixTimeStamp * 1000L + anPacket20.microseconds / 1000L);
				timeWindow.update(packet);
			}
			break;
		case 23:
			// status packet
			if (packet.length == 4) {
				// The status replaces the one inside the cached packet 20, so the indicators see
				// fresh flags even when packet 20 is not being sent.
				anPacket20.status = new ANPacket23(packet);
				if (statusRedrawTimeout < currentTime) {
					display.asyncExec(() -> {
						if (shell == null) return;
						updateGnssFixIndicator();
						updateSystemHealthIndicator();
					});
					statusRedrawTimeout = currentTime + STATUS_REDRAW_PERIOD;
				}
				status.update(packet);
			}
			break;
		case 26:
			if (packet.length == 12) {
				// Throttled with the same period as the state graphs, but with its own deadline.
				if (orientationStandardDeviationTimeout < currentTime) {
					orientation.update(packet);
					orientationStandardDeviationTimeout = currentTime + STATE_GRAPHS_REDRAW_PERIOD;
				}
			}
			break;
		case 28:
			if (packet.length == 48) {
				rawSensors.update(packet);
			}
			break;
		case 29:
			if (packet.length == ANPacket29.LENGTH) {
				// Cached for updateHeadingIndicator, which checks its floating-heading flag.
				anPacket29 = new ANPacket29(packet);
				rawGNSS.update(packet);
				if (map != null) {
					map.update(packet);
				}
			}
			break;
		case 30:
			if (packet.length == 13) {
				anPacket30 = new ANPacket30(packet);
				// The counts are written by row index, in the order the table was built.
				display.asyncExec(() -> {
					if (shell == null) return;
					table.getItem(0).setText(1, Integer.toString(anPacket30.gpsSatellites));
					table.getItem(1).setText(1, Integer.toString(anPacket30.glonassSatellites));
					table.getItem(2).setText(1, Integer.toString(anPacket30.beidouSatellites));
					table.getItem(3).setText(1, Integer.toString(anPacket30.galileoSatellites));
					table.getItem(4).setText(1, Integer.toString(anPacket30.sbasSatellites));
				});
			}
			break;
		case 31:
			// Accepted only when the length is a whole multiple of 7.
			if (packet.length % 7 == 0) {
				satellites.update(packet);
			}
			break;
		case 39:
			if (packet.length == 12) {
				// orientation
				anPacket20.orientation[0] = TypeConversion.bytesToFloat(packet.data, 0);
				anPacket20.orientation[1] = TypeConversion.bytesToFloat(packet.data, 4);
				anPacket20.orientation[2] = TypeConversion.bytesToFloat(packet.data, 8);
				if (ahrsRedrawTimeout < currentTime) {
					display.asyncExec(() -> {
						if (shell == null) return;
						float speed = (float) Math.sqrt(anPacket20.velocity[0] * anPacket20.velocity[0] + anPacket20.velocity[1] * anPacket20.velocity[1] + anPacket20.velocity[2] * anPacket20.velocity[2]);
						attitudeIndicatorCanvas.setState(anPacket20.orientation[0], anPacket20.orientation[1], anPacket20.orientation[2], speed, (float) anPacket20.position[2]);
					});
					orientation.update(packet);
					ahrsRedrawTimeout = currentTime + AHRS_REDRAW_PERIOD;
				}
			}
			break;
		case 49:
			if (packet.length == 8) {
				timeWindow.update(packet);
			}
			break;
		case 50:
			if (packet.length == 12) {
				magneticCalibration.update(packet);
			}
			break;
		case 51:
			if (packet.length == 20) {
				odometerConfiguration.update(packet);
			}
			break;
		case 54:
			if (packet.length == 4) {
				position.update(packet);
			}
			break;
		case 55:
			gnssFirmwareUpdate.update(packet);
			break;
		case 58:
			if (packet.length == 16) {
				vesselMotion.update(packet);
			}
			break;
		case 69:
			if (packet.length == 68 || packet.length == 48 || packet.length == 42) {
				deviceInformation.update(packet);
				gnssReceiverInformation.update(packet);
				gnssFirmwareUpdate.update(packet);
				gnssConfiguration.update(packet);
			}
		case 71:
			if (packet.length == 28) {
				northSeekingStatus.update(packet);
				coarseAlignmentStatus.update(packet);
			}
			break;
		case 197:
			if (packet.length == 85) {
				gnssConfiguration.update(packet);
			}
		case 203:
			if (packet.length == 11) {
				canSettings.update(packet);
			}
		case 72:
		case 199:
			gimbalConfiguration.update(packet);
			break;
		case 84:
			// Accepted for lengths of the form 9n + 2, such as 2, 11 or 20.
			if (packet.length % 9 == 2) {
				satellites.update(packet);
			}
			break;
		case 85:
			if (packet.length == 32) {
				rawSensors.update(packet);
			}
			break;
		case 89:
			if (packet.length == 48) {
				vesselMotion.update(packet);
			}
			break;
		case 90:
			if (packet.length == 78) {
				magneticCalibration.update(packet);
			}
			break;
		case 108:
			// Each channel has its own decoder, created on first use, so a frame split over
			// several packets is put back together.
			if (ubxPacketDecoder1 == null) {
				ubxPacketDecoder1 = new UBXPacketDecoder(1);
			}
			ubxPacketDecoder1.stokeBuffer(packet.data, 0, packet.length);
			ubxPacketDecoder1.packetDecode();
			break;
		case 109:
			if (ubxPacketDecoder2 == null) {
				ubxPacketDecoder2 = new UBXPacketDecoder(2);
			}
			ubxPacketDecoder2.stokeBuffer(packet.data, 0, packet.length);
			ubxPacketDecoder2.packetDecode();
			break;
		case 178:
			fpgaStatus.update(packet);
			break;
		case 180:
			if (packet.length == 4) {
				packetRates.update(packet);
			}
			break;
		case 181:
			// Accepted for lengths of the form 5n + 2, such as 7 or 12.
			if ((packet.length - 2) % 5 == 0) {
				packetRates.update(packet);
			}
			break;
		case 182:
			if (packet.length == 17) {
				portConfiguration.update(packet);
			}
			break;
		case 184:
			if (packet.length == 4) {
				sensorConfiguration.update(packet);
			}
			break;
		case 185:
			if (packet.length == 73) {
				alignmentConfiguration.update(packet);
			}
			break;
		case 186:
			if (packet.length == 17) {
				filterOptions.update(packet);
			}
			break;
		case 188:
			if (packet.length == 13) {
				//Get the GPIO configuration
				gpioConfiguration.update(packet);
				//Get the packet rates
				packetRates.update(packet);
			}
			break;
		case 189:
			if (packet.length == 49) {
				magneticCalibration.update(packet);
			}
			break;
		case 191:
			if (packet.length == 3) {
				magneticCalibration.update(packet);
			}
			break;
		case 192:
			if (packet.length == 8) {
				odometerConfiguration.update(packet);
			}
			break;
		case 194:
			if (packet.length == 49) {
				referencePointOffsets.update(packet);
			}
			break;
		case 195:
			if (packet.length == 33 || packet.length == 183) {
				gpioOutputConfiguration.update(packet);
			}
			break;
		case 196:
			if (packet.length == 17) {
				dualAntennaConfiguration.update(packet);
			}
			break;
		case 204:
			if (packet.length >= 65) {
				deviceNameConfiguration.update(packet);
			}
			break;
		}
		
		// update configuration exporter
		configurationExport.update(packet);
	}
	
	/**
	 * Add a row to the threat table (only used for GPR)
	 */
	private void addThreatRow(Threat newThreat) {
		if(shell != null) {
			TableItem item = new TableItem(tableThreats, SWT.None);
			item.setText(0, Integer.toString(newThreat.threatNumber));
			item.setText(1, String.format("%.5f",newThreat.latitude));
			item.setText(2, String.format("%.5f",newThreat.longitude));
		}
	}
	
}
