/*
 * Sends one fixed command packet when its button is selected. Four payload bytes are set, and the
 * packet is encoded and handed to Main.transmitData.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ResetListener extends SelectionAdapter {
    final PacketRatesListener listener;

    ResetListener(PacketRatesListener o)
    {
        this.listener = o;
    }

    public void widgetSelected(SelectionEvent arg0)
    {
        // The constructor arguments and the four payload bytes make up the whole command, so they
        // have to stay exactly as written.
        ANPacket anPacket = new ANPacket(4, 5);
        anPacket.data[0] = 126;
        anPacket.data[1] = 122;
        anPacket.data[2] = 5;
        anPacket.data[3] = 33;
        listener.main.transmitData(ANPacketDecoder.packetEncode(anPacket));
    }
}
