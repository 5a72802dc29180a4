package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;

import java.io.UnsupportedEncodingException;

/**
 * Implemented by consumers that handle packets one at a time.
 */
public interface ANPPPacketProcessor {
	/**
	 * Called for each packet to be processed.
	 */
	public void processPacket(ANPacket packet) throws UnsupportedEncodingException;
}
