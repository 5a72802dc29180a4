package com.nordania.spatialManager;

import peak.can.basic.TPCANMsg;

/**
 * One NMEA 2000 message decoded from a 29 bit CAN ID. Its data is read as a sequence of fields
 * through a cursor (bit_index) that each getField call advances.
 */
public class NMEAMessage {

	int id;

	// Data is copied into this array. 
	byte[]data;
	int data_length;
	
	// Keep track of how many bytes have been received in a Fast Packet before it is complete. 
	int data_rec;

	// Keep track of the bit index when making a call to get next data field. 
	int bit_index;

	/**
	 * Creates a message without data. Data is added later with addFastData. 
	 * @param id A 29 bit device identifier. 
	 */
	public NMEAMessage(int id) {
		super();
		this.id = id;
	}

	/**
	 * Uses the data array of the passed in message. It assumes the message is not a fast packet. 
	 * @param can_message - A TPCANMsg which holds an 11 or 29 Bit CAN ID and up to 8 bytes of data. 
	 */
	public NMEAMessage(TPCANMsg can_message) {
		id = can_message.getID();
		//Assume Data is 8 Bytes
		data = can_message.getData();		
		// data_length is fixed at 8 whatever the frame length is. byteAt also checks data.length,
		// so bytes past a shorter array read as 0xFF.
		data_length = 8;
	}
	
	/**
	 * @return Parameter Group Number required to interpret data in this message.
	 */
	public static int getCanPGN(TPCANMsg can_message) {
		int id = can_message.getID();
		// The PGN is the 17 bits above the source address byte. Example: ID 0x09F80100 >> 8 =
		// 0x09F801, masked to 0x1F801 = 129025.
		return (id>>8)&0x01FFFF;
	}
	
	/**
	 * @return true if this message is a Fast Packet message.
	 *         If true, all of its frames must be accumulated 
	 *         before data in this message can be utilized. 
	 */
	public static boolean isFastPacket(TPCANMsg can_message) {
		// Only PGN 130578 is handled as a Fast Packet; every other PGN is decoded from a single
		// frame.
		switch (getCanPGN(can_message)) {
		case 130578://PGN Speed Components  
			return true;
		default:
			return false;
		}
	}

	
	/**
	 * Add data to the NMEA Message from a Fast Packet CAN Message.
	 * @param can_message
	 * @return true if this was the last packet in the message.
	 */
	public boolean addFastData(TPCANMsg can_message) {

		byte [] can_data = can_message.getData(); 

		// The low five bits of byte 0 are the frame counter, and 0 marks the first frame of a Fast
		// Packet.
		if ((can_data[0]&0x1F)==0) {
			//First Frame
			data_rec = 0; 
			// The length byte is read unsigned (0 to 255). The first frame carries 6 payload bytes
			// and later frames 7. Example: a length of 12 needs two frames, 6 + 6, and the second
			// frame returns true.
			data_length = can_data[1] & 0xFF;
			data = new byte[data_length];
	
			for (int i=2;(i<8) && (data_rec<data_length);i++) {
				data[data_rec] = can_data[i];
				data_rec++;
			}

		}
		else {
			// The first frame must be added before any later frame, since it allocates data. Later
			// frames are appended in the order they are added.
			for (int i=1;(i<8) && (data_rec<data_length);i++) {
				data[data_rec] = can_data[i];
				data_rec++;
			}
		}


		if (data_rec==data_length) return true;
		else return false;
	}
	
	/**
	 * @return Message Priority, lower values have higher priority. 
	 */
	public int getPriority() {
		// Priority occupies bits 26 to 28 of the ID.
		return (id>>26)&0x07;
	}
	
	/**
	 * @param priority Message Priority, lower values have higher priority. 
	 */
	public void setPriority(int priority) {
		// The mask clears bits 26 to 28 before the new priority is written.
		id &= 0xE3FFFFFF;
		id |= (priority&0x07)<<26;
	}
	
	public int getDP() {
		return (id>>24)&0x01;
	}

	public void setDP(int dp) {
		id &= 0xFEFFFFFF;
		id |= (dp&0x01)<<24;
	}	
	
	public int getPF() {
		return (id>>16)&0x00FF;
	}
	
