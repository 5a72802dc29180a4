/*
 * Static tables turn a numeric device ID, and for some questions a subtype, into capability
 * answers, baud-rate choice lists, GPIO function indexes, supported packet IDs and a documentation
 * address. Most capability tests build a local int array of IDs and pass it to hasBehaviour, which
 * scans it for the ID, so giving a device a feature means adding its ID to that method's array.
 * Baud-rate lists are filtered by range from Main.DEFAULT_BAUD_RATES. Per-pin GPIO lists filter a
 * per-device index list through ANPacket188.GPIO_FUNCTIONS. The methods keep nothing between
 * calls, so they can be called in any order.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket188;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Defines the features supported by each device.
 */
public class BehaviouralDefines {
    private static final int[] ALL_DEVICES = {27, 56, 44, 43, 54, 41, 28, 26, 49, 50, 51, 19, 17, 3, 11, 1, 5, 4, 16, 6,
            7, 9};

    /**
     * Returns whether the device specified is an Aries receiver.
     * @param deviceID the device ID
     * @return true if the device specified is an Aries receiver.
     */

    public static boolean isAries(long deviceID) {
        // Exact match on ID 27 with no subtype test; the same ID is the only one that
        // getDefaultBaudRate gives 2000000.
        return deviceID == 27;
    }

    /**
     * Exact match on ID 19; both baud-rate list builders use this test to cap that ID's lists at
     * 1000000, once the wider-rate checks have failed.
     */
    public static boolean isGNSSCompass(long deviceID) {
        return deviceID == 19;
    }

    public static boolean isBoreas(long deviceID) {
        // Like every list below, this array is rebuilt on each call and read only by hasBehaviour.
        // It holds the same six IDs as the list in the heading check further down, so edit both
        // together when a device joins this group.
        final int[] BOREAS_DEVICES = {56, 44, 43, 54, 41, 28};

        return hasBehaviour(deviceID, BOREAS_DEVICES);
    }

    public static boolean isOrientus(long deviceID) {
        final int[] ORIENTUS_DEVICES = {3, 11};

        return hasBehaviour(deviceID, ORIENTUS_DEVICES);
    }

    public static boolean isSublocus(long deviceID) {
        // Apart from this group and hasManualInitialisation, no capability list contains IDs 7 or
        // 9, so those IDs get false from nearly every other check.
        final int[] SUBLOCUS_DEVICES = {6, 7, 9};

        return hasBehaviour(deviceID, SUBLOCUS_DEVICES);
    }

    public static boolean isINS(long deviceID) {
        // IDs 49, 3, 11, 7 and 9 are absent, so they report false here even though checks such as
        // hasManualInitialisation accept them.
        final int[] INS_DEVICES = {27, 56, 44, 43, 54, 41, 28, 26, 50, 51, 19, 17, 1, 5, 4, 16, 6};
        return hasBehaviour(deviceID, INS_DEVICES);
    }

    public static boolean isOEM(long deviceID, long deviceSubType) {
        boolean oem;
        // The long ID is narrowed to int for the switch, so only its low 32 bits pick the case:
        // 4294967322 (2^32 + 26) lands on case 26. The documentation and table lookups below
        // narrow the same way, while hasBehaviour compares full longs.
        switch((int)deviceID) {
            case 26:
                // ID 26 is OEM for subtypes 2 and 3, so (26, 3) gives true while (26, 1) gives
                // false; the three IDs below accept subtype 2 alone.
                oem = (deviceSubType == 2 || deviceSubType == 3);
                break;
            case 50:
                oem = (deviceSubType == 2);
                break;
            case 49:
                oem = (deviceSubType == 2);
                break;
            case 51:
                oem = (deviceSubType == 2);
                break;
            // Any other ID is never OEM, whatever its subtype, so the serial-mode checks never
            // exclude it on these grounds.
            default:
                oem = false;
        }

        return oem;
    }

    public static boolean hasPressure(long deviceID) {
        final int[] DEVICES_WITH_PRESSURE = {56, 44, 43, 54, 41, 28, 26, 50, 51, 17, 1, 5, 4, 16, 6};

        return hasBehaviour(deviceID, DEVICES_WITH_PRESSURE);
    }

