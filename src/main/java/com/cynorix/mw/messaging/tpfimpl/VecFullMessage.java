package com.cynorix.mw.messaging.tpfimpl;

import com.cynorix.mw.messaging.Message;

/**
 * The VecFullMessage class represents a message between the simulator and
 * the application. It contains a prefix header followed by an optional
 * Security Level 3 header. The VecMessage and VecSec3Message classes
 * provide for alternative header formats.
 * @see VecMessage
 * @see VecSec3Message
 */
public class VecFullMessage {

   // header field values
   //
   /**
    * The record sequence codes define the position of a message within
    * a sequence of messages.
    */
   public static final byte RECORDSEQ_MIS = 0,
                            RECORDSEQ_LIS = 1,
                            RECORDSEQ_FIS = 2,
                            RECORDSEQ_OIS = 3;
   /**
    * The block type defines the type of block that contains the message
    */
   public static final byte VECTR_ONLY_S370 = 0,
                            VECTR_ONLY_VIRTUAL = 1,
                            VECTR_TPF_OM_S370 = 2,
                            VECTR_TPF_OM_VIRTUAL = 3,
                            VECTR_TPF_RECORD_S370 = 4,
                            VECTR_TPF_RECORD_VIRTUAL = 5,
                            VECTR_BINARY_DATA_BLOCK_S370 = 6,
                            VECTR_BINARY_DATA_BLOCK_VIRTUAL = 7,
                            VECTR_CHAR_BLOCK_EBCDIC_S370 = 8,
                            VECTR_CHAR_BLOCK_ASCII_VIRTUAL = 9,
                            VECTR_PS2_RECORD_S370 = 10,
                            VECTR_PS2_RECORD_VIRTUAL = 11,
                            VECTR_STD_TPF_RECORD = 12,
                            VECTR_EXPORT_IMPORT_ASCII = 13,
                            VECTR_DISTRIBUTED_TPF_RECORD = 14,
                            VECTR_DISTRIBUTED_TPF_RECORD_VIRTUAL = 15;
   /**
    * The block size defines the number of bytes in the block containing the message.
    */
   public static final byte VECTR_IOB_BLOCK = 0,
                            VECTR_128_BLOCK = 1,
                            VECTR_381_BLOCK = 2,
                            VECTR_1055_BLOCK = 3,
                            VECTR_ECB_BLOCK = 4,
                            VECTR_4K_BLOCK = 5;
   // Security Level 3 related constants
   /**
    * The Security Level 3 header initialization options
    */
   public static final byte DEFAULT_SEC3_HDR = 0,
                            ROF_SEC3_HDR = 1,
                            CMS_SEC3_HDR = 2;
   /** The size of the Security Level 3 header */
   public static final byte VECTR_SEC3_HDR_SIZE = 32;
   /** This bit of the statusType byte is on when a Security Level 3 header is present */
   public static final byte VECTR_SEC3_PRESENT = (byte)0x80;

   // Security Level 3 header fields
   //
   public short sec3_formatID;
   /**
    * Together with sec3_formatID, these fields fill the 32-byte header in declaration order,
    * offsets 0 to 31. The three short fields are stored little-endian.
    */
   public short sec3_length;
   public byte  sec3_rc;
   public byte  sec3_AAA_Status;
   public byte  sec3_orig_V6;
   public byte  sec3_orig_V7;
   public byte  sec3_orig_V8;
   public byte[] sec3_wsine = new byte[3];
   public byte[] sec3_serialNo = new byte[2];
   public byte[] sec3_systemAppID = new byte[2];
   public byte  sec3_V0;
   public byte  sec3_appl_RC;
   public byte  sec3_target_V6;
   public byte  sec3_target_V7;
   public byte  sec3_target_V8;
   public byte  sec3_V5;
   public byte  sec3_RC_V6;
   public byte  sec3_RC_V7;
   public byte  sec3_RC_V8;
   public byte  sec3_V9;
   public byte  sec3_VA;
   public byte  sec3_VB;
   public byte  sec3_VC;
   public byte  sec3_VD;
   public short sec3_msglen;