	public void setPF(int pf) {
		id &= 0xFF00FFFF;
		id |= (pf&0x00FF)<<16;
	}
	
	public int getPS() {
		return  (id>>8)&0x0FF;
	}
	
	public void setPS(int ps) {
		id &= 0xFFFF00FF;
		id |= (ps&0x00FF)<<8;
	}
	
	public int getSA() {
		return  (id>>0)&0x0FF;
	}
	
	public void setSA(int sa) {
		id &= 0xFFFFFF00;
		id |= (sa&0x00FF)<<0;
	}
	
	/**
	 * @return Parameter Group Number required to interpret data in this message.
	 */
	public int getPGN() {
		return  (id>>8)&0x001FFFF;
	}
	
	public void setPGN(int pgn) {
		// The mask clears bits 8 to 24, which overlap DP, PF and PS, so setting the PGN overwrites
		// all three.
		id &= 0xFE0000FF;
		id |= (pgn&0x01FFFF)<<8;
	}	
	
	
	
	
	
	/**
	 * Before calling one of the getField commands, resetFieldCounter must be called. 
	 */
	public void resetFieldCounter() {
		bit_index = 0;	
	}
	
	
	/**
	 * Builds the all-ones pattern for a field of this many bytes. Example: 2 gives 0xFFFF, and 4
	 * gives 0xFFFFFFFF (-1 as an int), the same value getField assembles. With 0 the pattern is 0.
	 */
	public int getInvalid(int byteFieldSize) {
		int invalid=0;
		
		for (int i=0;i<byteFieldSize;i++) {
			invalid = invalid<<8;
			invalid += 0xff;		
		}

		return invalid;

	}
	
	/**
	 * 
	 * @param bytefieldsize Size of the field in bytes, maximum of 4 because of Java's maximum int size. 
	 *                      Set it to 0 and define bitfieldsize if field is not a multiple of 8 bits.
	 * @param bitfieldsize If not a multiple of 8 bits, this specifies how many bits to extract
	 *                     If a multiple of 8 bits, set to 0. 
	 * @param scaler  Field Value will be multiplied by this value. 
	 * @return The requested Field scaled by the scaler and NaN if invalid.
	 */
	public double getField(int bytefieldsize,int bitfieldsize,double scaler) {
		int value = getField(bytefieldsize, bitfieldsize);
		int invalid = getInvalid(bytefieldsize);
		// The raw value is compared before scaling, because the all-ones pattern is what marks the
		// field as not available.
		if (value == invalid) {
			return Double.NaN;
		}
		return (double) value*scaler;
	}

	public double getField(int bytefieldsize,int bitfieldsize,double scaler,short type) {
		int value = getField(bytefieldsize, bitfieldsize);
		int invalid = getInvalid(bytefieldsize) >>> 1;
		if (value == invalid) {
			return Double.NaN;
		}

		// The short cast reinterprets a 2 byte field as signed. Example: 0xFFFE becomes -2, so
		// with a 1e-4 scaler the result is -0.0002.
		return (short)value*scaler;
	}
	
	public int getField(int bytefieldsize,int bitfieldsize) {

		if (bytefieldsize != 0) {
			int field = 0;
			// Byte Boundaries
			int byte_index = bit_index / 8;
			
			// Bytes are sent LSB first
			for (int i=bytefieldsize;i>0;i--) {
				field = (field<<8);
				// Bytes are combined highest first. Example: wire bytes 0x34 0x12 give 0x1234.
				field += byteAt(byte_index+i-1);
			}
			bit_index += bytefieldsize*8;
			return field;
		}
		else {
			// Bit Boundaries
			int field = 0;
			
			for (int i=bitfieldsize;i>0;i--) {
				// Bits are taken from the least significant bit of each byte upward. Example: with
				// bit_index 8, a 2 bit field reads bits 0 and 1 of byte 1.
				int byte_index = (bit_index+i-1) / 8;
				int bytes_bit_index = (bit_index+i-1) % 8;
				field = field<<1;
				field += (byteAt(byte_index)>>bytes_bit_index)&0x01;
			}
			bit_index += bitfieldsize;
			return field;
		}
		

		
	}

	/**
	 * @return The unsigned byte at index, or 0xFF (not available) if it lies beyond the received data.
	 */
	private int byteAt(int index) {
		if (data == null || index < 0 || index >= data_length || index >= data.length) {
			return 0xFF;
		}
		return data[index] & 0xFF;
	}

