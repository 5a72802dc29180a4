package com.nordania.anPackets;

/**
 * Status, packet 23: the system status word at bytes 0-1 and the filter status word at bytes 2-3.
 * Packet 20 starts with the same 4 bytes, so it uses this class for its status field.
 */
public class ANPacket23 {
	// number of bytes in the payload
	public static final int LENGTH = 4;

	// System status, bits 0-15
	public boolean systemFailure;
	public boolean accelerometerSensorFailure;
	public boolean gyroscopeSensorFailure;
	public boolean magnetometerSensorFailure;
	public boolean pressureSensorFailure;
	public boolean gnssFailure;
	public boolean accelerometerOverRange;
	public boolean gyroscopeOverRange;
	public boolean magnetometerOverRange;
	public boolean pressureOverRange;
	public boolean minimumTemperatureAlarm;
	public boolean maximumTemperatureAlarm;
	public boolean lowVoltageAlarm;
	public boolean highVoltageAlarm;
	public boolean gnssAntennaAlarm;
	public boolean dataOverflowAlarm;
	// Set when any system status bit is set
	public boolean statusAlert;

	// Filter status
	public boolean orientationFilterInitialised;
	public boolean insFilterInitialised;
	public boolean headingInitialised;
	public boolean utcTimeValid;
	// 0 none, 1 2D, 2 3D, 3 SBAS, 4 differential, 5 Omnistar, 6 RTK float, 7 RTK fixed
	public int gnssFixType;
	// Set when gnssFixType is not 0
	public boolean gnssFix;
	public boolean event1Flag;
	public boolean event2Flag;
	public boolean internalGnssActive;
	public boolean magnetometersActive;
	public boolean velocityHeadingActive;
	public boolean atmosphericAltitudeActive;
	public boolean externalPositionActive;
	public boolean externalVelocityActive;
	public boolean externalHeadingActive;

	/**
	 * All flags clear and no fix, for use before the first status arrives
	 */
	public ANPacket23() {
	}

	/**
	 * Construct from an ANPacket. The packet type is not checked, so a packet 20 decodes too
	 * @param packet a packet containing packet 23 data in bytes 0-3
	 */
	public ANPacket23(ANPacket packet) {
		int system = TypeConversion.bytesToUInt16(packet.data, 0);
		int filter = TypeConversion.bytesToUInt16(packet.data, 2);

		systemFailure				= (system & 0x0001) != 0;
		accelerometerSensorFailure	= (system & 0x0002) != 0;
		gyroscopeSensorFailure		= (system & 0x0004) != 0;
		magnetometerSensorFailure	= (system & 0x0008) != 0;
		pressureSensorFailure		= (system & 0x0010) != 0;
		gnssFailure					= (system & 0x0020) != 0;
		accelerometerOverRange		= (system & 0x0040) != 0;
		gyroscopeOverRange			= (system & 0x0080) != 0;
		magnetometerOverRange		= (system & 0x0100) != 0;
		pressureOverRange			= (system & 0x0200) != 0;
		minimumTemperatureAlarm		= (system & 0x0400) != 0;
		maximumTemperatureAlarm		= (system & 0x0800) != 0;
		lowVoltageAlarm				= (system & 0x1000) != 0;
		highVoltageAlarm			= (system & 0x2000) != 0;
		gnssAntennaAlarm			= (system & 0x4000) != 0;
		dataOverflowAlarm			= (system & 0x8000) != 0;
		statusAlert					= system != 0;

		orientationFilterInitialised = (filter & 0x0001) != 0;
		insFilterInitialised		= (filter & 0x0002) != 0;
		headingInitialised			= (filter & 0x0004) != 0;
		utcTimeValid				= (filter & 0x0008) != 0;
		// Bits 4-6 hold the fix type
		gnssFixType					= (filter >> 4) & 0x07;
		gnssFix						= gnssFixType != 0;
		event1Flag					= (filter & 0x0080) != 0;
		event2Flag					= (filter & 0x0100) != 0;
		internalGnssActive			= (filter & 0x0200) != 0;
		magnetometersActive			= (filter & 0x0400) != 0;
		velocityHeadingActive		= (filter & 0x0800) != 0;
		atmosphericAltitudeActive	= (filter & 0x1000) != 0;
		externalPositionActive		= (filter & 0x2000) != 0;
		externalVelocityActive		= (filter & 0x4000) != 0;
		externalHeadingActive		= (filter & 0x8000) != 0;
	}

	/**
	 * Name of a GNSS fix type, as held in gnssFixType or in packet 29's fixType
	 * @param fixType the fix type 0-7
	 * @return the name, or "Unknown" outside 0-7
	 */
	public static String gnssFixString(int fixType) {
		switch (fixType) {
			case 0: return "No Fix";
			case 1: return "2D Fix";
			case 2: return "3D Fix";
			case 3: return "SBAS Fix";
			case 4: return "Differential Fix";
			case 5: return "Omnistar Fix";
			case 6: return "RTK Float Fix";
			case 7: return "RTK Fixed Fix";
			default: return "Unknown";
		}
	}
}
