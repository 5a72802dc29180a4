/*
 * Decodes chunked transfer encoding a piece at a time. Each decode call appends the new bytes to a
 * 4096-byte internal buffer and parses that buffer from its start through a state machine: size
 * line, optional extension, CRLF, data, trailing CRLF. It copies whole chunks into the
 * destination. It then shifts the bytes after the last consumed index to the buffer start for the
 * next call. Parse state is reset on every call, so a partly received chunk is parsed again from
 * its size line once more bytes arrive.
 */
package com.nordania.spatialManager;

public class ChunkedTransferDecoder
{
	/**
	 * Holds received bytes not yet consumed, carried between decode calls.
	 */
	private byte [] buffer;
	private int bufferLength;
	
	private String chunkSizeHexString;
	private int chunkSize;
	private int state;
	
	static private final int HEXADECIMAL_SIZE_STATE = 1;
	static private final int CHUNK_EXTENSION_STATE = 2;                // skip `;' chunk extension
	static private final int END_HEADER_STATE = 3;                   // count Carriage return + Line Feed characters
	static private final int DATA_STATE = 4;                                // copies the chunk data
	static private final int END_DATA_STATE = 5;                  // count `crlf'
	
	public ChunkedTransferDecoder()
	{
		buffer = new byte[4096];
		bufferLength = 0;
		
		chunkSizeHexString = new String("");
		chunkSize = 0;
		
		state = HEXADECIMAL_SIZE_STATE;
	}
	
	private void initialise()
	{
		chunkSizeHexString = "";
		chunkSize = 0;
		
		state = HEXADECIMAL_SIZE_STATE;
	}
	
	public int decode(byte [] sourceBuffer, int sourceSize, byte []destinationBuffer, int destinationSize)
	{
		int decodedStart = 0;
		int i = 0;
		int lastIndex = -1;
		
		int j;
		
		// Pending bytes are dropped when the new input would not fit; for example, 4000 buffered
		// plus 200 new restarts the buffer empty.
		if((bufferLength+sourceSize) > 4096) bufferLength = 0;
		
		for(i=0; i<sourceSize && bufferLength<buffer.length; i++) buffer[bufferLength++] = sourceBuffer[i];
		
		// clear state
		
		initialise();
		
		// get last index to contain valid data remove from this all invalid data
		
		i = 0;
		
		// each state advances i itself
		while(i<bufferLength)
		{
			if(state == HEXADECIMAL_SIZE_STATE)
			{
				// At most three hex digits are read, so a chunk size never exceeds 0xFFF (4095)
				// and fits the buffer.
				while(i<bufferLength && chunkSizeHexString.length()<3 && buffer[i] != ';' && buffer[i] != '\r' && buffer[i] != '\n')
				{
					if((buffer[i] >= 'a' && buffer[i] <= 'f') || (buffer[i] >= 'A' && buffer[i] <= 'F') || (buffer[i] >= '0' && buffer[i] <= '9'))
						chunkSizeHexString = chunkSizeHexString + (char)buffer[i];
					else
					{
						// A non-hex byte marks everything up to it as discarded and restarts the
						// size field.
						lastIndex = i;
						initialise();
					}
					
					i++;
				}		
				
				if(i<bufferLength && (buffer[i] == ';' || buffer[i] == '\r' || buffer[i] == '\n'))
				{
					if(chunkSizeHexString.length() > 0)
					{
						chunkSize = Integer.valueOf(chunkSizeHexString, 16).intValue();
						state = CHUNK_EXTENSION_STATE;
					}
					else
					{
						lastIndex = i;
						initialise();
						i++;
					}
				}
				else if(i==bufferLength)
				{
				}
				else
				{
					// A fourth size digit lands here: bytes before it are discarded and parsing
					// restarts at that digit without advancing.
					lastIndex = i-1;
					initialise();
				}
			}
			else if(state == CHUNK_EXTENSION_STATE)
			{
				if(buffer[i] == ';')
				{
					i++;
					
					while(i<bufferLength && buffer[i] != '\r') i++;
				}
				
				if(i<bufferLength && buffer[i] == '\r')
					state = END_HEADER_STATE;
				else if(i==bufferLength)
				{
				}
				else
				{
					lastIndex = i-1;
					initialise();
				}
			}
			else if(state == END_HEADER_STATE)
			{
				if(buffer[i] == '\r') i++;
				
				if(i<bufferLength && buffer[i] == '\n')
				{
					i++;	
					state = DATA_STATE;
				}
				else if(i==bufferLength)
				{
				}
				else
				{
					lastIndex = i-1;
					initialise();
				}
			}
			else if(state == DATA_STATE)
			{
				// Copying happens only when the whole chunk is buffered and fits the destination;
				// otherwise the loop stops and the chunk waits for a later call.
				if(i+chunkSize <= bufferLength && decodedStart+chunkSize <= destinationSize)
				{
					while(i<bufferLength && chunkSize>0)
					{
						destinationBuffer[decodedStart++] = buffer[i++];
						chunkSize--;
					}
					
					lastIndex = i-1;
					
					if(chunkSize == 0 && i<bufferLength && buffer[i] == '\r')
						state = END_DATA_STATE;
					else if(i==bufferLength)
					{
					}
					else
					{
						lastIndex = i;
						initialise();
					}
				}
				else 
					break;
			}
			else if(state == END_DATA_STATE)
			{
				if(buffer[i] == '\r') i++;
				
				if(i<bufferLength && buffer[i] == '\n')
				{
					i++;	
					lastIndex = i-1;
					
					initialise();
				}
				else if(i==bufferLength)
				{
				}
				else
				{
					lastIndex = i-1;
					initialise();
				}				
			}
		}
		
		// move unprocessed data to the start of the buffer
		
		i = 0;
		
		if(lastIndex != bufferLength)
		{
			// For example, with bufferLength 10 and lastIndex 5, bytes 6 to 9 move to 0 to 3 and
			// bufferLength becomes 4; with lastIndex -1 nothing is removed.
			for(j=lastIndex+1; j<bufferLength; j++)
			{
				buffer[i] = buffer[j];
				i++;
			}
			
			bufferLength -= (lastIndex+1);
		}
		else
			bufferLength = 0;
		
		return decodedStart;
	}
}