    public static boolean hasAtmosphericAltitudeFilter(long deviceID) {
        // Same IDs as hasPressure minus 17, so ID 17 reports a pressure sensor but no atmospheric
        // altitude filter.
        final int[] DEVICES_WITH_ATMOSPHERIC_ALTITUDE_FILTER = {56, 44, 43, 54, 41, 28, 26, 50, 51, 1, 5, 4, 16, 6};

        return hasBehaviour(deviceID, DEVICES_WITH_ATMOSPHERIC_ALTITUDE_FILTER);
    }

    public static boolean hasMagnetometer(long deviceID) {
        final int[] DEVICES_WITH_MAGNETOMETER = {56, 54, 26, 49, 50, 51, 19, 17, 3, 11, 1, 5, 4, 16};

        return hasBehaviour(deviceID, DEVICES_WITH_MAGNETOMETER);
    }

    public static boolean hasMagneticHeadingFilter(long deviceID) {
        // Narrower than hasMagnetometer: 19, 3, 5, 4 and 16 report a magnetometer but no magnetic
        // heading filter.
        final int[] DEVICES_WITH_MAGNETIC_HEADING_FILTER = {56, 54, 26, 49, 50, 51, 17, 11, 1};

        return hasBehaviour(deviceID, DEVICES_WITH_MAGNETIC_HEADING_FILTER);
    }

    public static boolean hasMagneticCalibration(long deviceID) {
        final int[] DEVICES_WITH_MAGNETIC_CALIBRATION = {56, 54, 26, 49, 50, 51, 17, 3, 11, 1};

        return hasBehaviour(deviceID, DEVICES_WITH_MAGNETIC_CALIBRATION);
    }

    public static boolean hasAutomaticMagneticCalibrationFilter(long deviceID) {
        // The calibration list minus 3 and 11, so those two IDs support magnetic calibration but
        // not the automatic calibration filter.
        final int[] DEVICES_WITH_MAGNETIC_CALIBRATION_FILTER = {56, 54, 26, 49, 50, 51, 17, 1};

        return hasBehaviour(deviceID, DEVICES_WITH_MAGNETIC_CALIBRATION_FILTER);
    }

    public static boolean hasSensorRanges(long deviceID, long deviceSubType) {
        final int[] DEVICES_WITH_SENSOR_RANGES = {27, 26, 49, 50, 51, 19, 3, 11, 1, 5};

        // The subtype exclusion applies to ID 26 only. (26, 2) passes, while (26, 1) and (26, 3)
        // return false. (5, 3) passes because the subtype is ignored for every other ID. The pair
        // (26, 3) is also one that isOEM flags.
        boolean isCertusEvo = (deviceID == 26 && (deviceSubType == 1 || deviceSubType == 3));

        // The subtype test is evaluated first, so for an excluded pair short-circuit evaluation
        // skips the array scan.
        return !isCertusEvo && hasBehaviour(deviceID, DEVICES_WITH_SENSOR_RANGES);
    }

    public static boolean hasMagnetometerRanges(long deviceID, long deviceSubType) {
        final int[] DEVICES_WITH_MAGNETOMETER_RANGES = {27, 26, 3, 11, 1, 5};

        // Same ID 26 subtype rule as hasSensorRanges; change the two checks together or they will
        // disagree for those subtypes.
        boolean isCertusEvo = (deviceID == 26 && (deviceSubType == 1 || deviceSubType == 3));

        return !isCertusEvo && hasBehaviour(deviceID, DEVICES_WITH_MAGNETOMETER_RANGES);
    }

    public static boolean hasSensorTemperatures(long deviceID) {
        final int[] DEVICES_WITH_SENSOR_TEMPERATURE = {56, 44, 43, 54, 41, 28, 26, 50, 51, 17, 1, 5, 4, 16};

        return hasBehaviour(deviceID, DEVICES_WITH_SENSOR_TEMPERATURE);
    }

    public static boolean hasMotionAnalysisFilter(long deviceID) {
        final int[] DEVICES_WITH_MOTION_ANALYSIS_FILTER = {56, 44, 43, 54, 41, 28, 26, 49, 50, 51, 19, 17, 11, 1, 5, 4,
                16, 6};

        return hasBehaviour(deviceID, DEVICES_WITH_MOTION_ANALYSIS_FILTER);
    }

    public static boolean hasReversingDetectionFilter(long deviceID) {
        // The motion analysis list minus 49 and 11.
        final int[] DEVICES_WITH_REVERSING_DETECTION_FILTER = {56, 44, 43, 54, 41, 28, 26, 50, 51, 19, 17, 1, 5, 4, 16,
                6};

        return hasBehaviour(deviceID, DEVICES_WITH_REVERSING_DETECTION_FILTER);
    }

