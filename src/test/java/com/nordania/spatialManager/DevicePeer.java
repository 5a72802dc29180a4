package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A device on a TCP port of this machine that the test scripts: it streams its status (packet 23),
 * names itself with packet 3 when the program asks for it, keeps every packet it is sent and sends
 * what the test gives it.
 */
final class DevicePeer implements AutoCloseable {
	private final ServerSocket server;
	private volatile Socket socket;
	final List<ANPacket> received = new CopyOnWriteArrayList<>();

	DevicePeer(long deviceId, long hardwareRevision) throws IOException {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			try {
				socket = server.accept();
				// Like a device, it streams its status, so the program notices it and asks who it is
				// even when the request it sent on connecting went out before the link was up.
				Thread stream = new Thread(() -> {
					try {
						while (true) {
							send(WindowProbe.packet(23, 4, b -> {}));
							Thread.sleep(50);
						}
					} catch (UncheckedIOException | InterruptedException e) {
						// closed
					}
				});
				stream.setDaemon(true);
				stream.start();
				ANPacketDecoder decoder = new ANPacketDecoder();
				int n;
				while ((n = socket.getInputStream().read(decoder.buffer, decoder.bufferLength, decoder.bufferSpace())) > 0) {
					decoder.bufferLength += n;
					for (ANPacket p; (p = decoder.packetDecode()) != null;) {
						received.add(p);
						// Like a device, it names itself (with a serial number) when asked for packet 3.
						for (int i = 0; p.id == 1 && i < p.length; i++) {
							if (p.data[i] == 3) {
								send(WindowProbe.packet(3, 24, b -> b.putInt(4, (int) deviceId).putInt(8, (int) hardwareRevision).putInt(20, 1)));
							}
						}
					}
				}
			} catch (IOException e) {
				// closed
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	int port() {
		return server.getLocalPort();
	}

	synchronized void send(ANPacket packet) {
		try {
			OutputStream out = socket.getOutputStream();
			out.write(ANPacketDecoder.packetEncode(packet));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Pumps events until a packet of that id arrives, and returns the first one. */
	ANPacket await(int id) {
		TestDisplay.pumpUntil(() -> received.stream().anyMatch(p -> p.id == id), 5000);
		return received.stream().filter(p -> p.id == id).findFirst().orElseThrow(() -> new AssertionError("no packet " + id));
	}

	@Override
	public void close() throws IOException {
		server.close();
		if (socket != null) {
			socket.close();
		}
	}
}
