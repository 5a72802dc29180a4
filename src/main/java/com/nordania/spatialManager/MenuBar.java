/*
 * Builds the window's menu bar of five top-level cascades. It fills their dropdowns with items
 * that each open a window or dialog held by Main, close the shell, or open device documentation in
 * a browser. The constructor creates the cascades once, then redraw empties every dropdown and
 * rebuilds its items, so which items appear follows the current answers of main.deviceInformation
 * and the static Main.debugging flag. The rebuild is queued on the SWT display thread with
 * asyncExec, so redraw returns before the menus change. Listeners read main's fields when clicked,
 * not when the menus are built.
 */
package com.nordania.spatialManager;

import java.awt.Desktop;
import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Holds one reference per menu widget. Each rebuild overwrites the item fields. An item created
 * only under a device condition keeps pointing at a widget disposed by an earlier rebuild once
 * that condition turns false, so check isDisposed before touching such a field outside redraw.
 */
public class MenuBar {
    /**
     * Supplies everything the menus need: shell and display for the widgets, messages for labels,
     * deviceInformation for which items to show, and the windows that items open. The constructor
     * dereferences it at once, so it must not be null.
     */
    private Main main;
    /**
     * The SWT.BAR menu attached to main.shell; created once in createContents and never rebuilt.
     */
    private Menu menuBar;
    /**
     * The top-level cascades and their dropdown menus live for the whole life of the bar; only the
     * items inside each dropdown are disposed and recreated by redraw.
     */
    private MenuItem mntmFile;
    private Menu menuFile;
    /**
     * The item fields below hold the latest widget that redraw created for each entry; no listener
     * reads them, they only keep the reference.
     */
    private MenuItem mntmSettings;
    private MenuItem mntmExit;
    private MenuItem mntmViews;
    private Menu menuViews;
    private MenuItem mntmDeviceInformation;
    private MenuItem mntmStatus;
    private MenuItem mntmSatellites;
    private MenuItem mntmRawSensors;
    private MenuItem mntmRawGNSS;
    private MenuItem mntmOrientation;
    private MenuItem mntmPosition;
    private MenuItem mntmVelocityAndAcceleration;
    private MenuItem mntmTime;
    private MenuItem mntmCommunications;
    private MenuItem mntmFPGAStatus;
    private MenuItem mntmGNSSReceiverInformation;
    private MenuItem mntmVesselMotion;
    private MenuItem mntmNorthSeekingStatus;
    private MenuItem mntmConfiguration;
    private Menu menuConfiguration;
    private MenuItem mntmConfigurationExport;
    private MenuItem mntmSensors;
    private MenuItem mntmFilter;
    private MenuItem mntmPackets;
    private MenuItem mntmAlignment;
    private MenuItem mntmSerialPort;
    private MenuItem mntmGpios;
    private MenuItem mntmOdometer;
    private MenuItem mntmReset;
    private MenuItem mntmHeaveOffset;
    private MenuItem mntmGpioOutput;
    private MenuItem mntmManualInitialisation;
    private MenuItem mntmDualAntenna;
    private MenuItem mntmGimbal;
    private MenuItem mntmEthernet;
    private MenuItem mntmDeviceName;
    private MenuItem mntmGnssConfiguration;
    private MenuItem mntmCAN;
    private MenuItem mntmTools;
    private Menu menuTools;
    private MenuItem mntmTerminal;
    private MenuItem mntmDiscovery;
    private MenuItem mntmMagneticCalibration;
    private MenuItem mntmFirmwareUpdate;
    private MenuItem mntmGNSSFirmwareUpdate;
    private MenuItem mntmLogConverter;
    private MenuItem mntmNtripClient;
    private MenuItem mntmNetworkConnect;
    private MenuItem mntmSerialPassthrough;
    private MenuItem mntmLogPlayback;
    private MenuItem mntmHelp;
    private Menu menuHelp;
    private MenuItem mntmDocumentation;
    private MenuItem mntmAbout;