   // header field defs and size
   //
   protected final static byte WSERVER_HDR_SIZE = 16;
   /**
    * Prefix header bytes are: 0 opcode, 1 recordSeq, 2-3 serialNum, 4-6 V6 to V8, 8 statusClass, 9
    * statusType, 10 blockSize, 11 blockType, 12-13 fileNum. Bytes 7, 14 and 15 are never read and
    * are written as zero.
    */
   protected byte opcode;
   public    byte recordSeq;
   public    byte[] serialNum = new byte[2];
   public    byte V6, V7, V8;
   protected byte unused1;
   public    byte statusClass;
   public    byte statusType;
   public    byte blockSize;
   public    byte blockType;
   public    byte[] fileNum = new byte[2];
   protected byte unused2, unused3;


   // protected data
   //
   protected boolean hasSec3Hdr;
   protected byte receiveV6, receiveV7, receiveV8;

   /**
    * the actual message data (not including any headers)
    */
   protected byte[] data;

   /**
    * Constructs an empty VecFullMessage object
    */
   public VecFullMessage() {
      // An empty array rather than null keeps length(), toString() and toMessage() usable on a new
      // object.
      this(new byte[0]);
   }

   /**
    * Constructs an empty VecFullMessage object with the specified Security Level
    * 3 header present flag
    * @param hasSec3Hdr true if the Security Level 3 header should be present
    */
   public VecFullMessage(boolean hasSec3Hdr) {
      this();
      initSec3Header(hasSec3Hdr);
   }

   /**
    * Constructs a VecFullMessage object from a byte array. The prefix header
    * fields are set to represent an only entry block type message, with
    * Security Level 3 header not present.
    * @param bytes the data to be stored in this instance.
    */
   public VecFullMessage(byte[] bytes) {
      recordSeq = RECORDSEQ_OIS;
      blockType = VECTR_ONLY_VIRTUAL;
      blockSize = VECTR_1055_BLOCK;
      V6 = 4;
      V7 = 2;
      V8 = 7;
      // The array is stored, not copied, so later changes to it by the caller show up in this
      // message.
      data = bytes;
   }

   /**
    * Constructs a VecFullMessage object from a byte array.
    * @param bytes the data to be stored in this instance.
    * @param hasSec3Hdr true if the Security Level 3 header should be present.
    */
   public VecFullMessage(byte[] bytes, boolean hasSec3Hdr) {
      // data must be set before initSec3Header, which derives the lengths from it. With 10 data
      // bytes, sec3_length is 42 and sec3_msglen is 10.
      this(bytes);
      initSec3Header(hasSec3Hdr);
   }

   /**
    * Constructs a VecFullMessage object from a byte array.
    * @param bytes the data to be stored in this instance.
    * @param hasSec3Hdr true if the Security Level 3 header should be present;
    * only used with the DEFAULT_SEC3_HDR option.
    * @param sec3Hdr one of the DEFAULT_SEC3_HDR, ROF_SEC3_HDR, or
    * CMS_SEC3_HDR option header values.
    */
   protected VecFullMessage(byte[] bytes, boolean hasSec3Hdr, int sec3Hdr) {
      this(bytes);
      // Any value other than DEFAULT_SEC3_HDR or ROF_SEC3_HDR selects the CMS header. hasSec3Hdr
      // is ignored for ROF and CMS, which always turn the header on.
      if (sec3Hdr == DEFAULT_SEC3_HDR) {
         initSec3Header(hasSec3Hdr);
      } else if (sec3Hdr == ROF_SEC3_HDR) {
         initROFSec3Header();
      } else { // (sec3Hdr == CMS_SEC3_HDR)
         initCMSSec3Header();
      }
   }

