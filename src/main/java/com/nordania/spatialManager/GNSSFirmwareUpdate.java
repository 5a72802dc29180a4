/*
 * Routes GNSS firmware updates to one of three updater windows, chosen by the manufacturer ID and
 * receiver model in the last packet 69 received. update() stores that packet and forwards packets
 * 69, 10 and 55 to the updaters that use them. When the receiver identity changes, it reopens the
 * updater that matches the new receiver.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket69;

public class GNSSFirmwareUpdate extends Window{
	
	/**
	 * Last decoded packet 69. It is null until the first one arrives, and open() does nothing
	 * until then.
	 */
	private ANPacket69 anPacket69;

	private TrimbleBDFirmwareUpdate trimbleBDFirmwareUpdate;
	private TrimbleMBFirmwareUpdate trimbleMBFirmwareUpdate;
	private SkytraqFirmwareUpdate skytraqFirmwareUpdate;
	
	public GNSSFirmwareUpdate(Main main) {
		trimbleBDFirmwareUpdate = new TrimbleBDFirmwareUpdate(main);
		trimbleMBFirmwareUpdate = new TrimbleMBFirmwareUpdate(main);
		skytraqFirmwareUpdate = new SkytraqFirmwareUpdate(main);
	}

	public void open() {
		if(anPacket69 == null)
			return;
		switch(anPacket69.gnssManufacturerID) {
		case 1:
			switch(anPacket69.gnssReceiverModel) {
			case 4: // Trimble MB
			case 5: // Trimble MB
				trimbleMBFirmwareUpdate.open();
				break;
			default:
				trimbleBDFirmwareUpdate.open();
				break;
			}
			break;
		// Manufacturer 3 opens skytraqFirmwareUpdate only for models 2 and 4; any other
		// manufacturer or model opens nothing.
		case 3:
			switch(anPacket69.gnssReceiverModel) {
			case 2:
				skytraqFirmwareUpdate.open();
				break;
			case 4:
				skytraqFirmwareUpdate.open();
				break;
			default:
				break;
			}
			break;
		}
	}

	public void update(ANPacket packet) {
		switch(packet.id) {
		case 69:
			ANPacket69 gnssInformationPacket = new ANPacket69(packet);
			boolean wasWindowOpened = false;
			// A change of manufacturer ID or model closes updater windows. The || chain stops at
			// the first closeShell() that returns true, and that result is what triggers the
			// reopen.
			if(anPacket69 == null) { // first GNSS information packet
				anPacket69 = gnssInformationPacket;
			} else if(gnssInformationPacket.gnssManufacturerID != anPacket69.gnssManufacturerID || gnssInformationPacket.gnssReceiverModel != anPacket69.gnssReceiverModel) {
				// different GNSS receiver
				wasWindowOpened = trimbleBDFirmwareUpdate.closeShell() || trimbleMBFirmwareUpdate.closeShell() || skytraqFirmwareUpdate.closeShell();	
			}
			// This must be stored before open() below, so the reopen picks the window for the new
			// receiver.
			anPacket69 = gnssInformationPacket;
			// pass the GNSS information packet on to all firmware update windows
			trimbleBDFirmwareUpdate.update(packet);
			trimbleMBFirmwareUpdate.update(packet);
			skytraqFirmwareUpdate.update(packet);
			// if window already open for different GNSS, re-open for current GNSS brand and model
			if(wasWindowOpened) 
				open();
			break;
		// Packet 10 goes only to the skytraq updater and packet 55 only to the two trimble
		// updaters; every other id is ignored.
		case 10:
			skytraqFirmwareUpdate.update(packet);
			break;
		case 55:
			trimbleBDFirmwareUpdate.update(packet);
			trimbleMBFirmwareUpdate.update(packet);
			break;
		}
	}
	
	public void clear() {
		trimbleBDFirmwareUpdate.clear();
		trimbleMBFirmwareUpdate.clear();
		skytraqFirmwareUpdate.clear();
	}

	@Override
	protected void createContents() {}

	@Override
	public void redraw(int packetId) {
		trimbleBDFirmwareUpdate.redraw(packetId);
		trimbleMBFirmwareUpdate.redraw(packetId);
		skytraqFirmwareUpdate.redraw(packetId);
	}
}