    /**
     * Builds the bar immediately, so main.shell, main.display and main.messages must be set before
     * construction. Dropdown contents arrive later, when the display runs the task queued by
     * redraw.
     */
    public MenuBar(Main main) {
        this.main = main;

        createContents();
    }

    /**
     * Creates the five cascades left to right in creation order (file, views, configuration,
     * tools, help), each with an empty dropdown, then asks redraw to populate them. The cascade
     * labels are read from messages only here, so later redraw calls do not refresh them.
     */
    private void createContents() {
        // SWT.BAR makes this a menu bar; it only shows once setMenuBar attaches it to the shell on
        // the next line.
        menuBar = new Menu(main.shell, SWT.BAR);
        main.shell.setMenuBar(menuBar);

        mntmFile = new MenuItem(menuBar, SWT.CASCADE);
        mntmFile.setText(main.messages.getString("file_menu"));

        // Constructing a Menu from a cascade item gives a drop-down menu; setMenu links it so that
        // selecting the cascade shows it.
        menuFile = new Menu(mntmFile);
        mntmFile.setMenu(menuFile);

        mntmViews = new MenuItem(menuBar, SWT.CASCADE);
        mntmViews.setText(main.messages.getString("view_menu"));

        menuViews = new Menu(mntmViews);
        mntmViews.setMenu(menuViews);

        mntmConfiguration = new MenuItem(menuBar, SWT.CASCADE);
        mntmConfiguration.setText(main.messages.getString("configuration"));

        menuConfiguration = new Menu(mntmConfiguration);
        mntmConfiguration.setMenu(menuConfiguration);

        mntmTools = new MenuItem(menuBar, SWT.CASCADE);
        mntmTools.setText(main.messages.getString("tools_menu"));

        menuTools = new Menu(mntmTools);
        mntmTools.setMenu(menuTools);

        mntmHelp = new MenuItem(menuBar, SWT.CASCADE);
        mntmHelp.setText(main.messages.getString("help_menu"));

        menuHelp = new Menu(mntmHelp);
        mntmHelp.setMenu(menuHelp);

        // Queued, not run here, so right after construction every dropdown stays empty until the
        // event loop processes the task.
        redraw();
    }