   /**
    * Constructs a VecFullMessage object from a String. The prefix header fields
    * are set to represent an only entry block type message, with Security Level
    * 3 header not present.
    * @param str the data to be stored in this instance.
    */
   public VecFullMessage(String str) {
      // getBytes() here and new String() in toString() both use the platform default charset, so
      // text round-trips only under the same default.
      this(str.getBytes());
   }

   /**
    * Constructs a VecFullMessage object from a String.  This assumes that
    * the string does not contain a prefix header.
    * @param str the data to be stored in this instance.
    * @param hasSec3Hdr true if the Security Level 3 header should be present
    */
   public VecFullMessage(String str, boolean hasSec3Hdr) {
      this(str);
      initSec3Header(hasSec3Hdr);
   }

   /**
    * Constructs a VecFullMessage object from a supplied <I>fromHostMessage</I>
    * message. If the message contains a valid prefix header and has the Security
    * Level 3 header present flag on then initializes the corresponding data fields
    * in this object.
    * @param fromHostMessage the message to be used as data to be stored in this
    * instance.
    * @param hasSec3Hdr a Security Level 3 header is assumed to be present if this
    * flag is true.
    */
   public VecFullMessage(Message fromHostMessage, boolean hasSec3Hdr) {
      int offset;
      byte[] msgBytes = fromHostMessage.getData ();
      // An empty message throws ArrayIndexOutOfBoundsException here.
      opcode = msgBytes[0];
      // The prefix is parsed only when byte 0 is 0x18 and at least 16 bytes are present. Otherwise
      // the default header values are used.
      if ((opcode == WsrvConn.SockData2) && (msgBytes.length >= WSERVER_HDR_SIZE)) {
         recordSeq = msgBytes[1];
         serialNum[0] = msgBytes[2];
         serialNum[1] = msgBytes[3];
         V6 = msgBytes[4];
         V7 = msgBytes[5];
         V8 = msgBytes[6];
         statusClass = msgBytes[8];
         statusType = msgBytes[9];
         blockSize = msgBytes[10];
         blockType = msgBytes[11];
         fileNum[0] = msgBytes[12];
         fileNum[1] = msgBytes[13];
         offset = WSERVER_HDR_SIZE;
      } else {
         // The parameter is cleared, so an unrecognized message never gets a Security Level 3
         // header. Its first 4 bytes are still dropped as header, and a message shorter than 4
         // bytes fails with NegativeArraySizeException when data is allocated.
         hasSec3Hdr = false;
         recordSeq = RECORDSEQ_OIS;
         blockType = VECTR_ONLY_VIRTUAL;
         blockSize = VECTR_1055_BLOCK;
         V6 = 4;
         V7 = 2;
         V8 = 7;
         offset = 4;
      }
      // This requires at least 48 bytes (16 prefix plus 32 header) and the FIS bit, which is set
      // in both FIS and OIS. The header is then taken as present when the caller says so or when
      // statusType carries VECTR_SEC3_PRESENT (0x80).
      if ((msgBytes.length >= (WSERVER_HDR_SIZE+VECTR_SEC3_HDR_SIZE)) &&
          ((recordSeq & RECORDSEQ_FIS) == RECORDSEQ_FIS) &&
          (hasSec3Hdr || ((statusType & VECTR_SEC3_PRESENT) == VECTR_SEC3_PRESENT)) ) {
         // The hasSec3Hdr parameter shadows the field, so the field is set through this. It stays
         // false otherwise.
         this.hasSec3Hdr = true;
      }
      if (this.hasSec3Hdr) {
         // The short fields are read little-endian. sec3_length and sec3_msglen are kept as read
         // and are not checked against the data length.
         sec3_formatID = getIntelShort(msgBytes,offset+0);
         sec3_length   = getIntelShort(msgBytes,offset+2);
         sec3_rc        = msgBytes[offset+4];
         sec3_AAA_Status = msgBytes[offset+5];
         sec3_orig_V6   = msgBytes[offset+6];
         sec3_orig_V7   = msgBytes[offset+7];
         sec3_orig_V8   = msgBytes[offset+8];
         sec3_wsine[0]  = msgBytes[offset+9];
         sec3_wsine[1]  = msgBytes[offset+10];
         sec3_wsine[2]  = msgBytes[offset+11];
         sec3_serialNo[0] = msgBytes[offset+12];
         sec3_serialNo[1] = msgBytes[offset+13];
         sec3_systemAppID[0] = msgBytes[offset+14];
         sec3_systemAppID[1] = msgBytes[offset+15];
         sec3_V0        = msgBytes[offset+16];
         sec3_appl_RC   = msgBytes[offset+17];
         sec3_target_V6 = msgBytes[offset+18];
         sec3_target_V7 = msgBytes[offset+19];
         sec3_target_V8 = msgBytes[offset+20];
         sec3_V5        = msgBytes[offset+21];
         sec3_RC_V6     = msgBytes[offset+22];
         sec3_RC_V7     = msgBytes[offset+23];
         sec3_RC_V8     = msgBytes[offset+24];
         sec3_V9        = msgBytes[offset+25];
         sec3_VA        = msgBytes[offset+26];
         sec3_VB        = msgBytes[offset+27];
         sec3_VC        = msgBytes[offset+28];
         sec3_VD        = msgBytes[offset+29];
         sec3_msglen    = getIntelShort(msgBytes,offset+30);
         offset += VECTR_SEC3_HDR_SIZE;
      }
      // The body is everything after the headers. A 100-byte message with both headers gives 100 -
      // 48 = 52 data bytes.
      data = new byte[msgBytes.length-offset];
      System.arraycopy(msgBytes,offset,data,0,data.length);
   }

