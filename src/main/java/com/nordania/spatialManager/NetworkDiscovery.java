/*
 * Finds devices on the local network through a multicast group on the chosen interface, using two
 * threads that share the discoveredDevices map. The query thread opens a new socket each round and
 * sends two request packets to the group, then waits 2 s. The discovery thread listens on the same
 * group and port and decodes replies. It stores id 3 replies keyed by serial number string, and
 * attaches names from id 204 replies to entries with the same sender address. stop() interrupts
 * both threads and empties the map.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket204;
import com.nordania.anPackets.ANPacket3;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class NetworkDiscovery {

	static final String INET_ADDR = "239.48.81.7";
	static final int PORT = 48817;

	/**
	 * Written by the discovery thread and emptied by clear(), which may be called from another
	 * thread, hence the concurrent map.
	 */
	public ConcurrentHashMap<String, DiscoveredDevice> discoveredDevices;
	
	private Thread discoveryThread;
	private Thread queryThread;
	
	public NetworkDiscovery(NetworkInterface selected) throws IOException {
		
		discoveredDevices = new ConcurrentHashMap<String, DiscoveredDevice>();
		
		queryThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!queryThread.isInterrupted()) {
					// Create a new Multicast socket
					try (final MulticastSocket serverSocket = new MulticastSocket(PORT)) {
						
						InetSocketAddress socketAddress = new InetSocketAddress(INET_ADDR, PORT);
						
						serverSocket.joinGroup(socketAddress, selected);
					    serverSocket.setBroadcast(true);
					    
					    InetAddress addr = InetAddress.getByName(INET_ADDR);
					    
						//send packet id 1 and data byte 3 to get information
						ANPacket reqPacketInfo = new ANPacket(1, 1);
						reqPacketInfo.data[0] = 3;
						// The datagram length is the payload length plus HEADER_LENGTH, which is
						// the whole encoded packet.
						DatagramPacket msgReqInfo = new DatagramPacket(ANPacketDecoder.packetEncode(reqPacketInfo), reqPacketInfo.length + ANPacketDecoder.HEADER_LENGTH, addr, PORT);
						serverSocket.send(msgReqInfo);
						
						//send packet id 1 and data byte 204 (-52) to get name
						ANPacket reqPacketName = new ANPacket(1, 1);
						reqPacketName.data[0] = -52;
						DatagramPacket msgReqName = new DatagramPacket(ANPacketDecoder.packetEncode(reqPacketName), reqPacketName.length + ANPacketDecoder.HEADER_LENGTH, addr, PORT);
						serverSocket.send(msgReqName);
					} catch (Exception e) {
						e.printStackTrace();
					}
					pause();
				}
			}
		});
		queryThread.start();
		
		discoveryThread = new Thread(new Runnable() {
			@Override
			public void run() {

				while (!discoveryThread.isInterrupted()) {
					// Keep a socket open to listen to all the UDP traffic that is destined for this port
					InetSocketAddress socketAddress = new InetSocketAddress(INET_ADDR, PORT);
					try (final MulticastSocket clientSocket = new MulticastSocket(PORT)) {
						// The 3 s timeout makes receive return regularly, so the inner loop's
						// interrupt check is reached. The timeout exception is swallowed by the
						// catch below.
						clientSocket.setSoTimeout(3000);
						clientSocket.joinGroup(socketAddress, selected);
						
						ANPacketDecoder anPacketDecoder = new ANPacketDecoder();
						ANPacket3 anPacket3 = new ANPacket3();

						while (!Thread.currentThread().isInterrupted()) {
							try {
								// Appends each datagram to the decoder buffer after leftover
								// bytes, in the same way as NetworkConnection.
								DatagramPacket msgPacket = new DatagramPacket(anPacketDecoder.buffer, anPacketDecoder.bufferLength, anPacketDecoder.bufferSpace());
								clientSocket.receive(msgPacket);
								
								anPacketDecoder.bufferLength += msgPacket.getLength();
								
								ANPacket packet = null;
								
								while ((packet = anPacketDecoder.packetDecode()) != null) {
									if (packet.id == 3) {
										anPacket3 = new ANPacket3(packet);
										// For deviceID 14 with softwareVersion below 1600,
										// serialNumber[0] and serialNumber[2] are swapped before
										// the map key is formed.
										if (anPacket3.deviceID == 14 && anPacket3.softwareVersion < 1600) {
											long t = anPacket3.serialNumber[0];
											anPacket3.serialNumber[0] = anPacket3.serialNumber[2];
											anPacket3.serialNumber[2] = t;
										}
										Date date = new Date();
										DiscoveredDevice dd = new DiscoveredDevice(msgPacket.getAddress(), anPacket3, date);
										// The first reply inserts an entry. A later reply with the
										// same serial replaces it with the new address and time
										// but keeps any name already learned.
										DiscoveredDevice dd2 = discoveredDevices.putIfAbsent(anPacket3.serialNumberString(), dd);
										if (dd2 != null) {
											dd.deviceName = dd2.deviceName;
											discoveredDevices.put(anPacket3.serialNumberString(), dd);
										}
									}
									else if (packet.id == 204) {
										ANPacket204 anPacket204 = new ANPacket204(packet);
										// The name is applied to every entry whose address matches
										// the sender. A 204 reply that arrives before any id 3
										// reply from that address matches nothing and is dropped.
										// A threshold of 1 lets forEachEntry process entries in
										// parallel.
										discoveredDevices.forEachEntry(1, value -> {
											if ((value.getValue().address.equals(msgPacket.getAddress()))) {
												value.getValue().SetDeviceName(anPacket204);
											}
										});
									}
								}
							} catch (Exception x) {
							}
						}
						
						// Reached only after an interrupt, and leaves the map empty.
						clear();
					} catch (IOException ex) {
						ex.printStackTrace();
						// If the socket cannot be opened or the group joined, the thread waits 2 s
						// before trying again.
						pause();
					}
				}
			}
		});
		discoveryThread.start();
	}
	
	public void stop() {
		discoveryThread.interrupt();
		queryThread.interrupt();
		clear();
	}
	
	public void clear() {
		discoveredDevices.clear();
	}
	
	// Waits 2 s between rounds; an interrupt is kept so the loop ends.
	private static void pause() {
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

}