    public static boolean hasVelocityHeadingFilter(long deviceID) {
        // The motion analysis list plus 3. Of the IDs in ALL_DEVICES, only 27, 7 and 9 are
        // missing.
        final int[] DEVICES_WITH_VELOCITY_HEADING_FILTER = {56, 44, 43, 54, 41, 28, 26, 49, 50, 51, 19, 17, 3, 11, 1, 5,
                4, 16, 6};

        return hasBehaviour(deviceID, DEVICES_WITH_VELOCITY_HEADING_FILTER);
    }

    public static boolean hasInternalGNSS(long deviceID) {
        // Not the same set as hasInternalGNSSFilter: 27 has internal GNSS but no filter entry,
        // while 56, 44 and 43 appear only in the filter list.
        final int[] DEVICES_WITH_GNSS = {27, 54, 41, 28, 26, 50, 51, 19, 1, 5, 4, 16, 6};

        return hasBehaviour(deviceID, DEVICES_WITH_GNSS);
    }

    public static boolean hasInternalGNSSFilter(long deviceID) {
        final int[] DEVICES_WITH_GNSS_FILTER = {56, 44, 43, 54, 41, 28, 26, 50, 51, 19, 1, 5, 4, 16, 6};

        return hasBehaviour(deviceID, DEVICES_WITH_GNSS_FILTER);
    }

    public static boolean hasDualAntenna(long deviceID) {
        final int[] DEVICES_WITH_DUAL_ANTENNA = {27, 54, 41, 28, 26, 51, 19, 17, 5, 16};

        return hasBehaviour(deviceID, DEVICES_WITH_DUAL_ANTENNA);
    }

    public static boolean hasDualAntennaHeadingFilter(long deviceID) {
        // The dual antenna list minus 27, 19 and 17, so those three report a second antenna but no
        // dual-antenna heading filter.
        final int[] DEVICES_WITH_DUAL_ANTENNA_HEADING_FILTER = {54, 41, 28, 26, 51, 5, 16};

        return hasBehaviour(deviceID, DEVICES_WITH_DUAL_ANTENNA_HEADING_FILTER);
    }

    public static boolean hasDisableNavigationFilter(long deviceID) {
        final int[] DEVICES_WITH_DISABLE_NAVIGATION_FILTER = {56, 44, 43, 54, 41, 28, 26, 50, 51, 17, 1, 5, 4, 16};

        return hasBehaviour(deviceID, DEVICES_WITH_DISABLE_NAVIGATION_FILTER);
    }

    public static boolean hasGNSSConfiguration(long deviceID) {
        final int[] DEVICES_WITH_GNSS_CONFIGURATION = {27, 54, 41, 28, 26, 50, 51, 1, 5, 4, 16, 6};

        return hasBehaviour(deviceID, DEVICES_WITH_GNSS_CONFIGURATION);
    }

    public static boolean hasAntennaConnectionReporting(long deviceID) {
        // Every ID here also appears in the internal GNSS list.
        final int[] DEVICES_WITH_ANTENNA_REPORTING = {27, 54, 41, 28, 26, 50, 51};

        return hasBehaviour(deviceID, DEVICES_WITH_ANTENNA_REPORTING);
    }

    public static boolean hasNetworking(long deviceID) {
        final int[] DEVICES_WITH_NETWORKING = {56, 44, 43, 54, 41, 28, 26, 19};

        return hasBehaviour(deviceID, DEVICES_WITH_NETWORKING);
    }

    public static boolean hasDeviceName(long deviceID) {
        // With an empty array hasBehaviour never enters its loop, so this returns false for every
        // ID.
        final int[] DEVICES_WITH_DEVICE_NAME = {};

        return hasBehaviour(deviceID, DEVICES_WITH_DEVICE_NAME);
    }

    public static boolean hasSubType(long deviceID) {
        final int[] DEVICES_WITH_SUBTYPE = {44, 43, 41, 28};

        return hasBehaviour(deviceID, DEVICES_WITH_SUBTYPE);
    }

    public static boolean hasLogging(long deviceID) {
        final int[] DEVICES_WITH_LOGGING = {56, 44, 43, 54, 41, 28, 26};

        return hasBehaviour(deviceID, DEVICES_WITH_LOGGING);
    }

    public static boolean hasLogPlayback(long deviceID) {
        final int[] DEVICES_WITH_LOG_PLAYBACK = {27};

        return hasBehaviour(deviceID, DEVICES_WITH_LOG_PLAYBACK);
    }

