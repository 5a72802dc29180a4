package com.nordania.spatialManager;

/**
 * A data link the program sends packet bytes through: serial port, TCP or UDP.
 */
public interface SerialDataInterface {

	public void sendSerialData(byte data[]);

	/**
	 * Sets a link parameter; parameter 0 is the baud rate. Links without the parameter ignore it.
	 */
	public void setParameter(int parameter, long value);

	public void disconnect();
}