	/**
	 * Parses the data of this message into the device status of main and refreshes the display. 
	 * @param main information regarding sensors will be saved here.  
	 */
	public void useData(final Main main) {
		float speed = Float.NaN;
		resetFieldCounter();
	
		// Every getField call advances the cursor, so the format calls here also skip unused
		// fields. Removing or reordering one shifts every later field.
		switch (getPGN()) {
		case 129025://Position
			String.format("Position: ");
			
			// The raw value is in 1e-7 degrees and is stored in radians. Example: 100000000 gives
			// 10 degrees, which is 0.1745 rad.
			main.deviceStatus.position[0] =(getField(4,0,1e-7*(Math.PI/180)));
			main.deviceStatus.position[1] =(getField(4,0,1e-7*(Math.PI/180)));

			if (!Double.isNaN(main.deviceStatus.position[0]))  {
				// A readable latitude is taken to mean the position solution is valid.
				main.deviceStatus.status.insFilterInitialised = true;
			}
			
			break;
		
		case 126992://System Time 
			
			String dummy = String.format("System Time: ");
			dummy = String.format("Seq_id:%d ", getField(1,0));
			dummy = String.format("Source:%d ", getField(0,4));
			dummy = String.format("Source:%d ", getField(0,4));
			dummy = String.format("Reserved:%x ", getField(0,4));
			dummy = String.format("Date:%d ", getField(2,0));
			dummy = String.format("Time%f ", getField(4,0,1e-4));
			break;
		case 126993:
			dummy = String.format("Heartbeat: ");
			dummy = String.format("UpdateRate:%d ", getField(2,0));
			dummy = String.format("Sequence:%d ", getField(1,0));
			dummy = String.format("Can1State:%d ", getField(0,2));
			dummy = String.format("Can2State:%d ", getField(0,2));
			dummy = String.format("Status:%d ", getField(0,2));
			dummy = String.format("Reserved:%x ", getField(0,34));
			break;
		case 127257:// Attitude 
			
			dummy = String.format("Attitude: ");
			dummy = String.format("Seq_id:%d ", getField(1,0));
			// The wire order is yaw, pitch, roll, each a signed value in 1e-4 rad.
			main.deviceStatus.orientation[2] =(float)(getField(2,0,1e-4,(short)1));
			main.deviceStatus.orientation[1] =(float)(getField(2,0,1e-4,(short)1));
			main.deviceStatus.orientation[0] =(float)(getField(2,0,1e-4,(short)1));
			dummy = String.format("Reserved:%x ", getField(0,8));
			
			
			break;
		case 127252: // Heave 
			
			dummy = String.format("Heave: ");
			dummy = String.format("Seq_id:%d ", getField(1,0));
			main.deviceStatus.position[2] = -(getField(2,0,1e-2,(short)1)); // Down is Positive
			dummy = String.format("Delay:%d ", getField(2,0));
			dummy = String.format("DelaySource:%d ", getField(0,4));
			dummy = String.format("Reserved:%x ", getField(0,20));
			
			break;
			
		case 130578: // Vessel Speed Components PGN is usually sent in Fast Packet Format. 
			
			
			dummy = String.format("LongSpeedWater:%f ", getField(2,0,1e-3));
			dummy = String.format("TranSpeedWater:%f ", getField(2,0,1e-3));
			// The third speed field is the longitudinal speed over ground.
			main.deviceStatus.velocity[0] = (float)getField(2,0,1e-3);
			dummy = String.format("TranSpeedGrond:%f ", getField(2,0,1e-3));
			dummy = String.format("StrnSpeedWater:%f ", getField(2,0,1e-3));
			dummy = String.format("StrnSpeedGrond:%f ", getField(2,0,1e-3));
			main.deviceStatus.velocity[1] = 0.0f;
			main.deviceStatus.velocity[2] = 0.0f;
			
			break;
		case 129026:// COG,SOG
			
			dummy = String.format("COG,SOG: ");
			dummy = String.format("Seq_id:%d ", getField(1,0));
			dummy = String.format("COGReference:%d ", getField(0,2));
			dummy = String.format("Reserved:%d ", getField(0,6));
			dummy = String.format("COG:%d ", getField(2,0));
			
			// This field is the speed over ground, scaled by 1e-2.
			main.deviceStatus.velocity[0] = (float)getField(2,0,1e-2);
			
			dummy = String.format("Reserved:%x ", getField(0,16));
			// We don't know North or East velocity fields 
			main.deviceStatus.velocity[1] = 0.0f;
			main.deviceStatus.velocity[2] = 0.0f;
			
			break;
			
		case 127250:// Vessel Heading 
			
			dummy = String.format("Vessel Heading: ");
			dummy = String.format("Seq_id:%d ", getField(1,0));
			main.deviceStatus.orientation[2] = (float)getField(2,0,1e-4);
			dummy = String.format("Deviation:%d ", getField(2,0));
			dummy = String.format("Variation:%d ", getField(2,0));
			dummy = String.format("Reference:%d ", getField(0,2));
			dummy = String.format("Reserved:%x ", getField(0,6));
			break;
		case 127251://Rate of Turn:  
			
			dummy = String.format("Rate of Turn: ");
			dummy = String.format("Seq_id:%d ", getField(1,0));
			dummy = String.format("Rate of Turn:%d ", getField(4,0));
			dummy = String.format("Reserved:%d ", getField(0,24));
			break;
			
		default:
			break;
		}

		//Make sure angle is reported consistently. 
		if (main.deviceStatus.orientation[2] < 0)
			main.deviceStatus.orientation[2] += 2*Math.PI;
		
		// Data arriving over CAN marks the connection as a CAN connection. 
		if (main.dataConnectionType == NetworkEvents.ConnectionType.CONNECTION_NONE) {
			
			main.dataConnectionType = NetworkEvents.ConnectionType.CONNECTION_CAN ;
			// syncExec runs the indicator update on the SWT UI thread and waits for it to finish.
			// It only runs while no connection type has been set yet.
			main.display.syncExec(new Runnable() {
	            public void run() {
	            	main.updateConnectionIndicator();
	            	
	            }
	         });
		}
		// The device is treated as connected for one second after each message.
		main.deviceConnectionTimeout = System.currentTimeMillis()+1000; // reset timeout 
		
		main.updateAHRS(false);
		main.updateStateTable(false);
		main.updateWorldWind();
		
	}