    public static boolean hasBoreasHeading(long deviceID) {
        final int[] DEVICES_WITH_BOREAS_HEADING = {56, 44, 43, 54, 41, 28};

        return hasBehaviour(deviceID, DEVICES_WITH_BOREAS_HEADING);
    }

    public static boolean hasNorthSeeking(long deviceID) {
        final int[] DEVICES_WITH_NORTH_SEEKING = {56, 44, 43, 54, 41, 28, 4, 16, 6};

        return hasBehaviour(deviceID, DEVICES_WITH_NORTH_SEEKING);
    }

    public static boolean hasPacketsPeriodPort(long deviceID) {
        final int[] DEVICES_WITH_PACKETS_PERIOD_PORT = {19};

        return hasBehaviour(deviceID, DEVICES_WITH_PACKETS_PERIOD_PORT);
    }

    public static boolean hasSelectableGPIOVoltage(long deviceID) {
        final int[] DEVICES_WITH_SELECTABLE_GPIO_VOLTAGE = {56, 44, 43, 54, 41, 28, 26};

        return hasBehaviour(deviceID, DEVICES_WITH_SELECTABLE_GPIO_VOLTAGE);
    }

    public static boolean hasCAN(long deviceID) {
        final int[] DEVICES_WITH_CAN = {56, 44, 43, 54, 41, 28, 26, 49, 50, 51};

        return hasBehaviour(deviceID, DEVICES_WITH_CAN);
    }

    public static boolean has10MbaudSerial(long deviceID) {
        // Shares no ID with the 4 Mbaud list, so no ID matches both of the first two branches of
        // getPrimaryBaudRateArray.
        final int[] DEVICES_WITH_10MBAUD_SERIAL = {4, 16, 6};

        return hasBehaviour(deviceID, DEVICES_WITH_10MBAUD_SERIAL);
    }

    public static boolean has4MbaudSerial(long deviceID) {
        final int[] DEVICES_WITH_4MBAUD_SERIAL = {27, 56, 44, 43, 54, 41, 28, 26};

        return hasBehaviour(deviceID, DEVICES_WITH_4MBAUD_SERIAL);
    }

    public static boolean hasSelectablePrimarySerialMode(long deviceID, long deviceSubType) {
        final int[] DEVICES_WITH_SELECTABLE_PRIMARY_SERIAL_MODE = {56, 44, 43, 54, 41, 28, 26, 49, 50, 51, 19};

        // An ID on the list still fails when isOEM holds: (50, 2) and (49, 2) return false, and
        // (50, 1) returns true.
        return hasBehaviour(deviceID, DEVICES_WITH_SELECTABLE_PRIMARY_SERIAL_MODE) && !isOEM(deviceID, deviceSubType);
    }

    public static boolean hasSelectableAuxiliarySerialMode(long deviceID, long deviceSubType) {
        final int[] DEVICES_WITH_SELECTABLE_AUXILIARY_SERIAL_MODE = {56, 44, 43, 54, 41, 28, 26, 19};

        // Of the IDs isOEM can flag, only 26 is on this list, so the OEM test changes the answer
        // only for (26, 2) and (26, 3).
        return hasBehaviour(deviceID, DEVICES_WITH_SELECTABLE_AUXILIARY_SERIAL_MODE) && !isOEM(deviceID, deviceSubType);
    }

    public static boolean isGNSSFirmwareUpdateAllowed(int gnssManufacturerID, int gnssReceiverModel) {
        // Manufacturer 1 passes for any model. Manufacturer 3 passes only for models 2 and 4, so
        // (3, 4) is true and (3, 1) false. Every other manufacturer is refused.
        switch(gnssManufacturerID) {
            case 1:
                return true;
            case 3:
                return (gnssReceiverModel == 2 || gnssReceiverModel == 4);
            default:
                return false;
        }
    }

    public static boolean hasGNSSFirmwareUpdate(long deviceID, int gnssManufacturerID, int gnssReceiverModel) {
        final int[] DEVICES_WITH_GNSS_FIRMWARE_UPDATE = {27, 54, 41, 28, 26, 50, 51, 19, 5, 4, 16, 6};

        // Both tests must pass; the device scan runs first, so an unlisted ID returns false
        // without consulting the receiver.
        return hasBehaviour(deviceID, DEVICES_WITH_GNSS_FIRMWARE_UPDATE) &&
                isGNSSFirmwareUpdateAllowed(gnssManufacturerID, gnssReceiverModel);
    }