   /**
    * Constructs a VecFullMessage object from a supplied <I>fromHostMessage</I>
    * message. If the message contains a valid prefix header and has the Security
    * Level 3 header present flag on then initializes the corresponding data fields
    * in this object. The Security Level 3 header is not otherwise assumed to be
    * present.
    */
   public VecFullMessage(Message fromHostMessage) {
      this(fromHostMessage,false);
   }

   /**
    * Returns a new message containing this VecFullMessage object data and a
    * prefix header. If the Security Level 3 header is present then corresponding
    * data fields are included in the header.
    * @return a message containing this VecFullMessage object data and a
    * prefix header.
    */
   public Message toMessage() {
      int offset = WSERVER_HDR_SIZE;
      // The header is written only for FIS or OIS record sequences. MIS and LIS messages omit it
      // even when hasSec3Hdr is true.
      if (hasSec3Hdr && ((recordSeq&RECORDSEQ_FIS)==RECORDSEQ_FIS)) {
         offset += VECTR_SEC3_HDR_SIZE;
         // This sets VECTR_SEC3_PRESENT in the statusType field itself, so the bit stays set after
         // return, and a reader that tests it finds the header.
         statusType |= VECTR_SEC3_PRESENT;
      }
      // The new array is zero-filled, and byte 0 is always 0x18 whatever the opcode field holds.
      // With the header and 10 data bytes, the size is 16 + 32 + 10 = 58.
      byte[] msgBytes = new byte[offset+data.length];
      msgBytes[0] = WsrvConn.SockData2;
      msgBytes[1] = recordSeq;
      msgBytes[2] = serialNum[0];
      msgBytes[3] = serialNum[1];
      msgBytes[4] = V6;
      msgBytes[5] = V7;
      msgBytes[6] = V8;
      msgBytes[8] = statusClass;
      msgBytes[9] = statusType;
      msgBytes[10] = blockSize;
      msgBytes[11] = blockType;
      msgBytes[12] = fileNum[0];
      msgBytes[13] = fileNum[1];
      if (hasSec3Hdr && ((recordSeq&RECORDSEQ_FIS)==RECORDSEQ_FIS)) {
         // sec3_length and sec3_msglen are written as stored. Only setData and the init methods
         // recompute them.
         putIntelShort(msgBytes,WSERVER_HDR_SIZE+0,sec3_formatID);
         putIntelShort(msgBytes,WSERVER_HDR_SIZE+2,sec3_length);
         msgBytes[WSERVER_HDR_SIZE+4] = sec3_rc;
         msgBytes[WSERVER_HDR_SIZE+5] = sec3_AAA_Status;
         msgBytes[WSERVER_HDR_SIZE+6] = sec3_orig_V6;
         msgBytes[WSERVER_HDR_SIZE+7] = sec3_orig_V7;
         msgBytes[WSERVER_HDR_SIZE+8] = sec3_orig_V8;
         msgBytes[WSERVER_HDR_SIZE+9] = sec3_wsine[0];
         msgBytes[WSERVER_HDR_SIZE+10] = sec3_wsine[1];
         msgBytes[WSERVER_HDR_SIZE+11] = sec3_wsine[2];
         msgBytes[WSERVER_HDR_SIZE+12] = sec3_serialNo[0];
         msgBytes[WSERVER_HDR_SIZE+13] = sec3_serialNo[1];
         msgBytes[WSERVER_HDR_SIZE+14] = sec3_systemAppID[0];
         msgBytes[WSERVER_HDR_SIZE+15] = sec3_systemAppID[1];
         msgBytes[WSERVER_HDR_SIZE+16] = sec3_V0;
         msgBytes[WSERVER_HDR_SIZE+17] = sec3_appl_RC;
         msgBytes[WSERVER_HDR_SIZE+18] = sec3_target_V6;
         msgBytes[WSERVER_HDR_SIZE+19] = sec3_target_V7;
         msgBytes[WSERVER_HDR_SIZE+20] = sec3_target_V8;
         msgBytes[WSERVER_HDR_SIZE+21] = sec3_V5;
         msgBytes[WSERVER_HDR_SIZE+22] = sec3_RC_V6;
         msgBytes[WSERVER_HDR_SIZE+23] = sec3_RC_V7;
         msgBytes[WSERVER_HDR_SIZE+24] = sec3_RC_V8;
         msgBytes[WSERVER_HDR_SIZE+25] = sec3_V9;
         msgBytes[WSERVER_HDR_SIZE+26] = sec3_VA;
         msgBytes[WSERVER_HDR_SIZE+27] = sec3_VB;
         msgBytes[WSERVER_HDR_SIZE+28] = sec3_VC;
         msgBytes[WSERVER_HDR_SIZE+29] = sec3_VD;
         putIntelShort(msgBytes,WSERVER_HDR_SIZE+30,sec3_msglen);
      }

      System.arraycopy(data,0,msgBytes,offset,data.length);
      return (new Message(msgBytes));
   }

