/*
 * Builds firmware-upload packets and reads installation status for the receiver's E-file write
 * packet type. The static factories allocate a payload through the base constructor and fill its
 * leading bytes with a command and a qualifier. Untouched payload bytes stay zero. Named constants
 * give the command, acknowledgment, qualifier, status and error codes, and
 * getInstallationStatusErrorMessage turns an error code into display text.
 */
package com.nordania.trimblePackets;

//==============================================================================================
//==============================================================================================
//==============================================================================================

public class TrimbleEfilePacket extends TrimblePacket
{
// Command and type byte values
  public static final int FIRMWARE_UPLOAD_COMMAND = 6;
  /**
   * Command codes are written into data[0] of the payload.
   */
  public static final int INSTALLATION_STATUS_COMMAND = 7;

// Firmware upload acknowledgment
  public static final int FIRMWARE_UPLOAD_NO_ERROR = 0;
  /**
   * Acknowledgment codes for firmware upload.
   */
  public static final int FIRMWARE_UPLOAD_OUT_OF_SEQUENCE = 1;

// Firmware upload qualifiers
  public static final int FIRMWARE_UPLOAD_QUALIFIER_FAILSAFE = 0;
  private static final int FIRMWARE_UPLOAD_QUALIFIER_QUICK = 1;
  public static final int FIRMWARE_UPLOAD_QUALIFIER_CANCEL = 2;

// Installation status
  public static final int INSTALLATION_STATUS_IDLE = 0;
  /**
   * Installation status codes from idle through failed, in the order of the steps named.
   */
  public static final int INSTALLATION_STATUS_PENDING = 1;
  public static final int INSTALLATION_STATUS_UPLOADING = 2;
  public static final int INSTALLATION_STATUS_COPYING = 3;
  public static final int INSTALLATION_STATUS_ERASING = 4;
  public static final int INSTALLATION_STATUS_FORMATTING = 5;
  public static final int INSTALLATION_STATUS_DONE = 6;
  public static final int INSTALLATION_STATUS_FAILED = 7;

// Installation errors
  public static final int INSTALLATION_STATUS_ERROR_NONE = 0;
  /**
   * Error codes turned into text by getInstallationStatusErrorMessage.
   */
  public static final int INSTALLATION_STATUS_ERROR_PROGRAMMING_FAILURE = 1;
  public static final int INSTALLATION_STATUS_ERROR_FAILSAFE_BACKUP = 2;
  public static final int INSTALLATION_STATUS_ERROR_TIMEOUT = 3;
  public static final int INSTALLATION_STATUS_ERROR_CHECKSUM = 4;
  public static final int INSTALLATION_STATUS_ERROR_INTERRUPTED = 5;
  public static final int INSTALLATION_STATUS_ERROR_INVALID_FILE = 6;
  public static final int INSTALLATION_STATUS_ERROR_ERASE_FAILURE = 7;
  public static final int INSTALLATION_STATUS_ERROR_WARRANTY_EXPIRED = 8;

//==============================================================================================
// Trimble E-file packet constructor

  public TrimbleEfilePacket(int length, int id)
  {
    super(length, id);
  }

//==============================================================================================
// Trimble installation status request packet

  public static TrimbleEfilePacket getInstallationStatusRequestPacket()
  {
    // Two-byte payload: the status command 7 and then 0.
    TrimbleEfilePacket pkt = new TrimbleEfilePacket(2, PACKET_ID_EFILE_WRITE);
    pkt.data[0] = INSTALLATION_STATUS_COMMAND;
    pkt.data[1] = 0;

    return pkt;
  }

//==============================================================================================
// Trimble cancel upload request packet

  public static TrimbleEfilePacket getCancelUploadRequestPacket()
  {
    // Six-byte payload: command 6 and cancel qualifier 2. Bytes 2 to 5 keep the zeros from array
    // allocation.
    TrimbleEfilePacket pkt = new TrimbleEfilePacket(6, PACKET_ID_EFILE_WRITE);
    pkt.data[0] = FIRMWARE_UPLOAD_COMMAND;
    pkt.data[1] = FIRMWARE_UPLOAD_QUALIFIER_CANCEL;

    return pkt;
  }

//==============================================================================================
// Installation status error message

  public static String getInstallationStatusErrorMessage(int errorcode)
  {
    switch(errorcode) {
    // The none code 0 has no case here, so it reaches the default.
    case INSTALLATION_STATUS_ERROR_PROGRAMMING_FAILURE: return "Programming Failure";
    case INSTALLATION_STATUS_ERROR_FAILSAFE_BACKUP: return "Failsafe Backup Error";
    case INSTALLATION_STATUS_ERROR_TIMEOUT: return "Data Timeout";
    case INSTALLATION_STATUS_ERROR_CHECKSUM: return "Invalid Checksum";
    case INSTALLATION_STATUS_ERROR_INTERRUPTED: return "Interrupted Installation";
    case INSTALLATION_STATUS_ERROR_INVALID_FILE: return "Invalid File";
    case INSTALLATION_STATUS_ERROR_ERASE_FAILURE: return "Erase Failure";
    case INSTALLATION_STATUS_ERROR_WARRANTY_EXPIRED: return "Warranty Expired";
    // Codes without a case come back as their decimal digits, so 0 gives "0" and 9 gives "9".
    default: return String.valueOf(errorcode);
    }
  }
}

//==============================================================================================
//==============================================================================================
//==============================================================================================
