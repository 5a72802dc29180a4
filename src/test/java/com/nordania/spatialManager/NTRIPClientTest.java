package com.nordania.spatialManager;

import static com.nordania.spatialManager.WindowProbe.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * Tools › NTRIP Client against rtklib's str2str as the caster. str2str takes its input from the test
 * over TCP and relays back to it what its NTRIP clients send (-b 1), so the test serves the RTCM and
 * sees the GGA; the device is a scripted peer that keeps the packets 55 it is sent.
 */
class NTRIPClientTest {
	/** The caster's mount point and the rest of its source-table record. */
	private static final String MOUNTPOINT = "MOUNT:Test;RTCM 3.2;1005(10);2;GPS;TEST;DNK;55.68;12.57;1;0;str2str;none;B;N;9600;test";

	/** An RTCM 3 frame: preamble 0xD3, a 10-bit length, the payload and its CRC-24Q. */
	private static byte[] rtcm(int length, int seed) {
		byte[] frame = new byte[length + 6];
		frame[0] = (byte) 0xD3;
		frame[1] = (byte) (length >> 8);
		frame[2] = (byte) length;
		for (int i = 0; i < length; i++)
			frame[3 + i] = (byte) (seed + 37 * i);
		int crc = 0;
		for (int i = 0; i < length + 3; i++) {
			crc ^= (frame[i] & 0xff) << 16;
			for (int bit = 0; bit < 8; bit++) {
				crc <<= 1;
				if ((crc & 0x1000000) != 0)
					crc ^= 0x1864CFB;
			}
		}
		frame[length + 3] = (byte) (crc >> 16);
		frame[length + 4] = (byte) (crc >> 8);
		frame[length + 5] = (byte) crc;
		return frame;
	}

	private static int indexOf(byte[] in, byte[] part) {
		for (int i = 0; i + part.length <= in.length; i++)
			if (Arrays.equals(in, i, i + part.length, part, 0, part.length))
				return i;
		return -1;
	}

	/** The data of the packets 55 the device was sent, in order. */
	private static byte[] packet55(DevicePeer device) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		device.received.stream().filter(p -> p.id == 55).forEach(p -> data.write(p.data, 0, p.length));
		return data.toByteArray();
	}

	private static void daemon(Runnable r) {
		Thread thread = new Thread(r);
		thread.setDaemon(true);
		thread.start();
	}

	@Test
	void mountpointListedGgaSentCorrectionsForwardedAsPacket55WrongPasswordRefused() throws Exception {
		Assumptions.assumeTrue(new ProcessBuilder("sh", "-c", "command -v str2str").start().waitFor() == 0, "no str2str");
		InetAddress loopback = InetAddress.getLoopbackAddress();
		int casterPort;
		try (ServerSocket probe = new ServerSocket(0, 1, loopback)) {
			casterPort = probe.getLocalPort();
		}
		ByteArrayOutputStream rtcm = new ByteArrayOutputStream();
		rtcm.write(rtcm(19, 1));
		rtcm.write(rtcm(300, 2));
		rtcm.write(rtcm(6, 3));
		byte[] corrections = rtcm.toByteArray();
		StringBuffer relayed = new StringBuffer();

		Process caster = null;
		Main main = null;
		try (ServerSocket input = new ServerSocket(0, 1, loopback); DevicePeer device = new DevicePeer(51, 1200)) {
			input.setSoTimeout(5000);
			caster = new ProcessBuilder("str2str", "-in", "tcpcli://127.0.0.1:" + input.getLocalPort(),
					"-out", "ntripc://user:passwd@:" + casterPort + "/" + MOUNTPOINT, "-b", "1")
					.redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
			Socket feed = input.accept();
			daemon(() -> {
				try (InputStream in = feed.getInputStream()) {
					for (int c; (c = in.read()) >= 0;)
						relayed.append((char) c);
				} catch (Exception e) {
				}
			});
			daemon(() -> {
				try {
					while (true) {
						feed.getOutputStream().write(corrections);
						Thread.sleep(300);
					}
				} catch (Exception e) {
				}
			});

			Main m = main = MainHarness.connect(device.port());
			// the device's position, which the client's GGA reports
			device.send(WindowProbe.packet(20, 100,
					b -> b.putDouble(12, Math.toRadians(55.5)).putDouble(20, Math.toRadians(12.25)).putDouble(28, 40)));
			assertTrue(TestDisplay.pumpUntil(() -> m.anPacket20.position[0] != 0, 5000), "no position");

			assertTrue(TestDisplay.pumpUntil(() -> WindowProbe.item(m, "NTRIP Client") != null, 3000));
			WindowProbe.select(main, "NTRIP Client");
			NTRIPClient client = main.ntripClient;
			Label status = field(client, "lblStatusField");
			Combo mountpoints = field(client, "comboBoxMountpoint");
			((Text) field(client, "textFieldHost")).setText("127.0.0.1");
			((Text) field(client, "textFieldPort")).setText(String.valueOf(casterPort));
			((Text) field(client, "textFieldUsername")).setText("user");
			Text password = field(client, "textFieldPassword");
			password.setText("wrong");
			WindowProbe.click(client, "btnGetMountpoints");
			WindowProbe.shows("Mountpoints Received", status::getText);
			assertEquals("MOUNT", mountpoints.getText());

			WindowProbe.click(client, "btnConnect");
			WindowProbe.shows("Unauthorized", status::getText);

			Button connect = field(client, "btnConnect");
			WindowProbe.shows("Connect", connect::getText); // the refusal unlocks the fields
			password.setText("passwd");
			WindowProbe.click(client, "btnConnect");
			assertTrue(TestDisplay.pumpUntil(() -> indexOf(packet55(device), corrections) >= 0, 10000),
					"the corrections did not reach the device as packet 55");
			assertTrue(status.getText().startsWith("Connected"), status.getText());
			// the relayed text grows a character at a time: wait for a whole GGA line, its checksum and CR LF
			assertTrue(TestDisplay.pumpUntil(() -> relayed.toString().matches("(?s).*\\$GPGGA,[^*]*\\*..\r\n.*"), 5000), "no GGA line: " + relayed);
			String gga = relayed.substring(relayed.indexOf("$GPGGA,"), relayed.indexOf("\r\n") + 2);
			assertTrue(gga.matches("\\$GPGGA,\\d{6}\\.\\d{3},5530\\.0+,N,01215\\.0+,E,1,10,2\\.0,40,M,40,M,,\\*[0-9A-F]{2}\r\n"), gga);
			int star = gga.indexOf('*');
			assertEquals(String.format("%02X", gga.substring(1, star).chars().reduce(0, (a, c) -> a ^ c)), gga.substring(star + 1, star + 3));
			Thread requester = field(client, "GNSSRequesterThread");
			WindowProbe.click(client, "btnConnect");
			assertTrue(TestDisplay.pumpUntil(() -> !requester.isAlive(), 5000));
		} finally {
			if (main != null)
				MainHarness.close(main);
			if (caster != null)
				caster.destroyForcibly().waitFor();
		}
	}
}
