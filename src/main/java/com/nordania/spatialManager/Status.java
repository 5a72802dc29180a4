/*
 * Builds and drives a status window whose rows each pair a StatusIcon with a Label. The rows sit
 * in a System Status group (failures, overrange, alarms) and a Filter Status group
 * (initialisation, GNSS fix, filter sources). Incoming packets reach update(ANPacket), which reads
 * a status block from identifier 20 or 23 and hands it to update(ANPacket23). That method caps
 * redraws at one per REDRAW_PERIOD and sets every icon's state on the display thread. The shell is
 * null until createContents runs, so each entry point checks it first. updateVisibility relabels
 * or hides rows from the device information; it runs after the widgets are built and again when
 * redraw receives packet identifier 3.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket20;
import com.nordania.anPackets.ANPacket23;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * <p>Class Status is the class representing the System Status / Filter Status
 * information window.</p>
 *
 */
public class Status extends Window {

    /**
     * Minimum gap in milliseconds between two applied status updates, since it is added to
     * System.currentTimeMillis() values in update(ANPacket23).
     */
    private static final int REDRAW_PERIOD = 100;
    
    /**
     * Labels are kept as fields, not locals, because updateVisibility rewrites several of their
     * texts after construction and passes them to setControlVisible to hide rows.
     */
    private Label lblSystemFailure;
    private Label lblAccelerometerFailure;
    private Label lblGyroscopeFailure;
    private Label lblMagnetometerFailure;
    private Label lblPressureFailure;
    private Label lblGnssFailure;
    private Label lblAccelerometerOverrange;
    private Label lblGyroscopeOverrange;
    private Label lblMagnetometerOverrange;
    private Label lblPressureOverrange;
    private Label lblMinimumTemperature;
    private Label lblMaximumTemperature;
    private Label lblLowVoltage;
    private Label lblHighVoltage;
    private Label lblGnssAntenna;
    private Label lblSerialPortOverflow;
    private Label lblDualAntennaHeadingOutage;
    private Label lblOrientation;
    private Label lblNavigation;
    private Label lblHeading;
    private Label lblTime;
    private Label lbl2dFix;
    private Label lbl3dFix;
    private Label lblSbasFix;
    private Label lblDifferential;
    private Label lblOmnistar;
    private Label lblRtkFloat;
    private Label lblRtk;
    private Label lblInternalGnss;
    private Label lblMagneticHeading;
    private Label lblVelocityHeading;
    private Label lblAtmosphericAltitude;
    private Label lblExternalPosition;
    private Label lblExternalVelocity;
    private Label lblExternalHeading;
    
    /**
     * One icon per label above, created in createContents; update, clear and setUpToDate each go
     * through all 35 of them, so a new row must be added to all three as well.
     */
    private StatusIcon icSystemFailure;
    private StatusIcon icAccelerometerFailure;
    private StatusIcon icGyroscopeFailure;
    private StatusIcon icMagnetometerFailure;
    private StatusIcon icPressureFailure;
    private StatusIcon icGnssFailure;
    private StatusIcon icAccelerometerOverrange;
    private StatusIcon icGyroscopeOverrange;
    private StatusIcon icMagnetometerOverrange;
    private StatusIcon icPressureOverrange;
    private StatusIcon icMinimumTemperature;
    private StatusIcon icMaximumTemperature;
    private StatusIcon icLowVoltage;
    private StatusIcon icHighVoltage;
    private StatusIcon icGnssAntenna;
    private StatusIcon icSerialPortOverflow;
    private StatusIcon icDualAntennaHeadingOutage;
    private StatusIcon icOrientation;
    private StatusIcon icNavigation;
    private StatusIcon icHeading;
    private StatusIcon icTime;
    private StatusIcon ic2dFix;
    private StatusIcon ic3dFix;
    private StatusIcon icSbasFix;
    private StatusIcon icDifferential;
    private StatusIcon icOmnistar;
    private StatusIcon icRtkFloat;
    private StatusIcon icRtk;
    private StatusIcon icInternalGnss;
    private StatusIcon icMagneticHeading;
    private StatusIcon icVelocityHeading;
    private StatusIcon icAtmosphericAltitude;
    private StatusIcon icExternalPosition;
    private StatusIcon icExternalVelocity;
    private StatusIcon icExternalHeading;
   
    /**
     * Held as a field because updateVisibility hides this whole group, not single rows, when the
     * device is not an INS.
     */
    private Group grpGnssFix;
    
    /**
     * Earliest time, in System.currentTimeMillis() terms, at which the next packet may be applied;
     * it starts at 0, so the first packet after the window opens always passes the check.
     */
    private long redrawTimeout;
    
    /**
     * Constructor.<br/>
     * Store the parent window.
     * 
     * @param main The parent window.
     */
    public Status(Main main) {
        
        // Only the parent is stored here; no widgets exist until createContents runs, so shell
        // stays null and update, clear and redraw do nothing until then.
        this.main = main;
    }
    
