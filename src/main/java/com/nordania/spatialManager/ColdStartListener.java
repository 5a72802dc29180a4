/*
 * Sends one fixed command packet when its button is selected. Four payload bytes are set, and the
 * packet is encoded and handed to Main.transmitData.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ColdStartListener extends SelectionAdapter {
    final PacketRatesListener listener;

    ColdStartListener(PacketRatesListener o)
    {
        this.listener = o;
    }

    public void widgetSelected(SelectionEvent arg0)
    {
        // The constructor arguments and the four payload bytes make up the whole command, so they
        // have to stay exactly as written.
        ANPacket anPacket = new ANPacket(4, 5);
        anPacket.data[0] = -73;
        anPacket.data[1] = 56;
        anPacket.data[2] = 93;
        anPacket.data[3] = -102;
        listener.main.transmitData(ANPacketDecoder.packetEncode(anPacket));
    }
}
