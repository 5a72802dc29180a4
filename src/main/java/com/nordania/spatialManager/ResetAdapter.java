/*
 * When the control is selected, builds a command packet with a fixed four-byte payload, encodes it
 * with ANPacketDecoder and passes the bytes to main.transmitData.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ResetAdapter extends SelectionAdapter {
		final PortConfigurationOpener opener;
		ResetAdapter(PortConfigurationOpener opener) {
			this.opener = opener;
		}
		public void widgetSelected(SelectionEvent arg0)
		{
			ANPacket anPacket = new ANPacket(0x04, 0x05);
			anPacket.data[0] = 0x7E;
			anPacket.data[1] = 0x7A;
			anPacket.data[2] = 0x05;
			anPacket.data[3] = 0x21;
			opener.main.transmitData(ANPacketDecoder.packetEncode(anPacket));
		}
	}
