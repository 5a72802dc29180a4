/*
 * After a yes/no confirmation, sends a factory-restore command packet. If a serial link is open at
 * a rate other than 115200, it then reconnects the port at 115200.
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

class FactoryRestoreAdapter extends SelectionAdapter {
		final PortConfigurationOpener opener;
		FactoryRestoreAdapter(PortConfigurationOpener opener) {
			this.opener = opener;
		}
		public void widgetSelected(SelectionEvent arg0)
		{
			// Requires main.resetDialog to exist, because its shell is the parent of the modal
			// box.
			MessageBox messageBox = new MessageBox(opener.main.resetDialog.shell, SWT.APPLICATION_MODAL | SWT.YES | SWT.NO);
			messageBox.setText(opener.main.messages.getString("factory_restore_confirmation"));
			messageBox.setMessage(opener.main.messages.getString("confirm_factory_restore"));
			if (messageBox.open() == SWT.YES)
			{
				ANPacket anPacket = new ANPacket(0x04, 0x04);
				// The restore sequence constant fills the start of the payload as a 32-bit integer
				// written from offset 0.
				TypeConversion.int32ToBytes(anPacket.data, 0, (int) ANPacket4.FACTORY_RESTORE_SEQUENCE);
				opener.main.transmitData(ANPacketDecoder.packetEncode(anPacket));
				
				if (opener.main.serialConnected && opener.main.comboBaudRate.getSelectionIndex() != opener.main.comboBaudRate.indexOf("115200"))
				{
					opener.main.disconnect();
					opener.main.comboBaudRate.select(opener.main.comboBaudRate.indexOf("115200"));
					try
					{
						// The thread sleeps one second between disconnect and connect; an
						// interrupt skips connect and leaves the port closed with 115200 selected.
						Thread.sleep(1000);
						opener.main.connect();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
