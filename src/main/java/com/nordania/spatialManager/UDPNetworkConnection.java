/*
 * Carries the packet stream in UDP datagrams over one socket bound to the given local port. With a
 * client address the socket is connected to that address at the same port number and reported open
 * at once; with a null address it waits as a server. In both modes sending stays off until the
 * first datagram arrives, which records the peer address. A receive thread started by the
 * constructor reads each datagram into the ANPacketDecoder buffer and passes decoded packets to
 * the ANPPPacketProcessor, while disconnect() closes the socket to end that thread.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UDPNetworkConnection implements Runnable, SerialDataInterface {
	protected static final int COMMUNICATIONS_STATISTICS_UPDATE_PERIOD = 250;

	private DatagramSocket udpSocket;
	private InetAddress clientAddress;
	private int port;

	private Boolean server = false;
	/**
	 * Only run() sets this, on the first datagram received; until then sendSerialData() drops
	 * everything, in client mode too.
	 */
	private Boolean connected = false;

	private Thread receiveThread;
	private ANPacketDecoder packetDecoder;

	private ANPPPacketProcessor anppPacketProcessor;

	private NetworkEvents networkEvents;

	private long updateCommunicationsStatisticsTimeout = 0;

	public UDPNetworkConnection(InetAddress clientAddress, int port, NetworkEvents networkEvents, ANPPPacketProcessor anppPacketProcessor) throws IOException {
		this.anppPacketProcessor = anppPacketProcessor;
		packetDecoder = new ANPacketDecoder();
		this.port = port;
		this.clientAddress = clientAddress;
		if (clientAddress == null) {
			server = true;
		} else {
			server = false;
		}
		this.networkEvents = networkEvents;

		udpSocket = new DatagramSocket(port);

		if (server == false) {
			udpSocket.connect(clientAddress, port);
			networkEvents.updateStatusMessage("Connected");
			networkEvents.connectionOpened(NetworkEvents.ConnectionType.CONNECTION_SERIAL);
		} else {
			networkEvents.updateStatusMessage("Waiting for connection");
		}

		receiveThread = new Thread(this);
		receiveThread.start();
	}

	@Override
	public void setParameter(int parameter, long value) {

	}

	/**
	 * Closing the socket makes the blocked receive() throw SocketException, on which run() returns
	 * without sending a second close event.
	 */
	public void disconnect() {
		receiveThread.interrupt();
		udpSocket.close();
		connected = false;
		networkEvents.updateStatusMessage("Ready");
		networkEvents.connectionClosed();
	}

	@Override
	public void sendSerialData(byte data[]) {
		if (connected) {
			// Datagrams go to the recorded peer address at the local port number, not to the port
			// the peer sent from.
			DatagramPacket transmitPacket = new DatagramPacket(data, data.length, clientAddress, port);
			try {
				udpSocket.send(transmitPacket);
			} catch (IOException e) {
				System.out.println(e);
			}
		}
	}

	@Override
    public void run() {

        while (!Thread.currentThread().isInterrupted()) {

        	// The datagram is received straight into the decoder's free space at its fill level;
        	// DatagramSocket truncates a datagram longer than that space.
        	DatagramPacket receivePacket = new DatagramPacket(packetDecoder.buffer, packetDecoder.bufferLength, packetDecoder.bufferSpace());
            
            try {
				udpSocket.receive(receivePacket);
               
				// The sender of the first datagram becomes the peer; in server mode later
				// datagrams from other senders are still decoded.
				if (connected == false) {
					clientAddress = receivePacket.getAddress();
	                connected = true;
	                System.out.println(clientAddress);
				}
	            
				// getLength() gives the bytes actually received, so the fill level advances by
				// exactly the datagram size.
				packetDecoder.bufferLength += receivePacket.getLength();

				ANPacket packet = null;
				while ((packet = packetDecoder.packetDecode()) != null) {
					anppPacketProcessor.processPacket(packet);
				}
				
				// Statistics events are throttled to one per 250 ms.
				if (updateCommunicationsStatisticsTimeout < System.currentTimeMillis()) {
					updateCommunicationsStatisticsTimeout = System.currentTimeMillis() + COMMUNICATIONS_STATISTICS_UPDATE_PERIOD;
					networkEvents.networkEventUpdateCommunicationsStatistics(packetDecoder.packetsDecoded, packetDecoder.bytesDecoded, packetDecoder.bytesDiscarded, packetDecoder.lrcErrors, packetDecoder.crcErrors);
				}

            } catch (SocketException e) {
            	// Socket closed
                connected = false;
                System.out.println(e);
            	return;
            } catch (IOException exception) {
            	connected = false;
                // Other I/O errors also end the thread, but report the close themselves.
                System.out.println(exception);
                networkEvents.updateStatusMessage("Socket error");
                networkEvents.connectionClosed();
            	
                return;
	        }
        }
    }
}
