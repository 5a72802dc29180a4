package com.nordania.devicestandin;

import com.nordania.anPackets.ANPacket;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A device stand-in served over TCP on a free port of this machine, on daemon threads, for tests:
 * what it keeps for each configuration packet, and the last packet of each ID it was sent.
 */
public final class InProcessStandIn {
	public final int port;
	private final Map<Integer, byte[]> received = new ConcurrentHashMap<>();
	private final DeviceStandIn device;

	public InProcessStandIn(long deviceId) {
		device = new DeviceStandIn(deviceId, new long[] {1, 0x5A4D, deviceId}, "bd") {
			@Override
			synchronized void handle(ANPacket p, Link from) {
				received.put(p.id, Arrays.copyOf(p.data, p.length));
				super.handle(p, from);
			}
		};
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		daemon(() -> {
			try {
				device.serveTcp(InetAddress.getLoopbackAddress(), port);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		daemon(device::stream);
		for (int i = 0; i < 100; i++) {
			try (Socket listening = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return;
			} catch (IOException e) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException interrupted) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	private static void daemon(Runnable r) {
		Thread thread = new Thread(r);
		thread.setDaemon(true);
		thread.start();
	}

	/** The data the device keeps for that configuration packet, or null. */
	public byte[] stored(int id) {
		synchronized (device) {
			byte[] d = device.configuration.get(id);
			return d == null ? null : d.clone();
		}
	}

	/** The data of the last packet of that ID sent to the device since the last call, or null. */
	public byte[] received(int id) {
		return received.remove(id);
	}
}