	/**
	 * @return All data interpreted
	 */
	public String interpret() {
		

		StringBuilder stringBuilder = new StringBuilder();
		resetFieldCounter();
	
		switch (getPGN()) {
		case 129025://Position
			
			stringBuilder.append(String.format("Position: "));

			// Here the scaled values stay in degrees, unlike useData, which stores radians.
			stringBuilder.append(String.format("Latitude:%f ", getField(4,0,1e-7)));
			stringBuilder.append(String.format("Longitude:%f ", getField(4,0,1e-7)));
	
			break;
		
		case 126992://System Time 
			stringBuilder.append(String.format("System Time: "));
			stringBuilder.append(String.format("Seq_id:%d ", getField(1,0)));
			stringBuilder.append(String.format("Source:%d ", getField(0,4)));
			stringBuilder.append(String.format("Source:%d ", getField(0,4)));
			stringBuilder.append(String.format("Reserved:%x ", getField(0,4)));
			stringBuilder.append(String.format("Date:%d ", getField(2,0)));
			stringBuilder.append(String.format("Time%f ", getField(4,0,1e-4)));
			break;
		case 126993:
			stringBuilder.append(String.format("Heartbeat: "));
			stringBuilder.append(String.format("UpdateRate:%d ", getField(2,0)));
			stringBuilder.append(String.format("Sequence:%d ", getField(1,0)));
			stringBuilder.append(String.format("Can1State:%d ", getField(0,2)));
			stringBuilder.append(String.format("Can2State:%d ", getField(0,2)));
			stringBuilder.append(String.format("Status:%d ", getField(0,2)));
			stringBuilder.append(String.format("Reserved:%x ", getField(0,34)));
			break;
		case 127257:// Attitude 
			
			stringBuilder.append(String.format("Attitude: "));
			stringBuilder.append(String.format("Seq_id:%d ", getField(1,0)));
			stringBuilder.append(String.format("Yaw:%f ", getField(2,0,1e-4)));
			stringBuilder.append(String.format("Pitch:%f ", getField(2,0,1e-4)));
			stringBuilder.append(String.format("Roll:%f ", getField(2,0,1e-4)));
			stringBuilder.append(String.format("Reserved:%x ", getField(0,8)));
			break;
		case 127252: // Heave 
			
			stringBuilder.append(String.format("Heave: "));
			stringBuilder.append(String.format("Seq_id:%d ", getField(1,0)));
			stringBuilder.append(String.format("Heave:%d ", getField(2,0)));
			stringBuilder.append(String.format("Delay:%d ", getField(2,0)));
			stringBuilder.append(String.format("DelaySource:%d ", getField(0,4)));
			stringBuilder.append(String.format("Reserved:%x ", getField(0,20)));
			break;
		case 130578: // Vessel Speed Components PGN is usually sent in Fast Packet Format. 
			stringBuilder.append(String.format("Vessel Speed Components: "));
			stringBuilder.append(String.format("LongSpeedWater:%f ", getField(2,0,1e-3)));
			stringBuilder.append(String.format("TranSpeedWater:%f ", getField(2,0,1e-3)));
			stringBuilder.append(String.format("LongSpeedGrond:%f ", getField(2,0,1e-3)));
			stringBuilder.append(String.format("TranSpeedGrond:%f ", getField(2,0,1e-3)));
			stringBuilder.append(String.format("StrnSpeedWater:%f ", getField(2,0,1e-3)));
			stringBuilder.append(String.format("StrnSpeedGrond:%f ", getField(2,0,1e-3)));			
			break;
		case 129026:// COG,SOG
			stringBuilder.append(String.format("COG,SOG: "));
			stringBuilder.append(String.format("Seq_id:%d ", getField(1,0)));
			stringBuilder.append(String.format("COGReference:%d ", getField(0,2)));
			stringBuilder.append(String.format("Reserved:%d ", getField(0,6)));
			stringBuilder.append(String.format("COG:%d ", getField(2,0)));
			stringBuilder.append(String.format("SOG:%x ", getField(2,0)));
			stringBuilder.append(String.format("Reserved:%x ", getField(0,16)));
			break;
			
		case 127250:// Vessel Heading 
			
			stringBuilder.append(String.format("Vessel Heading: "));
			stringBuilder.append(String.format("Seq_id:%d ", getField(1,0)));
			// 0.0057 is close to 1e-4 rad expressed in degrees (1e-4 × 180/π ≈ 0.00573).
			stringBuilder.append(String.format("Sensor:%f ", getField(2,0,0.0057)));
			stringBuilder.append(String.format("Deviation:%d ", getField(2,0)));
			stringBuilder.append(String.format("Variation:%d ", getField(2,0)));
			stringBuilder.append(String.format("Reference:%d ", getField(0,2)));
			stringBuilder.append(String.format("Reserved:%x ", getField(0,6)));
			break;
		case 127251://Rate of Turn:  			
			stringBuilder.append(String.format("Rate of Turn: "));
			stringBuilder.append(String.format("Seq_id:%d ", getField(1,0)));
			stringBuilder.append(String.format("Rate of Turn:%d ", getField(4,0)));
			stringBuilder.append(String.format("Reserved:%d ", getField(0,24)));
			break;
		
				
		default:
			break;
		}
		return stringBuilder.toString();
	}

	@Override
	/**
	 * Output as a string 
	 */
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(String.format("\tID: %10x ",id));
		stringBuilder.append(String.format("Priority: %2d ", getPriority()));
		stringBuilder.append(String.format("PGN: %6d ", getPGN()));
		stringBuilder.append(String.format("Data: "));
		for (int i=0;i<data_length;i++) {
			stringBuilder.append(String.format("%02x ", data[i]));
		}
		stringBuilder.append(interpret());
		return stringBuilder.toString();
	}
	
	/**
	 * Raw ID and bytes without interpretation, for logging.
	 */
	public String logString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(String.format("ID: %10x ",id));
		stringBuilder.append(String.format("PGN: %6d ", getPGN()));
		stringBuilder.append(String.format("Data: "));
		for (int i=0;i<data_length;i++) {
			stringBuilder.append(String.format("%02x ", data[i]));
		}
		return stringBuilder.toString();

	}
	
	
}