   /**
    * Returns data associated with this VecFullMessage object, not including
    * any header.
    * @return data associated with this VecFullMessage object, not including
    * any header.
    */
   public byte[] getData() {
      // The internal array is returned, so changes made through it alter this message without
      // updating the Security Level 3 lengths.
      return (data);
   }

   /**
    * Returns the length of data associated with this VecFullMessage object,
    * not including any header.
    * @return the length of data associated with this VecFullMessage object,
    * not including any header.
    */
   public int length() {
      return (data.length);
   }

   /**
    * Sets data associated with this VecFullMessage object, not including
    * any header.
    * @param bytes byte array containing the data to be set
    */
   public void setData(byte[] bytes) {
       data = bytes;
       // The lengths follow the data only if the header flag is on at this moment, and a null
       // array then throws NullPointerException. The short cast wraps: 32767 data bytes give
       // 32799, stored as -32737.
       if (hasSec3Hdr) {
           sec3_length = (short)(VECTR_SEC3_HDR_SIZE+data.length);
           sec3_msglen = (short)data.length;
       }
   }

   /**
    * Returns a String representation of the data in this VecFullMessage object,
    * not including any header.
    * @return a String representation of the data in this VecFullMessage object,
    * not including any header.
    */
   public String toString() {
      return (new String(data));
   }

