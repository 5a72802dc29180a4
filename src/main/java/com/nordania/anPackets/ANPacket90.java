/*
 * Decodes a magnetometer calibration status payload into public fields and formats them as CSV.
 * The constructor reads a method byte, a flag byte, a convergence float and six three-element
 * float arrays from fixed payload offsets. The header and the line formatter must stay
 * column-aligned: each line starts with three time columns taken from a separately supplied
 * ANPacket20, followed by this packet's fields in header order.
 */
package com.nordania.anPackets;

public class ANPacket90 {
	// Calibration methods
	public static final int AUTOMATIC_MAGNETOMETER_CALIBRATION_DISABLED = 0;
	public static final int GNSS_AIDED_MAGNETOMETER_CALIBRATION = 1;
	public static final int ONLINE_MAGNETOMETER_CALIBRATION = 2;

	// number of bytes in payload
	public static final int LENGTH = 78;

	public int method;
	public boolean ready;
	public boolean coarseCompleted;
	public boolean existingCalibration;
	public boolean awaitingFilters;
	public boolean manualCalibrationInProgress;
	public boolean invalidVehicleType;
    public boolean magneticHeadingDisabled;
	public float convergence;

	// Scale, soft and hard iron
	public float[] scaleFactor = new float[3];
	public float[] softIron = new float[3];
	public float[] hardIron = new float[3];
	public float[] scaleFactorStandardDeviation = new float[3];
	public float[] softIronStandardDeviation = new float[3];
	public float[] hardIronStandardDeviation = new float[3];


	/**
	 * Construct from an ANPacket. The packet type is not checked
	 * @param packet a packet containing packet 90 data
	 */
	public ANPacket90(ANPacket packet) {
		// The mask turns the signed byte into 0..255, so a raw byte of -1 gives method 255 rather
		// than -1.
		method 						= (int)packet.data[0] & 0xFF;
		// Byte 1 is a bit field where bits 0 to 6 map to the seven flags below in order, and bit 7
		// is not read; for example 0x05 sets only ready and existingCalibration.
		ready 						= (packet.data[1] & 0x01) > 0;
		coarseCompleted 			= (packet.data[1] & 0x02) > 0;
		existingCalibration 		= (packet.data[1] & 0x04) > 0;
		awaitingFilters 			= (packet.data[1] & 0x08) > 0;
        manualCalibrationInProgress = (packet.data[1] & 0x10) > 0;
        invalidVehicleType 			= (packet.data[1] & 0x20) > 0;
        magneticHeadingDisabled 	= (packet.data[1] & 0x40) > 0;
		// Convergence occupies bytes 2 to 5, so the arrays start at offset 6.
		convergence 				= TypeConversion.bytesToFloat(packet.data, 2);

		// Each array is three 4-byte floats, or 12 bytes per block; the six blocks start at 6, 18,
		// 30, 42, 54 and 66, so the last float ends at byte 77, matching LENGTH of 78.
		for (int i=0; i<3; i++)
		{
			scaleFactor[i] 					= TypeConversion.bytesToFloat(packet.data, 6+4*i);
			softIron[i] 					= TypeConversion.bytesToFloat(packet.data, 18+4*i);
			hardIron[i] 					= TypeConversion.bytesToFloat(packet.data, 30+4*i);
			scaleFactorStandardDeviation[i] = TypeConversion.bytesToFloat(packet.data, 42+4*i);
			softIronStandardDeviation[i] 	= TypeConversion.bytesToFloat(packet.data, 54+4*i);
			hardIronStandardDeviation[i] 	= TypeConversion.bytesToFloat(packet.data, 66+4*i);
		}
	}

	/**
	 * Get the header for the CSV export
	 * @return a string with the header items
	 */
	public static String getCSVHeader() {

		// Thirty columns in total: three time columns, Method, seven flags, Convergence and
		// eighteen calibration values, which must match getCSVLine one for one.
		return 	"Human Timestamp," +
				"Unix Time," +
				"Microseconds," +
				"Method," +
				"Ready," +
				"Coarse Completed," +
				"Existing Calibration," +
				"Awaiting Filters," +
				"Manual Calibration In Progress," +
				"Invalid Vehicle Type," +
				"Magnetic Heading Disabled," +
				"Convergence," +
				"Scale Factor X," +
				"Scale Factor Y," +
				"Scale Factor Z," +
				"Soft Iron XY," +
				"Soft Iron XZ," +
				"Soft Iron YZ," +
				"Hard Iron X," +
				"Hard Iron Y," +
				"Hard Iron Z," +
				"Scale Factor Standard Deviation X," +
				"Scale Factor Standard Deviation Y," +
				"Scale Factor Standard Deviation Z," +
				"Soft Iron Standard Deviation XY," +
				" Soft Iron Standard Deviation XZ," +
				"Soft Iron Standard Deviation YZ," +
				"Hard Iron Standard Deviation X," +
				"Hard Iron Standard Deviation Y," +
				"Hard Iron Standard Deviation Z\n";
	}

	/**
	 * Get a CSV line with data from this packet, timestamped by a packet 20
	 * @param packet20 the packet providing the time columns
	 * @return a CSV string of packet items
	 */
	public String getCSVLine(ANPacket20 packet20) {
		// packet20 and its time must be non-null or this throws NullPointerException; booleans are
		// written as 1 or 0, and %f prints six decimals, so 1.5f becomes 1.500000.
		return packet20.time.toString() + "," +
			packet20.unixTimeStamp + "," +
			packet20.microseconds +
			String.format(",%d,%d,%d,%d",
				method,
				ready ? 1 : 0,
				coarseCompleted ? 1 : 0,
				existingCalibration ? 1 : 0
			) +
			String.format(",%d,%d,%d,%d",
				awaitingFilters ? 1 : 0,
				manualCalibrationInProgress ? 1 : 0,
				invalidVehicleType ? 1 : 0,
				magneticHeadingDisabled ? 1 : 0
			) +
			String.format(",%f",
				convergence
			) +
			String.format(",%f,%f,%f",
				scaleFactor[0],
				scaleFactor[1],
				scaleFactor[2]
			) +
			String.format(",%f,%f,%f",
				softIron[0],
				softIron[1],
				softIron[2]
			) +
			String.format(",%f,%f,%f",
				hardIron[0],
				hardIron[1],
				hardIron[2]
			) +
			String.format(",%f,%f,%f",
				scaleFactorStandardDeviation[0],
				scaleFactorStandardDeviation[1],
				scaleFactorStandardDeviation[2]
			) +
			String.format(",%f,%f,%f",
				softIronStandardDeviation[0],
				softIronStandardDeviation[1],
				softIronStandardDeviation[2]
			) +
			String.format(",%f,%f,%f",
				hardIronStandardDeviation[0],
				hardIronStandardDeviation[1],
				hardIronStandardDeviation[2]
			) + "\n";
	}
}
