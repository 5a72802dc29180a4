/*
 * Holds one receiver packet as a numeric ID and a payload byte array sized at construction. The ID
 * constants name the packet types, and several request and reply IDs sit next to each other, such
 * as serial 6 and 7 and options 74 and 75. Subclasses and callers fill data in place after the
 * constructor.
 */
package com.nordania.trimblePackets;

//==============================================================================================
//==============================================================================================
//==============================================================================================

public class TrimblePacket
{
// Trimble packet IDs
  public static final int PACKET_ID_GETSERIAL = 6;
  /**
   * Constant values are the ID numbers stored in the id field.
   */
  public static final int PACKET_ID_RETSERIAL = 7;
  public static final int PACKET_ID_GETOPT = 74;
  public static final int PACKET_ID_RETOPT = 75;
  public static final int PACKET_ID_GETSVDATA = 84;
  public static final int PACKET_ID_RETSVDATA = 85;
  public static final int PACKET_ID_GETRAW = 86;
  public static final int PACKET_ID_RAWDATA = 87;
  public static final int PACKET_ID_RESETRCVR = 88;
  public static final int PACKET_ID_APPFILE = 100;
  public static final int PACKET_ID_GETAPPFILE = 101;
  public static final int PACKET_ID_GETAFDIR = 102;
  public static final int PACKET_ID_RETAFDIR = 103;
  public static final int PACKET_ID_DELAPPFILE = 104;
  public static final int PACKET_ID_ACTAPPFILE = 109;
  public static final int PACKET_ID_BREAKRET = 110;
  public static final int PACKET_ID_BREAKREQ = 111;
  /**
   * TrimbleEfilePacket's factory methods build their packets with this ID.
   */
  public static final int PACKET_ID_EFILE_WRITE = 155;
  public static final int PACKET_ID_EFILE_RESULT = 159;
  public static final int PACKET_ID_NTRIP = 171;
  public static final int PACKET_ID_OMNISTAR = 173;
  public static final int PACKET_ID_ETHERNET = 174;

//==============================================================================================
// Trimble packet variables

  public int id;
  /**
   * Set once to the payload size. Changing it later does not resize data.
   */
  public int length;
  public byte[] data;

//==============================================================================================
// Trimble packet constructor

  public TrimblePacket(int length, int id)
  {
    this.length = length;
    this.id = id;
    // Java zero-fills the new array, so any byte a builder does not set goes out as 0.
    data = new byte[length];
  }
}

//==============================================================================================
//==============================================================================================
//==============================================================================================
