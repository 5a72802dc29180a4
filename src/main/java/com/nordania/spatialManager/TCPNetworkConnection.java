/*
 * Carries the packet stream over a TCP socket, acting as a listening server when no client address
 * is given, or as a client that dials the address otherwise. The constructor opens the server
 * socket if needed and starts a receive thread running run(), which first establishes the
 * connection and then reads bytes straight into the ANPacketDecoder buffer, passing each decoded
 * packet to the ANPPPacketProcessor. The connected flag and socket fields are shared between that
 * thread and callers of sendSerialData() and disconnect(). Status text and open, close and
 * statistics events all go out through NetworkEvents.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class TCPNetworkConnection implements Runnable, SerialDataInterface {
    protected static final int COMMUNICATIONS_STATISTICS_UPDATE_PERIOD = 250;

    private ServerSocket tcpServerSocket;
    private Socket tcpSocket;
    private OutputStream tcpOutputStream;
    private InetAddress clientAddress;
    private int port;

    /**
     * True when the constructor got a null client address; it never changes afterwards.
     */
    private Boolean server = false;
    /**
     * Written by the receive thread and read by sending threads, hence volatile; sendSerialData()
     * writes nothing while it is false.
     */
    private volatile Boolean connected = false;

    private Thread receiveThread;
    private ANPacketDecoder packetDecoder;

    private ANPPPacketProcessor anppPacketProcessor;

    private NetworkEvents networkEvents;

    /**
     * Time in milliseconds after which the next statistics event may be sent; starting at 0 makes
     * the first successful read report at once.
     */
    private long updateCommunicationsStatisticsTimeout = 0;

    public TCPNetworkConnection(InetAddress clientAddress, int port, NetworkEvents networkEvents, ANPPPacketProcessor anppPacketProcessor) throws IOException {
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

        if (server) {
            tcpServerSocket = new ServerSocket(port);
            networkEvents.updateStatusMessage("Waiting for connection");
        } else {
            networkEvents.updateStatusMessage("Connecting");
        }

        receiveThread = new Thread(this);
        receiveThread.start();
    }

    @Override
    public void setParameter(int parameter, long value) {
    }

    /**
     * Interrupting alone does not wake a thread blocked in accept() or read(), so the socket being
     * waited on is closed too: the server socket while still listening, the connected socket
     * otherwise, which makes the blocked call throw.
     */
    public void disconnect() {
        receiveThread.interrupt();
        try {
            if (server && (connected == false)) {
                tcpServerSocket.close();
            } else if (connected) {
                tcpSocket.close();
                connected = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        connected = false;

        networkEvents.updateStatusMessage("Ready");
        networkEvents.connectionClosed();
    }

    @Override
    public void sendSerialData(byte data[]) {
        // Writes happen on the caller's thread; a write failure closes the socket and clears
        // connected, so later calls write nothing.
        if (connected) {
            try {
                tcpOutputStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
                closeSocket();
                connected = false;
            }
        }
    }

    private void closeSocket() {
        try {
            tcpSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        BufferedInputStream tcpInputStream = null;

        // Each pass either sets up the connection while connected is false, or performs one
        // blocking read and decodes what it added.
        while (!Thread.currentThread().isInterrupted()) {
            if (!connected) {
                try {
                    if (server) {
                        // Only one client is taken: the listening socket is closed as soon as
                        // accept() returns.
                        tcpSocket = tcpServerSocket.accept();
                        tcpServerSocket.close();
                        clientAddress = tcpSocket.getInetAddress();
                        networkEvents.updateStatusMessage("Connected to " + clientAddress);
                    } else {
                        tcpSocket = new Socket();
                        // The client connect waits at most 3000 ms before throwing.
                        tcpSocket.connect(new InetSocketAddress(clientAddress, port), 3000);
                        networkEvents.updateStatusMessage("Connected");
                    }
                    // Reads block for at most 80000 ms; a silent link then raises
                    // SocketTimeoutException, reported below as a connection timeout.
                    tcpSocket.setSoTimeout(80000);
                    tcpInputStream = new BufferedInputStream(tcpSocket.getInputStream());
                    tcpOutputStream = tcpSocket.getOutputStream();

                    connected = true;

                    networkEvents.connectionOpened(NetworkEvents.ConnectionType.CONNECTION_SERIAL);
                } catch (SocketException exception) {
                    // Any failure while connecting reports the close and ends the thread; nothing
                    // retries.
                    networkEvents.updateStatusMessage("Error connecting");
                    networkEvents.connectionClosed();
                    return;
                } catch (IOException exception) {
                    networkEvents.updateStatusMessage("Error connecting");
                    System.out.println(exception);
                    networkEvents.connectionClosed();
                    return;
                }
                // Loop back so the next pass takes the read branch with the new streams.
                continue;
            }

            try {
                // Reads into the decoder's own buffer at its fill level, limited to its free
                // space; with bufferLength 100 and 50 bytes arriving, they land at 100 to 149 and
                // bufferLength becomes 150.
                int bytesRead = tcpInputStream.read(packetDecoder.buffer, packetDecoder.bufferLength, packetDecoder.bufferSpace());

                if (bytesRead >= 0) {
                    packetDecoder.bufferLength += bytesRead;

                    ANPacket packet = null;
                    // Drains every complete packet now in the buffer; packetDecode() returns null
                    // once no further packet can be taken.
                    while ((packet = packetDecoder.packetDecode()) != null) {
                        anppPacketProcessor.processPacket(packet);
                    }

                    // Throttles statistics to one event per 250 ms: a report at time t blocks
                    // further reports until t + 250.
                    if (updateCommunicationsStatisticsTimeout < System.currentTimeMillis()) {
                        updateCommunicationsStatisticsTimeout = System.currentTimeMillis() + COMMUNICATIONS_STATISTICS_UPDATE_PERIOD;
                        networkEvents.networkEventUpdateCommunicationsStatistics(packetDecoder.packetsDecoded, packetDecoder.bytesDecoded, packetDecoder.bytesDiscarded, packetDecoder.lrcErrors, packetDecoder.crcErrors);
                    }

                } else {
                    // A -1 read means the peer closed the stream; with connected cleared, the next
                    // pass returns to the connection branch.
                    networkEvents.updateStatusMessage("Socket disconnected");
                    tcpSocket.close();
                    connected = false;
                }
            } catch (SocketException e) {
                closeSocket();
                connected = false;
                networkEvents.updateStatusMessage("Socket disconnected");
                networkEvents.connectionClosed();
                return;
            } catch (SocketTimeoutException e) {
                closeSocket();
                connected = false;
                networkEvents.updateStatusMessage("Connection timeout");
                networkEvents.connectionClosed();
                return;
            } catch (IOException e) {
                closeSocket();
                connected = false;
                networkEvents.updateStatusMessage("Socket error");
                networkEvents.connectionClosed();
                return;
            }
        }
    }
}
