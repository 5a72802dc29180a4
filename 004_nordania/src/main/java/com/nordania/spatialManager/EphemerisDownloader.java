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
		Thread ephemerisDownloaderThread = new Thread(new Runnable() {
			public void run() {
				try {
					URL url;
					if (positionValid)
					{
						url = new URL("http://online-live1.services.u-blox.com/GetOnlineData.ashx?token=YOUR_TOKEN_HERE;gnss=gps,glo;datatype=eph,alm,aux,pos;lat=" + position[0] * 180 / Math.PI + ";lon=" + position[1] * 180 / Math.PI + ";alt=" + position[2] + ";pacc=50000;filteronpos");
					}
					else
					{
						url = new URL("http://online-live1.services.u-blox.com/GetOnlineData.ashx?token=YOUR_TOKEN_HERE;gnss=gps;datatype=eph,alm,aux,pos;");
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

}