    public static boolean hasOdometerSupport(long deviceID) {
        final int[] DEVICES_WITH_ODOMETER = {56, 44, 43, 54, 41, 28, 26, 50, 51, 17, 1, 5, 4, 16, 6};

        return hasBehaviour(deviceID, DEVICES_WITH_ODOMETER);
    }

    public static boolean hasGimbalSupport(long deviceID) {
        final int[] DEVICES_WITH_GIMBAL = {56, 44, 43, 54, 41, 28, 26, 50, 51, 17, 1, 5, 4, 16};

        return hasBehaviour(deviceID, DEVICES_WITH_GIMBAL);
    }

    public static boolean hasApplicationBootloader(long deviceID) {
        final int[] DEVICES_WITH_APPLICATION_BOOTLOADER = {56, 44, 43, 54, 41, 28, 26};

        return hasBehaviour(deviceID, DEVICES_WITH_APPLICATION_BOOTLOADER);
    }

    public static boolean hasANFWv2(long deviceID) {
        final int[] DEVICES_WITH_ANFW_V2 = {27, 56, 44, 43, 54, 41, 28, 26, 49, 50, 51};

        return hasBehaviour(deviceID, DEVICES_WITH_ANFW_V2);
    }

    public static boolean hasColdStart(long deviceID) {
        // Every ID in ALL_DEVICES except 3, 11, 7 and 9.
        final int[] DEVICES_WITH_COLD_START = {27, 56, 44, 43, 54, 41, 28, 26, 49, 50, 51, 19, 17, 1, 5, 4, 16, 6};

        return hasBehaviour(deviceID, DEVICES_WITH_COLD_START);
    }

    public static boolean hasManualInitialisation(long deviceID) {
        // Every ID in ALL_DEVICES except 27.
        final int[] DEVICES_WITH_MANUAL_INITIALISATION = {56, 44, 43, 54, 41, 28, 26, 49, 50, 51, 19, 17, 3, 11, 1, 5,
                4, 16, 6, 7, 9};

        return hasBehaviour(deviceID, DEVICES_WITH_MANUAL_INITIALISATION);
    }

    public static boolean hasVesselMotion(long deviceID) {
        final int[] DEVICES_WITH_VESSEL_MOTION = {56, 44, 43, 54, 41, 28, 26};

        return hasBehaviour(deviceID, DEVICES_WITH_VESSEL_MOTION);
    }

    public static boolean hasSpecifiedPacketPeriodsPort(long deviceID) {
        final int[] DEVICES_WITH_PORT_SPECIFIED = {19};

        return hasBehaviour(deviceID, DEVICES_WITH_PORT_SPECIFIED);
    }

    /**
     * Linear scan, at most one pass over the array. Each int entry is widened to long for the
     * comparison, so an ID outside the int range never matches. An empty array gives false and
     * duplicate entries are harmless. A null array throws NullPointerException from the enhanced
     * for loop.
     */
    public static boolean hasBehaviour(long deviceID, int[] devicesWithBehaviour) {
        boolean result = false;

        for(int id : devicesWithBehaviour) {
            if(id == deviceID) {
                // Stops at the first match, since later entries cannot change the answer.
                result = true;
                break;
            }
        }

        return result;
    }

    public static int getDefaultBaudRate(long deviceID) {
        final int DEFAULT_BAUDRATE = 115200;
        final int DEFAULT_BAUDRATE_ARIES = 2000000;

        // Only ID 27 gets 2000000; every other ID, including unknown ones and 0, gets 115200.
        return deviceID == 27? DEFAULT_BAUDRATE_ARIES : DEFAULT_BAUDRATE;
    }

    public static String[] getPrimaryBaudRateArray(long deviceID) {
        // The 10 Mbaud test comes first. For these IDs the whole Main.DEFAULT_BAUD_RATES array is
        // kept with no range filter, so its lowest entries stay in the list, and the string
        // 10000000 is appended last.
        if(has10MbaudSerial(deviceID)) {
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and add
            // on it would throw UnsupportedOperationException.
            ArrayList<String> baudRates = new ArrayList<String>(Arrays.asList(Main.DEFAULT_BAUD_RATES));
            baudRates.add("10000000");
            return baudRates.toArray(new String[baudRates.size()]);

        } else if(has4MbaudSerial(deviceID)) {
            // Bounds are inclusive, so entries equal to 4800 or 4000000 are kept.
            return getBaudRateArray(4800, 4000000);

        } else if(isGNSSCompass(deviceID)) {
            return getBaudRateArray(2400, 1000000);

        } else {
            // Fallback for all remaining IDs, unknown ones included.
            return getBaudRateArray(2400, 2000000);
        }
    }

