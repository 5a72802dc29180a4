package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;
import com.nordania.logConversion.LogConversionEvents;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays an .anpp log back into Main as if its packets were being received. It starts on
 * construction. Each packet 20 or 21 time stamp in the log is held back until that much log time,
 * divided by the rate, has passed since the first one; a rate of 2 plays twice as fast.
 */
public class LogPlayback extends Thread {
	private final String file;
	private final LogConversionEvents events;
	private final float rate;
	private final Main main;
	private volatile boolean stopped = false;

	public LogPlayback(String file, LogConversionEvents events, float rate, Main main) {
		this.file = file;
		this.events = events;
		this.rate = rate;
		this.main = main;
		start();
	}

	/**
	 * Stops the playback after the packet being played.
	 */
	public void stopper() {
		stopped = true;
		interrupt();
	}

	@Override
	public void run() {
		events.updateCompletion(false);
		File log = new File(file);
		events.updateStatusMessage("Playing " + log.getName());
		String status = "Complete";
		try (FileInputStream fis = new FileInputStream(log);
			 BufferedInputStream bis = new BufferedInputStream(fis);) {
			ANPacketDecoder anPacketDecoder = new ANPacketDecoder();
			long logLength = log.length();
			long totalRead = 0;
			int percentage = -1;
			// Log time in microseconds and the clock in nanoseconds at the first packet 20 or 21
			long firstLogTime = -1;
			long firstClockTime = 0;
			int byteRead = 0;
			while (!stopped && (byteRead = bis.read(anPacketDecoder.buffer, anPacketDecoder.bufferLength, anPacketDecoder.bufferSpace())) > 0) {
				anPacketDecoder.bufferLength += byteRead;
				totalRead += byteRead;
				ANPacket anPacket = null;
				while (!stopped && (anPacket = anPacketDecoder.packetDecode()) != null) {
					if ((anPacket.id == 21 && anPacket.length == 8) || (anPacket.id == 20 && anPacket.length >= 100)) {
						int timeIndex = anPacket.id == 20 ? 4 : 0;
						long logTime = TypeConversion.bytesToUInt32(anPacket.data, timeIndex) * 1000000L + TypeConversion.bytesToUInt32(anPacket.data, timeIndex + 4);
						if (firstLogTime < 0) {
							firstLogTime = logTime;
							firstClockTime = System.nanoTime();
						}
						long wait = firstClockTime + (long) ((logTime - firstLogTime) * 1000 / rate) - System.nanoTime();
						if (wait > 0)
							Thread.sleep(wait / 1000000, (int) (wait % 1000000));
					}
					main.update(anPacket);
				}
				if (totalRead * 100 / logLength != percentage) {
					percentage = (int) (totalRead * 100 / logLength);
					events.updatePercentageCompletion(percentage);
				}
			}
		} catch (IOException e) {
			status = "Error: " + e.getMessage();
		} catch (InterruptedException e) {
			// stopper() interrupts a wait
		}
		if (stopped)
			status = "Stopped";
		events.updateStatusMessage(status);
		events.updateCompletion(true);
	}
}
