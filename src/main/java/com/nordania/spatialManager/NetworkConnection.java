/*
 * Runs one TCP or UDP link on a background thread that decodes incoming bytes into ANPacket
 * objects. It reports packets, status text, statistics and connect/close events through
 * ConnectionEvents. A null clientAddress makes it a server. The constructor opens the listening or
 * datagram socket and starts the thread; for TCP the thread first accepts or connects, then reads.
 * transmitData sends on the caller's thread. stop() interrupts the thread and closes the socket,
 * so a blocked accept, read or receive fails, and the loop reports connectionClosed and ends.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;

public class NetworkConnection implements Runnable {

    /**
     * Minimum gap in ms between two statistics callbacks.
     */
    protected static final int COMMUNICATIONS_STATISTICS_UPDATE_PERIOD = 250;
    /**
     * Serves both as the connect timeout and as the polling limit in isTcpClientConnected.
     */
    private static final int TCP_CONNECTION_TIMEOUT_MS = 3000;
    /**
     * If a TCP link receives no bytes for this long, the read fails and the link is closed with
     * "Connection timeout".
     */
    private static final int TCP_SOCKET_READ_TIMEOUT_MS = 15000;

	private ServerSocket tcpServerSocket;
	private Socket tcpSocket;
    private OutputStream tcpOutputStream;

    private DatagramSocket udpSocket;

    private InetAddress clientAddress;
	private int port;
	private boolean udpConnection;
	private boolean server;
	
	private boolean connected;	//TCP server connected to client or UDP client received packet from server
	private boolean connectionActive;	//set true after successful transmission
	
	private Thread receiveThread;
	
	private ANPacketDecoder packetDecoder;
	
	private ConnectionEvents networkEvents;
	
	/**
	 * Wall-clock time in ms after which the next statistics update is due. Starting at 0 makes the
	 * first decoded read send one.
	 */
	private long updateCommunicationsStatisticsTimeout = 0;
	
	private Main main;

	public NetworkConnection(Main main, InetAddress clientAddress, int port, boolean udpConnection, ConnectionEvents networkEvents) throws IOException {
		this.main = main;
		
		packetDecoder = new ANPacketDecoder();
		
		this.port = port;
		this.clientAddress = clientAddress;
		if (clientAddress == null)
			server = true;
		else
			server = false;
		this.udpConnection = udpConnection;
		
		this.networkEvents = networkEvents;
		
		if (!udpConnection) {
			if (server) {
				// The server socket is bound here, so a port already in use throws from the
				// constructor and no thread is started.
				tcpServerSocket = new ServerSocket(port);
				networkEvents.updateStatusMessage("Waiting for connection");
			}
			else {
				networkEvents.updateStatusMessage("Connecting");
			}
		}
		else {
			// UDP binds locally to the same port number it sends to. A client also connects the
			// socket to clientAddress, which limits receiving to that peer, and reports Connected
			// before any exchange.
			udpSocket = new DatagramSocket(port);
			if (!server) {
				udpSocket.connect(clientAddress, port);
				networkEvents.updateStatusMessage("Connected");
			}
			else {
				networkEvents.updateStatusMessage("Waiting for connection");
			}
		}

		
		// The thread is started last because run() reads the socket fields immediately.
		receiveThread = new Thread(this);
		receiveThread.start();
	}
	
	public void stop() {

		receiveThread.interrupt();
		
		if (udpConnection) {
			udpSocket.close();
		}
		else {
			try {
				// Before a client is accepted, only the server socket is open. After accept the
				// server socket is already closed and tcpSocket carries the link.
				if (server && connected == false)
					tcpServerSocket.close();
				else if (tcpSocket != null)
					tcpSocket.close();
			} catch (IOException e) {
			}	
		}
	}    
	
	//called after rx or tx to indicate connection is working
	public void setActiveConnection() {
		// connectionActive is never cleared, so connectionConnected fires only once for this
		// object, on the first successful send or receive.
		if (!connectionActive) {
			networkEvents.connectionConnected();
			connectionActive = true;
		}		
	}
	
	public void transmitData(byte[] data) {
		if (!udpConnection && connected) {
			try {
				tcpOutputStream.write(data);
				setActiveConnection();
			} catch (IOException e) {
				// Clearing connected makes later TCP sends skip until the receive thread
				// reconnects.
				connected = false;
				networkEvents.updateStatusMessage("Socket disconnected");
			}
		}
		else if (udpConnection && clientAddress != null) {
			// A UDP server learns clientAddress from the first packet it receives; until then a
			// send has nowhere to go and is skipped.
			DatagramPacket transmitPacket = new DatagramPacket(data, data.length, clientAddress, port);
			try {
				udpSocket.send(transmitPacket);
				setActiveConnection();

			} catch (IOException e) {
				System.out.println(e.getMessage());
			}
		}
		
	}

	@Override
	public void run() {

		InputStream tcpInputStream = null;
		
		// Each pass handles one UDP datagram, one TCP connect attempt or one TCP read, then checks
		// the interrupt flag again.
		while (!Thread.currentThread().isInterrupted()) {
			
			if (udpConnection) {
				
				// Receives into the decoder buffer at offset bufferLength, using at most
				// bufferSpace() bytes, so a new datagram is appended after leftover bytes of an
				// incomplete packet.
				DatagramPacket receivePacket = new DatagramPacket(packetDecoder.buffer, packetDecoder.bufferLength, packetDecoder.bufferSpace());

				try {
					udpSocket.receive(receivePacket);
					
					//record the sender address on the first received packet
					if (connected == false) {
						clientAddress = receivePacket.getAddress();
						connected = true;
						setActiveConnection();
						System.out.println(clientAddress);
					}

					packetDecoder.bufferLength += receivePacket.getLength();

					ANPacket nextPacket = null;
					// Drains every complete packet in the buffer. packetDecode returns null once
					// only an incomplete remainder is left.
					while ((nextPacket = packetDecoder.packetDecode()) != null) {
						networkEvents.networkEventANPacketReceived(nextPacket);
				    }
					
					// Example: an update at t=1000 sets the due time to 1250. Reads at 1100 and
					// 1200 skip the update, and the first read after 1250 sends one.
					if (updateCommunicationsStatisticsTimeout < System.currentTimeMillis()) {
						networkEvents.networkEventUpdateCommunicationsStatistics(packetDecoder);
						updateCommunicationsStatisticsTimeout = System.currentTimeMillis() + COMMUNICATIONS_STATISTICS_UPDATE_PERIOD;
					}
					
				} catch (SocketException e) {
					networkEvents.updateStatusMessage("Socket disconnected");
					networkEvents.connectionClosed();
					System.out.println(e.getMessage());
					break;
				} catch (IOException e) {
					networkEvents.updateStatusMessage("Socket error");
					networkEvents.connectionClosed();
					System.out.println(e.getMessage());
					break;
				}
				
			}
			else {
				if (!connected) {

					try {
	
						if(server) {
							tcpSocket = tcpServerSocket.accept();
							// Closing the listener after one accept means each NetworkConnection
							// serves a single client.
							tcpServerSocket.close();
							
							clientAddress = tcpSocket.getInetAddress();
							
							networkEvents.updateStatusMessage("Connected to " + clientAddress);
						}
						else {
							tcpSocket = new Socket();
							
							networkEvents.updateStatusMessage("Connecting");
							
							// for a site local client address, bind the socket to the local address on the
							// same subnet as the client before connecting
							
							if (clientAddress.isSiteLocalAddress())
							{
								InetAddress ownIpAddress = findLocalIpAddressFromClient(clientAddress);
								
								if (ownIpAddress != null)
								{
									tcpSocket.bind(new InetSocketAddress(ownIpAddress, 0));
								}
							}
							
							tcpSocket.connect(new InetSocketAddress(clientAddress, port), TCP_CONNECTION_TIMEOUT_MS);
							
						    // During a firmware update the status says so and the connection check
						    // is skipped, but the stream setup below still runs.
						    if (main.firmwareUpdate.updateInProgress()) {
								networkEvents.updateStatusMessage("Update in progress");
						    }
						    else {
						    	if (!isTcpClientConnected()) {
									networkEvents.updateStatusMessage("Error connecting");
									networkEvents.connectionClosed();
									// connectionClosed has already been called, so run() ends here
									// without going through the catch blocks.
									return;
						    	}

								networkEvents.updateStatusMessage("Connected");
						    }
						}
						tcpSocket.setSoTimeout(TCP_SOCKET_READ_TIMEOUT_MS);
						tcpInputStream = tcpSocket.getInputStream();
						tcpOutputStream = tcpSocket.getOutputStream();
						
						// Set only after both streams exist, because transmitData writes to
						// tcpOutputStream as soon as connected is true.
						connected = true;
						
					} catch (SocketException e) {
						networkEvents.updateStatusMessage("Error connecting");
						networkEvents.connectionClosed();
						break;
					} catch (IOException e) {
						networkEvents.updateStatusMessage("Error connecting");
						networkEvents.connectionClosed();
						break;
					}
					
				}
				else {
					
					try {
						
						// Uses the same append-into-decoder-buffer scheme as UDP. The read blocks
						// for up to TCP_SOCKET_READ_TIMEOUT_MS.
						int length = tcpInputStream.read(packetDecoder.buffer, packetDecoder.bufferLength, packetDecoder.bufferSpace());

						if (length > 0) {
							setActiveConnection();
							
							packetDecoder.bufferLength += length;
						
							ANPacket nextPacket = null;
						
							while ((nextPacket = packetDecoder.packetDecode()) != null) {
								networkEvents.networkEventANPacketReceived(nextPacket);
						    }
							
							if (updateCommunicationsStatisticsTimeout < System.currentTimeMillis()) {
								networkEvents.networkEventUpdateCommunicationsStatistics(packetDecoder);
								updateCommunicationsStatisticsTimeout = System.currentTimeMillis() + COMMUNICATIONS_STATISTICS_UPDATE_PERIOD;
							}
						}
						else {
							// A read of -1 means the peer closed the stream.
							networkEvents.updateStatusMessage("Socket disconnected");
							networkEvents.connectionClosed();						
							break;
						}

						
					} catch (SocketException e) {
						networkEvents.updateStatusMessage("Socket disconnected");
						networkEvents.connectionClosed();
						break;
					} catch (SocketTimeoutException e) {
						networkEvents.updateStatusMessage("Connection timeout");
						networkEvents.connectionClosed();
						break;
					} catch (IOException e) {
						networkEvents.updateStatusMessage("Socket error");
						networkEvents.connectionClosed();
						break;
					}
				}
			}
			
		}
		
	}
	
    // periodically checks to see if the TCP client is connected to the server, returns when either the connection is made or the
    // delay time has elapsed - returns false if there is no connection after waiting too long
    
    private boolean isTcpClientConnected() throws IOException {
    	
        // Polls every 100 ms, so it checks at most 30 times within TCP_CONNECTION_TIMEOUT_MS. An
        // interrupt stops the wait and returns false.
        int totalSleepMilliseconds = 0;
        int sleepDurationMilliseconds = 100;
        
        while (totalSleepMilliseconds < TCP_CONNECTION_TIMEOUT_MS) {
        	if (tcpSocket.isBound() && !tcpSocket.isClosed() && tcpSocket.isConnected())
                return true;
        	
        	try {
        		Thread.sleep(sleepDurationMilliseconds);
        		totalSleepMilliseconds += sleepDurationMilliseconds;
        	} catch (InterruptedException e) {
        		break;
        	}
        }
        
        return false;
    }
    
    //searches through available local addresses to find the one with a subnet that matches the target client address
    
    private static InetAddress findLocalIpAddressFromClient(InetAddress clientAddress) {

        try {
        	Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        	
	        while (interfaces.hasMoreElements()) {
	        	
	        	NetworkInterface nif = interfaces.nextElement();
	        	
	            // Loopback interfaces are skipped, so a loopback address is never chosen as the
	            // source.
	            if (!nif.isLoopback()) {
		        	List <InterfaceAddress> adds = nif.getInterfaceAddresses();
		        	
		        	for (InterfaceAddress add : adds)
		        	{
		        		// The interface's own prefix length masks both addresses, so they compare
		        		// equal exactly when the client lies in that interface's subnet.
		        		short netMask = add.getNetworkPrefixLength();
		        		
		        		InetAddress ifNetwork = applyNetMask(add.getAddress(), netMask);
		        		
		        		InetAddress clientNetwork = applyNetMask(clientAddress, netMask);
		        		
		        		if (ifNetwork != null && clientNetwork != null &&
		        		    ifNetwork.getHostAddress().equals(clientNetwork.getHostAddress()))
		        		{
		        			return add.getAddress();
		        		}
		        	}
	        	}
	        }
        } catch (SocketException e) {
        }
        
        // Returned when no interface matches or enumeration throws, and the caller then leaves the
        // socket unbound.
        return null;
    }

	//applies a network mask to a client address to obtain the network address - utility is to compare to network address of available interfaces
    
    private static InetAddress applyNetMask(InetAddress ipAddress, short netMask) {

    	//uses net mask to find net address
    	
    	byte[] ipBytes = ipAddress.getAddress();
    	int numFullBytes = netMask / 8;
    	int remainingBits = netMask % 8;
    	
    	byte[] result = new byte[ipBytes.length];
    	
       	try { 
    	// A prefix longer than the address, such as 64 applied to 4 IPv4 bytes, throws
    	// ArrayIndexOutOfBoundsException here and the method returns null.
    	System.arraycopy(ipBytes, 0, result, 0, numFullBytes);
    	
    	if (remainingBits > 0) {
    		int mask = (0xff << (8 - remainingBits)) & 0xff;
    		result[numFullBytes] = (byte)(ipBytes[numFullBytes] & mask);
    	}
    	
    	InetAddress netAddress = InetAddress.getByAddress(result);
    	
        return netAddress;
        
       	}
    	catch (ArrayIndexOutOfBoundsException | UnknownHostException e) {
    		return null;
    	}
    }
	
}
