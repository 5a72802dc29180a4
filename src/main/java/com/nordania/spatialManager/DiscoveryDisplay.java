/*
 * Shows a window that finds devices on the local network and lets the user either reset one to
 * DHCP or connect the main window to it. createContents builds the widgets and an update thread;
 * open starts that thread, which once a second rescans the IPv4 interfaces into the combo and
 * redraws the table from the current NetworkDiscovery. Each widget change made from that thread is
 * posted to the SWT display thread with asyncExec. The networkDiscovery field is replaced on the
 * display thread by startDiscovery whenever the chosen interface changes. stop clears the run
 * flag, stops discovery and joins the thread, and disposing the shell calls it.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Source for all of the UI for the network discovery in SpatialManager
 *
 */
public class DiscoveryDisplay extends Window 
{
    /**
     * Pixel sizes for the shell; the minimum keeps the connection group and the table usable when
     * the user shrinks the window.
     */
    private static final int DEFAULT_WINDOW_WIDTH = 750;
    private static final int DEFAULT_WINDOW_HEIGHT = 500;
    private static final int MINIMUM_WINDOW_WIDTH = 700;
    private static final int MINIMUM_WINDOW_HEIGHT = 350;
    
    /**
     * Placeholder held at combo index 0 whenever no usable interface exists; updateInterfaces
     * replaces it with the first real name it finds.
     */
    private static final String NO_INTERFACE = "None";
    
    // Components
    private Table discoveryTable;

    // UI widgets
    private Combo comboInterfaces;    
    private Button btnSetToDHCP;
    private Button btnConnect;
    
    // Threads
    private Thread displayUpdateThread; 

    // Instance of the discovery class
    private NetworkDiscovery networkDiscovery = null;
    
    // Run flag and network infomation
    private volatile boolean run;
    /**
     * Reassigned on each scan in updateInterfaces and read only there.
     */
    Enumeration<NetworkInterface> ifs;

    /**
     * Replaced by each scan's list of interface display names, so it always refers to the latest
     * scan rather than accumulating names.
     */
    private List<String> availableInterfaces;

    /**
     * Create display window and threads
     * @param main parent object
     */
    public DiscoveryDisplay(Main main)
    {
        // setup variables
        this.main = main;
        // Widgets and the thread stay null until createContents builds them; run is false so no
        // loop work can happen before open.
        comboInterfaces = null;
        displayUpdateThread = null;
        discoveryTable = null;
        run = false;
        availableInterfaces = new ArrayList<String>();

    }

    /**
     * Open the window and start the update thread
     */
    @Override
    public void open() 
    {
        // displayUpdateThread must already exist here, because createContents is where it is
        // built.
        super.open(false);
        
        run = true; // enter thread loop
        // A Thread can be started only once, so reopening the window sets run again but does not
        // start the thread a second time.
        if (displayUpdateThread.getState() == Thread.State.NEW)
            displayUpdateThread.start();
    }

    /**
     * Stops the network discovery and waits for the update thread to finish
     * @return success or failure
     */
    public boolean stop() 
    {
        // run is volatile, so the update thread sees this write and leaves its loop after the
        // current pass.
        run = false;
        
        try 
        {
            if(networkDiscovery != null) 
            {
                networkDiscovery.stop();
                networkDiscovery = null;
            }
            // Waits for the loop to finish, which can take up to the one-second sleep plus one
            // scan; an interrupt during the wait makes stop return false.
            displayUpdateThread.join();
            return true;
        } catch (InterruptedException e) 
        {
            return false;
        }
    }

