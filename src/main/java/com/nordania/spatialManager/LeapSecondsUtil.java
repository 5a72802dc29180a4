package com.nordania.spatialManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

/**
 * Counts the leap seconds inserted after the GPS start time. It uses a built-in table, which is
 * replaced by a download from the IETF list once nextUpdateTimeStamp has passed.
 */
public class LeapSecondsUtil {
	
	private static String IETF_LEAP_SECONDS_URL = "https://www.ietf.org/timezones/data/leap-seconds.list";
	/**
	 * Seconds from the NTP epoch (1900-01-01) to the Unix epoch (1970-01-01): 70 years including
	 * 17 leap days.
	 */
	private static long NTP_TO_UNIX_DIFFERENCE = 2208988800L;	//difference between NTP and Unix timestamps
	/**
	 * Entries at or before this time are dropped from the download, so the count starts with the
	 * 1981 leap second, as the built-in table does.
	 */
	private static long GPS_START_TIME = 315964800l;			//GPS start time as a unix timestamp (NTP start time is before GPS start time so we need to exclude this

	/**
	 * Prints the leap second table and runs a few test cases.
	 */
	public static void main(String[]args){
		example();
	}
	
	private static void example(){
		LeapSecondsUtil leapSecondsUtil = new LeapSecondsUtil();
		System.out.println("Outputing unix timestamp table");
		long[] timestamps = leapSecondsUtil.getUnixTimeStamps();
		for(int i = 0; i < timestamps.length; i++){
			System.out.println(timestamps[i] + " = " + (i + 1) + " leap seconds");
		}
		System.out.println();
		System.out.println("Running test cases..");
		System.out.println("315532800: "+leapSecondsUtil.getLeapSeconds(315532800L)+" should be 0");
		System.out.println("362793599: "+leapSecondsUtil.getLeapSeconds(362793599L)+" should be 0");
		System.out.println("362793600: "+leapSecondsUtil.getLeapSeconds(362793600L)+" should be 1");
		System.out.println("1457399891: "+leapSecondsUtil.getLeapSeconds(1457399891L)+" should be 17");
		
	}
	
	//Leap seconds unix timestamps
	private long[] unixTimestamps = new long[] {	362793600l,		// 1981-07-01 = 1
												    394329600l,		// 1982-07-01 = 2
												    425865600l,		// 1983-07-01 = 3
												    489024000l,		// 1985-07-01 = 4
												    567993600l,		// 1988-01-01 = 5
												    631152000l,		// 1990-01-01 = 6
												    662688000l,		// 1991-01-01 = 7
												    709948800l,		// 1992-07-01 = 8
												    741484800l,		// 1993-07-01 = 9
												    773020800l,		// 1994-07-01 = 10
												    820454400l,		// 1996-01-01 = 11
												    867715200l,		// 1997-07-01 = 12
												    915148800l,		// 1999-01-01 = 13
												    1136073600l,	// 2006-01-01 = 14
												    1230768000l,	// 2009-01-01 = 15
												    1341100800l,	// 2012-07-01 = 16
												    1435708800l,	// 2015-07-01 = 17
    												1483228800l};	// 2017-01-01 = 18
	
	/**
	 * In milliseconds, to compare with System.currentTimeMillis().
	 */
	private long nextUpdateTimeStamp = 1498171063000L;
	
	public LeapSecondsUtil(){
		// Download only when the table has expired. If the download fails, the built-in table
		// stays in use.
		if(nextUpdateTimeStamp < System.currentTimeMillis()){
			initialise();
		}
	}
	
	/**
	 * Initialise the array of leap second timestamps by downloading
	 * a table from the IETF website
	 */
	private boolean initialise(){
		try {
			ArrayList<Long> timestampList = new ArrayList<Long>();
			
			URL url = new URL(IETF_LEAP_SECONDS_URL);
			HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
			 
			// optional default is GET
			httpsURLConnection.setRequestMethod("GET");
			

			BufferedReader in = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
			try {
			
			String line;
			
			//read and process each line in the file
	        while ((line = in.readLine()) != null){
	        	//if this is a data line (not a comment line)
	        	if(!line.startsWith("#")){
	        		// Scanner splits on whitespace, and the first token is the NTP second of the
	        		// leap second. For example, 2571782400 - 2208988800 = 362793600, the first
	        		// table entry.
	        		Scanner scanner = new Scanner(line);
	        			        		
	        		//the first token is an NTP timestamps for the leap second
	        		long timestamp = scanner.nextLong() - NTP_TO_UNIX_DIFFERENCE;
	        		
	        		//if this unix timestamp is after the GPS start time
	        		if(timestamp > GPS_START_TIME){
	        			//add the unix timestamp to the list of leap second timestamps
	        			timestampList.add(timestamp);
	        		}
	        		scanner.close();
	        	}
	        }
			
			} finally {
				in.close();
				httpsURLConnection.disconnect();
			}
			
			//convert the list of leap second timestamps into an array
			unixTimestamps = new long[timestampList.size()];
			for(int i = 0; i < timestampList.size(); i++){
				unixTimestamps[i] = timestampList.get(i);
			}
			
			//set the next update timestamp to expire in 92 days
			nextUpdateTimeStamp = System.currentTimeMillis() + 7948800000l;
			System.out.println("Update completed");
			return true;
						
		} catch (MalformedURLException e){
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Return the number of leap seconds for a given unix timestamp representing seconds
	 * since 1970-01-01 00:00:00 UTC
	 * @param unixTime the time being converted
	 * @return the number of leap seconds (TAI-UTC) at the given unixTime
	 */
	public int getLeapSeconds(long unixTime){
		
		//initialise to an erroneous number of leap seconds
		int leapSeconds = -1;
		
		//if the next update timestamp has been exceeded
		if(nextUpdateTimeStamp < System.currentTimeMillis())
		{
			//update the leap second list
			initialise();
		}
		
		// The count relies on the table being in ascending order and stops at the first later
		// entry. For example, 362793599 gives 0 and 362793600 gives 1.
		leapSeconds = 0;
		//for each leap second
		for(int i = 0; i < unixTimestamps.length; i++){
			//if this unix timestamp is after the leap second timestamp
			if(unixTime >= unixTimestamps[i]){
				// increment the number of leap seconds
				leapSeconds++;
			}else{
				//otherwise break
				break;
			}
		}
		
		//return the number of leap seconds
		return leapSeconds;
	}
	
	
	public long[] getUnixTimeStamps(){
		
		//if the next update timestamp has been exceeded
		if(nextUpdateTimeStamp < System.currentTimeMillis())
		{
			//update the leap second list
			initialise();
		}
		
		// The internal array is returned, so writing into it changes later getLeapSeconds results.
		return unixTimestamps;
	}
}