    public static String[] getAuxiliaryBaudRateArray(long deviceID) {
        // Unlike the primary list there is no 10 Mbaud branch, so IDs 4, 16 and 6 fall through to
        // the 2400 to 2000000 range here.
        if(has4MbaudSerial(deviceID)) {
            return getBaudRateArray(4800, 4000000);

        } else if(isGNSSCompass(deviceID)) {
            return getBaudRateArray(2400, 1000000);

        } else {
            return getBaudRateArray(2400, 2000000);
        }
    }

    public static String[] getGpioBaudRateArray(long deviceID) {
        // Every GPIO list stops at 250000; the ID only moves the lower bound from 2400 up to 4800
        // for the 4 Mbaud devices.
        final int MAXIMUM_GPIO_BAUD_RATE = 250000;

        if(has4MbaudSerial(deviceID)) {
            return getBaudRateArray(4800, MAXIMUM_GPIO_BAUD_RATE);

        } else {
            return getBaudRateArray(2400, MAXIMUM_GPIO_BAUD_RATE);
        }
    }

    /**
     * Keeps the entries of Main.DEFAULT_BAUD_RATES that fall within the inclusive range, in their
     * original order. If the array held 2400, 115200 and 4000000, the range 4800 to 4000000 would
     * return 115200 and 4000000. An entry that is not a decimal integer makes Integer.parseInt
     * throw NumberFormatException. A range that matches nothing gives an empty array, not null.
     */
    private static String[] getBaudRateArray(int minimumBaud, int maximumBaud) {
        ArrayList<String> baudRates = new ArrayList<String>();
        for(String baud : Main.DEFAULT_BAUD_RATES) {
            if(Integer.parseInt(baud) >= minimumBaud && Integer.parseInt(baud) <= maximumBaud) {
                baudRates.add(baud);
            }
        }

        return baudRates.toArray(new String[baudRates.size()]);
    }

    /**
     * Starts from a fixed base address and appends one fragment chosen by ID. The switch has no
     * default, so IDs with no case, such as 27, 6, 54 or 56, get the base address unchanged.
     */
    public static String getDeviceDocumentationURL(long deviceID, long deviceSubType) {
        String documentationUrl = "https://vendor.example/documentation/";
        switch((int)deviceID) {
            case 17:
                documentationUrl += "#motus";
                break;
            case 1:
                documentationUrl += "#spatial";
                break;
            case 5:
                documentationUrl += "#spatial-dual";
                break;
            case 4:
                documentationUrl += "#spatial-fog";
                break;
            case 16:
                documentationUrl += "#spatial-fog-dual";
                break;
            case 26:
                // The same subtype split as the sensor-range checks: subtype 1 or 3 selects one
                // fragment, any other subtype the other.
                if(deviceSubType == 1 || deviceSubType == 3) {
                    documentationUrl += "#certus-evo";
                } else {
                    documentationUrl += "#certus";
                }

                break;
            case 49:
            case 50:
            case 51:
                documentationUrl += "#certus-mini";
                break;
            case 3:
            case 11:
                documentationUrl += "#orientus";
                break;
            case 28:
            case 41:
                documentationUrl += "#boreas-d70-&-d90";
                break;
            case 43:
            case 44:
                documentationUrl += "#boreas-a70-&-a90";
                break;
            case 19:
                documentationUrl += "#gnss-compass";
                break;
        }

        return documentationUrl;
    }

    /**
     * Returns the GPIO function indexes a device allows, before any per-pin filtering. Each call
     * allocates a fresh array, so callers may change the result. IDs that share a case, such as
     * 28, 41 and 54, get identical lists.
     */
    private static int[] getGPIOFunctions(long deviceID) {
        int[] functionValues;

        switch((int) deviceID) {
            case 1:
                functionValues = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
                        23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 38, 39, 40, 41, 42, 43, 44, 45, 46, 51, 53,
                        54, 55, 56, 59, 62, 63, 64, 65};
                break;

            case 3:
            case 11:
                functionValues = new int[]{0, 6, 7, 8, 9, 11, 12, 13, 16, 17, 18, 20,
                        21, 22, 39, 40, 41, 62};
                break;

            case 4:
                functionValues = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 14, 15,
                        16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 38, 39, 40, 41,
                        42, 43, 44, 45, 46, 51, 52, 53, 54, 55, 56, 59, 62, 63, 64};
                break;

