/*
 * Runs a GNSS receiver firmware update from an SWT dialog by carrying Skytraq binary-protocol
 * packets inside pass-through packets of the main connection. The GUI side calls update() with
 * each incoming packet, which appends pass-through bytes to a shared stream buffer and wakes a
 * SkytraqUpdateThread. That thread calls stateMachine() once per wake-up or every 100 ms while
 * holding the buffer mutex. The state machine queries boot status, sends a download command,
 * streams a built-in loader, announces the firmware size and checksum, and then sends the file in
 * 8192-byte chunks. Receiver 0 is updated first and then receiver 1, and progress and results go
 * back to the dialog through display.asyncExec.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket10;
import com.nordania.anPackets.ANPacket69;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SkytraqFirmwareUpdate extends Window {
	
	/**
	 * Besides showing status, its text acts as a flag: update() only enables the Update button
	 * while it still reads "Checking Receiver Type".
	 */
	private Label textStatus;
	private ProgressBar progressBar;
	/**
	 * Its label decides what a click does: "Update" starts a thread, "Cancel" interrupts it.
	 */
	private Button btnUpdate;
	/**
	 * Requests packet 69 and re-arms itself every second from createContents() onward; the shell's
	 * dispose listener cancels it with timerExec(-1, ...).
	 */
	private Runnable ANPacket01Request1s;
	private Text textFilePath1;
	private Text textFilePath2;
	

    /* UPDATE HANDLING */
    
	private Button btnUpdateReceiver1;
	/**
	 * Both flags start true and change only through the check boxes that are built when
	 * Main.debugging is set.
	 */
	private Button btnUpdateReceiver2;
	private boolean updateReceiver1 = true;
	private boolean updateReceiver2 = true;
	
	/**
	 * Set from the file dialogs; an empty string means no file was chosen, and the Update click
	 * refuses to start in that case.
	 */
	private String firmwarePath1 = "";
	private String firmwarePath2 = "";
	/**
	 * Opened by the update thread with a 2 MiB buffer and a mark at offset 0, so SEND_BINSIZE_CMD
	 * can read the whole file for its checksum and then reset to send it.
	 */
	private BufferedInputStream firmwareFileStream1 = null;
	private BufferedInputStream firmwareFileStream2 = null;
	
	/**
	 * Stays null until the first Update click; until then update() ignores pass-through packets.
	 */
	private SkytraqUpdateThread skytraqUpdateThread = null;
	public static final int SKYTRAQ_FIRMWARE_UPDATE_BLOCK_SIZE = 8192;     // Firmware file data is sent in chunks of this size
	/**
	 * Two sync bytes, two length bytes, one checksum byte and CR LF, so an encoded packet is
	 * always payload length plus 7.
	 */
	private static final int SKYTRAQ_PACKET_OVERHEAD               = 7;
	
	
	/** Packet data from the main GUI class */
	private ANPacket69 anPacket69;
	
	
	/**
	 * streamBufferAppend drops any incoming block that would push the content past this capacity.
	 */
	private static final int SKYTRAQ_STREAMBUFFER_LENGTH = 1024;
	private byte[] streamBuffer;                                           // Received skytraq data is appended to this buffer
	/**
	 * Count of valid bytes from index 0 of streamBuffer; bytes beyond it are left over from
	 * earlier content.
	 */
	private int streamBufferLength;
	private ReentrantLock streamBufferMutex;                               // Mutex to ensure that skytraq packet data is not accessed during a Skytraq packet decode
	/**
	 * 0 while an update runs; set to -1 on timeout or firmware read failure, which makes run()
	 * leave its loop and report failure.
	 */
	private int error;
	private SkytraqLoaderData loaderData;
	private int receiver_id;
    /**
     * Byte count found by SEND_BINSIZE_CMD; fwFileFilePos is the count sent so far, and together
     * they give the stage 1 progress percentage.
     */
    private int filesize;
    private int fwFileFilePos;
    
    /**
     * Written on the update thread and read later by the asyncExec runnable in
     * updateProgressDisplay.
     */
    float totalPercentage;
    

	private int debug_loaderdata_packet_counter ;
	
	
	
	/** UPDATE HANDLING */
	
	
	private static final byte[] SET_BAUD_RATE           = new byte[] { 0x05,0x00,0x05,0x00 };
	/**
	 * Its two bytes are compared with the second and third payload bytes of a response to find the
	 * ACK or NACK for the boot status query.
	 */
	private static final byte[] QUERY_BOOT_STATUS       = new byte[] { 0x64,0x01 };
	private static final byte[] IMAGE_DOWNLOAD_EXTERNAL = new byte[] { 0x64,0x4F };
	/**
	 * ACK and NACK are the first byte of a 3-byte response payload whose other two bytes echo the
	 * command being answered.
	 */
	private static final byte   ACK                     = (byte)0x83;
	private static final byte   NACK                    = (byte)0x84;
	
	
	/**
	 * Skytraq firmware update state machine states
	 */
	enum UpdateState {
		    /**
		     * Each SEND or REQ state transmits once and moves to a WAIT or GET state that parses
		     * the stream buffer; boot status selects the ROM path (0x1B command) or the external
		     * path (0x4F command), and both then go through loader, BINSIZE and chunk states to
		     * FINISHED.
		     */
		    REQ_BOOT_STATUS,
		    WAIT_BOOT_STATUS_ACK,
		    GET_BOOT_STATUS,			    
		    SEND_IMAGE_DOWNLOAD_ROM_CMD,
		    WAIT_IMAGE_DOWNLOAD_ROM_CMD_ACK,
		    SEND_IMAGE_DOWNLOAD_EXTERNAL_CMD,
		    WAIT_IMAGE_DOWNLOAD_EXTERNAL_CMD_ACK,
		    SEND_LOADER_DATA,
		    WAIT_LOADER_DATA_END,
		    SEND_BINSIZE_CMD,
		    WAIT_BINSIZE_OK,
		    SEND_FIRMWARE_FILE_CHUNK,
		    WAIT_FIRMWARE_FILE_CHUNK_OK,
		    WAIT_FIRMWARE_FILE_END,
		    FINISHED
	};
	
	/**
	 * Touched only inside stateMachine() and run(), both on the update thread.
	 */
	private UpdateState state = UpdateState.REQ_BOOT_STATUS;
	/**
	 * Absolute deadline in System.currentTimeMillis() terms; Long.MAX_VALUE disables the timeout
	 * check.
	 */
	private long state_timeout;
			
	
			
	
	
	/**
	 * Appends all of data or nothing: with 1000 bytes held and 30 arriving, 1030 > 1024 so the
	 * block is dropped and 0 is returned. Locks the mutex itself, so the caller must not already
	 * rely on stateMachine() being idle.
	 */
	private int streamBufferAppend( byte [] data )
	{
		int bytes_added = 0;
		
		if( data != null ) {
			
			try {
				// The lock sits inside the try so the finally block unlocks on every path,
				// including the early returns just below.
				streamBufferMutex.lock();
				
				if( streamBuffer == null ) {
					System.out.println( "ERROR: streamBufferAppend() called on null streamBuffer" );
					return bytes_added;
				}
				
				if( streamBufferLength + data.length > SKYTRAQ_STREAMBUFFER_LENGTH ) {   	
					return bytes_added;
				}
				
				for( int i=0; i<data.length; i++ )
				{
					streamBuffer[ streamBufferLength + i ] = data[i];
				}
				
				streamBufferLength += data.length;
				bytes_added = data.length;
				
			}
			catch(IllegalMonitorStateException e) {			
			} finally {
				streamBufferMutex.unlock();
			}
		}
		else {
			System.out.println( "ERROR: streamBufferAppend(null)" );
		}
		
		return bytes_added;
	}
	
	
	/**
	 * Removes bytes from the front by shifting the rest down; the caller must already hold
	 * streamBufferMutex. With 10 bytes held, consuming 3 moves bytes 3..9 to 0..6 and leaves 7;
	 * asking for more than is held empties the buffer.
	 */
	private int streamBufferConsume( int num_bytes_to_consume )
	{
		if( !streamBufferMutex.isHeldByCurrentThread()) {
			System.out.println( "ERROR: streamBufferMutex unexpected E" );
		}
		
		if( streamBuffer == null ) {
			System.out.println( "ERROR: streamBufferConsume() called on null streamBuffer" );
			return 0;   // error, should never happen
		}
		
		if( num_bytes_to_consume > streamBufferLength ) {						
			num_bytes_to_consume = streamBufferLength;	
		}
		
				
		int remaining = streamBufferLength - num_bytes_to_consume;
				
		for( int i=0; i<remaining; i++ ) {
			streamBuffer[ i ] = streamBuffer[ num_bytes_to_consume+i ];
		}
		
		streamBufferLength = remaining;
		return 0;
	}
	
	
	/**
	 * XOR of length bytes starting at offset; zero bytes give 0.
	 */
	private static byte checksum( byte [] data, int offset, int length )
	{
		byte cs = 0;
		
		for( int i=0; i<length; i++ ) {
			cs ^= data[ offset+i ];
		}
		
		return cs;
	}
	
	
	
	/**
	 * Wraps a payload as A0 A1, big-endian length, payload, XOR checksum, CR LF. For payload
	 * {0x64, 0x01} the result is A0 A1 00 02 64 01 65 0D 0A, since 0x64 ^ 0x01 = 0x65.
	 */
	public static byte[] packetEncode( byte payload[] ) 
	{
		byte packet[] = new byte[payload.length + SKYTRAQ_PACKET_OVERHEAD];

		packet[0] = (byte) 0xA0;
		packet[1] = (byte) 0xA1;
		packet[2] = (byte) ((payload.length >> 8) & 0xFF);
		packet[3] = (byte) (payload.length & 0xFF);
		

		for( int i=0; i<payload.length; i++ ) {
			packet[4+i] = payload[i];		
		}

		packet[4 + payload.length] = checksum(payload, 0, payload.length);

		packet[4 + payload.length + 1] = 0x0D;
		packet[4 + payload.length + 2] = 0x0A;

		return packet;
	}
	

		
	/**
	 * Returns the payload of a well-formed packet starting at index 0, or null on any mismatch;
	 * the state machine treats null as "drop one byte and try again". Lengths are checked against
	 * packet.length, the array size.
	 */
	public static byte[] packetDecode( byte[] packet )
	{
		if( packet == null ) {
			System.out.println("ERROR: packetDecode() called on null buffer");
			return null;
		}
		
		if( packet.length <= SKYTRAQ_PACKET_OVERHEAD) {
			return null;
		}
		
		if (packet[0] != (byte) 0xA0 || packet[1] != (byte) 0xA1) {
			return null;
		}

		// The length field is big-endian: bytes 0x01 0x02 give 258.
		int payload_length = (packet[2] & 0xFF) << 8;
		payload_length += packet[3] & 0xFF;
		
		
		if( payload_length+SKYTRAQ_PACKET_OVERHEAD > packet.length ) {
			return null;
		}
		

		// The CR LF trailer is checked before the checksum so a wrong length is rejected without
		// summing.
		if (packet[4 + payload_length + 1] != (byte) 0x0D ||
		    packet[4 + payload_length + 2] != (byte) 0x0A) {
			return null;
		}
		

		if (packet[4 + payload_length] != checksum( packet, 4, payload_length )) {			
			return null;
		}
		

		byte payload[]= new byte[payload_length];
		
		for( int i=0; i<payload_length; i++ ) {
			payload[i] = packet[i+4];
		}
		
		return payload;
	}
	
	
	/**
	 * Compares only the first length bytes of each array; returns false when either array is
	 * shorter than length.
	 */
	private boolean array_equals( byte[] a, byte[] b, int length )
	{
		if( a.length < length || b.length < length ) {
			return false;
		}
		
		boolean equals = true;
		for( int i=0; i<length; i++ ) {
			equals = equals && (a[i] == b[i]);
		}
		
		return equals;
	}
	
	
	/**
	 * Attempt to find a token string in the stream buffer
	 * 
	 * Leading data that does not match the token is discarded. If the token is
	 * found, it is removed from the stream buffer data.
	 * @return  true if the token was found at start of stream buffer
	 */
	private boolean getStringPacket( byte[] token )
	{		
		boolean found = false;
		
		if( streamBufferLength < token.length ) {   
			return found;
		}
		
		
		// Drops one leading byte per mismatch until the token sits at the front. With buffer
		// "xxOK" and token "OK", two bytes are dropped, then the token matches and is consumed,
		// leaving the buffer empty and returning true. If the token is absent, all but the last
		// token.length-1 bytes are discarded.
		while( !found && streamBufferLength >= token.length )
		{

			found = array_equals( streamBuffer, token, token.length );

				
			if( !found ) {
				streamBufferConsume( 1 );
			} else {		
				streamBufferConsume( token.length );
			}
			
						
		}
		
		return found;
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Receiver 0 fills 0–50% and receiver 1 fills 50–100%; within each half the loader takes 5%
	 * and the firmware 45%. For receiver 1 at firmware 50%: 50 + 5 + 22.5 = 77.5%.
	 */
	private void updateProgressDisplay( int receiver_id, int stage, float percentage )
	{
		if( receiver_id == 0 ) {
			totalPercentage = 0;
		}else {
			totalPercentage = 50f;
		}
		
	    if( stage == 0 ) {
	    	// stage 0 is loading external loader binary data
	    	totalPercentage += 5f * percentage / 100f;					    	
	    }	    	    
	     else 
	    {
	    	// stage 1 is firmware binary data
		    totalPercentage += 5f + 45f * percentage / 100f;			        		
	    }
	    
	    // Widgets may only be touched on the display thread, and this runs on the update thread.
	    main.display.asyncExec( new Runnable() {
				public void run() {
					textStatus.setText( String.format("Firmware Update in Progress %.2f%%", totalPercentage) );
					progressBar.setSelection( (int)totalPercentage );
				}
	    });
				

	}
	
	
	
	/**
	 * Encode data into spatial manager packet and transmit.
	 * @param receiver_id     Either 0 or 1, sent to pass-through port 5 or 6.
	 * @param payload         ANPacket 10 payload data
	 * @param length          Number of payload bytes to send
	 * @return Always 0
	 * @throws InterruptedException 
	 */
	private int encodeAndSend( int receiver_id, byte [] payload, int length ) throws InterruptedException
	{
	    int bytes_to_send;
    
        // Send buffer data in multiple anpackets if necessary,
		// each carrying at most 254 bytes.
    
		
		for( int offset=0; offset < length; offset += bytes_to_send ) {
	        // Splits data into pass-through packets of at most 254 bytes: an 8192-byte chunk goes
	        // as 32 packets of 254 bytes (8128) and one of 64.
	        bytes_to_send = Math.min( length - offset, 254 );
        
		    // Receiver 0 goes to pass-through port 5 and receiver 1 to port 6.
		    ANPacket10 anPacket10 = new ANPacket10( (receiver_id == 0 ? 5 : 6), Arrays.copyOfRange(payload,offset,offset+bytes_to_send) );
	        ANPacket anPacket = anPacket10.toANPacket();
	    	
		    main.transmitData( ANPacketDecoder.packetEncode(anPacket) );
	    	
			// Delay sending more packets when connected over the network
		    if( main.networkConnection != null ) {
		    	// Integer arithmetic: a 254-byte packet gives 40000*254/115200 = 88 ms.
		    	Thread.sleep( 40000*bytes_to_send/115200 );
		    }
		}		
        
        return 0;
	}
	
	
	/**
	 * Encode data into spatial manager packet and transmit.
	 * @param receiver_id     Either 0 or 1, sent to pass-through port 5 or 6.
	 * @param payload         ANPacket 10 payload data
	 * @return Always 0
	 * @throws InterruptedException 
	 */
	private int encodeAndSend( int receiver_id, byte [] payload ) throws InterruptedException
	{
	    return encodeAndSend( receiver_id, payload, payload.length );
	}
	
	
	
	/**
	 * Performs one step per call and must be called with streamBufferMutex held. It returns true
	 * only when the FINISHED case runs; failures show up through error, not through the return
	 * value.
	 */
	private boolean stateMachine() throws InterruptedException
	{		
		boolean complete = false;
  
		if( !streamBufferMutex.isHeldByCurrentThread() ) {
			System.out.println( "ERROR: streamBufferMutex unexpected A " );
		}
			
		// A passed deadline forces FINISHED with error -1; run() checks error before complete, so
		// this ends the update as a failure.
		if( System.currentTimeMillis() > state_timeout ) {
			System.out.println( System.currentTimeMillis()+"ms Timed out during GNSS Firmware update." );
			state = UpdateState.FINISHED;
			error = -1;
		}
		
		switch( state )
		{
			case REQ_BOOT_STATUS:
			{								  
			    error = 0;
			    // Discarding buffered bytes here keeps replies from an earlier attempt or the
			    // other receiver from being parsed as answers to the new query.
			    streamBufferLength = 0;
			    
			    byte payload[] = new byte[] { 0x64, 0x01 };
			    byte skytraq_packet[] = packetEncode( payload );
			    encodeAndSend( receiver_id, skytraq_packet );
			    
			    state = UpdateState.WAIT_BOOT_STATUS_ACK;
			    
			    state_timeout = System.currentTimeMillis() + 2000;
			} break;
			
			
			
			case WAIT_BOOT_STATUS_ACK:
			{
				// 10 bytes is the 7-byte overhead plus a 3-byte ACK or NACK payload. Valid packets
				// that are neither are consumed and ignored; bytes that do not start a valid
				// packet are dropped one at a time.
				while( streamBufferLength >= 10 ) {
					
                    byte payload[] = packetDecode( streamBuffer );
                    if( payload != null )
                    {						
                    	streamBufferConsume( SKYTRAQ_PACKET_OVERHEAD+payload.length );
                      
                    	if( payload.length == 3 && payload[0] == ACK && payload[1] == QUERY_BOOT_STATUS[0] && payload[2] == QUERY_BOOT_STATUS[1] )
                        {
                    		state = UpdateState.GET_BOOT_STATUS;
					        state_timeout = System.currentTimeMillis() + 2000;  
						    // This break leaves only the while loop, so bytes after the ACK stay
						    // buffered for the next state.
						    break;                  
                    	}
                        else if( payload.length == 3 && payload[0] == NACK && payload[1] == QUERY_BOOT_STATUS[0] && payload[2] == QUERY_BOOT_STATUS[1] )
                        {
                        	// A NACK restarts at the query without setting a new deadline, so the
                        	// old one stays in force.
                        	state = UpdateState.REQ_BOOT_STATUS;
                        	break;
                        }
                  } else {
                  	streamBufferConsume(1);
                  }
                }
				
				
			} break;
			
			
			
			case GET_BOOT_STATUS:
			{
				// 11 bytes is the overhead plus the 4-byte boot status payload.
				while( streamBufferLength >= 11 ) {
					
                    byte payload[] = packetDecode( streamBuffer );
                    if( payload != null )
                    {						
                    	streamBufferConsume( SKYTRAQ_PACKET_OVERHEAD+payload.length );
                      
                    	// Only a 4-byte payload starting 0x64 0x80 is taken as the status; its
                    	// third byte picks the path, and any other value restarts the query.
                    	if( payload.length == 4 && payload[0] == QUERY_BOOT_STATUS[0] && payload[1] == (byte)0x80 )
                    	{
                    		if( payload[2] == 0 ) {
                    		    // External mode
                    			state = UpdateState.SEND_IMAGE_DOWNLOAD_EXTERNAL_CMD;
                    		} else if( payload[2] == 1 ) {
                    			// Loader/ROM mode
                    			state = UpdateState.SEND_IMAGE_DOWNLOAD_ROM_CMD;                    			
                    		}
                    		else 
                    		{
                    	    	state = UpdateState.REQ_BOOT_STATUS;
                    		}
                    		break;
                      }
                  } else {
                  	streamBufferConsume(1);
                  }
                }
				
			} break;
			
			
			
			case SEND_IMAGE_DOWNLOAD_ROM_CMD:
			{
			    // Used when boot status reports 1; its ACK echoes 0x64 0x1B.
			    byte payload[] = new byte[] { 0x64, 0x1B, 0x05, 0x00, 0x00,0x00, 0x00 };
			    byte skytraq_packet[] = packetEncode( payload );
			    encodeAndSend( receiver_id, skytraq_packet );
			    
			    state = UpdateState.WAIT_IMAGE_DOWNLOAD_ROM_CMD_ACK;
			    state_timeout = System.currentTimeMillis() + 3000;  
			} break;
			
			
			
			case WAIT_IMAGE_DOWNLOAD_ROM_CMD_ACK:
			{
				while( streamBufferLength >= 10 ) {
					
                    byte payload[] = packetDecode( streamBuffer );
                    if( payload != null )
                    {						
                    	streamBufferConsume( SKYTRAQ_PACKET_OVERHEAD+payload.length );
                      
                    	if( payload.length == 3 && payload[0] == ACK && payload[1] == (byte)0x64 && payload[2] == (byte)0x1B )
                        {
                    		state = UpdateState.SEND_LOADER_DATA;
					        state_timeout = System.currentTimeMillis() + 2000;  
						    break;                  
                    	}
                        else if( payload.length == 3 && payload[0] == NACK && payload[1] == (byte)0x64 && payload[2] == (byte)0x1B )
                        {
                        	state = UpdateState.REQ_BOOT_STATUS;
                        	break;
                        }
                  } else {
                  	streamBufferConsume(1);
                  }
                }
			
			} break;
			
			
			
			case SEND_IMAGE_DOWNLOAD_EXTERNAL_CMD:
			{

			    // The two payloads differ only in the third byte, chosen by receiver_id.
			    byte payload_rx1[] = new byte[] { 0x64, 0x4F, 0x05, 0x00, 0x00, 0x00, 0x00 };
			    byte payload_rx2[] = new byte[] { 0x64, 0x4F, 0x07, 0x00, 0x00, 0x00, 0x00 };
			    byte[] payload;
			    
			    if( receiver_id == 0 ) {
			      payload = payload_rx1;
			    }
           else
           {
           	payload = payload_rx2;
           }
			    


			    byte skytraq_packet[] = packetEncode( payload );
			    encodeAndSend( receiver_id, skytraq_packet );
			    
			    state = UpdateState.WAIT_IMAGE_DOWNLOAD_EXTERNAL_CMD_ACK;
			    state_timeout = System.currentTimeMillis() + 3000;  
			} break;
			
			
			
			case WAIT_IMAGE_DOWNLOAD_EXTERNAL_CMD_ACK:
			{
				while( streamBufferLength >= 10 ) {
					
                    byte payload[] = packetDecode( streamBuffer );
                    if( payload != null )
                    {						
                    	streamBufferConsume( SKYTRAQ_PACKET_OVERHEAD+payload.length );
                      
                    	if( payload.length == 3 && payload[0] == ACK && payload[1] == (byte)0x64 && payload[2] == (byte)0x4F)
                        {
                    		state = UpdateState.SEND_LOADER_DATA;
					        // The deadline is tested at the start of the next call, before any
					        // loader line is sent, and is replaced by a 3 s one once all lines
					        // have gone.
					        state_timeout = System.currentTimeMillis() + 20000; 
					        debug_loaderdata_packet_counter = 0;
						    break;                  
                    	}
                        else if( payload.length == 3 && payload[0] == NACK && payload[1] == 0x64 && payload[2] == 0x4F )
                        {
                        	state = UpdateState.REQ_BOOT_STATUS;
                        	break;
                        }
                  } else {
                  	streamBufferConsume(1);
                  }
                }
			
				
			} break;
			
			
			
			case SEND_LOADER_DATA:
			{
				byte [] skytraq_packet;
				
				System.out.println( System.currentTimeMillis()+"ms "+"Sending external loader data" );
				
				// Loader data is sent one text line at a time
				for( int line=0; line<SkytraqLoaderData.loaderData.length; line++ ) {
	
				    // The entire loader goes out in this one call while the mutex is held, so
				    // incoming bytes wait in streamBufferAppend until it ends.
				    skytraq_packet = SkytraqLoaderData.loaderData[line].getBytes();	
				    // The last two bytes of each line are overwritten with LF and NUL, so the
				    // line's own final two characters are never sent.
				    skytraq_packet[skytraq_packet.length-2] = 0x0a;	// hack termination
				    skytraq_packet[skytraq_packet.length-1] = 0x00;
				    debug_loaderdata_packet_counter++;
					encodeAndSend( receiver_id, skytraq_packet );

					System.out.format( System.currentTimeMillis()+"ms "+debug_loaderdata_packet_counter+" SendLoaderData %.1f%%\n", 100f*line/SkytraqLoaderData.loaderData.length );
				    // The percentage uses the index before the line count advances, so stage 0
				    // ends just below 100% for each receiver.
				    updateProgressDisplay( receiver_id, 0, 100f*line/SkytraqLoaderData.loaderData.length );
				}

System.out.println();
				
				state = UpdateState.WAIT_LOADER_DATA_END;
			    state_timeout = System.currentTimeMillis() + 3000;  
			} break;
			
			
			
			case WAIT_LOADER_DATA_END:
			{
				// Attempt to find "END" string in stream buffer
				
				while( streamBufferLength >= 3 )
				{
					// The loop ends on a match or once fewer than 3 bytes remain, since
					// getStringPacket discards unmatched bytes.
					boolean found = getStringPacket( "END".getBytes() );
							
					if( found ) {   
							
						state = UpdateState.SEND_BINSIZE_CMD;
						state_timeout = System.currentTimeMillis() + 30000;  
						break;
					}
				}
				
				
				
			} break;
			

			case SEND_BINSIZE_CMD:
			{
			    // fwCheck is the byte sum of the file masked to 8 bits, kept low after every
			    // addition.
			    int fwCheck = 0;
				int checkCode;
                filesize = 0;            
    
           
	    		// Setup firmware file for reading
                BufferedInputStream fwStream;
                if( receiver_id == 0 ) {
                	fwStream = firmwareFileStream1;
                } else {
                	fwStream = firmwareFileStream2;
                }    
    
                int data;
                try {
                	// Returns to the mark set in run() at offset 0; the file is read twice, once
                	// here and once chunk by chunk.
                	fwStream.reset();
    	            
	                while(( data = fwStream.read() ) >= 0 )
	                {	                    
	                    fwCheck += data;
	                    fwCheck &= 0xff;
	                    filesize++;	                   	                      
	                }    
	                
	                fwStream.reset();
	                fwFileFilePos = 0;
                } 
                catch (IOException e1 ) 
                {
 	            	main.display.asyncExec( new Runnable() { 
  		        	      public void run() { textStatus.setText( "Error Reading Firmware File" ); } 
  		            });

		            error = -1;
		            return true;
                }
   
 			    // Expected ordering: "BINSIZE = " + bin_file_size + " Checksum = " + fw_check + " " + total_sum + " \0"
			    checkCode = filesize + fwCheck;

			    String binsizeCmd = "BINSIZE = " + filesize + " Checksum = " + fwCheck + " " + checkCode + " \0"; 

				System.out.println(binsizeCmd);
			    // Sent as the raw string bytes with the trailing NUL, not wrapped by packetEncode
			    // like the binary commands.
			    byte skytraq_packet[] = binsizeCmd.getBytes();
			    
			    encodeAndSend( receiver_id, skytraq_packet );
			    
			    state = UpdateState.WAIT_BINSIZE_OK;
			    state_timeout = System.currentTimeMillis() + 10000;  
			} break;
			
			
			
			case WAIT_BINSIZE_OK:
			{
				// Attempt to find "OK" string in stream buffer
				
				while( streamBufferLength >= 2 )
				{
					boolean found = getStringPacket( "OK".getBytes() );
							
					if( found ) {   
							
						state = UpdateState.SEND_FIRMWARE_FILE_CHUNK;
						// Each chunk then gets 3 s, set when it is sent and not renewed while
						// waiting for its OK.
						state_timeout = System.currentTimeMillis() + 3000;  
						break;
					}
				}
				
			} break;
			
			
			case SEND_FIRMWARE_FILE_CHUNK:
			{
                // Select firmware file for sending
                BufferedInputStream fwStream;
                if( receiver_id == 0 ) {
                	fwStream = firmwareFileStream1;
                } else {
                	fwStream = firmwareFileStream2;
                }   
                
    
                // A fresh buffer is used each time; the last chunk of the file is usually shorter
                // than the block size.
                byte fwChunk[] = new byte[ SKYTRAQ_FIRMWARE_UPDATE_BLOCK_SIZE ];
                int fwChunkDataLength = 0;
                
                int data;
                
                try {
	                while( fwChunkDataLength < SKYTRAQ_FIRMWARE_UPDATE_BLOCK_SIZE && (data=fwStream.read())>=0 )
	                {	                    
	                    fwChunk[fwChunkDataLength] = (byte)data;
	                    fwChunkDataLength++;	                    
	                }
                }
                catch(IOException e)
                {
 	            	main.display.asyncExec( new Runnable() { 
	   		        	      public void run() { 
	   		        	    	  if( shell != null ) {
	   		        	    		  textStatus.setText( "Error Reading Firmware File" );
	   		        	    	  }
	   		        	      } 
	   		          });

			        error = -1;
			        return true;
                }   
            
			    // A read that yields no bytes means end of file, so the receiver's final "END" is
			    // awaited instead of another OK.
			    if( fwChunkDataLength > 0 )
	            {
				    fwFileFilePos += fwChunkDataLength;
                    
					encodeAndSend( receiver_id, fwChunk, fwChunkDataLength);
					state = UpdateState.WAIT_FIRMWARE_FILE_CHUNK_OK;
                    state_timeout = System.currentTimeMillis() + 3000;   
                }
                else 
                {
					state = UpdateState.WAIT_FIRMWARE_FILE_END;
					state_timeout = System.currentTimeMillis() + 5000;   
                }
               
                // Example: with filesize 20000 and two full chunks sent, fwFileFilePos is 16384,
                // giving 81.92%, shown for receiver 0 as 5 + 45 × 0.8192 ≈ 41.86%.
                System.out.format( "SendFirmwareFileChunk %.1f%%\n", 100f*fwFileFilePos/filesize );
	            updateProgressDisplay( receiver_id, 1, 100f*fwFileFilePos/filesize );
			
			} break;
			

			
			case WAIT_FIRMWARE_FILE_CHUNK_OK:
			{
				// Attempt to find "OK" string in stream buffer
				
				while( streamBufferLength >= 2 )
				{
					boolean found = getStringPacket( "OK".getBytes() );
							
					if( found ) {   
							
						// Goes back to send the next chunk; the deadline set when the last chunk
						// was sent remains in effect.
						state = UpdateState.SEND_FIRMWARE_FILE_CHUNK;
						break;
					}
				}
				
			} break;
			
			
			
			case WAIT_FIRMWARE_FILE_END:
			{
				// Attempt to find "END" string in stream buffer
					
				while( streamBufferLength >= 3 )
				{
					boolean found = getStringPacket( "END".getBytes() );
							
					if( found ) {   
							
						// complete is reported on the next call, when the FINISHED case runs.
						state = UpdateState.FINISHED;
						break;
					}
				}
				
				
			} break;

			
			case FINISHED:
			{			    
				complete = true;
				// Prevents a stale deadline from turning a finished update into a timeout before
				// run() acts on complete.
				state_timeout = Long.MAX_VALUE;
			} break;
			
			
			default:
			{
			    System.out.println( "ERROR: Unknown Skytraq update state " + state + "." + " Resetting.");
			} break;
			
		}
		
		return complete;
	}

	/**
	 * Create the dialog.
	 */
	public SkytraqFirmwareUpdate( Main main ) {		
		// Buffer and mutex exist from construction, while the shell and its widgets are created
		// only by open().
		this.main = main;
		streamBufferMutex = new ReentrantLock();		
		streamBuffer = new byte [ SKYTRAQ_STREAMBUFFER_LENGTH ];
	}
	
	
	
	/**
	 * The first call builds the widgets; later calls only reopen the existing shell.
	 */
	public void open() {
		if( shell == null ) {
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		}
		else {
			shell.open();
		}
	}

	/**
	 * Update packet data.
	 * 
	 * This function is called from the main GUI class.
	 * It handles pass-through packets (10) and GNSS receiver packets (69).
	 */
	public void update( ANPacket packet )
	{
		// Pass-through data is taken only while an update thread exists. The notify wakes its
		// wait(100) early; it needs the thread object's monitor, which run() holds except while
		// waiting because run() is synchronized.
		if( packet.id == 10 && skytraqUpdateThread != null ) {
			
			// decode spatial manager 10 pass-through data and append to stream buffer	            
	        ANPacket10 anPacket10 = new ANPacket10( packet );                        

        	if( anPacket10.passThroughData != null && anPacket10.passThroughData.length > 0 )
        	{        		
        		streamBufferAppend( anPacket10.passThroughData );
		        
		        synchronized (skytraqUpdateThread) {
		        	skytraqUpdateThread.notify();
		        }
        	}
        	else 
        	{
        		System.out.println( System.currentTimeMillis()+"ms WARNING: Received passthrough packet passThroughData.len=0" );
        	}
		        
	
			
				
		}
		else if( packet.id == 69 )
		{
			// Any reported receiver model above 0 enables the Update button, but only while the
			// status still reads "Checking Receiver Type", so a running or finished update keeps
			// its status text.
			this.anPacket69 = new ANPacket69( packet );
			if( this.anPacket69.gnssReceiverModel > 0 ) {				
				// once we receive 69 packet confirming that GNSS receiver is present we
				// allow user to start update
				main.display.asyncExec( new Runnable() { 
					public void run() {                        
						if( shell != null ) {
							if( textStatus.getText().equals( "Checking Receiver Type" ) ) {
								textStatus.setText("Ready");
								btnUpdate.setEnabled( true );
							}
			           }
					}
				});
			}
		}
		
	}
	
	public boolean closeShell()
	{
		if( shell != null && !shell.isDisposed() ) {
			// Closing is queued on the display thread; true means a close was queued, not that it
			// has happened.
			main.display.asyncExec( () -> shell.close() );
			return true;
		}
		return false;
	}

	/**
	 * Stops any update and returns the window to its opening state, waiting for packet 69.
	 */
	public void clear()
	{
		// Interrupting breaks the thread out of wait(100), so it returns through its finally block
		// without posting a result.
		if( skytraqUpdateThread != null ) {
			skytraqUpdateThread.interrupt();
		}
		main.display.asyncExec( () -> {
			if( shell != null ) {
				textStatus.setText( "Checking Receiver Type" );
				progressBar.setSelection( 0 );
				btnUpdate.setText( "Update" );
				btnUpdate.setEnabled( false );
			}
		});
	}

	public void redraw( int packetId ) {}

	/**
	 * Create contents of the dialog.
	 */
	protected void createContents() {
		// Builds the dialog, then starts the 1 s packet 69 request timer at the end.
		shell = new Shell( main.shell );		
		shell.setSize(499, 300);
		shell.setText("GNSS Firmware Update");
		setShellIcon(shell, "/images/an_icon.png");
		
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;			
		shell.setLayout( gl_shell );
		
		
		// Cancels the request timer and stops any update before clearing shell, which the other
		// runnables test before touching widgets.
		shell.addDisposeListener( new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
								
				// stop timer
				main.display.timerExec( -1, ANPacket01Request1s );				
				// stop thread
				if( skytraqUpdateThread != null ) {
					skytraqUpdateThread.interrupt();
				}
				shell.dispose();
				shell = null;
			}
		});
		
		// Status Label
		textStatus = new Label( shell, SWT.NONE );
		textStatus.setLayoutData( new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1) );			
		textStatus.setText("Checking Receiver Type");		
		// Main receiver label
		Label lblFile1 = new Label( shell, SWT.NONE );
		lblFile1.setLayoutData( new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1) );
		lblFile1.setText("Primary Receiver Firmware File:");
		// Main receiver firmware text
		textFilePath1 = new Text( shell, SWT.BORDER );
		GridData gd_textFilePath1 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textFilePath1.widthHint = 300;
		textFilePath1.setLayoutData( gd_textFilePath1 );
		textFilePath1.setText(firmwarePath1);
		// Select firmware button
		Button btnSelectFile1 = new Button(shell, SWT.NONE);
		btnSelectFile1.setLayoutData( new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1) );
		btnSelectFile1.addSelectionListener( new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {					
			
			    FileDialog dialog = new FileDialog( shell, SWT.OPEN );
			    dialog.setFilterExtensions( new String [] { "*.bin" } );
			    dialog.setFileName( firmwarePath1 );
			    dialog.setText( "Choose Skytraq Primary firmware file" );
			    String path = dialog.open();
			    if( path != null ) {   
			    	firmwarePath1 = path;
			    	textFilePath1.setText( path );
			    	
				    // Only warns when both paths match; the Update button repeats this check
				    // before starting.
				    if( firmwarePath2 != null && firmwarePath1.equals( firmwarePath2 ) ) {
				    	textStatus.setText( "Firmware files must be different" );
				    }
			   	    else
			    	{   			    
			    		textStatus.setText( "Ready" );
			    	}
			    	
			    }   
			
		    }
		 });
		btnSelectFile1.setText( main.messages.getString( "select_file" ) );
		
		
		// Secondary receiver label
		Label lblFile2 = new Label( shell, SWT.NONE );
		lblFile2.setLayoutData( new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1) );
		lblFile2.setText("Secondary Receiver Firmware File:");

		// Secondary receiver firmware text
		textFilePath2 = new Text( shell, SWT.BORDER );
		GridData gd_textFilePath2 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textFilePath2.widthHint = 300;
		textFilePath2.setLayoutData( gd_textFilePath2 );
		textFilePath2.setText(firmwarePath2);
				
				
		
		// Select firmware button
		Button btnSelectFile2 = new Button(shell, SWT.NONE);
		btnSelectFile2.setLayoutData( new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1) );
		btnSelectFile2.addSelectionListener( new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {					
			
			    FileDialog dialog = new FileDialog( shell,  SWT.OPEN );
			    dialog.setFilterExtensions( new String [] { "*.bin" } );
			    dialog.setFileName( firmwarePath2 );
			    dialog.setText( "Choose Skytraq Rover firmware file" );
			    String path = dialog.open();
			    if( path != null ) {   
			    	firmwarePath2 = path;
			    	textFilePath2.setText( path );
			    	
				    if( firmwarePath1 != null && firmwarePath1.equals( firmwarePath2 ) ) {
				    	textStatus.setText( "Firmware files must be different" );
				    }
			   	    else
			    	{   			    
			    		textStatus.setText( "Ready" );
			    	}
			    	
			    }   
			
		    }
		 });
		btnSelectFile2.setText( main.messages.getString( "select_file" ) );
		
		
		
		// Progress bar
		
		progressBar = new ProgressBar(shell, SWT.NONE );
		GridData gd_progressBar = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1); 
		gd_progressBar.minimumHeight = 20;
		gd_progressBar.widthHint = 350;
		progressBar.setLayoutData( gd_progressBar );
		
		
		
		// Button
		btnUpdate = new Button( shell, SWT.NONE );
		btnUpdate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// The button label acts as the mode: "Update" validates and starts, anything else
				// cancels.
				if( btnUpdate.getText().compareTo( "Update" ) == 0 ) {
					
					// anPacket69 is set before the button is first enabled, so it is present
					// whenever this runs. Only manufacturer 4 with model 1 and manufacturer 3 with
					// model 2 or 4 start an update.
					switch( anPacket69.gnssManufacturerID )
					{
						case 4:
						{

							// extend for other receivers here...
							
							if( anPacket69.gnssReceiverModel == 1 ) {
							
							    if( firmwarePath1.length() != 0 && firmwarePath2.length() != 0 )
							    {								    
							    	if( firmwarePath1.equals( firmwarePath2 ) ) {
							    		textStatus.setText( "Firmware files must be different." );
							    	}
							        else
					   	     		{							    
	   	    		   			    textStatus.setText("Firmware Update in Progress 0.00%");
		    		    			// Each start creates a new thread, replacing the reference
		    		    			// update() notifies.
		    		    			skytraqUpdateThread = new SkytraqUpdateThread( );
			    		    		skytraqUpdateThread.start();
							    	btnUpdate.setText( "Cancel" );		
							    	}
							    } 
						    	else
						    	{
						    		textStatus.setText( "Must choose two firmware files." );
						    	}
							
							}
						} break;
						
						
						
						case 3:
						{

							// extend for other receivers here...							
							if( anPacket69.gnssReceiverModel == 2 || anPacket69.gnssReceiverModel == 4 ) {
							
							    if( firmwarePath1.length() != 0 && firmwarePath2.length() != 0 )
							    {								    
							    	if( firmwarePath1.equals( firmwarePath2 ) ) {
							    		textStatus.setText( "Firmware files must be different." );
							    	}
							        else
					   	     		{							    
	   	    		   			    textStatus.setText("Firmware Update in Progress 0.00%");
		    		    			skytraqUpdateThread =new SkytraqUpdateThread( );
			    		    		skytraqUpdateThread.start();
							    	btnUpdate.setText( "Cancel" );		
							    	}
							    } 
						    	else
						    	{
						    		textStatus.setText( "Must choose two firmware files." );
						    	}
							
							}
						} break;
						
						
						
						default:
						{
							textStatus.setText( "Wrong receiver type." );
						}
						
					}
					
				}
			    else
				{
				    // Cancel
				    if( skytraqUpdateThread != null ) {
					    // Interrupting makes run() return through its finally block, so "Cancelled
					    // By User" is not overwritten with a result message.
					    skytraqUpdateThread.interrupt();
				    }
				    textStatus.setText( "Cancelled By User" );
				    btnUpdate.setText( "Update" );
				}
				
			}
		});
		btnUpdate.setText("Update");
		btnUpdate.setEnabled( false );
		
		
		
		if( Main.debugging ) {
			// Add optional buttons for debugging/testing
			// Update receiver 1 button
			btnUpdateReceiver1 = new Button( shell, SWT.CHECK );
			btnUpdateReceiver1.setText( "Update Receiver 1" );
			btnUpdateReceiver1.setSelection( true );
			btnUpdateReceiver1.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					updateReceiver1 = btnUpdateReceiver1.getSelection();
				}
			}); 
			
			
			// Update receiver 2 button
			btnUpdateReceiver2 = new Button( shell, SWT.CHECK );
			btnUpdateReceiver2.setText( "Update Receiver 2" );
			btnUpdateReceiver2.setSelection( true );
			btnUpdateReceiver2.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					updateReceiver2 = btnUpdateReceiver2.getSelection();
				}
			}); 	
		}
		
		
		
		
		// Setup timer for packet 01 requests
		ANPacket01Request1s = new Runnable() 
		{
			// Builds packet 1 with a single data byte of 69 and sends it, then schedules itself
			// again so requests repeat until cancelled.
			public void run() {
                                        
				// Request packet 69 once a second
				
				ANPacket packet = new ANPacket( 1,1 );
				packet.data[0] = (byte)69;
				main.transmitData( ANPacketDecoder.packetEncode( packet ) );
				// reschedule on finish
				main.display.timerExec( 1000, this );  
			}
		};
		// The first request is sent at once rather than after a second's delay.
		ANPacket01Request1s.run();		
		
	}
	
	
	
	
	
	
	
	
	/**
	 * UPDATE THREAD 
	 */
	
	public class SkytraqUpdateThread extends Thread {
		
		/**
		 * Sends an empty pass-through packet to the current receiver's port every 500 ms for as
		 * long as the update loop runs.
		 */
		private Timer heartbeat;
				
		/**
		 * run() holds the thread's own monitor so that wait(100) and update()'s notify can share
		 * it.
		 */
		@Override
		synchronized public void run() {
			
	            // Create stream of skytraq firmware file
			    File firmwareFile1 = new File( firmwarePath1 );
			    File firmwareFile2 = new File( firmwarePath2 );
			    
			    System.out.println( "Primary GNSS Receiver firmware file:   " + firmwareFile1.getName() );
			    System.out.println( "Secondary GNSS Receiver firmware file: " + firmwareFile2.getName() );
			    
	            try {
	            	
	            	// The 2 MiB buffer and matching mark limit let reset() return to offset 0
	            	// after the checksum pass reads the file.
	            	firmwareFileStream1 = new BufferedInputStream( new FileInputStream( firmwareFile1 ),1024*1024*2 );
	            	firmwareFileStream1.mark(1024*1024*2);
	            	
	            	firmwareFileStream2 = new BufferedInputStream( new FileInputStream( firmwareFile2 ),1024*1024*2 );
	            	firmwareFileStream2.mark(1024*1024*2);
	            	
	            } catch( IOException e ) {
		 		 		 		 
			        main.display.asyncExec( new Runnable() { 
					  		        	  public void run() { 
				              textStatus.setText( "Error Reading Firmware File" ); 
				              btnUpdate.setText( "Update" ); 	       
					  		        	  }
				    });

			        // Close any stream that was opened
			        try {
		            	if( firmwareFileStream1 != null ) {
		            	    firmwareFileStream1.close();
		            	}
		            	if( firmwareFileStream2 != null ) {
		            	    firmwareFileStream2.close();
		            	}
			        } catch( IOException e1 ) {
			        	e1.printStackTrace();
			        }
		
			        return;
		        }

	            
	                
                // If neither debug box is ticked, receiver_id keeps its previous value.
                if( Main.debugging ) {
                    // Start with the first selected receiver
                    if( updateReceiver1 ) {
	            	   receiver_id = 0;
                    } else if( updateReceiver2 ) {                
                	   receiver_id = 1;
                    }
	            } else {
	            	// Start with the primary receiver
	            	receiver_id = 0;
	            }
	            
	            // Start out by requesting the receiver boot status
	            state = UpdateState.REQ_BOOT_STATUS;
	            // No deadline exists until the first command sets one.
	            state_timeout = Long.MAX_VALUE;
	            
	            
	            
                heartbeat = new Timer();

                class HeartbeatTask extends TimerTask
                {
                	@Override
                	public void run()
                	{
                	    ANPacket10 anPacket10 = new ANPacket10( (receiver_id == 0 ? 5 : 6), new byte[0] );
                	    ANPacket anPacket = anPacket10.toANPacket();
                	    
                	    main.transmitData( ANPacketDecoder.packetEncode( anPacket ) );
                	    System.out.println(System.currentTimeMillis()+"ms  heartbeat " +receiver_id);
                	}
                }
                // Runs on the Timer's own thread and reads receiver_id at each tick, so it follows
                // the switch to receiver 1.
                heartbeat.schedule( new HeartbeatTask(), 0, 500 );
                
  
	            boolean complete;
	            
	            try {
			        while( true )
			        {		
			        	// Returns after 100 ms or on update()'s notify, then runs one state
			        	// machine step with the mutex held.
			        	wait( 100 );   // give other threads opportunity to access stream buffer data and wake if it has data		
	                    try {
	                	    // Pass data through state machine if complete attempt other receiver until all receivers attempted
			        	    streamBufferMutex.lock();
	                        complete = stateMachine();			        	    
	                    }
	                    finally {
	                	    streamBufferMutex.unlock();
	                    }

			        	// error is tested before complete because a timeout reaches FINISHED with
			        	// error -1.
			        	if( error != 0 ) {   			
			        		break;   			
			        	}
			         
			        	if( complete ) {			        		
				            // After the first receiver, update the second unless it was deselected
			        		if( receiver_id == 0 && ((!Main.debugging) || (Main.debugging && updateReceiver2)) )
			        		{    			            
				  	            // Update receiver 2 and reset initial state
				  	            receiver_id = 1;
				  	            state = UpdateState.REQ_BOOT_STATUS;
				  	            state_timeout = Long.MAX_VALUE;
			        		}
			        		else
			        		{
			        			break;   // otherwise update complete
			        		}
			        		
			        	}
			        	
			        }
			        
			        
	            } catch (InterruptedException e) {
		            return;  // gnss firmware update cancelled by user
	            }
	            catch(Main.InterruptedExceptionUnchecked e)
	            {
		        	// network client failed to send data
		        	return;
		        }  
		       
	          finally {	        
		            	// The mutex is normally released already, so the
		            	// IllegalMonitorStateException from a second unlock is ignored.
		            	try {
	                	    // Unlock mutex if still held
			                streamBufferMutex.unlock();
		            	} catch( IllegalMonitorStateException e ) {		}
	                    
                    try {	                    
		                if( heartbeat != null ) {
		                    heartbeat.cancel();
		                }
		                
		            	if( firmwareFileStream1 != null ) {
		            	    firmwareFileStream1.close();
		            	}
		            	if( firmwareFileStream2 != null ) {
		            	    firmwareFileStream2.close();
		            	}
                    } catch( IOException e ) {
                 	   e.printStackTrace();
                    }
                    
	            }
	          
			  
			  // Reached only when the loop ends by break, so cancellation and send failures post
			  // no result here.
			  if( error == 0) {
				  main.display.asyncExec( new Runnable() { 
			  		        	  public void run() { 
			  		        		textStatus.setText( "GNSS Firmware Update Complete" ); 
		    		        		progressBar.setSelection(100);
		    			            btnUpdate.setText( "Update" );  

			  		        	  }
			  		        });
			  }
			  else {
				  main.display.asyncExec( new Runnable() { 
			  		        	  public void run() { 
		    			            textStatus.setText( "GNSS Firmware Update Failed" ); 
		    		        		progressBar.setSelection(0);
		    			            btnUpdate.setText( "Update" );  
		    		        	    
			  		        	  }
			  		        });
			  }			    
	      
		}  // run()
		
		
		
	}

}