    /**
     * Create the UI for the window
     */
    @Override
    protected void createContents() 
    {
        // create main window, window icon is the AN logo
        shell = new Shell(main.shell, SWT.CLOSE | SWT.MAX | SWT.RESIZE);
        shell.setMinimumSize(MINIMUM_WINDOW_WIDTH, MINIMUM_WINDOW_HEIGHT);
        shell.setSize(DEFAULT_WINDOW_WIDTH, DEFAULT_WINDOW_HEIGHT);
        shell.setText("Device Discovery");
        setShellIcon(shell, "/images/an_icon.png");
        
        // window listeners
        shell.addDisposeListener(new DisposeListener()
        {
            @Override
            public void widgetDisposed(DisposeEvent arg0) 
            {
                // Discovery and the update thread are stopped before close so that nothing keeps
                // posting work to widgets that are being disposed.
                stop();
                close();
            }
        });

        // create layout for window 
        GridLayout gl_shell = new GridLayout(1, false);
        gl_shell.verticalSpacing = 10;
        gl_shell.marginTop = 10;
        gl_shell.marginRight = 10;
        gl_shell.marginLeft = 10;
        gl_shell.marginBottom = 10;
        gl_shell.horizontalSpacing = 10;
        shell.setLayout(gl_shell);
        
        // connection info
        Group grpConnection = new Group(shell, SWT.NONE);
        grpConnection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        grpConnection.setText("Connection");        
        grpConnection.setLayout(new GridLayout(2, false));
        
        // interface selection and warnings
        Label lblSelectInterface = new Label(grpConnection, SWT.NONE);
        lblSelectInterface.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        lblSelectInterface.setText("Select the local network interface:");
        
        comboInterfaces = new Combo(grpConnection, SWT.NONE);
        comboInterfaces.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // The combo starts with only the placeholder selected; the first interface scan replaces
        // it.
        comboInterfaces.add(NO_INTERFACE);
        comboInterfaces.select(0);
        comboInterfaces.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e) 
            {
                // Picking another interface rebuilds discovery on it and empties the table.
                startDiscovery();
            }
        });

        // WiFi Warning
        Label lblWifiWarning = new Label(grpConnection, SWT.NONE);
        lblWifiWarning.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
        lblWifiWarning.setText("Network discovery may not work if the computer is connected to the network over WiFi.");
        
        Label lblRouterWarning = new Label(grpConnection, SWT.NONE);
        lblRouterWarning.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
        lblRouterWarning.setText("Many network routers do not automatically forward multicast messages to wireless networks.");

        // display table and controls
        Group grpDiscoveredDevices = new Group(shell, SWT.NONE);        
        grpDiscoveredDevices.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
        grpDiscoveredDevices.setText("Discovered Devices");
        grpDiscoveredDevices.setLayout(new GridLayout(3, false));
        
        String[] columnNames = {"Device Name", "Device Type", "Serial Number", "Address", "Last Update"};
        // Relative column widths summing to 6.2. At 700 px one unit is about 112.9 px, so Serial
        // Number gets 225 px, Address 135 px, and Device Name 112 px.
        double[] columnWeights = {1,1,2,1.2,1};
        // Sum of the weights, 1 + 1 + 2 + 1.2 + 1 = 6.2, used as the divisor for every column
        // width.
        double columnsTotalWeight = Arrays.stream(columnWeights).sum();

        discoveryTable = new Table(grpDiscoveredDevices, SWT.BORDER | SWT.FULL_SELECTION);
        discoveryTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
        discoveryTable.setHeaderVisible(true);
        discoveryTable.setLinesVisible(true);

        // Setup each of the columns using the preset column names
        for (int i = 0; i < columnNames.length; i++) 
        {
            TableColumn tblColumn = new TableColumn(discoveryTable, SWT.NONE);
            tblColumn.setText(columnNames[i]);
            // Initial widths assume a fixed 700 px table; the resize listener recomputes them from
            // the real client width.
            tblColumn.setWidth((int)(columnWeights[i]*(700/columnsTotalWeight)));            
        }
        
        // selection listener enables the DHCP and connect buttons when something is selected
        discoveryTable.addSelectionListener(new SelectionListener()
        {
            @Override
            public void widgetSelected(SelectionEvent e) 
            {
                int selection = discoveryTable.getSelectionIndex();
                if(selection > -1) 
                {
                    // A row counts as a valid selection only if its Device Type cell is filled;
                    // both action buttons follow that test.
                    boolean validSelection = !discoveryTable.getItem(selection).getText(1).isEmpty();
                    btnSetToDHCP.setEnabled(validSelection);
                    btnConnect.setEnabled(validSelection);
                }
            }
            
            @Override
            public void widgetDefaultSelected(SelectionEvent e) 
            {
                // A default selection, such as a double-click or Enter, disables both action
                // buttons.
                btnSetToDHCP.setEnabled(false);
                btnConnect.setEnabled(false);
            }
        });

        // listener to resize table columns when the table is resized
        discoveryTable.addControlListener(new ControlAdapter() 
        {
            public void controlResized(ControlEvent e) 
            {
                int border = 30;
                int tableWidth = discoveryTable.getClientArea().width;
                // Widths never shrink below a 670 px table (750 - 80). At that floor one weight
                // unit is about 108.1 px.
                if(tableWidth < DEFAULT_WINDOW_WIDTH - 80)
                    tableWidth = DEFAULT_WINDOW_WIDTH - 80;
                    
                // Only the first four columns are recomputed; Last Update keeps the width it was
                // given at creation.
                for (int i = 0; i < columnNames.length-1; i++) 
                    discoveryTable.getColumn(i).setWidth((int)(columnWeights[i]*((tableWidth)/columnsTotalWeight)));
            }
        });
        discoveryTable.setTopIndex(0);
 
        // Basic push button to clear the table
        Button btnClear = new Button(grpDiscoveredDevices, SWT.NONE);
        btnClear.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        btnClear.setText("Clear");
        btnClear.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent arg0) 
            {
                if (shell != null) 
                {
                    // The table is emptied on the display thread, which also drops the selection,
                    // so both buttons are disabled in the same step.
                    main.display.asyncExec(() -> 
                    {
                        btnSetToDHCP.setEnabled(false);
                        btnConnect.setEnabled(false);
                        discoveryTable.removeAll();
                    });
                }            
                // The discovery list is cleared as well; otherwise the next update pass would
                // redraw the same devices.
                if(networkDiscovery != null) 
                {
                    networkDiscovery.clear();
                }

            }
        });
 
        // set to DHCP button, sends the command when clicked
        btnSetToDHCP = new Button(grpDiscoveredDevices, SWT.NONE);
        btnSetToDHCP.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));        
        btnSetToDHCP.setText("Set to DHCP");
        btnSetToDHCP.setEnabled(false);
        btnSetToDHCP.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event) 
            {
                // Column 2 holds the serial number string that setDeviceToDHCP parses.
                String serial = discoveryTable.getItem(discoveryTable.getSelectionIndex()).getText(2);
                if(!(serial == null || serial.isEmpty())) 
                {
                    setDeviceToDHCP(serial);
                }
            }
        });
        
        // connect button, reconnects the main window to the selected device address over IP
        btnConnect = new Button(grpDiscoveredDevices, SWT.NONE);
        btnConnect.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        btnConnect.setText("Connect");  
        btnConnect.setEnabled(false);
        btnConnect.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event) 
            {
                // Column 3 holds the device's host address as text, which is written into the main
                // window's port field.
                final String address = discoveryTable.getItem(discoveryTable.getSelectionIndex()).getText(3);
                if(!(address == null || address.isEmpty())) 
                {
                    // The current link is closed first; the new connection is set up afterwards on
                    // the display thread.
                    main.disconnect();
                    if (shell != null) {
                        main.display.asyncExec(() -> 
                        {
                            // Index 1 of the connection-type combo is selected before the address
                            // is entered, then connect is called after a 100 ms pause.
                            main.comboConnectionType.select(1);
                            main.comboPort.setText(address);
                            try {
                                Thread.sleep(100);
                                main.connect();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        });
                    }
                }
            }
        });
        
        // define the update thread that will start when the window is displayed
        displayUpdateThread = new Thread(() -> 
        {
            // Each pass rescans the interfaces and then redraws the table; the loop ends only
            // after run becomes false.
            while(run)
            {
                try 
                {
                    // refresh the interface list and the discovered devices table
                    updateInterfaces();
                    updateTable();
                    Thread.sleep(1000);
                } catch (InterruptedException e) 
                {                
                    // An interrupt only prints a trace; the loop keeps going while run is true.
                    e.printStackTrace();
                }                
            }
        });
    }
    
    /**
     * Right now nothing need to be cleared from this Display
     */
    @Override
    public void clear() 
    {

    }
    
    /**
     * No packets to update.
     */
    @Override
    public void update(ANPacket packet)
    {
        // do nothing
    }

    /**
     * Redraw has no current function in this Display.
     * @param packetId
     */
    @Override
    public void redraw(int packetId) 
    {

    }

    /**
     * Refresh the list of local network interfaces and start the class to manage discovered packets from the network
     */
    private void updateInterfaces() 
    {
        // The scan list is built on the update thread and also read by the reconciliation runnable
        // queued at the end of this method.
        final List<String> scanned = new ArrayList<String>();
        availableInterfaces = scanned;
        try 
        {
            ifs = NetworkInterface.getNetworkInterfaces();            
            while (ifs.hasMoreElements()) 
            {
                NetworkInterface xface = ifs.nextElement();
                Enumeration<java.net.InetAddress> addrs = xface.getInetAddresses();
                while (addrs.hasMoreElements()) 
                {
                    java.net.InetAddress addr = addrs.nextElement();                    
                    // Only IPv4 addresses qualify. An interface with several IPv4 addresses is
                    // listed only once.
                    if (addr instanceof java.net.Inet4Address) 
                    {
                        // The loopback address and any interface whose display name contains
                        // VirtualBox are skipped, so neither can be offered for discovery.
                        if(!addr.getHostAddress().equals("127.0.0.1")) 
                        {
                            String name = xface.getDisplayName();
                            if(name.contains("VirtualBox"))
                                continue;
                            
                            if(!scanned.contains(name))
                                scanned.add(name);
                            if (shell != null)
                            {
                                // For each qualifying address, a runnable is queued that adds the
                                // interface name to the combo unless it is already present.
                                main.display.asyncExec(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try 
                                        {
                                            boolean found = false;
                                            for(String item : comboInterfaces.getItems()) 
                                            {
                                                if(item.equals(name)) 
                                                {
                                                    found = true;
                                                    break;
                                                }
                                            }
                                            
                                            if(!found) 
                                            {
                                                // If the combo still holds only the placeholder, the
                                                // first real name overwrites it instead of being
                                                // added after it.
                                                if(comboInterfaces.getItem(0).equals(NO_INTERFACE)) 
                                                {
                                                    comboInterfaces.setItem(0, name);
                                                    comboInterfaces.select(0);
                                                    if(networkDiscovery != null) 
                                                    {
                                                        networkDiscovery.stop();
                                                        networkDiscovery.clear();
                                                    }
                                                    // Nulling the field here lets the reconciliation
                                                    // step below see networkDiscovery == null and start
                                                    // discovery on the newly selected interface.
                                                    networkDiscovery = null;
                                                    return;
                                                }                                                
                                                comboInterfaces.add(name);
                                            }
                                        } catch (SWTException swte)
                                        {
                                            // ignoring widget disposed errors - they will occur on disconnect
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
            
            // This runnable is queued after the per-name runnables, so when it runs it sees the
            // combo they have already updated.
            if(shell != null)
                main.display.asyncExec(() -> {

                    try
                    {
                        // No usable interface was found: discovery is stopped, the combo goes back
                        // to the placeholder alone, and the table is emptied.
                        if(scanned.size() == 0) 
                        {
                            if(networkDiscovery != null) 
                            {
                                networkDiscovery.stop();
                                networkDiscovery.clear();
                            }
                            comboInterfaces.removeAll();
                            comboInterfaces.add(NO_INTERFACE);
                            comboInterfaces.select(0);
                            discoveryTable.removeAll();
                        }
                        else 
                        {
                            // More combo entries than scanned names means some interfaces
                            // disappeared; for example, combo [eth0, wlan0] with only eth0 scanned
                            // gives 1 < 2, so wlan0 is removed, index 0 is selected and discovery
                            // restarts.
                            if (scanned.size() < comboInterfaces.getItemCount()) 
                            {
                                for (String item : comboInterfaces.getItems()) 
                                {
                                    if (!scanned.contains(item)) 
                                    {
                                        comboInterfaces.remove(item);
                                        comboInterfaces.select(0);
                                        startDiscovery();
                                    }
                                }
                            }
                            // Covers the first pass and the placeholder replacement above, where
                            // no discovery object exists yet.
                            if (networkDiscovery == null) 
                            {
                                startDiscovery();
                            }
                        }
                    }
                    catch (SWTException swte)
                    {
                        // ignoring widget disposed errors - they will occur on disconnect
                    }
                });
        } catch (SocketException e1) 
        {
            e1.printStackTrace();
        }
    }
    
    /**
     * Display discovered devices on the network
     */
    private void updateTable() 
    {
        // The field is copied once because the display thread can replace it in the middle of this
        // pass.
        NetworkDiscovery discovery = networkDiscovery;
        if(discovery != null && discovery.discoveredDevices.size() > 0) 
        {
            // Rows are filled in key-set order and numbered only for non-null entries, so device n
            // always goes to table row n.
            int gridCount = 0;
            for(String key : discovery.discoveredDevices.keySet()) 
            {
                DiscoveredDevice dd = discovery.discoveredDevices.get(key);
                if(dd != null) 
                {
                    updateTableRow(gridCount, dd);
                    gridCount++;
                }
            }
        }
        else 
        {
            // With no discovery or no devices found yet, the whole table is emptied.
            if(shell != null) 
            {
                main.display.asyncExec(() -> 
                {
                    try
                    {
                        discoveryTable.removeAll();
                    }
                    catch (SWTException swte)
                    {
                        // ignoring widget disposed errors - they will occur on disconnect
                    }
                });
            }
        }         
    }
    
    /**
     * Update a single row of the discovered devices table, adding the row if it does not exist yet
     * @param row the table row to update
     * @param dd the decoded packet stored for each discovered device
     */
    private void updateTableRow(int row, DiscoveredDevice dd) 
    {
        // The time is taken on the update thread when the row is queued, and the age is measured
        // against it.
        Date date = new Date();
        final String key = dd.deviceInfo.serialNumberString();
        
        if(shell != null) 
        {
            main.display.asyncExec(() ->
            {
                try
                {
                    // Rows are queued in order 0, 1, 2, and so on, so a missing row is always the
                    // next one and appending a single item is enough.
                    if(row >= discoveryTable.getItemCount()) 
                    {
                        new TableItem(discoveryTable, SWT.NONE);
                    }
                    
                    TableItem rowItem = discoveryTable.getItem(row);
                    // If no device name has been stored for this device yet, Unknown is shown
                    // instead.
                    if(dd.deviceName != null) 
                    {
                        rowItem.setText(0, dd.deviceName.getDeviceName());
                    }else
                    {
                        rowItem.setText(0, "Unknown");
                    }                        
                    rowItem.setText(1, dd.deviceInfo.deviceIdString());
                    rowItem.setText(2, key);
                    rowItem.setText(3, dd.address.getHostAddress());
                    // Age in whole seconds through integer division; for example, 3500 ms since
                    // last_update shows 3 seconds.
                    rowItem.setText(4, Long.toString((date.getTime() - dd.last_update.getTime())/1000) + " seconds");
                }
                catch (SWTException swte)
                {
                    // ignoring widget disposed errors - they will occur on disconnect
                }
            });
        }        
    }
    
    /**
     * Start auto discovery on the selected network interface
     */
    private void startDiscovery() 
    {
        // All of the work runs on the display thread because it reads the combo and replaces
        // networkDiscovery there.
        if (shell != null) 
        {
            main.display.asyncExec(() ->
            {
                try
                {
                    // The table is emptied first so that rows from the previous interface do not
                    // remain.
                    discoveryTable.removeAll();

                    // Nothing is started when no combo entry is selected, which also keeps
                    // selectedInterface from being called with index -1.
                    if(comboInterfaces.getSelectionIndex() > -1) 
                    {
                        try
                        {
                            NetworkInterface selected = selectedInterface();

                            if(selected != null) 
                            {
                                // The previous discovery is stopped and cleared before a new one
                                // is created on the chosen interface.
                                if(networkDiscovery != null) 
                                {
                                    networkDiscovery.stop();
                                    networkDiscovery.clear();
                                }
                                networkDiscovery = new NetworkDiscovery(selected);
                            }                    
                        } catch (NullPointerException | IOException e) 
                        {
                            // A failure to open discovery on the interface is only printed, and
                            // the table stays empty.
                            e.printStackTrace();
                        }
                    }
                }
                catch (SWTException swte)
                {
                    // ignoring widget disposed errors - they will occur on disconnect
                }
            });
        }
    }
     
    /**
     * Send the packet to set the device to DHCP
     * @param serialNumber - serial number of the device
     */
    private void setDeviceToDHCP(String serialNumber) 
    {
        // Fixed multicast group and port that the reset packet is sent to.
        String INET_ADDR = "239.48.81.7";
        int PORT = 48817; 
     
        // split the hex serial number into three 32 bit words
        long sn0 = Long.parseLong(serialNumber.substring(0,8), 16);
        long sn1 = Long.parseLong(serialNumber.substring(8,16), 16);
        long sn2 = Long.parseLong(serialNumber.substring(16,24), 16);

        ANPacket packet = new ANPacket(30, 11);
        // Bytes 0 and 1 hold fixed values, and four zero words follow at offsets 2, 6, 10 and 14.
        packet.data[0] = 1;
        packet.data[1] = 3;
        TypeConversion.uint32ToBytes(packet.data, 2, 0);
        TypeConversion.uint32ToBytes(packet.data, 6, 0);
        TypeConversion.uint32ToBytes(packet.data, 10, 0);
        TypeConversion.uint32ToBytes(packet.data, 14, 0);
        // The three serial words take offsets 18, 22 and 26, so the data ends at byte 29.
        TypeConversion.uint32ToBytes(packet.data, 18, sn0);
        TypeConversion.uint32ToBytes(packet.data, 22, sn1);
        TypeConversion.uint32ToBytes(packet.data, 26, sn2);

        try
        {
            // The socket is bound to the group's port and joins the group on the interface chosen
            // in the combo.
            MulticastSocket serverSocket = new MulticastSocket(PORT);
            InetSocketAddress socketAddress = new InetSocketAddress(INET_ADDR, PORT); 
            try {
                NetworkInterface selected = selectedInterface();
                serverSocket.joinGroup(socketAddress, selected);        
                InetAddress addr = InetAddress.getByName(INET_ADDR);
                
                // The datagram length is the payload length plus the header, which covers the
                // whole encoded buffer.
                DatagramPacket msgPacket = new DatagramPacket(ANPacketDecoder.packetEncode(packet), packet.length + ANPacketDecoder.HEADER_LENGTH,
                        addr, PORT);
                serverSocket.send(msgPacket);
                System.out.println("Sent DHCP reset to: " + serialNumber);
            }
            catch (Exception ignored) {}
            finally
            {
                // The socket is closed whether or not the send worked; errors from joining or
                // sending are dropped silently.
                serverSocket.close();
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The interface chosen in the combo, matched by display name. If several interfaces share it,
     * the last one found wins; with no match it is null.
     */
    private NetworkInterface selectedInterface() throws SocketException
    {
        // Reads the current combo entry, so the caller must make sure that a selection exists.
        String interfaceName = comboInterfaces.getItem(comboInterfaces.getSelectionIndex());
        NetworkInterface selected = null;
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) 
        {
            NetworkInterface xface = interfaces.nextElement();
            // No break here, so a later interface with the same display name replaces an earlier
            // match.
            if(xface.getDisplayName().equals(interfaceName)) 
                selected = xface;
        }
        return selected;
    }
}
