/*
 * Serves a 600-byte file from a loopback HTTP server whose address the setup publishes through
 * system properties, then connects Main to a scripted device and collects the packets 55 it is
 * sent. The device ID and hardware revision the peer gives in its packet 3 decide the path. One
 * test expects the file in raw pieces, the other SkyTraq-framed records. Each test also checks the
 * URL the server saw, which the handler stores in a volatile field because it runs on a thread of
 * the server, not the test's.
 */
package com.nordania.spatialManager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The GNSS hot start: once a device names itself, Main sends it the ephemeris served here in packet 55 pieces. */
class EphemerisDownloaderTest {
	private HttpServer server;
	/**
	 * 600 bytes give the u-blox test two full 255-byte pieces plus 90. They give the SkyTraq test
	 * six 86-byte records (516 bytes) with 84 left over.
	 */
	private final byte[] file = new byte[600];
	private volatile String requested;
	private Main main;

	@BeforeEach
	void serve() throws Exception {
		for (int i = 0; i < file.length; i++) {
			// The byte value shifts with the index (i * 13, wrapping at 256), so a piece sent
			// offset or out of order fails the content comparisons.
			file[i] = (byte) (i * 13);
		}
		// Port 0 takes a free port; the real one is read back below to build both URLs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requested = exchange.getRequestURI().toString();
			exchange.sendResponseHeaders(200, file.length);
			exchange.getResponseBody().write(file);
			exchange.close();
		});
		server.start();
		String address = "http://127.0.0.1:" + server.getAddress().getPort();
		// Both URLs are set before any test connects Main, and @AfterEach clears them so they do
		// not reach other tests.
		System.setProperty("ephemeris.server", address);
		System.setProperty("ephemeris.skytraq.url", address + "/Eph.dat");
	}

	@AfterEach
	void close() {
		MainHarness.close(main);
		server.stop(0);
		System.clearProperty("ephemeris.server");
		System.clearProperty("ephemeris.skytraq.url");
	}

	/** The packet 55 pieces the device has received once the expected number are in and no more follow. */
	private static List<ANPacket> pieces(DevicePeer device, int expected) {
		TestDisplay.pumpUntil(() -> device.received.stream().filter(p -> p.id == 55).count() >= expected, 5000);
		// The extra 200 ms lets any further packet 55 arrive, so a surplus piece shows up in the
		// list instead of being missed.
		TestDisplay.pump(200);
		return device.received.stream().filter(p -> p.id == 55).collect(Collectors.toList());
	}

	@Test
	void aUbloxDeviceGetsTheDownloadInPiecesOfUpTo255Bytes() throws Exception {
		try (DevicePeer device = new DevicePeer(20, 1200)) {
			main = MainHarness.connect(device.port());
			List<ANPacket> pieces = pieces(device, 3);
			assertEquals(List.of(255, 255, 90), pieces.stream().map(p -> p.length).collect(Collectors.toList()));
			ByteArrayOutputStream sent = new ByteArrayOutputStream();
			pieces.forEach(p -> sent.write(p.data, 0, p.length));
			assertArrayEquals(file, sent.toByteArray());
			assertTrue(requested.startsWith("/GetOnlineData.ashx?") && requested.contains("datatype=eph"), requested);
		}
	}

	@Test
	void aSkytraqDeviceGetsEach86ByteRecordAsASetEphemerisMessage() throws Exception {
		try (DevicePeer device = new DevicePeer(1, 7100)) {
			main = MainHarness.connect(device.port());
			List<ANPacket> pieces = pieces(device, 6);
			assertEquals(6, pieces.size()); // 600 bytes: six whole records, the 84 left over are dropped
			for (int i = 0; i < 6; i++) {
				// Each piece carries one framed SkyTraq message. Once unframed, byte 0 is the
				// message ID 0x41 and bytes 1 to 86 are the record; piece 2, for example, holds
				// file bytes 172 to 257.
				byte[] payload = SkytraqFirmwareUpdate.packetDecode(Arrays.copyOf(pieces.get(i).data, pieces.get(i).length));
				assertEquals(0x41, payload[0]);
				assertArrayEquals(Arrays.copyOfRange(file, 86 * i, 86 * i + 86), Arrays.copyOfRange(payload, 1, 87));
			}
			assertEquals("/Eph.dat", requested);
		}
	}
}
