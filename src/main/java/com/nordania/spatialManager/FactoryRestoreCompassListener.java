/*
 * Asks the user to confirm, then sends a packet carrying ANPacket4.FACTORY_RESTORE_SEQUENCE. If a
 * serial link is open at a baud rate other than 115200, it then disconnects, selects 115200 in the
 * baud combo and reconnects after a one-second pause. The confirmation box is parented to the
 * reset dialog's shell, so that dialog must be open when this runs.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket4;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MessageBox;

class FactoryRestoreCompassListener extends SelectionAdapter {
    final PacketRatesListener listener;

    FactoryRestoreCompassListener(PacketRatesListener o)
    {
        this.listener = o;
    }

    public void widgetSelected(SelectionEvent arg0)
    {
        // APPLICATION_MODAL blocks the rest of the application until the user answers; any answer
        // other than Yes sends nothing.
        MessageBox messageBox = new MessageBox(listener.main.resetDialog.shell, SWT.APPLICATION_MODAL | SWT.YES | SWT.NO);
        messageBox.setText(listener.main.messages.getString("factory_restore_confirmation"));
        messageBox.setMessage(listener.main.messages.getString("confirm_factory_restore_compass"));

        if(messageBox.open() == SWT.YES)
        {
            ANPacket anPacket = new ANPacket(4, 4);
            // The sequence constant is cast to int and written as 32 bits at offset 0 of the
            // payload.
            TypeConversion.int32ToBytes(anPacket.data, 0, (int) ANPacket4.FACTORY_RESTORE_SEQUENCE);

            listener.main.transmitData(ANPacketDecoder.packetEncode(anPacket));

            // Reconnect at 115200 baud if a serial link is using another rate
            if(listener.main.serialConnected && listener.main.comboBaudRate.getSelectionIndex() != listener.main.comboBaudRate.indexOf("115200"))
            {
                listener.main.disconnect();
                // The index of "115200" is looked up in the combo each time, so the code depends
                // on that exact string being one of its items.
                listener.main.comboBaudRate.select(listener.main.comboBaudRate.indexOf("115200"));
                try {
                    Thread.sleep(1000);
                    // If the one-second wait is interrupted, connect is skipped and the link stays
                    // disconnected with 115200 selected.
                    listener.main.connect();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
