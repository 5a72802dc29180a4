package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket13;
import com.nordania.anPackets.ANPacket14;
import com.nordania.anPackets.ANPacket3;
import com.nordania.anPackets.ANPacket69;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class DeviceInformation extends Window {
	
	/**
	 * Delay in milliseconds between the repeated requests sent by the timer created in
	 * createContents.
	 */
	private static final int PACKET_REQUEST_PERIOD = 1000;
	
	private DeviceInformationWidget deviceInformationWidget;
	private Group subcomponentGroup;
	/**
	 * One widget per subcomponent; index i shows subcomponentsPacket.subcomponents[i]. Set to null
	 * whenever the subcomponent group is disposed.
	 */
	private DeviceInformationWidget[] subcomponentWidgets;
	
	/**
	 * Taken from the most recently accepted packet 3 or 13, unless Main.forceDeviceId is non-zero;
	 * then clear() pins it to the forced value and update() leaves it alone.
	 */
	private long deviceId; 
	private ANPacket3 deviceInformationPacket;
	private ANPacket13 extendedDeviceInformationPacket;
	private ANPacket14 subcomponentsPacket;
	private ANPacket69 gnssInformationPacket;
	/**
	 * Set by any packet 11, whatever its contents, and reset only by clear().
	 */
	private boolean isEthernetDevice;

	public DeviceInformation(Main main) {
		this.main = main;
		
		// clear() fills every packet field with a blank instance, so the equals/equalsSerial calls
		// in update() and the capability getters never touch a null field.
		clear();
	}
	
	public void open() {
		super.open();

		// Run both refreshes after super.open() so that shell exists; each update method does
		// nothing while shell is null.
		updateDeviceInformation();
		updateSubcomponents();
	}
	
	public void update(ANPacket packet) {
		switch(packet.id) {
		case 3: {
			// Packets with an unexpected payload size are dropped before decoding. Packet 3 must
			// be exactly 24 bytes, packet 13 exactly 36, and packet 14 a whole number of 24-byte
			// entries (48 bytes gives two).
			if(packet.length != 24) return;
			
			ANPacket3 anPacket3 = new ANPacket3(packet);
			
			// Repeated identical packets are ignored, so the window is redrawn only when the
			// device information actually changes.
			if(deviceInformationPacket.equals(anPacket3) == false) {				
				if(Main.forceDeviceId == 0) {
					deviceId = anPacket3.deviceID;
				}
				
				deviceInformationPacket = anPacket3;
				
				updateDeviceInformation();
				main.redraw(packet.id);
			}
		}
		break;

		case 11: {
			isEthernetDevice = true;
		}
		break;

		case 13: {
			if(packet.length != 36) return;
			
			ANPacket13 anPacket13 = new ANPacket13(packet);
			
			// Packet 13 is only kept when its serial matches the current packet 3, so extended
			// data from a different device is never paired with it.
			if(extendedDeviceInformationPacket.equals(anPacket13) == false && deviceInformationPacket.equalsSerial(anPacket13)) {				
				if(Main.forceDeviceId == 0) {
					deviceId = anPacket13.deviceID;
				}

				extendedDeviceInformationPacket = anPacket13;
				
				updateDeviceInformation();
				main.redraw(packet.id);
			}
		}
		break;

		case 14: {
			if(packet.length % 24 != 0) return;
			
			ANPacket14 anPacket14 = new ANPacket14(packet);
			
			// Subcomponents are only accepted once a real packet 3 is held and packets 3 and 13
			// report the same serial; until then every packet 14 is discarded.
			if(deviceInformationPacket.deviceID != 0 && deviceInformationPacket.equalsSerial(extendedDeviceInformationPacket) && subcomponentsPacket.equals(anPacket14) == false) {
				subcomponentsPacket = anPacket14;
				
				updateSubcomponents();
				main.redraw(packet.id);
			}
		}
		break;

		case 69: {
			ANPacket69 anPacket69 = new ANPacket69(packet);
			if((anPacket69.gnssReceiverModel != 0) && (anPacket69.equals(gnssInformationPacket) == false)) {	// only update variable when a GNSS receiver populated in packet
				gnssInformationPacket = anPacket69;
				main.redraw(packet.id);
			}
		}
		break;
		}
	}

	private void updateDeviceInformation() {
		ANPacket3 deviceInfo;
		
		// Prefer the extended packet when it belongs to the same device as packet 3
		if(extendedDeviceInformationPacket.equalsSerial(deviceInformationPacket)) {
			deviceInfo = extendedDeviceInformationPacket;
		} else {
			deviceInfo = deviceInformationPacket;
		}
		
		// Replacing the subcomponent packet with a blank one means the next packet 14 is compared
		// against empty data, not against the old device's list, so it gets drawn into the freshly
		// cleared group.
		if(shell != null && deviceInfo.isPacketInvalid() == false) {
			subcomponentsPacket = new ANPacket14();
			
			// Widget calls go through asyncExec so they run on the display thread; shell is
			// checked again because the window may close before the job runs.
			main.display.asyncExec(() -> {
				if(shell != null) {
					clearSubcomponents();
					deviceInformationWidget.update(deviceInfo, deviceInformationPacket.softwareVersionDescription());
					repack();
				}
			});
		}
	}
	
	private void updateSubcomponents() {
		if(shell != null) {
			main.display.asyncExec(() -> {
				if(shell != null) {
					// The group is created lazily, only once a valid subcomponent packet exists;
					// clearSubcomponents disposes it and sets it back to null.
					if(subcomponentGroup == null && subcomponentsPacket.isPacketValid()) {
						subcomponentGroup = new Group(shell, SWT.NONE);
					    GridLayout gl_subcomponents = new GridLayout(1, false);
					    subcomponentGroup.setLayout(gl_subcomponents);
					    subcomponentGroup.setText("Subcomponents");
					}
					
					// The array is rebuilt only when the count changes, so with an unchanged count
					// the existing widgets are reused and just updated.
					if(subcomponentWidgets == null || subcomponentWidgets.length != subcomponentsPacket.totalSubcomponents()) {
						subcomponentWidgets = new DeviceInformationWidget[subcomponentsPacket.totalSubcomponents()];
					}
					
					// A null slot gets a new widget inside subcomponentGroup. For example, after a
					// count change from 2 to 3 all three slots are new and each builds its own
					// widget.
					for(int i = 0; i < subcomponentsPacket.totalSubcomponents(); i++) {
						if(subcomponentWidgets[i] == null) {
							subcomponentWidgets[i] = new DeviceInformationWidget(main, subcomponentGroup, SWT.NONE);
						}
						
						subcomponentWidgets[i].update(subcomponentsPacket.subcomponents[i], subcomponentsPacket.subcomponents[i].softwareVersionDescription());
					}
					
					repack();
				}
			});
		}
	}
	
	protected void createContents() {		
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("device_information"));
		setShellIcon(shell, "/images/an_icon.png");
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent arg0) {
				close();
			}
		});
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		
		deviceInformationWidget = new DeviceInformationWidget(main, shell, SWT.NONE); 
		
		
		// Timer used to periodically request packets 3, 13 and 14
		timer = new Runnable() {
			public void run() {
				// The payload lists the IDs being requested: 3, 13 and 14.
				ANPacket packet = new ANPacket(3, 1);
				packet.data[0] = 3;
				packet.data[1] = 13;
				packet.data[2] = 14;
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				
				// The runnable schedules itself again, so requests repeat every
				// PACKET_REQUEST_PERIOD ms after the first direct call below.
				main.display.timerExec(PACKET_REQUEST_PERIOD, this);
			}
		};
		// The first request is sent straight away instead of waiting one period.
		timer.run();
	}
	
	private void clearSubcomponents() {
		subcomponentWidgets = null;
		
		if(subcomponentGroup != null) {
			subcomponentGroup.dispose();
			subcomponentGroup = null;
		}
	}
	
	public void clear() {
		// With no forced ID, deviceId is not reset here and keeps its last value until the next
		// accepted packet 3 or 13.
		if(Main.forceDeviceId > 0) {
			deviceId = Main.forceDeviceId;
		}
		
		deviceInformationPacket = new ANPacket3();
		extendedDeviceInformationPacket = new ANPacket13();
		subcomponentsPacket = new ANPacket14();
		gnssInformationPacket = new ANPacket69();
		isEthernetDevice = false;
		
		// The packet fields are reset straight away on the calling thread; only the widget reset
		// is deferred to the display thread.
		if(shell != null) {
			main.display.asyncExec(() -> {
				if(shell != null) {
					deviceInformationWidget.clear();
					clearSubcomponents();
					repack();
				}
			});
		}
	}
	
	/**
	 * Left empty; display refreshes are driven from update() instead.
	 */
	public void redraw(int packetId) {}
	
	public void onConnect() {
		// Request packet 3
		ANPacket packet = new ANPacket(1, 1);
		packet.data[0] = 3;
		main.transmitData(ANPacketDecoder.packetEncode(packet));
	}
	
	/**
	 * Every capability query below keys off this value, so it reflects the forced ID when one is
	 * set.
	 */
	public long getDeviceId() {
		return deviceId;
	}
	
	public long getHardwareRevision() {
		// Stays at the blank packet's value until a 24-byte packet 3 has been accepted.
		return deviceInformationPacket.hardwareRevision;
	}
	
	public ANPacket3 getDeviceInformationPacket() {
		return deviceInformationPacket;
	}
	
	public ANPacket13 getExtendedDeviceInformationPacket() {
		return extendedDeviceInformationPacket;
	}
	
	public ANPacket14 getSubcomponentsPacket() {
		return subcomponentsPacket;
	}
	
	public boolean isAries() {
		return BehaviouralDefines.isAries(deviceId);
	}
	
	public boolean isGNSSCompass() {
		return BehaviouralDefines.isGNSSCompass(deviceId);
	}
	
	public boolean isBoreas() {
		return BehaviouralDefines.isBoreas(deviceId);
	}
	
	public boolean isOrientus() {
		return BehaviouralDefines.isOrientus(deviceId);
	}
	
	public boolean isSublocus() {
		return BehaviouralDefines.isSublocus(deviceId);
	}

	public boolean isINS() {
		return BehaviouralDefines.isINS(deviceId);
	}
	
	/**
	 * Queries that also pass deviceSubType read it from the stored packet 13. Before any packet 13
	 * is accepted, that is the blank instance created by clear().
	 */
	public boolean isOEM() {
		return BehaviouralDefines.isOEM(deviceId, extendedDeviceInformationPacket.deviceSubType);
	}
	
	public boolean isEthernet() {
		return isEthernetDevice;
	}
	
	public boolean hasPressure() {
		return BehaviouralDefines.hasPressure(deviceId);
	}
	
	public boolean hasAtmosphericAltitudeFilter() {
		return BehaviouralDefines.hasAtmosphericAltitudeFilter(deviceId);
	}
	
	public boolean hasMagnetometer() {
		return BehaviouralDefines.hasMagnetometer(deviceId);
	}
	
	public boolean hasMagneticHeadingFilter() {
		return BehaviouralDefines.hasMagneticHeadingFilter(deviceId);
	}
	
	public boolean hasMagneticCalibration() {
		return BehaviouralDefines.hasMagneticCalibration(deviceId);
	}
	
	public boolean hasAutomaticMagneticCalibrationFilter() {
		return BehaviouralDefines.hasAutomaticMagneticCalibrationFilter(deviceId);
	}
	
	public boolean hasSensorRanges() {
		return BehaviouralDefines.hasSensorRanges(deviceId, extendedDeviceInformationPacket.deviceSubType);
	}
	
	public boolean hasMagnetometerRanges() {
		return BehaviouralDefines.hasMagnetometerRanges(deviceId, extendedDeviceInformationPacket.deviceSubType);
	}
	
	public boolean hasSensorTemperatures() {
		return BehaviouralDefines.hasSensorTemperatures(deviceId);
	}
	
	public boolean hasMotionAnalysisFilter() {
		return BehaviouralDefines.hasMotionAnalysisFilter(deviceId);
	}
	
	public boolean hasReversingDetectionFilter() {
		return BehaviouralDefines.hasReversingDetectionFilter(deviceId);
	}
	
	public boolean hasVelocityHeadingFilter() {
		return BehaviouralDefines.hasVelocityHeadingFilter(deviceId);
	}
	
	public boolean hasInternalGNSS() {
		return BehaviouralDefines.hasInternalGNSS(deviceId);
	}
	
	public boolean hasInternalGNSSFilter() {
		return BehaviouralDefines.hasInternalGNSSFilter(deviceId);
	}
	
	public boolean hasDualAntenna() {
		return BehaviouralDefines.hasDualAntenna(deviceId);
	}
	
	public boolean hasDualAntennaHeadingFilter() {
		return BehaviouralDefines.hasDualAntennaHeadingFilter(deviceId);
	}
	
	public boolean hasDisableNavigationFilter() {
		return BehaviouralDefines.hasDisableNavigationFilter(deviceId);
	}
	
	public boolean hasGNSSConfiguration() {
		return BehaviouralDefines.hasGNSSConfiguration(deviceId);
	}
	
	public boolean hasNetworking() {
		return BehaviouralDefines.hasNetworking(deviceId);
	}
	
	public boolean hasDeviceName() {
		return BehaviouralDefines.hasDeviceName(deviceId);
	}
	
	public boolean hasSubType() {
		return BehaviouralDefines.hasSubType(deviceId);
	}
	
	public boolean hasLogging() {
		return BehaviouralDefines.hasLogging(deviceId);
	}
	
	public boolean hasLogPlayback() {
		return BehaviouralDefines.hasLogPlayback(deviceId);
	}
	
	public boolean hasBoreasHeading() {
		return BehaviouralDefines.hasBoreasHeading(deviceId);
	}
	
	public boolean hasNorthSeeking() {
		return BehaviouralDefines.hasNorthSeeking(deviceId);
	}
	
	public boolean hasPacketsPeriodPort() {
		return BehaviouralDefines.hasPacketsPeriodPort(deviceId);
	}
	
	public boolean hasSelectableGPIOVoltage() {
		return BehaviouralDefines.hasSelectableGPIOVoltage(deviceId);
	}
	
	public boolean hasCAN() {
		return BehaviouralDefines.hasCAN(deviceId);
	}
	
	public boolean has10MbaudSerial() {
		return BehaviouralDefines.has10MbaudSerial(deviceId);
	}
	
	public boolean has4MbaudSerial() {
		return BehaviouralDefines.has4MbaudSerial(deviceId);
	}
	
	public boolean hasSelectablePrimarySerialMode() {
		return BehaviouralDefines.hasSelectablePrimarySerialMode(deviceId, extendedDeviceInformationPacket.deviceSubType);
	}
	
	public boolean hasSelectableAuxiliarySerialMode() {
		return BehaviouralDefines.hasSelectableAuxiliarySerialMode(deviceId, extendedDeviceInformationPacket.deviceSubType);
	}
	
	public boolean hasGNSSFirmwareUpdate() {
		// Uses the GNSS manufacturer and receiver model from the last packet 69 that reported a
		// non-zero receiver model.
		return BehaviouralDefines.hasGNSSFirmwareUpdate(deviceId, gnssInformationPacket.gnssManufacturerID, gnssInformationPacket.gnssReceiverModel);
	}
	
	public boolean hasOdometerSupport() {
		return BehaviouralDefines.hasOdometerSupport(deviceId);
	}
	
	public boolean hasGimbalSupport() {
		return BehaviouralDefines.hasGimbalSupport(deviceId);
	}
	
	public boolean hasApplicationBootloader() {
		return BehaviouralDefines.hasApplicationBootloader(deviceId);
	}
	
	public boolean hasANFWv2() {
		return BehaviouralDefines.hasANFWv2(deviceId);
	}
	
	public boolean hasColdStart() {
		return BehaviouralDefines.hasColdStart(deviceId);
	}

	public boolean hasManualInitialisation() {
		return BehaviouralDefines.hasManualInitialisation(deviceId);
	}

	public boolean hasVesselMotion() {
		return BehaviouralDefines.hasVesselMotion(deviceId);
	}
	
	public boolean hasAntennaConnectionReporting() {
		return BehaviouralDefines.hasAntennaConnectionReporting(deviceId);
	}
	
	public int getDefaultBaudRate() {
		return BehaviouralDefines.getDefaultBaudRate(deviceId);
	}
	
	public String[] getPrimaryBaudRateArray() {
		return BehaviouralDefines.getPrimaryBaudRateArray(deviceId);
	}
	
	public String[] getAuxiliaryBaudRateArray() {
		return BehaviouralDefines.getAuxiliaryBaudRateArray(deviceId);
	}
	
	public String[] getGpioBaudRateArray() {
		return BehaviouralDefines.getGpioBaudRateArray(deviceId);
	}
	
	public String getDeviceDocumentationURL() {
		return BehaviouralDefines.getDeviceDocumentationURL(deviceId, extendedDeviceInformationPacket.deviceSubType);
	}
	
	public int[] getGPIOFunctions(int gpioNumber) {
		return BehaviouralDefines.getGPIOFunctions(deviceId, gpioNumber);
	}
	
	public Integer[] getSupportedPackets() {
		return BehaviouralDefines.getSupportedPackets(deviceId);
	}
	
	public boolean hasSpecifiedPacketPeriodsPort() {
		return BehaviouralDefines.hasSpecifiedPacketPeriodsPort(deviceId);
	}
}
