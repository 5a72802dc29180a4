/*
 * Opens a PCAN USB channel at 250 kbit/s and reads CAN frames on its own thread every 100 ms. Each
 * frame is turned into an NMEA 2000 message, which is echoed to the terminal window, handed to
 * Main through useData and appended to a timestamped log file beside the application jar. Frames
 * flagged as fast packets are reassembled per PGN in fastPacketMap before they count as complete.
 * The constructor starts the reader thread, and disconnect() releases the channel and interrupts
 * it.
 */
package com.nordania.spatialManager;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import peak.can.basic.PCANBasic;
import peak.can.basic.TPCANBaudrate;
import peak.can.basic.TPCANHandle;
import peak.can.basic.TPCANMsg;
import peak.can.basic.TPCANStatus;
import peak.can.basic.TPCANType;

public class NMEA2kViewer implements Runnable {
	/**
	 * Keyed by PGN, with one message object per PGN. Entries are never removed, so later frames of
	 * that PGN are added to the same object.
	 */
	HashMap<Integer, NMEAMessage> fastPacketMap;
	PCANBasic can;
	TPCANHandle channel = TPCANHandle.PCAN_USBBUS1;
	TPCANStatus status;
	NMEA2kTerminal terminal;
	Main main;
	Thread receiveThread;
	NetworkEvents networkEvents;
	FileWriter rfw;
    BufferedWriter rbw;
    PrintWriter rfileout;
	public NMEA2kViewer(NMEA2kTerminal terminal, Main main, NetworkEvents networkEvents) {
		this.terminal = terminal;
		this.main = main;
		this.networkEvents = networkEvents;
		fastPacketMap = new HashMap<Integer, NMEAMessage>();
		// If the native library cannot be loaded, the constructor returns early: can stays null
		// and no reader thread starts.
		try {
			System.loadLibrary("PCANBasic");
		} catch (Exception | UnsatisfiedLinkError e) {
			e.printStackTrace();
			return;
		}
		can = new PCANBasic();
		// An API failure ends the whole process. A failed channel Initialize below only logs the
		// error, and the reader thread is still started.
		if (!can.initializeAPI()) {
			System.out.println("CAN API initialisation error");
			terminal.addText("CAN API initialisation error\r\n");
			System.exit(0);
		}
		status = can.Initialize(channel, TPCANBaudrate.PCAN_BAUD_250K, TPCANType.PCAN_TYPE_NONE, 0, (short)0);
		if (status == TPCANStatus.PCAN_ERROR_OK) {
			System.out.println("CAN connected");
			terminal.addText("CAN connected\r\n");
			networkEvents.connectionOpened(NetworkEvents.ConnectionType.CONNECTION_CAN);
		} else {
			System.out.println("CAN initialisation error");
			terminal.addText("CAN initialisation error\r\n");
		}
		receiveThread = new Thread(this);
		receiveThread.start();
	}
	
	public void disconnect() {
		try {
			can.Uninitialize(channel);
			receiveThread.interrupt();
			networkEvents.connectionClosed();
			System.out.println("CAN disconnected");
		} catch(Exception e) {
			
		}
	}
	
	@Override
	public void run() {
		DateFormat df = new SimpleDateFormat("yy-MM-dd_HH-mm-ss");
		try {
			String logFilename = "NMEA2000Log_"+df.format(new Date())+".nmea2k";
			// Decodes the URL-encoded code location and trims it to its directory with a trailing
			// '/'. If any step here fails, the writers stay null and each later println falls into
			// the "File writer error" branch.
			String jarPath = URLDecoder.decode(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath(), "UTF-8");
			jarPath = jarPath.substring(0, jarPath.lastIndexOf("/"))+"/";
			rfw = new FileWriter(jarPath+logFilename, true);
			rbw = new BufferedWriter(rfw);
	    	rfileout = new PrintWriter(rbw);
		} catch (Exception e) {
			e.printStackTrace();
		}
		TPCANMsg msg = new TPCANMsg();
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		while (!Thread.currentThread().isInterrupted()){
			// Restoring the interrupt flag lets the outer loop end after the current drain.
			try { Thread.sleep(100); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
			// Reads until the call returns anything other than OK, so every frame queued during
			// the sleep is handled in one pass.
			while ((status = can.Read(channel, msg, null)) == TPCANStatus.PCAN_ERROR_OK) {
				boolean fastpacket = false;
				boolean complete_msg;
				NMEAMessage nmea_msg;
				if (NMEAMessage.isFastPacket(msg)) {
					int pgn = NMEAMessage.getCanPGN(msg);
					if (!fastPacketMap.containsKey(pgn)) {
						nmea_msg = new NMEAMessage(msg.getID());
						complete_msg = nmea_msg.addFastData(msg);
						fastPacketMap.put(pgn, nmea_msg);
					} else {
						nmea_msg = fastPacketMap.get(pgn);
						complete_msg = nmea_msg.addFastData(msg);
					}
					fastpacket = true;
				} else {
					nmea_msg = new NMEAMessage(msg);
					complete_msg = true;
				}
				// A '*' is printed for every fast-packet frame, complete or not, before any full
				// message line.
				if (complete_msg) {
					if (fastpacket)
						terminal.addText("*");
					terminal.addText(nmea_msg + "\r\n");
					nmea_msg.useData(main);
					try {
						rfileout.println(dateFormat.format(new Date())+" "+nmea_msg.logString());
					} catch (Exception e) {
						System.out.println("File writer error");
					}
				} else {
					if (fastpacket)
						terminal.addText("*");
				}
			}
		}
		try {
			// Closing the buffered writer flushes pending lines to the file.
			rbw.close();
		} catch (Exception e) {
			System.out.println("File close error");
		}
	}
}
