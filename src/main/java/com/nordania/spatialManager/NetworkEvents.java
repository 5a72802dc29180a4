package com.nordania.spatialManager;

/**
 * Events a data link (UARTSerialConnection, TCPNetworkConnection, UDPNetworkConnection) reports to
 * its owner. They are called from the link's own thread.
 */
public interface NetworkEvents {

	/**
	 * The kind of link that carries the data.
	 */
	public enum ConnectionType {
		CONNECTION_NONE, CONNECTION_SERIAL, CONNECTION_CAN
	}

	public void updateStatusMessage(String statusMessage);

	public void connectionOpened(ConnectionType connectionType);

	public void connectionClosed();

	public void networkEventUpdateCommunicationsStatistics(int packetsDecoded, int bytesDecoded, int bytesDiscarded, int lrcErrors, int crcErrors);
}
