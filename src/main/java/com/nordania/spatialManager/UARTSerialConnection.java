/*
 * Carries the packet stream over a local serial port through the jssc library. The constructor
 * opens the port with 8 data bits, 1 stop bit and no parity at the given baud rate and registers a
 * SerialReader, whose callback copies received bytes into its own ANPacketDecoder and hands each
 * decoded packet to the ANPPPacketProcessor. Sends, baud changes and disconnect() all act on the
 * same serialPort field, which disconnect() clears so later sends do nothing.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

public class UARTSerialConnection implements SerialDataInterface {
	protected static final int COMMUNICATIONS_STATISTICS_UPDATE_PERIOD = 250;

	SerialPort serialPort;
	ANPPPacketProcessor anppPacketProcessor;

	long communicationsRedrawTimeout = 0;

	NetworkEvents networkEvents;

	/**
	 * baudRate is parsed as a decimal int; a NumberFormatException, like any port error after
	 * opening, closes the port again before being rethrown, so a failed construction leaves no
	 * port open.
	 */
	public UARTSerialConnection(String port, String baudRate, NetworkEvents networkEvents, ANPPPacketProcessor anppPacketProcessor) throws SerialPortException {
		this.anppPacketProcessor = anppPacketProcessor;
		this.networkEvents = networkEvents;

		serialPort = new SerialPort(port);
		serialPort.openPort();
		try {
			serialPort.setParams(Integer.parseInt(baudRate), 8, 1, 0);
			serialPort.setEventsMask(SerialPort.MASK_RXCHAR);
			// Bytes received before the listener is added are discarded, so decoding starts on a
			// fresh stream.
			serialPort.purgePort(SerialPort.PURGE_RXCLEAR);
			serialPort.addEventListener(new SerialReader());
		} catch (SerialPortException | RuntimeException e) {
			try {
				serialPort.closePort();
			} catch (SerialPortException closeException) {
			}
			throw e;
		}
		networkEvents.connectionOpened(NetworkEvents.ConnectionType.CONNECTION_SERIAL);
	}
	
	@Override
	public void disconnect() {
		// Each step swallows its own exceptions so that connectionClosed() is still reported when
		// the port is already gone; the reader also calls this on an error event.
		try {
			try {
				serialPort.removeEventListener();
			} catch (Exception e) {
			}
			serialPort.closePort();
			serialPort = null;
		} catch (Exception e) {
		}

		try {
			networkEvents.connectionClosed();
		} catch (Exception e) {
		}
	}
	
	@Override
	public void setParameter(int parameter, long value) {
		// Unknown parameter numbers are ignored, and so are failures to apply a baud rate.
		try {
			switch (parameter) {
			// Parameter 0 sets the baud rate
			case 0:
				setBaud((int) value);
				break;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void sendSerialData(byte data[]) {
		try {
			if (serialPort != null) {
				// A false return from writeBytes is handled like an exception: the connection is
				// torn down.
				if (serialPort.writeBytes(data) == false) {
					disconnect();
				}
			}
		} catch (SerialPortException exception) {
			System.err.println("SendError " + exception.toString());
			disconnect();
		}
	}

	public void setBaud(int baudrate) throws SerialPortException {
		serialPort.setParams(baudrate, 8, 1, 0);
	}

	public class SerialReader implements SerialPortEventListener {
		ANPacketDecoder packetDecoder = new ANPacketDecoder();

		public void serialEvent(SerialPortEvent event) {
			if (event.isRXCHAR()) {
				try {
					byte[] buffer = serialPort.readBytes();
					if (buffer != null) {
						for (int i = 0; i < buffer.length; i++) {
							// Bytes that do not fit in the decoder buffer are dropped rather than
							// overflowing it.
							if (packetDecoder.bufferLength < packetDecoder.buffer.length) {
								packetDecoder.buffer[packetDecoder.bufferLength++] = buffer[i];
							}
						}

						ANPacket packet = null;
						while ((packet = packetDecoder.packetDecode()) != null) {
							anppPacketProcessor.processPacket(packet);
						}

						// Statistics events are throttled to one per 250 ms.
						if (communicationsRedrawTimeout < System.currentTimeMillis()) {
							communicationsRedrawTimeout = System.currentTimeMillis() + COMMUNICATIONS_STATISTICS_UPDATE_PERIOD;
							networkEvents.networkEventUpdateCommunicationsStatistics(packetDecoder.packetsDecoded, packetDecoder.bytesDecoded, packetDecoder.bytesDiscarded, packetDecoder.lrcErrors, packetDecoder.crcErrors);
						}
					}
				} catch (Exception exception) {
					System.err.println(exception.toString());
				} 
			} else if (event.isERR()) {
				System.err.println("SerialError " + event.toString());
				disconnect();
			}
		}
	}

}