   /**
    * Initializes the Security Level 3 header to default values.
    * @param hasSec3 if true, turns on the sec3hdr flag value (in prefix header).
    * The Security Level 3 header fields are initialized in either case.
    */
   protected void initSec3Header(boolean hasSec3) {
      // The header fields are filled even when hasSec3 is false, so turning the flag on later
      // sends these values. Fields not set here keep their current values, which are zero on a new
      // object.
      hasSec3Hdr = hasSec3;
      sec3_formatID = 1;
      sec3_length = (short)(VECTR_SEC3_HDR_SIZE+data.length);
      sec3_orig_V6 = 4;
      sec3_orig_V7 = 2;
      sec3_orig_V8 = 3;
      sec3_systemAppID[0] = 'R';
      sec3_systemAppID[1] = 'L';
      sec3_appl_RC = (byte)0xff;
      sec3_target_V6 = 4;
      sec3_target_V7 = 2;
      sec3_target_V8 = 3;
      sec3_RC_V6 = 4;
      sec3_RC_V7 = 2;
      sec3_RC_V8 = 3;
      sec3_msglen = (short)data.length;
   }

   /**
    * Initializes the Security Level 3 header to values that are appropriate for
    * ROF hosts and turns on the sec3hdr flag.
    */
   protected void initROFSec3Header() {
      hasSec3Hdr = true;
      sec3_formatID = 1;
      sec3_length = (short)(VECTR_SEC3_HDR_SIZE+data.length);
      sec3_orig_V6 = 17;
      sec3_orig_V7 = 2;
      sec3_orig_V8 = 0;
      sec3_systemAppID[0] = '\\';
      sec3_systemAppID[1] = '\\';
      sec3_appl_RC = (byte)0xff;
      sec3_target_V6 = 4;
      sec3_target_V7 = 2;
      sec3_target_V8 = 3;
      sec3_RC_V6 = 4;
      sec3_RC_V7 = 2;
      sec3_RC_V8 = 3;
      sec3_msglen = (short)data.length;
   }

   /**
    * Initializes the Security Level 3 header to values that are appropriate for
    * CMS hosts: the ROF values with different RC_V6, RC_V7 and RC_V8 fields.
    */
   protected void initCMSSec3Header() {
      // The ROF values must be set first, since the three RC fields are then overwritten.
      // Reversing the order would lose them.
      initROFSec3Header();
      sec3_RC_V6 = 46;
      sec3_RC_V7 = 1;
      sec3_RC_V8 = 1;
   }

