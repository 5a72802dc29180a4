package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Sends a fixed command with a different four-byte payload. It is built and encoded the same way
 * as ResetAdapter.
 */
class ColdStartAdapter extends SelectionAdapter {
		final PortConfigurationOpener opener;
		ColdStartAdapter(PortConfigurationOpener opener) {
			this.opener = opener;
		}
		public void widgetSelected(SelectionEvent arg0)
		{
			ANPacket anPacket = new ANPacket(0x04, 0x05);
			anPacket.data[0] = (byte) 0xB7;
			anPacket.data[1] = 0x38;
			anPacket.data[2] = 0x5D;
			anPacket.data[3] = (byte) 0x9A;
			opener.main.transmitData(ANPacketDecoder.packetEncode(anPacket));
		}
	}
