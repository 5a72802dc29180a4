package com.nordania.logConversion;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket13;
import com.nordania.anPackets.ANPacket195;
import com.nordania.anPackets.ANPacket202;
import com.nordania.anPackets.ANPacket3;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class LogConversion extends Thread {
	/**
	 * Order matters: findDeviceIdInLogName takes the first entry whose name matches.
	 */
	public static final long []SUPPORTED_DEVICES = {27, 28, 43, 41, 44, 26, 49, 51, 50, 19, 17, 11, 1, 5, 4, 16, 6, 7};

	/**
	 * Writes one RINEX epoch header and then its observation lines. An empty list writes nothing
	 * and leaves the list as it is.
	 */
	private void writeOutPacket60(BufferedWriter out, String rinexFormatTime, int numSats, int gpsLeapSeconds, ArrayList<String> rinexObservations) {
		if (rinexObservations.isEmpty())
			return;
		try {
			// The last field is gpsLeapSeconds divided by 1e9 in %15.12f. For example, 500000000
			// prints as 0.500000000000.
			out.write(rinexFormatTime + "  0" + String.format(Locale.ENGLISH, "%3d", numSats) + "      " + String.format(Locale.ENGLISH, "%15.12f", gpsLeapSeconds / 1000000000D));
			out.newLine();
			for (String observation : rinexObservations) {
				out.write(observation);
				out.newLine();	
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs even after an IOException, so observations that failed to write are still dropped.
		rinexObservations.clear();
	}

	
	/**
	 * Angles are in radians. Index 0 feeds the p terms, index 1 the t terms and index 2 the h
	 * terms. offsetPosition reads the result transposed.
	 */
	protected float[][] EulerToDCM(float [] attitude) {
		double sinp = Math.sin(attitude[0]);
		double sint = Math.sin(attitude[1]);
		double sinh = Math.sin(attitude[2]);
		double cosp = Math.cos(attitude[0]);
		double cost = Math.cos(attitude[1]);
		double cosh = Math.cos(attitude[2]);

		float[][] retDCM = new float[3][3];
		retDCM[0][0] = (float) (cosh * cost);
		retDCM[0][1] = (float) (sinh * cost);
		retDCM[0][2] = (float) (- sint);
		retDCM[1][0] = (float) (- sinh * cosp + cosh * sint * sinp);
		retDCM[1][1] = (float) (cosh * cosp + sinh * sint * sinp);
		retDCM[1][2] = (float) (cost * sinp);
		retDCM[2][0] = (float) (sinh * sinp + cosh * sint * cosp);
		retDCM[2][1] = (float) (- cosh * sinp + sinh * sint * cosp);
		retDCM[2][2] = (float) (cost * cosp);
		return retDCM;
	}

	/**
	 * Only an exact 1 or -1 in dcm[2][0] takes a special branch. There opk[1] is fixed at plus or
	 * minus pi/2 and opk[2] at 0. Any other value goes through asin and atan2.
	 */
	protected float [] DCMToOPK(float [][] dcm) {
		float []opk = new float[3];
        if (dcm[2][0] == 1) {
            opk[0] = (float) Math.atan2(dcm[0][1], dcm[1][1]);
            opk[1] = (float) (Math.PI / 2.0f);
            opk[2] = 0;
        }
        else if(dcm[2][0] == -1) {
            opk[0] = (float) Math.atan2(dcm[1][2], dcm[0][2]);
            opk[1] = (float) (-Math.PI / 2.0f);
            opk[2] = 0;
        }
        else {
            opk[0] = (float) Math.atan2( -dcm[2][1], dcm[2][2]);
            opk[1] = (float) Math.asin(dcm[2][0]);
            opk[2] = (float) Math.atan2(-dcm[1][0], dcm[0][0]);                
        }
		return opk;
	}

	/**
	 * Moves lla (radians, radians, metres) by a body-frame offset in metres, rotated through the
	 * attitude DCM. The result is in the same units.
	 */
	protected double [] offsetPosition(double [] lla, float [] attitude, float []offsets) {
		// The WGS84 semi-major axis and first eccentricity squared. 6378137 fits exactly in a
		// float, so the f suffix loses nothing.
		final double a = 6378137.0f;
		final double e2 = 6.694380004260835e-3;
		double h  = lla[2];
		double sn = Math.sin(lla[0]);
		// Rn is the prime-vertical radius and Rm the meridian radius. Both depend only on
		// latitude.
		double Rn = a / Math.sqrt(1 - e2 * sn * sn);
		double Rm = a * (1 - e2) / Math.pow(1 - e2 * sn * sn, 3.0 / 2);
		// D2R shrinks with cos(latitude), so east offsets near the poles give very large longitude
		// changes.
		double D2R = Math.cos(lla[0]) * (Rn + h);
		double D1R = Rm + h;
		
		float [][] dcm = EulerToDCM(attitude);
		float [] ned_offset_vect = new float[3];
		// Uses the transpose (dcm[j][i]), taking the body offset into north, east and down.
		ned_offset_vect[0] = dcm[0][0] * offsets[0] +
							 dcm[1][0] * offsets[1] +
							 dcm[2][0] * offsets[2];
		ned_offset_vect[1] = dcm[0][1] * offsets[0] +
				 			 dcm[1][1] * offsets[1] +
				 			 dcm[2][1] * offsets[2];
		ned_offset_vect[2] = dcm[0][2] * offsets[0] +
				 			 dcm[1][2] * offsets[1] +
				 			 dcm[2][2] * offsets[2];
		
		double [] shiftedLLA = new double[3];
		// At the equator with h = 0, D1R is about 6335439 m, so a 1 m north offset adds about
		// 1.578e-7 rad of latitude.
		shiftedLLA[0] = lla[0] + ned_offset_vect[0] / D1R;
		shiftedLLA[1] = lla[1] + ned_offset_vect[1] / D2R;
		// Down is positive, so height goes down by the down component.
		shiftedLLA[2] = lla[2] - ned_offset_vect[2];
		return shiftedLLA;
	}
	
	/**
	 * Leaves <gpx> open. The caller must write the closing tag.
	 */
	private void writeGpxHeader(BufferedWriter out) throws IOException {
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");    out.newLine();
		out.write("<gpx");                                              out.newLine();
		out.write(" version=\"1.1\"");                                  out.newLine();    
		out.write(" creator=\"Advanced Navigation Spatial Manager\"");        out.newLine();
		out.write(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""); out.newLine();
		out.write(" xmlns=\"http://www.topografix.com/GPX/1/1\"");      out.newLine();    
		out.write(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">"); out.newLine();
	}
	
	/**
	 * Maps SNR to the RINEX 1-9 scale in 6-unit bands. For example, 30 gives 5. NaN fails every
	 * comparison and returns 0.
	 */
	private int rinexSNR(float satSNR) {
		int snr = 0;
		if (satSNR < 12) 
			snr = 1;
		else if (satSNR < 18) 
			snr = 2;
		else if (satSNR < 24) 
			snr = 3;
		else if (satSNR < 30) 
			snr = 4;
		else if (satSNR < 36) 
			snr = 5;
		else if (satSNR < 42) 
			snr = 6;
		else if (satSNR < 48) 
			snr = 7;
		else if (satSNR < 54) 
			snr = 8;
		else if (satSNR >= 54) 
			snr = 9;		
		return snr;
	}
	
	/**
	 * Leaves <Document> and <Folder> open for the caller to close. KML colours are aabbggrr, not
	 * rrggbb.
	 */
	private void writeKmlHeader(BufferedWriter kmlPntWriter) throws IOException {
		kmlPntWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");             kmlPntWriter.newLine();
		kmlPntWriter.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\"");  kmlPntWriter.newLine();
		kmlPntWriter.write("xmlns:gx=\"http://www.google.com/kml/ext/2.2\">");kmlPntWriter.newLine();
		kmlPntWriter.write("<Document>");                                     kmlPntWriter.newLine();
		kmlPntWriter.write("\t<Style id=\"Dead Reckoning\">");					 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<IconStyle>");								 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<color>ffff7878</color>");						 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<scale>0.2</scale>");							 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<Icon><href>http://maps.google.com/mapfiles/kml/pal2/icon18.png</href></Icon>");				 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t</IconStyle>");								 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<BalloonStyle><text>$[description]</text></BalloonStyle>");
		kmlPntWriter.newLine();
		kmlPntWriter.write("\t</Style>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t<Style id=\"Two Dimensional Fix\">"); 			 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<IconStyle>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<color>FFFF78F0</color>");					 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<scale>0.2</scale>");							 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<Icon><href>http://maps.google.com/mapfiles/kml/pal2/icon18.png</href></Icon>");				 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t</IconStyle>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<BalloonStyle><text>$[description]</text></BalloonStyle>");
		kmlPntWriter.newLine();
		kmlPntWriter.write("\t</Style>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t<Style id=\"Differential\">"); 				 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<IconStyle>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<color>FFF0FF14</color>");					 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<scale>0.2</scale>");							 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<Icon><href>http://maps.google.com/mapfiles/kml/pal2/icon18.png</href></Icon>");				 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t</IconStyle>");								 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<BalloonStyle><text>$[description]</text></BalloonStyle>");
		kmlPntWriter.newLine();
		kmlPntWriter.write("\t</Style>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t<Style id=\"Three Dimensional Fix\">");			 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<IconStyle>");								 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<color>ff8278F0</color>");						 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<scale>0.2</scale>");							 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<Icon><href>http://maps.google.com/mapfiles/kml/pal2/icon18.png</href></Icon>");				 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t</IconStyle>");								 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<BalloonStyle><text>$[description]</text></BalloonStyle>");
		kmlPntWriter.newLine();
		kmlPntWriter.write("\t</Style>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t<Style id=\"Omnistar\">"); 					 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<IconStyle>");								 	 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<color>FF14B4FF</color>");						 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<scale>0.2</scale>");							 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<Icon><href>http://maps.google.com/mapfiles/kml/pal2/icon18.png</href></Icon>");				 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t</IconStyle>");								 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<BalloonStyle><text>$[description]</text></BalloonStyle>");
		kmlPntWriter.newLine();
		kmlPntWriter.write("\t</Style>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t<Style id=\"RTK Float\">"); 					 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<IconStyle>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<color>ff14F0FF</color>");					 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<scale>0.2</scale>");							 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<Icon><href>http://maps.google.com/mapfiles/kml/pal2/icon18.png</href></Icon>");				 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t</IconStyle>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<BalloonStyle><text>$[description]</text></BalloonStyle>");
		kmlPntWriter.newLine();
		kmlPntWriter.write("\t</Style>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t<Style id=\"RTK Fix\">"); 					 	 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<IconStyle>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<color>ff00ff00</color>");					 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<scale>0.2</scale>");							 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t\t<Icon><href>http://maps.google.com/mapfiles/kml/pal2/icon18.png</href></Icon>");				 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t</IconStyle>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<BalloonStyle><text>$[description]</text></BalloonStyle>");
		kmlPntWriter.newLine();
		kmlPntWriter.write("\t</Style>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t<Folder>");									 kmlPntWriter.newLine();
		kmlPntWriter.write("\t\t<name>Rover Position</name>");				 kmlPntWriter.newLine();
	}

	/**
	 * Wraps by at most one 2*pi. For example, 4 gives about -2.283, but inputs beyond plus or
	 * minus 3*pi stay out of range.
	 */
	private double headingCorrect(double heading) {
		if (heading < - Math.PI)
			 return heading + 2 * Math.PI;
		else if (heading > Math.PI)
			 return heading - 2 * Math.PI;
		else
			return heading;
	}
	
   	/**
   	 * unixTime is in seconds. The tests are strictly greater-than, so an exact boundary time gets
   	 * the older value.
   	 */
   	private int leapSeconds(long unixTime) {
		if (unixTime > 1483228800L)      //1483228800 - Sun, 01 Jan 2017 00:00:00 GMT
			return 18;
		else if (unixTime > 1435708800L) //1435708800 - Wed, 01 Jul 2015 00:00:00 GMT 
			return 17;
		else if (unixTime > 1341100815L) //1341100815 - Sun, 01 Jul 2012 00:00:15 GMT
			return 16;
		else
			return 15;                   //Earlier times all get the same value
	}
	
	/**
	 * A null argument of any kind writes nothing. portType is prepended with no separator, so it
	 * must carry its own.
	 */
	private void printPortConfig(BufferedWriter logWriter, ANPacket195.Rates portConfig, String portType) throws IOException {
		if ((logWriter == null) || (portConfig == null) || (portType == null))
			return;
		
		logWriter.write(portType + "Input Mode = " + ANPacket195.portModeToString(portConfig.inputMode));
		logWriter.newLine();
		logWriter.write(portType + "Output Mode = " + ANPacket195.portModeToString(portConfig.outputMode));
		logWriter.newLine();
		logWriter.write(portType + "NMEA Fix Behaviour = " + ANPacket195.nmeaFixBehaviourString(portConfig.nmeaFixBehaviour));
		logWriter.newLine();
		logWriter.write(portType + "GPZDA Tx Rate = " + ANPacket195.rateToString(portConfig.gpzda));
		logWriter.newLine();
		logWriter.write(portType + "GPGGA Tx Rate = " + ANPacket195.rateToString(portConfig.gpgga));
		logWriter.newLine();
		logWriter.write(portType + "GPVTG Tx Rate = " + ANPacket195.rateToString(portConfig.gpvtg));
		logWriter.newLine();
		logWriter.write(portType + "GPRMC Tx Rate = " + ANPacket195.rateToString(portConfig.gprmc));
		logWriter.newLine();
		logWriter.write(portType + "GPHDT Tx Rate = " + ANPacket195.rateToString(portConfig.gphdt));
		logWriter.newLine();
		logWriter.write(portType + "GPGLL Tx Rate = " + ANPacket195.rateToString(portConfig.gpgll));
		logWriter.newLine();
		logWriter.write(portType + "PASHR Tx Rate = " + ANPacket195.rateToString(portConfig.pashr));
		logWriter.newLine();
		logWriter.write(portType + "TSS1 Tx Rate = " + ANPacket195.rateToString(portConfig.tss1));
		logWriter.newLine();
		logWriter.write(portType + "Simrad Tx Rate = " + ANPacket195.rateToString(portConfig.simrad));
		logWriter.newLine();
		logWriter.write(portType + "GPROT Tx Rate = " + ANPacket195.rateToString(portConfig.gprot));
		logWriter.newLine();
		logWriter.write(portType + "GPHEV Tx Rate = " + ANPacket195.rateToString(portConfig.gphev));
		logWriter.newLine();
		logWriter.write(portType + "GPGSV Tx Rate = " + ANPacket195.rateToString(portConfig.gpgsv));
		logWriter.newLine();
		logWriter.write(portType + "PFECAtt Tx Rate = " + ANPacket195.rateToString(portConfig.pfecatt));
		logWriter.newLine();
		logWriter.write(portType + "PFECHve Tx Rate = " + ANPacket195.rateToString(portConfig.pfechve));
		logWriter.newLine();
		logWriter.write(portType + "GPGST Tx Rate = " + ANPacket195.rateToString(portConfig.gpgst));
		logWriter.newLine();
	}
	
	/**
	 * A null argument of any kind writes nothing. portType is prepended with no separator.
	 */
	private void printIPdataPortConfig(BufferedWriter logWriter, ANPacket202.Ports portConfig, String portType) throws IOException {
		if ((logWriter == null) || (portConfig == null) || (portType == null))
			return;
		
		logWriter.write(portType + "IP Address = " + portConfig.ipAddress.getHostAddress());
		logWriter.newLine();
		logWriter.write(portType + "TCP/UDP Port = " + portConfig.tcpUdpPort);
		logWriter.newLine();
		logWriter.write(portType + "IP Dataport Mode = " + ANPacket202.modeToString(portConfig.mode));
		logWriter.newLine();	
	}

	/**
	 * Returns the device ID from the first packet 3 or 13 found, or -1 if none is found or reading
	 * fails. A packetReadLimit of 0 or less means no limit.
	 */
	public static int findDeviceIdInLog(final String logFile, final int packetReadLimit) {
		final int DEFAULT_ID = -1;
		int deviceId = DEFAULT_ID;
		try (FileInputStream fis = new FileInputStream(logFile); 
			 BufferedInputStream bis = new BufferedInputStream(fis);) {
			ANPacketDecoder anPacketDecoder = new ANPacketDecoder();
			boolean findId = true;
			int byteRead = 0;
			// Reads into the free tail of the decoder buffer. With no space left, read returns 0
			// and the scan ends.
			while ( (byteRead = bis.read(anPacketDecoder.buffer, anPacketDecoder.bufferLength, anPacketDecoder.bufferSpace())) > 0) {
				// Checked here too, because the inner loop only clears the flag. This stops
				// further reads once an ID is found.
				if (!findId)
					break;

				anPacketDecoder.bufferLength += byteRead;
				ANPacket anPacket = null;
				// the packet count starts again with each block read
				int currentPacketNumber = 0;
				while ((anPacket = anPacketDecoder.packetDecode()) != null) {
					if (!findId)
						break;

					switch (anPacket.id) {
						case 3:{
							ANPacket3 packet0x03 = new ANPacket3(anPacket);
							deviceId = (int)packet0x03.deviceID;
							findId = false;
						}
						break;
						
						case 13: {
							ANPacket13 packet0x0D = new ANPacket13(anPacket);
					        deviceId = (int) packet0x0D.deviceID;
					        findId = false;
						}
						break;
					}
					currentPacketNumber++;
					// The scan stops after limit + 1 packets in one block, not in the whole file.
					if (packetReadLimit > 0) {
						if (currentPacketNumber > packetReadLimit)
							findId = false;
					}		
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return deviceId;
	}

    public static int findDeviceIdInLogName(String logName) {
		final int DEFAULT_ID = -1;
		int deviceId = DEFAULT_ID;
		if (logName == null)
			return deviceId;
	    // Needs exactly one "Log" with text after it. split drops trailing empty strings, so a
	    // name ending in "Log" gives length 1 and returns -1.
	    String []nameData = logName.split("Log");
	    if (nameData.length == 2) {
	    	for (long id : SUPPORTED_DEVICES) {
	    		ANPacket3 dummyPckt = new ANPacket3();
	       		dummyPckt.deviceID = id;
	    		// Compared after removing spaces and '&' from the device name.
	    		String devName = dummyPckt.deviceIdString().replace(" ", "").replace("&", "");
	    		if (nameData[0].equals(devName)) {
	    			deviceId = (int)id;
	    			break;
	    		}
	    	}
	    }
	    return deviceId;
    }

}