            case 5:
                functionValues = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 14, 15,
                        16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 38, 39, 40, 41,
                        42, 43, 44, 45, 46, 51, 52, 53, 54, 55, 56, 59, 62, 63, 64, 65};
                break;

            case 16:
                // Equal to the list for ID 4 except that it lacks function 52.
                functionValues = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 14, 15,
                        16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 38, 39, 40, 41,
                        42, 43, 44, 45, 46, 51, 53, 54, 55, 56, 59, 62, 63, 64};
                break;

            case 17:
                functionValues = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13,
                        16, 17, 18, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 39, 40, 41, 42,
                        43, 44, 45, 46, 51, 53, 54, 55, 59, 62, 63, 64, 65};
                break;
            case 19:
                functionValues = new int[]{0, 6, 7, 11, 12, 38, 40, 57};
                break;
            case 26:
                functionValues = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 14,
                        15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 38, 39, 40,
                        41, 42, 43, 44, 45, 46, 51, 53, 54, 55, 59, 63, 64, 65};
                break;

            case 28:
            case 41:
            case 54:
                functionValues = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 14,
                        15, 16, 17, 18, 19, 20, 21, 22, 23,
                        24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 38, 39, 40, 41, 42, 43, 44,
                        45, 46, 51, 53, 54, 55, 59, 63, 64, 65};
                break;
            case 43:
            case 44:
            case 56:
                functionValues = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 15,
                        16, 17, 18, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 39, 40, 41, 42, 43, 44,
                        45, 46, 51, 53, 54, 55, 59, 63, 64, 65};
                break;
            case 49:
                functionValues = new int[]{0, 6, 7, 8, 9, 11, 12, 13,
                        16, 17, 18, 20, 21, 22, 39, 40, 41, 42};
                break;
            case 50:
            case 51:
                functionValues = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13,
                        14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35,
                        39, 40, 41, 42, 43, 44, 45, 46, 51, 53, 54, 55, 59, 63, 64, 65};
                break;
            default:
                // Every unlisted ID, including 6, 7, 9 and 27, gets this short list.
                functionValues = new int[]{0, 6, 7, 11, 12};
                break;
        }

        return functionValues;
    }

    /**
     * For each index in the device's list, asks the ANPacket188.GPIO_FUNCTIONS entry at that index
     * whether it supports the given GPIO number, and keeps the indexes in order. The largest index
     * used is 65, so that array needs at least 66 entries or the lookup throws
     * ArrayIndexOutOfBoundsException. If no function supports the pin, the result is an empty
     * array.
     */
    public static int[] getGPIOFunctions(long deviceID, int gpioNumber) {
        ArrayList<Integer> functionValues = new ArrayList<Integer>();
        for(int index: getGPIOFunctions(deviceID)) {
            if(ANPacket188.GPIO_FUNCTIONS[index].supportsGPIO(gpioNumber)) {
                functionValues.add(index);
            }
        }

        // Unboxes the Integer list into the primitive int array the signature returns.
        return functionValues.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Returns packet IDs as a boxed Integer array that is rebuilt on every call. IDs that share a
     * case get equal contents, and IDs with no case get the default list.
     */
    public static Integer[] getSupportedPackets(long deviceID) {
        Integer[] packets;

        switch((int)deviceID) {
            case 1:
                packets = new Integer[]{0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
                        32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55,
                        57, 58, 60, 66, 67, 68, 72, 73, 74, 180, 181, 182, 184, 185, 186, 188, 189, 190, 191, 192, 193,
                        194, 195, 197, 198, 199};
                break;

            case 3:
            case 11:
                packets = new Integer[]{0, 1, 2, 3, 4, 5, 7, 8, 9, 20, 21, 23,
                        26, 27, 28, 37, 39, 40, 41, 42, 43, 44, 45, 46, 48, 49, 50, 74,
                        180, 181, 182, 184, 185, 186, 188, 189, 190, 191, 193};
                break;

            case 4:
            case 6:
                packets = new Integer[]{0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 20, 21, 22, 23,
                        24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45,
                        46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 57, 58, 60, 61, 66, 67, 68,
                        69, 71, 72, 73, 74, 180, 181, 182, 185, 186, 188, 192, 193, 194, 195, 197,
                        198, 199};
                break;

            case 5:
                packets = new Integer[]{0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 20, 21, 22, 23,
                        24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45,
                        46, 47, 48, 49, 50, 51, 52, 54, 55, 57, 58, 60, 61, 66, 67, 68,
                        69, 72, 73, 74, 80, 83, 85, 180, 181, 182, 184, 185, 186, 188,
                        192, 193, 194, 195, 196, 197, 198, 199};
                break;

            case 16:
                // Equal to the list for IDs 4 and 6 plus packet 196; IDs 50 and 51 below differ
                // from each other in the same way, by 196 alone.
                packets = new Integer[]{0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 20, 21, 22, 23,
                        24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45,
                        46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 57, 58, 60, 61, 66, 67, 68,
                        69, 71, 72, 73, 74, 180, 181, 182, 185, 186, 188, 192, 193, 194, 195, 196,
                        197, 198, 199};
                break;

            case 17:
                packets = new Integer[]{0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 20, 21, 22, 23,
                        24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45,
                        46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 57, 58, 67, 68,
                        72, 73, 74, 83, 180, 181, 182, 185, 186, 188, 189, 190, 191, 192,
                        193, 194, 195, 198, 199};
                break;

            case 19:
                packets = new Integer[]{0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 20, 21,
                        22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44,
                        45, 46, 47, 48, 49, 50, 52, 54, 55, 58, 60, 61, 69, 73, 74, 75,
                        181, 182, 184, 185, 186, 188, 193, 194, 195, 202};
                break;

            case 26:
                packets = new Integer[]{0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 13, 14, 20, 21, 22, 23, 24, 25, 26, 27, 28,
                        29, 30, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53,
                        54, 55, 57, 58, 60, 61, 66, 67, 68, 69, 70, 72, 73, 74, 75, 80, 83, 84, 85, 89, 180, 181, 182,
                        184, 185, 186, 188, 189, 190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 202, 203};
                break;

            case 27:
                packets = new Integer[]{0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 20, 21, 22, 23,
                        24, 25, 26, 27, 28, 29, 30, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44,
                        45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 57, 58, 60, 61, 66, 67, 68,
                        69, 70, 72, 73, 74, 75, 80, 83, 84, 85, 180, 181, 182, 186, 196, 197};
                break;

            case 28:
            case 41:
            case 54:
                packets = new Integer[]{0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 14, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
                        30, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54,
                        55, 57, 58, 60, 61, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 83, 84, 85, 86, 89, 180, 181, 182,
                        185, 186, 188, 192, 193, 194, 195, 196, 197, 198, 199, 202, 203};
                break;

            case 43:
            case 44:
            case 56:
                packets = new Integer[]{0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
                        32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 51, 52, 53, 54, 55, 57,
                        58, 67, 68, 70, 71, 72, 73, 83, 86, 89, 180, 181, 182, 185, 186, 188, 192, 193, 194, 195, 198,
                        199, 203};
                break;

            case 49:
                packets = new Integer[]{0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 13, 20, 21,
                        23, 26, 27, 28, 37, 39, 40, 41, 42, 43, 44, 45, 46, 48, 49, 50, 85, 90,
                        180, 181, 182, 184, 185, 186, 188, 189, 190, 191, 193, 195, 198, 199, 203};
                break;

            case 50:
                packets = new Integer[]{0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 13, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
                        31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54,
                        55, 57, 58, 60, 67, 68, 69, 72, 73, 83, 84, 85, 90, 180, 181, 182, 184, 185, 186, 188, 189, 190,
                        191, 192, 193, 194, 195, 197, 198, 199, 203};
                break;

            case 51:
                packets = new Integer[]{0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 13, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
                        31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54,
                        55, 57, 58, 60, 67, 68, 69, 72, 73, 83, 84, 85, 90, 180, 181, 182, 184, 185, 186, 188, 189, 190,
                        191, 192, 193, 194, 195, 196, 197, 198, 199, 203};
                break;

            default:
                // Used for every unlisted ID, such as 7, 9 and any unknown value; it is the
                // shortest list in this switch.
                packets = new Integer[]{0, 1, 2, 3, 4, 5, 7, 8, 9, 20, 21, 23, 26, 27, 28, 37, 39, 40, 41, 42, 43, 44,
                        45, 46, 48, 49, 50, 181, 182, 184, 185, 186, 188, 193};
                break;
        }

        return packets;
    }

}
