package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class EphemerisDownloader {

	private Main main;
	
	public EphemerisDownloader(Main main)
	{
		this.main = main;
	}
	
	public void downloadEphemeris(Boolean positionValid, double[] position)
	{
		// The server is a setting (-Dephemeris.server=http://host:port) so that runs can point it elsewhere.
		String server = System.getProperty("ephemeris.server", "http://online-live1.services.u-blox.com");
		Thread ephemerisDownloaderThread = new Thread(new Runnable() {
			public void run() {
				try {
					URL url;
					if (positionValid)
					{
						url = new URL(server + "/GetOnlineData.ashx?token=YOUR_TOKEN_HERE;gnss=gps,glo;datatype=eph,alm,aux,pos;lat=" + position[0] * 180 / Math.PI + ";lon=" + position[1] * 180 / Math.PI + ";alt=" + position[2] + ";pacc=50000;filteronpos");
					}
					else
					{
						url = new URL(server + "/GetOnlineData.ashx?token=YOUR_TOKEN_HERE;gnss=gps;datatype=eph,alm,aux,pos;");
					}
					HttpURLConnection httpConn =(HttpURLConnection)url.openConnection();
					int responseCode = httpConn.getResponseCode();  
					if(responseCode == HttpURLConnection.HTTP_OK)
					{  
						byte data[] = new byte[16192];  
						int length = 0;        
						int bytesRead = 0;  
						InputStream inputStream = null;  

						inputStream = httpConn.getInputStream();
						while ((bytesRead = inputStream.read(data, length, data.length - length)) > 0) 
						{  
							length = length + bytesRead;               
						} 
						inputStream.close();
						System.out.println("Downloaded " + length + " bytes of Ephemeris, position provided = " + positionValid);

						// Forward the downloaded data to the device in chunks of up to 255 bytes
						ANPacket anPacket = new ANPacket(255, 55);
						int dataPosition = 0;
						while (dataPosition < length)
						{
							if (length - dataPosition > 255)
								anPacket.length = 255;
							else
								anPacket.length = length - dataPosition;
							for (int i = 0; i < anPacket.length; i++)
								anPacket.data[i] = data[dataPosition + i];
							main.transmitData(ANPacketDecoder.packetEncode(anPacket));
							dataPosition += anPacket.length;
							try {
								Thread.sleep(5);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						System.out.println("Ephemeris sent to device");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		ephemerisDownloaderThread.start();
	}

	/**
	 * Hot start for Skytraq receivers. Skytraq's GPS ephemeris file holds 86 bytes per satellite
	 * (a 2-byte SV ID, then subframes 1-3 of 28 bytes each); each record is forwarded as a Skytraq
	 * "set ephemeris" message (ID 0x41) in its own packet 55. The file is not filtered by position.
	 */
	public void downloadEphemerisSkytraq(Boolean positionValid, double[] position)
	{
		// The file's address is a setting (-Dephemeris.skytraq.url=...) so that runs can point it elsewhere.
		String address = System.getProperty("ephemeris.skytraq.url", "ftp://skytraq:skytraq@60.250.205.31/ephemeris/Eph.dat");
		Thread ephemerisDownloaderThread = new Thread(new Runnable() {
			public void run() {
				try (InputStream inputStream = new URL(address).openStream()) {
					byte data[] = inputStream.readAllBytes();
					System.out.println("Downloaded " + data.length + " bytes of Skytraq Ephemeris, position provided = " + positionValid);
					for (int offset = 0; offset + 86 <= data.length; offset += 86)
					{
						byte payload[] = new byte[87];
						payload[0] = 0x41;
						System.arraycopy(data, offset, payload, 1, 86);
						byte message[] = SkytraqFirmwareUpdate.packetEncode(payload);
						ANPacket anPacket = new ANPacket(message.length, 55);
						System.arraycopy(message, 0, anPacket.data, 0, message.length);
						main.transmitData(ANPacketDecoder.packetEncode(anPacket));
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					System.out.println("Skytraq Ephemeris sent to device");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		ephemerisDownloaderThread.start();
	}

}