   /**
    * Constructs a Message that contains the data from an iBuffer. This method
    * is used to construct a response message from an iBuffer containing data
    * that was received from a TPF host server.
    * @param iBuffer the iBuffer that contains data received from a TPF host server.
    * @param numRead the total number of bytes in the iBuffer.
    * @param sec3Offset the size of the Security Level 3 header that may follow the
    * prefix header; when it is VECTR_SEC3_HDR_SIZE and the Security Level 3 present
    * flag is off, no header is skipped.
    * @param wantsVecFullMessage true if the message should be formatted as a
    * complete VecFullMessage.
    * @param hostType the host type identifier, such as VECTR or VECTRFULL.
    * @return the Message that was constructed.
    */
   protected Message formatHostOutput(byte[] iBuffer, int numRead, int sec3Offset, boolean wantsVecFullMessage, String hostType) {
      boolean prepend = false;
      // The FIS bit is set for both FIS and OIS codes, so prepend marks a first or only segment.
      if ((iBuffer[1] & RECORDSEQ_FIS) == RECORDSEQ_FIS) {
         prepend = true;
      }
      // fileNum is the only header field of this object updated from the buffer. The body built
      // below becomes this object's data.
      fileNum[0] = iBuffer[12];
      fileNum[1] = iBuffer[13];
      // A sec3Offset of 32 skips the header only if flag 0x80 in byte 9 is on. When it is, the bit
      // is cleared in the caller's buffer, so the prefix copied in the VECTRFULL path no longer
      // carries it.
      if (sec3Offset == VecFullMessage.VECTR_SEC3_HDR_SIZE) {
         if ((iBuffer[9] & VECTR_SEC3_PRESENT) != VECTR_SEC3_PRESENT) {
            sec3Offset = 0;
         } else {
            iBuffer[9] &= ~VECTR_SEC3_PRESENT;
         }
      }
      // Middle and last segments for a full-message caller return just the body. numRead 100 with
      // sec3Offset 32 gives 100 - 32 - 16 = 52 bytes from offset 48. numRead must be at least 16 +
      // sec3Offset.
      if (!prepend && wantsVecFullMessage) {
         data = new byte[numRead-sec3Offset-VecFullMessage.WSERVER_HDR_SIZE];
         System.arraycopy(iBuffer,VecFullMessage.WSERVER_HDR_SIZE+sec3Offset,data,0,data.length);
         return (new Message(data));
      } else if (!hostType.equals("VECTRFULL")) {
         // The bit can still be on here only if sec3Offset was not 32 on entry, since the earlier
         // step clears it.
         if (prepend && ((iBuffer[9] & VECTR_SEC3_PRESENT) == VECTR_SEC3_PRESENT)) {
           sec3Offset = VECTR_SEC3_HDR_SIZE;
         }
         data = new byte[numRead-sec3Offset-VecFullMessage.WSERVER_HDR_SIZE];
         System.arraycopy(iBuffer,VecFullMessage.WSERVER_HDR_SIZE+sec3Offset,data,0,data.length);
      } else {
         // VECTRFULL keeps the 16-byte prefix and drops only the Security Level 3 header. numRead
         // 100 with sec3Offset 32 gives 68 bytes: the prefix plus 52 body bytes.
         data = new byte[numRead-sec3Offset];
         System.arraycopy(iBuffer,0,data,0,VecFullMessage.WSERVER_HDR_SIZE);
         System.arraycopy(iBuffer,VecFullMessage.WSERVER_HDR_SIZE+sec3Offset,data,VecFullMessage.WSERVER_HDR_SIZE,data.length-VecFullMessage.WSERVER_HDR_SIZE);
         if (wantsVecFullMessage) {
            // This is reached only for first or only segments, which are relabeled RECORDSEQ_OIS
            // in the returned copy.
            data[1] = RECORDSEQ_OIS;
         }
      }
      return (new Message(data));
   }

   /**
    * Places a 16-bit value into a byte array, in little-endian order. This is
    * the order used for the sec3_formatID, sec3_length and sec3_msglen fields.
    * @param msgBytes the destination byte array.
    * @param offset the offset to where the value begins.
    * @param val the data value to put into the byte array.
    * @see #getIntelShort(byte[], int)
    */
   public void putIntelShort(byte[] msgBytes, int offset, int val) {
      // Only the low 16 bits of val are kept. 0x1234 is stored as 0x34, then 0x12.
      msgBytes[offset] = (byte)(val&0xff);
      msgBytes[offset+1] = (byte)((val>>8)&0xff);
   }

   /**
    * Places a 16-bit value into a byte array, in big-endian order.
    * @param msgBytes the destination byte array.
    * @param offset the offset to where the value begins.
    * @param val the data value to put into the byte array.
    * @see #getShort(byte[], int)
    */
   public void putShort(byte[] msgBytes, int offset, int val) {
      msgBytes[offset] = (byte)((val>>8)&0xff);
      msgBytes[offset+1] = (byte)(val&0xff);
   }

   /**
    * Returns a 16-bit signed value from a byte array, in little-endian order.
    * @param msgBytes the source byte array.
    * @param offset the offset to where the value begins.
    * @return the 16-bit signed value.
    * @see #putIntelShort(byte[], int, int)
    */
   public short getIntelShort(byte[] msgBytes, int offset) {
      // The low byte is masked so its sign does not spread. Bytes 0x80, 0x01 give 0x0180 = 384,
      // while unmasked they would give -128. The high byte carries the sign, so 0xFE, 0xFF gives
      // -2.
      return ((short)((msgBytes[offset+1]<<8)|(msgBytes[offset]&0xff)));
   }