    /**
     * Set whether the information is up to date.<br/>
     * Enable/disable updating icons in the GUI.
     * 
     * @param upToDate Whether the information is up to date.
     */
    private void setUpToDate(boolean upToDate) {
        
        // Guards against a window that has not been created yet, because the icon fields are still
        // null before createContents.
        if (shell != null) {
        
            // Changes only whether each icon is enabled, not its on or off state; it is called
            // with false after creation, clear and redraw and with true once a packet has been
            // applied.
            StatusIcon.setIconEnabled(icSystemFailure, upToDate);
            StatusIcon.setIconEnabled(icAccelerometerFailure, upToDate);
            StatusIcon.setIconEnabled(icGyroscopeFailure, upToDate);
            StatusIcon.setIconEnabled(icMagnetometerFailure, upToDate);
            StatusIcon.setIconEnabled(icPressureFailure, upToDate);
            StatusIcon.setIconEnabled(icGnssFailure, upToDate);
            StatusIcon.setIconEnabled(icAccelerometerOverrange, upToDate);
            StatusIcon.setIconEnabled(icGyroscopeOverrange, upToDate);
            StatusIcon.setIconEnabled(icMagnetometerOverrange, upToDate);
            StatusIcon.setIconEnabled(icPressureOverrange, upToDate);
            StatusIcon.setIconEnabled(icMinimumTemperature, upToDate);
            StatusIcon.setIconEnabled(icMaximumTemperature, upToDate);
            StatusIcon.setIconEnabled(icLowVoltage, upToDate);
            StatusIcon.setIconEnabled(icHighVoltage, upToDate);
            StatusIcon.setIconEnabled(icGnssAntenna, upToDate);
            StatusIcon.setIconEnabled(icSerialPortOverflow, upToDate);
            StatusIcon.setIconEnabled(icDualAntennaHeadingOutage, upToDate);
            
            // Filter Status initialisation and GNSS fix icons, in the same order as in update and
            // clear.
            StatusIcon.setIconEnabled(icOrientation, upToDate);
            StatusIcon.setIconEnabled(icNavigation, upToDate);
            StatusIcon.setIconEnabled(icHeading, upToDate);
            StatusIcon.setIconEnabled(icTime, upToDate);
            StatusIcon.setIconEnabled(ic2dFix, upToDate);
            StatusIcon.setIconEnabled(ic3dFix, upToDate);
            StatusIcon.setIconEnabled(icSbasFix, upToDate);
            StatusIcon.setIconEnabled(icDifferential, upToDate);
            StatusIcon.setIconEnabled(icOmnistar, upToDate);
            StatusIcon.setIconEnabled(icRtkFloat, upToDate);
            StatusIcon.setIconEnabled(icRtk, upToDate);
            
            // Filter source icons, the last seven of the 35.
            StatusIcon.setIconEnabled(icInternalGnss, upToDate);
            StatusIcon.setIconEnabled(icMagneticHeading, upToDate);
            StatusIcon.setIconEnabled(icVelocityHeading, upToDate);
            StatusIcon.setIconEnabled(icAtmosphericAltitude, upToDate);
            StatusIcon.setIconEnabled(icExternalPosition, upToDate);
            StatusIcon.setIconEnabled(icExternalVelocity, upToDate);
            StatusIcon.setIconEnabled(icExternalHeading, upToDate);
        }
    }
    
    /**
     * Check whether the ANPacket is one of interest and if so update with the 
     * information.
     * 
     * @param packet Packet to update with.
     */
    @Override
    public void update(ANPacket packet) {
        
        // Both branches reduce the packet to an ANPacket23 so that a single method does all the
        // icon updates.
        ANPacket23 p;

        // Packets with any identifier other than 20 or 23 fall through the switch and leave the
        // window unchanged.
        switch (packet.id) {
            case 20:
                // Identifier 20 carries a status field of type ANPacket23, so only that embedded
                // part is used and the rest of the packet is ignored here.
                p = new ANPacket20(packet).status;
                update(p);
                break;
            case 23:
                // Identifier 23 is decoded whole as the status packet.
                p = new ANPacket23(packet);
                update(p);
                break;
            }
    }
    