    /**
     * Rebuilds the items of every dropdown from scratch; call it whenever device capabilities or
     * the debugging flag may have changed. Several calls made before the loop runs each queue a
     * full rebuild, and each starts by disposing all items, so the last run decides what is shown.
     */
    public void redraw(){
        // Widget creation and disposal must happen on the display's thread; asyncExec hands the
        // runnable to that thread and returns without waiting, so callers on other threads can use
        // redraw.
        main.display.asyncExec(new Runnable() {
            @Override
            public void run() {

                // Disposal must come first because each new MenuItem is appended after existing
                // ones; without it, a second redraw would list every entry twice. getItems returns
                // a fresh array, so disposing inside the loop does not skip items.
                for (final MenuItem i : menuFile.getItems()) {
                    i.dispose();
                }
                for (final MenuItem i : menuViews.getItems()) {
                    i.dispose();
                }
                for (final MenuItem i : menuConfiguration.getItems()) {
                    i.dispose();
                }
                for (final MenuItem i : menuTools.getItems()) {
                    i.dispose();
                }
                for (final MenuItem i : menuHelp.getItems()) {
                    i.dispose();
                }

                // Menu File
                mntmSettings = new MenuItem(menuFile, SWT.NONE);
                // Items in each dropdown appear in the order they are created below; moving a
                // block moves its entry in the menu.
                mntmSettings.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        main.settings.open();
                    }
                });
                mntmSettings.setText(main.messages.getString("settings"));

                // Exit follows Settings, so File always holds exactly these two entries in this
                // order.
                mntmExit = new MenuItem(menuFile, SWT.NONE);
                mntmExit.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // Closes the shell rather than disposing it, so the shell's normal close
                        // handling runs, the same as closing the window frame.
                        main.shell.close();
                    }
                });
                mntmExit.setText(main.messages.getString("exit"));

                // Menu Views
                mntmDeviceInformation = new MenuItem(menuViews, SWT.NONE);
                // Device Information and Status are added unconditionally. Together with raw
                // sensors, orientation, time and communications, Views always has at least six
                // entries.
                mntmDeviceInformation.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        main.deviceInformation.open();
                    }
                });
                mntmDeviceInformation.setText(main.messages.getString("device_information"));

                mntmStatus = new MenuItem(menuViews, SWT.NONE);
                mntmStatus.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        main.status.open();
                    }
                });
                mntmStatus.setText(main.messages.getString("status"));

                // Each isINS check below is evaluated on its own at rebuild time. It gates
                // Satellites here, then Position, Velocity and Acceleration, Vessel Motion, and
                // Reference Point Offsets in Configuration. For example, take isINS true,
                // Main.debugging false, and hasInternalGNSS and hasNorthSeeking false. Views then
                // gets ten items: device information, status, satellites, raw sensors,
                // orientation, position, velocity, time, communications and vessel motion. With
                // isINS false it drops to six.
                if (main.deviceInformation.isINS()) {
                    mntmSatellites = new MenuItem(menuViews, SWT.NONE);
                    mntmSatellites.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            main.satellites.open();
                        }
                    });
                    mntmSatellites.setText(main.messages.getString("satellites"));
                }

                mntmRawSensors = new MenuItem(menuViews, SWT.NONE);
                mntmRawSensors.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        main.rawSensors.open();
                    }
                });
                mntmRawSensors.setText(main.messages.getString("raw_sensors"));

                // Main.debugging is static and read at rebuild time. It also gates FPGA Status and
                // the Terminal tool, so a change to it shows only after the next redraw.
                if (Main.debugging) {
                    mntmRawGNSS = new MenuItem(menuViews, SWT.NONE);
                    mntmRawGNSS.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            main.rawGNSS.open();
                        }
                    });
                    mntmRawGNSS.setText(main.messages.getString("raw_gnss"));
                }

                mntmOrientation = new MenuItem(menuViews, SWT.NONE);
                mntmOrientation.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        main.orientation.open();
                    }
                });
                mntmOrientation.setText(main.messages.getString("orientation"));

                if (main.deviceInformation.isINS()) {
                    mntmPosition = new MenuItem(menuViews, SWT.NONE);
                    mntmPosition.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            main.position.open();
                        }
                    });
                    mntmPosition.setText(main.messages.getString("position"));
                }

                if (main.deviceInformation.isINS()) {
                    mntmVelocityAndAcceleration = new MenuItem(menuViews, SWT.NONE);
                    mntmVelocityAndAcceleration.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            main.velocityAcceleration.open();
                        }
                    });
                    mntmVelocityAndAcceleration.setText(main.messages.getString("velocity_and_acceleration"));
                }

                mntmTime = new MenuItem(menuViews, SWT.NONE);
                mntmTime.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        main.timeWindow.open();
                    }
                });
                // This label and several below are fixed English text rather than keys looked up
                // in messages, so they stay the same whatever messages returns.
                mntmTime.setText("Time");

                mntmCommunications = new MenuItem(menuViews, SWT.NONE);
                mntmCommunications.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        main.communicationsStatistics.open();
                    }
                });
                mntmCommunications.setText("Communications");

                // Both must hold: FPGA Status needs the debugging flag and isBoreas true; either
                // one false leaves the entry out.
                if (Main.debugging && main.deviceInformation.isBoreas()) {
                    mntmFPGAStatus = new MenuItem(menuViews, SWT.NONE);
                    mntmFPGAStatus.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            main.fpgaStatus.open();
                        }
                    });
                    mntmFPGAStatus.setText("FPGA Status");
                }

                // hasInternalGNSS gates this entry and also the NTRIP Client in Tools, so both
                // appear or vanish together.
                if (main.deviceInformation.hasInternalGNSS()) {
                    mntmGNSSReceiverInformation = new MenuItem(menuViews, SWT.NONE);
                    mntmGNSSReceiverInformation.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            main.gnssReceiverInformation.open();
                        }
                    });
                    mntmGNSSReceiverInformation.setText("GNSS Receiver Information");
                }

                if (main.deviceInformation.isINS()) {
                    mntmVesselMotion = new MenuItem(menuViews, SWT.NONE);
                    mntmVesselMotion.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            main.vesselMotion.open();
                        }
                    });

                    // Only the label depends on hasVesselMotion: true gives "Vessel Motion", false
                    // gives "Heave", and either way a click opens main.vesselMotion.
                    mntmVesselMotion.setText(main.deviceInformation.hasVesselMotion() ? "Vessel Motion" : "Heave");
                }

                // hasNorthSeeking decides whether the entry exists; which window it opens is
                // decided separately, at click time.
                if (main.deviceInformation.hasNorthSeeking()) {
                    mntmNorthSeekingStatus = new MenuItem(menuViews, SWT.NONE);
                    mntmNorthSeekingStatus.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            // Checked when clicked, not when built. With hasBoreasHeading true the
                            // coarse alignment status window opens, otherwise the north seeking
                            // one, so a capability change shows up here even before the next
                            // redraw.
                            if (main.deviceInformation.hasBoreasHeading()) {
                                main.coarseAlignmentStatus.open();
                            } else {
                                main.northSeekingStatus.open();
                            }
                        }
                    });
                    mntmNorthSeekingStatus.setText("North Seeking Status");
                }
                // Menu Configuration
                mntmConfigurationExport = new MenuItem(menuConfiguration, SWT.NONE);
                mntmConfigurationExport.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        main.configurationExport.open();
                    }
                });
                mntmConfigurationExport.setText(main.messages.getString("configuration_export"));
                if (main.deviceInformation.hasSensorRanges()) {
                    mntmSensors = new MenuItem(menuConfiguration, SWT.NONE);
                    mntmSensors.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            main.sensorConfiguration.open();
                        }
                    });
                    mntmSensors.setText(main.messages.getString("sensor_ranges"));
                }

                mntmFilter = new MenuItem(menuConfiguration, SWT.NONE);
                mntmFilter.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        main.filterOptions.open();
                    }
                });
                mntmFilter.setText(main.messages.getString("filter_options"));

                mntmPackets = new MenuItem(menuConfiguration, SWT.NONE);
                mntmPackets.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        main.packetRates.open();
                    }
                });
                mntmPackets.setText(main.messages.getString("packet_rates"));

                mntmAlignment = new MenuItem(menuConfiguration, SWT.NONE);
                mntmAlignment.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        main.alignmentConfiguration.open();
                    }
                });
                mntmAlignment.setText(main.messages.getString("alignment"));


                mntmSerialPort = new MenuItem(menuConfiguration, SWT.NONE);
                mntmSerialPort.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        main.portConfiguration.open();
                    }
                });

                // Only the label changes: true gives the ports_and_bauds text, false the
                // baud_rates text, and both open main.portConfiguration.
                if (main.deviceInformation.hasSelectablePrimarySerialMode()) {
                    mntmSerialPort.setText(main.messages.getString("ports_and_bauds"));
                } else {
                    mntmSerialPort.setText(main.messages.getString("baud_rates"));
                }

                mntmGpios = new MenuItem(menuConfiguration, SWT.NONE);
                mntmGpios.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        main.gpioConfiguration.open();
                    }
                });
                mntmGpios.setText(main.messages.getString("gpios"));

                // The body is indented less than usual, but the braces place the listener and
                // label inside the if, so nothing here runs when odometer support is absent.
                if (main.deviceInformation.hasOdometerSupport()) {
                    mntmOdometer = new MenuItem(menuConfiguration, SWT.NONE);
                mntmOdometer.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        main.odometerConfiguration.open();
                    }
                });
                mntmOdometer.setText(main.messages.getString("odometer"));
                }

                mntmReset = new MenuItem(menuConfiguration, SWT.NONE);
                mntmReset.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        main.resetDialog.open();
                    }
                });
                mntmReset.setText(main.messages.getString("reset"));

                // The field is named mntmHeaveOffset, but the entry is labelled Reference Point
                // Offsets and opens main.referencePointOffsets. It shares the isINS gate with the
                // position views.
                if (main.deviceInformation.isINS()) {
                    mntmHeaveOffset = new MenuItem(menuConfiguration, SWT.NONE);
                    mntmHeaveOffset.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            main.referencePointOffsets.open();
                        }
                    });
                    mntmHeaveOffset.setText("Reference Point Offsets");
                }

                mntmGpioOutput = new MenuItem(menuConfiguration, SWT.NONE);
                mntmGpioOutput.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        main.gpioOutputConfiguration.open();
                    }
                });
                mntmGpioOutput.setText(main.messages.getString("gpio_output"));

                // Each capability check from here on adds at most one entry, appended after GPIO
                // Output in the order written, so the tail of the Configuration menu varies by
                // device.
                if (main.deviceInformation.hasManualInitialisation()) {
                    mntmManualInitialisation = new MenuItem(menuConfiguration, SWT.NONE);
                    mntmManualInitialisation.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            main.manualInitialisation.open();
                        }
                    });
                    mntmManualInitialisation.setText("Manual Initialisation");
                }

                if (main.deviceInformation.hasDualAntenna()) {
                    mntmDualAntenna = new MenuItem(menuConfiguration, SWT.NONE);
                    mntmDualAntenna.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            main.dualAntennaConfiguration.open();
                        }
                    });
                    mntmDualAntenna.setText("Dual Antenna");
                }

                if (main.deviceInformation.hasGimbalSupport()) {
                    mntmGimbal = new MenuItem(menuConfiguration, SWT.NONE);
                    mntmGimbal.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            main.gimbalConfiguration.open();
                        }
                    });
                    mntmGimbal.setText("Gimbal");
                }

                if (main.deviceInformation.hasNetworking()) {
                    mntmEthernet = new MenuItem(menuConfiguration, SWT.NONE);
                    mntmEthernet.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            main.ethernetSettings.open();
                        }
                    });
                    mntmEthernet.setText(main.messages.getString("ethernet_settings"));
                }

                if (main.deviceInformation.hasDeviceName()) {
                    mntmDeviceName = new MenuItem(menuConfiguration, SWT.NONE);
                    mntmDeviceName.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            main.deviceNameConfiguration.open();
                        }
                    });
                    mntmDeviceName.setText(main.messages.getString("device_name_config"));
                }

                if (main.deviceInformation.hasGNSSConfiguration()) {
                    mntmGnssConfiguration = new MenuItem(menuConfiguration, SWT.NONE);
                    mntmGnssConfiguration.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            main.gnssConfiguration.open();
                        }
                    });
                    mntmGnssConfiguration.setText("GNSS Configuration");
                }

                if (main.deviceInformation.hasCAN()) {
                    mntmCAN = new MenuItem(menuConfiguration, SWT.NONE);
                    mntmCAN.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            main.canSettings.open();
                        }
                    });
                    mntmCAN.setText(main.messages.getString("can_settings"));
                }
                // Menu Tools
                if (Main.debugging) {
                    // Terminal leads Tools only when debugging; otherwise Device Discovery comes
                    // first. Five Tools entries are unconditional: discovery, firmware update, log
                    // converter, network connect and serial passthrough.
                    mntmTerminal = new MenuItem(menuTools, SWT.NONE);
                    mntmTerminal.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            main.terminal.open();
                        }
                    });
                    mntmTerminal.setText(main.messages.getString("terminal"));
                }

                mntmDiscovery = new MenuItem(menuTools, SWT.NONE);
                mntmDiscovery.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        main.discoveryDisplay.open();
                    }
                });
                mntmDiscovery.setText(main.messages.getString("device_discovery"));

                // When hasMagneticCalibration is true, this entry sits between Device Discovery
                // and Firmware Update.
                if (main.deviceInformation.hasMagneticCalibration()) {
                    mntmMagneticCalibration = new MenuItem(menuTools, SWT.NONE);
                    mntmMagneticCalibration.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            main.magneticCalibration.open();
                        }
                    });
                    mntmMagneticCalibration.setText(main.messages.getString("magnetic_calibration"));
                }

                mntmFirmwareUpdate = new MenuItem(menuTools, SWT.NONE);
                mntmFirmwareUpdate.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        main.firmwareUpdate.open();
                    }
                });
                mntmFirmwareUpdate.setText(main.messages.getString("firmware_update"));

                // GNSS Firmware Update has its own capability check, independent of the
                // hasInternalGNSS check that gates the NTRIP Client below.
                if (main.deviceInformation.hasGNSSFirmwareUpdate()) {
                    mntmGNSSFirmwareUpdate = new MenuItem(menuTools, SWT.NONE);
                    mntmGNSSFirmwareUpdate.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            main.gnssFirmwareUpdate.open();
                        }
                    });
                    mntmGNSSFirmwareUpdate.setText("GNSS Firmware Update");
                }

                mntmLogConverter = new MenuItem(menuTools, SWT.NONE);
                mntmLogConverter.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        main.logConverter.open();
                    }
                });
                mntmLogConverter.setText(main.messages.getString("log_converter"));

                if (main.deviceInformation.hasInternalGNSS()) {
                    mntmNtripClient = new MenuItem(menuTools, SWT.NONE);
                    mntmNtripClient.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            main.ntripClient.open();
                        }
                    });
                    mntmNtripClient.setText("NTRIP Client");
                }

                mntmNetworkConnect = new MenuItem(menuTools, SWT.NONE);
                mntmNetworkConnect.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        main.networkConnect.open();
                    }
                });
                mntmNetworkConnect.setText("Network Connect");

                mntmSerialPassthrough = new MenuItem(menuTools, SWT.NONE);
                mntmSerialPassthrough.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        main.serialPassthrough.open();
                    }
                });
                mntmSerialPassthrough.setText("Serial Passthrough");

                // Log Playback, when present, is the last Tools entry.
                if (main.deviceInformation.hasLogPlayback()) {
                    mntmLogPlayback = new MenuItem(menuTools, SWT.NONE);
                    mntmLogPlayback.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            main.logPlayback.open();
                        }
                    });
                    mntmLogPlayback.setText("Log Playback");
                }

                // Menu Help
                mntmDocumentation = new MenuItem(menuHelp, SWT.NONE);
                // The documentation link is resolved on each click, so it follows the device
                // information at that moment rather than at build time.
                mntmDocumentation.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // isDesktopSupported is tested first because getDesktop throws when the
                        // platform lacks desktop support, as in a headless environment; null then
                        // routes to the else branch.
                        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
                        // BROWSE is checked separately because a supported desktop may still not
                        // offer the browse action.
                        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
                            // Read at click time and not checked here; a null or malformed string
                            // fails in the URL constructor below and lands in the catch.
                            String documentationUrl = main.deviceInformation.getDeviceDocumentationURL();
                            try {

                                // URL parsing, conversion to URI and browse can each throw. All
                                // are caught together, and the failure only goes to
                                // Main.printDebug with the URL; the user gets no dialog.
                                desktop.browse(new URL(documentationUrl).toURI());
                            } catch (Exception ignored) {
                                Main.printDebug("Cannot open browser with documentation link: " + documentationUrl);
                            }
                        } else {
                            // Reached when desktop support or the browse action is missing; the
                            // click then produces no visible result beyond the debug message.
                            Main.printDebug("Browsing URLs is not supported");
                        }
                    }
                });
                mntmDocumentation.setText(main.messages.getString("documentation"));

                // About follows Documentation, so Help always holds exactly these two entries.
                mntmAbout = new MenuItem(menuHelp, SWT.NONE);
                mntmAbout.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        main.aboutDialog.open();
                    }
                });
                mntmAbout.setText(main.messages.getString("about"));
            }
        });

    }
}