   /**
    * Returns a 16-bit signed value from a byte array, in big-endian order.
    * @param msgBytes the source byte array.
    * @param offset the offset to where the value begins.
    * @return the 16-bit signed value.
    * @see #putShort(byte[], int, int)
    */
   public short getShort(byte[] msgBytes, int offset) {
      // This uses the same masking as getIntelShort, with the bytes in the opposite order.
      return ((short)((msgBytes[offset]<<8)|(msgBytes[offset+1]&0xff)));
   }

   /**
    * Sets a field in this object's prefix or Security Level 3 header to the
    * specified value.
    * @param fieldName the field name identifier.
    * @param strValue the field value (as a String) to be set.
    * @exception NumberFormatException if the value cannot be decoded or the
    * fieldName was not recognized as a valid header field name.
    */
   protected void setValue(String fieldName, String strValue)
                                                  throws NumberFormatException {
       // SEC3PRESENT is checked before decoding because its value is a boolean. Any text other
       // than "true", in any case, turns the header off.
       if (fieldName.equals("SEC3PRESENT")) {
           hasSec3Hdr = (Boolean.valueOf(strValue)).booleanValue();
           return;
       }
       // Integer.decode accepts decimal, 0x or # hex, and leading-0 octal. A bad value throws
       // here, before the field name is checked. byteValue keeps the low 8 bits, so "300" becomes
       // 44 and "0xFF" becomes -1.
       Integer intVal = Integer.decode(strValue);
       if (fieldName.equals("V6") || fieldName.equals("SENDV6")) {
           V6 = intVal.byteValue();
       } else if (fieldName.equals("V7") || fieldName.equals("SENDV7")) {
           V7 = intVal.byteValue();
       } else if (fieldName.equals("V8") || fieldName.equals("SENDV8")) {
           V8 = intVal.byteValue();
       } else if (fieldName.equals("RECEIVEV6")) {
           receiveV6 = intVal.byteValue();
       } else if (fieldName.equals("RECEIVEV7")) {
           receiveV7 = intVal.byteValue();
       } else if (fieldName.equals("RECEIVEV8")) {
           receiveV8 = intVal.byteValue();
       } else if (fieldName.equals("BLOCKSIZE")) {
           blockSize = intVal.byteValue();
       } else if (fieldName.equals("BLOCKTYPE")) {
           blockType = intVal.byteValue();
       } else if (fieldName.equals("SEC3_ORIG_V6")) {
           sec3_orig_V6 = intVal.byteValue();
       } else if (fieldName.equals("SEC3_ORIG_V7")) {
           sec3_orig_V7 = intVal.byteValue();
       } else if (fieldName.equals("SEC3_ORIG_V8")) {
           sec3_orig_V8 = intVal.byteValue();
       } else if (fieldName.equals("SEC3_TARGET_V6")) {
           sec3_target_V6 = intVal.byteValue();
       } else if (fieldName.equals("SEC3_TARGET_V7")) {
           sec3_target_V7 = intVal.byteValue();
       } else if (fieldName.equals("SEC3_TARGET_V8")) {
           sec3_target_V8 = intVal.byteValue();
       } else if (fieldName.equals("SEC3_RC_V6")) {
           sec3_RC_V6 = intVal.byteValue();
       } else if (fieldName.equals("SEC3_RC_V7")) {
           sec3_RC_V7 = intVal.byteValue();
       } else if (fieldName.equals("SEC3_RC_V8")) {
           sec3_RC_V8 = intVal.byteValue();
       } else if (fieldName.equals("SEC3_SYSTEMAPPID0")) {
           sec3_systemAppID[0] = intVal.byteValue();
       } else if (fieldName.equals("SEC3_SYSTEMAPPID1")) {
           sec3_systemAppID[1] = intVal.byteValue();
       } else {
           // An unknown field name is reported with the same exception type as a bad value.
           throw (new NumberFormatException());
       }
   }

}