    /**
     * Applies one status packet to the icons, at most once per REDRAW_PERIOD, with the widget work
     * done on the display thread. Packets that arrive inside the period are dropped, not queued.
     * Example: a packet at time 1000 is applied and sets the timeout to 1100; packets at 1050 and
     * 1100 are skipped because the test is strictly less-than, and one at 1101 is applied.
     */
    void update(ANPacket23 packet) {
        
        // The time is read once so that the throttle test and the new timeout use the same value.
        long currentTime = System.currentTimeMillis();

        // check if the window is open and not to update too quickly
        if (shell != null && redrawTimeout < currentTime) {
            
            // asyncExec queues the widget calls on the SWT display thread and returns at once, so
            // the timeout below is set before the icons actually change.
            main.display.asyncExec(() -> {
            
                // Checked again inside the runnable because the window may have been closed
                // between queueing and running.
                if (shell != null) {

                    // update the icons
                    StatusIcon.setIconState(icSystemFailure, packet.systemFailure);
                    // Each sensor failure and alarm flag is copied straight to its icon.
                    StatusIcon.setIconState(icAccelerometerFailure,
                            packet.accelerometerSensorFailure);
                    StatusIcon.setIconState(icGyroscopeFailure,
                            packet.gyroscopeSensorFailure);
                    StatusIcon.setIconState(icMagnetometerFailure,
                            packet.magnetometerSensorFailure);
                    StatusIcon.setIconState(icPressureFailure,
                            packet.pressureSensorFailure);
                    StatusIcon.setIconState(icGnssFailure, packet.gnssFailure);
                    StatusIcon.setIconState(icAccelerometerOverrange,
                            packet.accelerometerOverRange);
                    StatusIcon.setIconState(icGyroscopeOverrange,
                            packet.gyroscopeOverRange);
                    StatusIcon.setIconState(icMagnetometerOverrange,
                            packet.magnetometerOverRange);
                    StatusIcon.setIconState(icPressureOverrange,
                            packet.pressureOverRange);
                    StatusIcon.setIconState(icMinimumTemperature,
                            packet.minimumTemperatureAlarm);
                    StatusIcon.setIconState(icMaximumTemperature,
                            packet.maximumTemperatureAlarm);
                    StatusIcon.setIconState(icLowVoltage, packet.lowVoltageAlarm);
                    StatusIcon.setIconState(icHighVoltage, packet.highVoltageAlarm);
                    StatusIcon.setIconState(icGnssAntenna, packet.gnssAntennaAlarm);
                    StatusIcon.setIconState(icSerialPortOverflow,
                            packet.dataOverflowAlarm);
                    StatusIcon.setIconState(icDualAntennaHeadingOutage,
                            packet.atmosphericAltitudeActive);

                    // Initialisation flags come from the filter state in the same packet.
                    StatusIcon.setIconState(icOrientation,
                            packet.orientationFilterInitialised);
                    StatusIcon.setIconState(icNavigation,
                            packet.insFilterInitialised);
                    StatusIcon.setIconState(icHeading,
                            packet.headingInitialised);
                    StatusIcon.setIconState(icTime, packet.utcTimeValid);
                    // Fix icons are chosen from one integer, so at most one of them is lit. For
                    // example gnssFixType 3 lights only the SBAS icon, while 0 or any value above
                    // 7 leaves all seven off.
                    StatusIcon.setIconState(ic2dFix, packet.gnssFixType == 1);
                    StatusIcon.setIconState(ic3dFix, packet.gnssFixType == 2);
                    StatusIcon.setIconState(icSbasFix, packet.gnssFixType == 3);
                    StatusIcon.setIconState(icDifferential, packet.gnssFixType == 4);
                    StatusIcon.setIconState(icOmnistar, packet.gnssFixType == 5);
                    StatusIcon.setIconState(icRtkFloat, packet.gnssFixType == 6);
                    StatusIcon.setIconState(icRtk, packet.gnssFixType == 7);

                    // Source icons follow the packet's active flags one to one.
                    StatusIcon.setIconState(icInternalGnss,
                            packet.internalGnssActive);
                    StatusIcon.setIconState(icMagneticHeading,
                            packet.magnetometersActive);
                    StatusIcon.setIconState(icVelocityHeading,
                            packet.velocityHeadingActive);
                    StatusIcon.setIconState(icAtmosphericAltitude,
                            packet.atmosphericAltitudeActive);
                    StatusIcon.setIconState(icExternalPosition,
                            packet.externalPositionActive);
                    StatusIcon.setIconState(icExternalVelocity,
                            packet.externalVelocityActive);
                    StatusIcon.setIconState(icExternalHeading,
                            packet.externalHeadingActive);

                    // Re-enables the icons after they were disabled by creation, clear or redraw,
                    // so they show live data again.
                    setUpToDate(true);
                }
            });

            // update timeout
            redrawTimeout = currentTime + REDRAW_PERIOD;
        }
    }

    /**
     * Create the contents of the System Status / Filter Status window.
     */
    @Override
    protected void createContents() {
        
        // Reused for the layout data of each group as it is built.
        GridData gd;

        // Child shell of the main window; its title and group captions come from the main message
        // bundle.
        shell = new Shell(main.shell);
        shell.setText(main.messages.getString("status"));
        // Icon resource path is resolved by the inherited setShellIcon.
        setShellIcon(shell, "/images/an_icon.png");
        
        // One column, so the System Status and Filter Status groups stack vertically with 10-pixel
        // margins and spacing.
        GridLayout gl_shell = new GridLayout(1, false);
        gl_shell.verticalSpacing = 10;
        gl_shell.marginTop = 10;
        gl_shell.marginRight = 10;
        gl_shell.marginLeft = 10;
        gl_shell.marginBottom = 10;
        gl_shell.horizontalSpacing = 10;
        shell.setLayout(gl_shell);
        
        // Routes disposal of the shell, including closing it from the title bar, through the
        // inherited close().
        shell.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent disposeEvent) {
                // Runs whenever the shell is disposed, whatever triggered it.
                close();
            }
        });
        
        
        /**
         * Create the System Status Group.
         */
        Group grpSystemStatus = new Group(shell, SWT.NONE);
        
        // construct the layout
        GridLayout gl_grpSystemStatus = new GridLayout(3, false);
        // Three columns place the Failures, Overrange and Alarms groups side by side inside System
        // Status.
        gl_grpSystemStatus.marginTop = 5;
        gl_grpSystemStatus.marginRight = 5;
        gl_grpSystemStatus.marginLeft = 5;
        gl_grpSystemStatus.marginBottom = 5;
        grpSystemStatus.setLayout(gl_grpSystemStatus);
        
        // Fill and grab in both directions so the group grows with the shell.
        gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        grpSystemStatus.setLayoutData(gd);
        
        grpSystemStatus.setText(main.messages.getString("system_status"));
        
        
        /**
         * Create the Failures group.
         */
        Group grpFailures = new Group(grpSystemStatus, SWT.NONE);
        
        // construct the layout
        grpFailures.setLayout(new GridLayout(2, false));
        
        // Every inner group uses a two-column grid, so each icon must be created directly before
        // its label to end up on the same row.
        gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        grpFailures.setLayoutData(gd);
        
        grpFailures.setText(main.messages.getString("failures"));
        
        /**
         * System Failure
         */
        icSystemFailure = new StatusIcon(grpFailures, SWT.NONE);
        // Every icon in the System Status groups is given colour 1, and every icon in the Filter
        // Status groups is given colour 2.
        icSystemFailure.setColour(1);
        
        // This label alone has no layout data, so it uses the grid's default placement.
        lblSystemFailure = new Label(grpFailures, SWT.SHADOW_NONE);
        lblSystemFailure.setText(main.messages.getString("system"));
        
        /**
         * Accelerometer Failure
         */
        icAccelerometerFailure = new StatusIcon(grpFailures, SWT.NONE);
        icAccelerometerFailure.setColour(1);
        
        lblAccelerometerFailure = new Label(grpFailures, SWT.SHADOW_NONE);
        // Left-aligned and vertically centred on the icon, taking spare width so the text is not
        // clipped.
        lblAccelerometerFailure.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblAccelerometerFailure.setText(main.messages.getString("accelerometers"));
        
        /**
         * Gyroscope Failure
         */
        icGyroscopeFailure = new StatusIcon(grpFailures, SWT.NONE);
        icGyroscopeFailure.setColour(1);
        
        lblGyroscopeFailure = new Label(grpFailures, SWT.SHADOW_NONE);
        lblGyroscopeFailure.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblGyroscopeFailure.setText(main.messages.getString("gyroscopes"));
        
        /**
         * Magnetometer Failure
         */
        icMagnetometerFailure = new StatusIcon(grpFailures, SWT.NONE);
        icMagnetometerFailure.setColour(1);
        
        lblMagnetometerFailure = new Label(grpFailures, SWT.SHADOW_NONE);
        lblMagnetometerFailure.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblMagnetometerFailure.setText(main.messages.getString("magnetometers"));
        
        /**
         * GNSS Failure
         */
        icGnssFailure = new StatusIcon(grpFailures, SWT.NONE);
        // Rows appear in creation order, so GNSS comes before Pressure here even though the fields
        // are declared the other way round.
        icGnssFailure.setColour(1);
        
        lblGnssFailure = new Label(grpFailures, SWT.SHADOW_NONE);
        lblGnssFailure.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblGnssFailure.setText(main.messages.getString("gnss"));
        
        /**
         * Pressure Failure
         */
        icPressureFailure = new StatusIcon(grpFailures, SWT.NONE);
        // updateVisibility may relabel this row as a secondary GNSS row and show it even without a
        // pressure sensor.
        icPressureFailure.setColour(1);
        
        lblPressureFailure = new Label(grpFailures, SWT.SHADOW_NONE);
        lblPressureFailure.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblPressureFailure.setText(main.messages.getString("pressure"));
        
        /**
         * Create the Overrange group.
         */
        Group grpOverrange = new Group(grpSystemStatus, SWT.NONE);
        
        // construct the layout
        grpOverrange.setLayout(new GridLayout(2, false));
        
        // Overrange group, built the same way as Failures.
        gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        grpOverrange.setLayoutData(gd);
        
        grpOverrange.setText(main.messages.getString("overrange"));
        
        /**
         * Accelerometer Overrange
         */
        icAccelerometerOverrange = new StatusIcon(grpOverrange, SWT.NONE);
        // Same colour as the failure icons.
        icAccelerometerOverrange.setColour(1);
        
        lblAccelerometerOverrange = new Label(grpOverrange, SWT.SHADOW_NONE);
        lblAccelerometerOverrange.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblAccelerometerOverrange.setText(main.messages.getString("accelerometers"));
        
        /**
         * Gyroscope Overrange
         */
        icGyroscopeOverrange = new StatusIcon(grpOverrange, SWT.NONE);
        icGyroscopeOverrange.setColour(1);
        
        lblGyroscopeOverrange = new Label(grpOverrange, SWT.SHADOW_NONE);
        lblGyroscopeOverrange.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblGyroscopeOverrange.setText(main.messages.getString("gyroscopes"));
        
        /**
         * Magnetometer Overrange
         */
        icMagnetometerOverrange = new StatusIcon(grpOverrange, SWT.NONE);
        icMagnetometerOverrange.setColour(1);
        
        lblMagnetometerOverrange = new Label(grpOverrange, SWT.SHADOW_NONE);
        lblMagnetometerOverrange.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblMagnetometerOverrange.setText(main.messages.getString("magnetometers"));
        
        /**
         * Pressure Overrange
         */
        icPressureOverrange = new StatusIcon(grpOverrange, SWT.NONE);
        icPressureOverrange.setColour(1);
        
        lblPressureOverrange = new Label(grpOverrange, SWT.SHADOW_NONE);
        lblPressureOverrange.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblPressureOverrange.setText(main.messages.getString("pressure"));
        
        
        /**
         * Create the Alarms group.
         */
        Group grpAlarms = new Group(grpSystemStatus, SWT.NONE);
        
        // construct the layout
        grpAlarms.setLayout(new GridLayout(2, false));
        
        // Alarms group, the third column of System Status.
        gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        grpAlarms.setLayoutData(gd);
        
        grpAlarms.setText(main.messages.getString("alarms"));
        
        /**
         * Minimum Temperature
         */
        icMinimumTemperature = new StatusIcon(grpAlarms, SWT.NONE);
        icMinimumTemperature.setColour(1);
        
        lblMinimumTemperature = new Label(grpAlarms, SWT.SHADOW_NONE);
        lblMinimumTemperature.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblMinimumTemperature.setText(main.messages.getString("minimum_temperature"));
        
        /**
         * Maximum Temperature
         */
        icMaximumTemperature = new StatusIcon(grpAlarms, SWT.NONE);
        icMaximumTemperature.setColour(1);
        
        lblMaximumTemperature = new Label(grpAlarms, SWT.SHADOW_NONE);
        lblMaximumTemperature.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblMaximumTemperature.setText(main.messages.getString("maximum_temperature"));
        
        /**
         * Low Voltage
         */
        icLowVoltage = new StatusIcon(grpAlarms, SWT.NONE);
        icLowVoltage.setColour(1);
        
        lblLowVoltage = new Label(grpAlarms, SWT.SHADOW_NONE);
        lblLowVoltage.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblLowVoltage.setText(main.messages.getString("low_voltage"));
        
        /**
         * High Voltage
         */
        icHighVoltage = new StatusIcon(grpAlarms, SWT.NONE);
        icHighVoltage.setColour(1);
        
        lblHighVoltage = new Label(grpAlarms, SWT.SHADOW_NONE);
        lblHighVoltage.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblHighVoltage.setText(main.messages.getString("high_voltage"));
        
        /**
         * GNSS Antenna
         */
        icGnssAntenna = new StatusIcon(grpAlarms, SWT.NONE);
        icGnssAntenna.setColour(1);
        
        lblGnssAntenna = new Label(grpAlarms, SWT.SHADOW_NONE);
        lblGnssAntenna.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblGnssAntenna.setText(main.messages.getString("gnss_antenna"));
        
        /**
         * Serial Port Overflow
         */
        icSerialPortOverflow = new StatusIcon(grpAlarms, SWT.NONE);
        icSerialPortOverflow.setColour(1);
        
        lblSerialPortOverflow = new Label(grpAlarms, SWT.SHADOW_NONE);
        lblSerialPortOverflow.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblSerialPortOverflow.setText(main.messages.getString("serial_port_overflow"));
        
        // This row has fixed English text instead of a message key and is shown only for GNSS
        // compass devices by updateVisibility.
        icDualAntennaHeadingOutage = new StatusIcon(grpAlarms, SWT.NONE);
        icDualAntennaHeadingOutage.setColour(1);
        
        lblDualAntennaHeadingOutage = new Label(grpAlarms, SWT.SHADOW_NONE);
        lblDualAntennaHeadingOutage.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        // Hard-coded text is not translated when the message bundle changes.
        lblDualAntennaHeadingOutage.setText("Dual Antenna Heading Outage");
        
        
        /**
         * Create the Filter Status Group.
         */
        Group grpFilterStatus = new Group(shell, SWT.NONE);
        
        // construct the layout
        GridLayout gl_grpFilterStatus = new GridLayout(3, false);
        // Three columns place Initialisation, GNSS Fix and Filter Sources side by side inside
        // Filter Status.
        gl_grpFilterStatus.marginRight = 5;
        gl_grpFilterStatus.marginTop = 5;
        gl_grpFilterStatus.marginLeft = 5;
        gl_grpFilterStatus.marginBottom = 5;
        grpFilterStatus.setLayout(gl_grpFilterStatus);
        
        // Fill and grab like the System Status group, so both groups share extra height.
        grpFilterStatus.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        
        grpFilterStatus.setText(main.messages.getString("filter_status"));
        
        
        /**
         * Create the Initialisation group.
         */
        Group grpInitialisation = new Group(grpFilterStatus, SWT.NONE);
        
        // construct the layout
        grpInitialisation.setLayout(new GridLayout(2, false));
        
        gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        grpInitialisation.setLayoutData(gd);
        
        grpInitialisation.setText(main.messages.getString("initialisation"));
        
        /**
         * Orientation
         */
        icOrientation = new StatusIcon(grpInitialisation, SWT.NONE);
        // Filter Status icons use colour 2.
        icOrientation.setColour(2);
        
        lblOrientation = new Label(grpInitialisation, SWT.SHADOW_NONE);
        lblOrientation.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblOrientation.setText(main.messages.getString("orientation"));
        
        /**
         * Navigation
         */
        icNavigation = new StatusIcon(grpInitialisation, SWT.NONE);
        icNavigation.setColour(2);
        
        lblNavigation = new Label(grpInitialisation, SWT.SHADOW_NONE);
        lblNavigation.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblNavigation.setText(main.messages.getString("navigation"));
        
        /**
         * Heading
         */
        icHeading = new StatusIcon(grpInitialisation, SWT.NONE);
        icHeading.setColour(2);
        
        lblHeading = new Label(grpInitialisation, SWT.SHADOW_NONE);
        lblHeading.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblHeading.setText(main.messages.getString("heading"));
        
        /**
         * Time
         */
        icTime = new StatusIcon(grpInitialisation, SWT.NONE);
        icTime.setColour(2);
        
        lblTime = new Label(grpInitialisation, SWT.SHADOW_NONE);
        lblTime.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblTime.setText(main.messages.getString("time"));
        
        
        /**
         * Create the GNSS Fix Group.
         */
        grpGnssFix = new Group(grpFilterStatus, SWT.NONE);
        
        // construct the layout
        grpGnssFix.setLayout(new GridLayout(2, false));
        
        // The GNSS Fix group is referenced as a field so it can be hidden as a whole.
        gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        grpGnssFix.setLayoutData(gd);
        
        grpGnssFix.setText(main.messages.getString("gnss_fix"));
        
        /**
         * 2D Fix
         */
        ic2dFix = new StatusIcon(grpGnssFix, SWT.NONE);
        // The fix icons follow the same icon-then-label pattern; which one lights is decided by
        // gnssFixType in update.
        ic2dFix.setColour(2);
        
        lbl2dFix = new Label(grpGnssFix, SWT.SHADOW_NONE);
        lbl2dFix.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lbl2dFix.setText(main.messages.getString("2d"));
        
        /**
         * 3D Fix
         */
        ic3dFix = new StatusIcon(grpGnssFix, SWT.NONE);
        ic3dFix.setColour(2);
        
        lbl3dFix = new Label(grpGnssFix, SWT.SHADOW_NONE);
        lbl3dFix.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lbl3dFix.setText(main.messages.getString("3d"));
        
        /**
         * SBAS Fix
         */
        icSbasFix = new StatusIcon(grpGnssFix, SWT.NONE);
        icSbasFix.setColour(2);
        
        lblSbasFix = new Label(grpGnssFix, SWT.SHADOW_NONE);
        lblSbasFix.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblSbasFix.setText(main.messages.getString("sbas"));
        
        /**
         * Differential
         */
        icDifferential = new StatusIcon(grpGnssFix, SWT.NONE);
        icDifferential.setColour(2);
        
        lblDifferential = new Label(grpGnssFix, SWT.SHADOW_NONE);
        lblDifferential.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblDifferential.setText(main.messages.getString("differential"));
        
        /**
         * PPP
         */
        icOmnistar = new StatusIcon(grpGnssFix, SWT.NONE);
        icOmnistar.setColour(2);
        
        lblOmnistar = new Label(grpGnssFix, SWT.SHADOW_NONE);
        lblOmnistar.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        // PPP and RTK Float labels are fixed text; the PPP row uses the icOmnistar field, which
        // type 5 lights.
        lblOmnistar.setText("PPP");
        
        /**
         * RTK Float
         */
        icRtkFloat = new StatusIcon(grpGnssFix, SWT.NONE);
        icRtkFloat.setColour(2);
        
        lblRtkFloat = new Label(grpGnssFix, SWT.SHADOW_NONE);
        lblRtkFloat.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblRtkFloat.setText("RTK Float");
        
        /**
         * RTK
         */
        icRtk = new StatusIcon(grpGnssFix, SWT.NONE);
        icRtk.setColour(2);
        
        lblRtk = new Label(grpGnssFix, SWT.SHADOW_NONE);
        lblRtk.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblRtk.setText(main.messages.getString("rtk"));
        
        
        /**
         * Create the Filter Sources group.
         */
        Group grpFilterSources = new Group(grpFilterStatus, SWT.NONE);
        
        // construct the layout
        grpFilterSources.setLayout(new GridLayout(2, false));
        
        // Filter Sources group, the third column of Filter Status.
        gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        grpFilterSources.setLayoutData(gd);
        
        grpFilterSources.setText(main.messages.getString("filter_sources"));
        
        /**
         * Internal GNSS
         */
        icInternalGnss = new StatusIcon(grpFilterSources, SWT.NONE);
        icInternalGnss.setColour(2);
        
        lblInternalGnss = new Label(grpFilterSources, SWT.SHADOW_NONE);
        lblInternalGnss.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblInternalGnss.setText(main.messages.getString("internal_gnss"));
        
        /**
         * Magnetic Heading
         */
        icMagneticHeading = new StatusIcon(grpFilterSources, SWT.NONE);
        icMagneticHeading.setColour(2);
        
        lblMagneticHeading = new Label(grpFilterSources, SWT.SHADOW_NONE);
        lblMagneticHeading.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblMagneticHeading.setText(main.messages.getString("magnetic_heading"));
        
        /**
         * Velocity Heading
         */
        icVelocityHeading = new StatusIcon(grpFilterSources, SWT.NONE);
        icVelocityHeading.setColour(2);
        
        lblVelocityHeading = new Label(grpFilterSources, SWT.SHADOW_NONE);
        lblVelocityHeading.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblVelocityHeading.setText(main.messages.getString("velocity_heading"));
        
        /**
         * Atmospheric Altitude
         */
        icAtmosphericAltitude = new StatusIcon(grpFilterSources, SWT.NONE);
        icAtmosphericAltitude.setColour(2);
        
        lblAtmosphericAltitude = new Label(grpFilterSources, SWT.SHADOW_NONE);
        lblAtmosphericAltitude.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblAtmosphericAltitude.setText(main.messages.getString("atmospheric_altitude"));
        
        /**
         * External Position
         */
        icExternalPosition = new StatusIcon(grpFilterSources, SWT.NONE);
        icExternalPosition.setColour(2);
        
        lblExternalPosition = new Label(grpFilterSources, SWT.SHADOW_NONE);
        lblExternalPosition.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblExternalPosition.setText(main.messages.getString("external_position"));
        
        /**
         * External Velocity
         */
        icExternalVelocity = new StatusIcon(grpFilterSources, SWT.NONE);
        icExternalVelocity.setColour(2);
        
        lblExternalVelocity = new Label(grpFilterSources, SWT.SHADOW_NONE);
        lblExternalVelocity.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblExternalVelocity.setText(main.messages.getString("external_velocity"));
        
        /**
         * External Heading
         */
        icExternalHeading = new StatusIcon(grpFilterSources, SWT.NONE);
        icExternalHeading.setColour(2);
        
        lblExternalHeading = new Label(grpFilterSources, SWT.SHADOW_NONE);
        lblExternalHeading.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblExternalHeading.setText(main.messages.getString("external_heading"));
        
        // Has to run after every label and icon exists, because it dereferences them to relabel
        // and hide rows.
        updateVisibility();
        
        // New icons start disabled until the first status packet is applied.
        setUpToDate(false);
    }
    
    /**
     * Adapts row texts and row visibility to the connected device as reported by
     * main.deviceInformation, then repacks the shell so hidden rows free their space. It reads the
     * device flags on every call, so a change in device information shows up the next time it
     * runs.
     */
    private void updateVisibility() {
        
        // Flags are read once at the start so that every decision below sees the same device
        // state.
        boolean isINS = main.deviceInformation.isINS();
        boolean isGNSSCompass =main.deviceInformation.isGNSSCompass();
        boolean hasPressure = main.deviceInformation.hasPressure();
        boolean hasInternalGNSS = main.deviceInformation.hasInternalGNSS();
        boolean hasLogging = main.deviceInformation.hasLogging();
        boolean hasDualAntenna = main.deviceInformation.hasDualAntenna();
            
        
        // On a GNSS compass the GNSS and Pressure failure rows are reused for the primary and
        // secondary receivers; on other devices they get their normal message texts back.
        lblGnssFailure.setText(isGNSSCompass ? "Primary GNSS" : main.messages.getString("gnss"));
        lblPressureFailure.setText(isGNSSCompass ? "Secondary GNSS" : main.messages.getString("pressure"));

        // Sublocus devices replace five labels with fixed texts; the else branch restores message
        // texts so that switching device type does not leave old texts behind.
        if (main.deviceInformation.isSublocus()) {
            lblLowVoltage.setText("DVL Failure");
            lblHighVoltage.setText("Ingress Alarm");
            
            lblMagneticHeading.setText("DVL Tracking Active");
            lblAtmosphericAltitude.setText("Pressure Depth Active");
            lblVelocityHeading.setText("Bottom Tracking Active");
        } else {
            // The low-voltage row shows the logging error text on devices with logging, otherwise
            // the low voltage text.
            lblLowVoltage.setText(main.messages.getString(hasLogging ? "logging_error" : "low_voltage"));
            lblHighVoltage.setText(main.messages.getString("high_voltage"));
            
            // With dual antennas the magnetic heading row is labelled as dual antenna heading; the
            // icon still follows magnetometersActive in update.
            lblMagneticHeading.setText(main.messages.getString(hasDualAntenna ? "dual_antenna_heading" : "magnetic_heading"));
            lblAtmosphericAltitude.setText(main.messages.getString("atmospheric_altitude"));
            lblVelocityHeading.setText(main.messages.getString("velocity_heading"));
        }
        
        // Each call hides or shows an icon with its label; for example a device without internal
        // GNSS loses both the GNSS failure and GNSS antenna rows.
        setControlVisible(icGnssFailure, lblGnssFailure, hasInternalGNSS);
        // Shown when the device has a pressure sensor or is a GNSS compass, matching the
        // relabelling above.
        setControlVisible(icPressureFailure, lblPressureFailure, hasPressure || isGNSSCompass);
        setControlVisible(icPressureOverrange, lblPressureOverrange, hasPressure);
        setControlVisible(icGnssAntenna, lblGnssAntenna, hasInternalGNSS);
        // Appears only on GNSS compass devices.
        setControlVisible(icDualAntennaHeadingOutage, lblDualAntennaHeadingOutage, isGNSSCompass);
        
        // Navigation, time, the whole GNSS Fix group and the internal GNSS source are INS-only
        // rows.
        setControlVisible(icNavigation, lblNavigation, isINS);
        setControlVisible(icTime, lblTime, isINS);
        // A null label is passed because the group is hidden as one control.
        setControlVisible(grpGnssFix, null, isINS);

        setControlVisible(icInternalGnss, lblInternalGnss, isINS);
        // Atmospheric altitude is shown only on an INS that is not a GNSS compass.
        setControlVisible(icAtmosphericAltitude, lblAtmosphericAltitude, isINS && !isGNSSCompass);
        
        // Rows hidden or shown above change the preferred size, so the shell is packed again.
        repack();
    }
    
    /**
     * Clear all the icons and labels to their initial states.
     */
    @Override
    public void clear() {

        // Does nothing if the window has not been created, since every icon is still null then.
        if (shell != null) {

            // Each of the 35 icons is switched off and then disabled, the same state as right
            // after createContents.
            StatusIcon.setIconState(icSystemFailure, false);
            StatusIcon.setIconState(icAccelerometerFailure, false);
            StatusIcon.setIconState(icGyroscopeFailure, false);
            StatusIcon.setIconState(icMagnetometerFailure, false);
            StatusIcon.setIconState(icPressureFailure, false);
            StatusIcon.setIconState(icGnssFailure, false);
            StatusIcon.setIconState(icAccelerometerOverrange, false);
            StatusIcon.setIconState(icGyroscopeOverrange, false);
            StatusIcon.setIconState(icMagnetometerOverrange, false);
            StatusIcon.setIconState(icPressureOverrange, false);
            StatusIcon.setIconState(icMinimumTemperature, false);
            StatusIcon.setIconState(icMaximumTemperature, false);
            StatusIcon.setIconState(icLowVoltage, false);
            StatusIcon.setIconState(icHighVoltage, false);
            StatusIcon.setIconState(icGnssAntenna, false);
            StatusIcon.setIconState(icSerialPortOverflow, false);
            StatusIcon.setIconState(icDualAntennaHeadingOutage, false);

            StatusIcon.setIconState(icOrientation, false);
            StatusIcon.setIconState(icNavigation, false);
            StatusIcon.setIconState(icHeading, false);
            StatusIcon.setIconState(icTime, false);
            StatusIcon.setIconState(ic2dFix, false);
            StatusIcon.setIconState(ic3dFix, false);
            StatusIcon.setIconState(icSbasFix, false);
            StatusIcon.setIconState(icDifferential, false);
            StatusIcon.setIconState(icOmnistar, false);
            StatusIcon.setIconState(icRtkFloat, false);
            StatusIcon.setIconState(icRtk, false);

            StatusIcon.setIconState(icInternalGnss, false);
            StatusIcon.setIconState(icMagneticHeading, false);
            StatusIcon.setIconState(icVelocityHeading, false);
            StatusIcon.setIconState(icAtmosphericAltitude, false);
            StatusIcon.setIconState(icExternalPosition, false);
            StatusIcon.setIconState(icExternalVelocity, false);
            StatusIcon.setIconState(icExternalHeading, false);

            // Disabled until the next applied packet calls setUpToDate(true).
            setUpToDate(false);
        }
    }

    /**
     * Check packet the identifier and, if corresponds to a packet for which the
     * window can be redrawn, enable the redraw.
     *
     * @param packetId Identifier of the packet to be redrawn.
     */
    @Override
    public void redraw(int packetId) {

        // Only packet identifier 3 triggers a refresh; any other identifier, or a closed window,
        // is ignored.
        if (shell != null && packetId == 3) {
            
            // The refresh runs on the display thread because it changes label texts, visibility
            // and layout.
            main.display.asyncExec(() -> {
            
                // Checked again because the window may close before the queued runnable runs.
                if (shell != null) {
                    updateVisibility();
                    // Labels may now describe a different device, so the icons are disabled until
                    // a fresh status packet arrives.
                    setUpToDate(false);
                }
            });
        }
    }
}
