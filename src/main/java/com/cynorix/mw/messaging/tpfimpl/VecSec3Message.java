package com.cynorix.mw.messaging.tpfimpl;

import com.cynorix.mw.messaging.Message;

/**
 * The VecSec3Message class represents a message between the simulator and
 * the application. It contains a prefix header followed by a Security
 * Level 3 header. The Security Level 3 header is only present when the
 * first-in-sequence bit of the record sequence code is on. The VecMessage
 * and VecFullMessage classes provide for alternative header formats.
 */
public class VecSec3Message {

   // header field values
   //
   /**
    * The record sequence codes define the position of a message within
    * a sequence of messages.
    */
   public static final byte RECORDSEQ_MIS = 0,          // 0 = middle of sequence
                            RECORDSEQ_LIS = 1,          // 1 = last of sequence
                            RECORDSEQ_FIS = 2,          // 2 = first of sequence
                            RECORDSEQ_OIS = 3;          // 3 = only in sequence
   /**
    * The block type defines the type of block that contains the message
    */
   public static final byte VECTR_ONLY_S370 = 0,                  // 0x00 = Level 2, one entry block, S/370 format
                            VECTR_ONLY_VIRTUAL = (byte)0x10,      // 0x10 = Level 2, one entry block, virtual format
                            VECTR_TPF_OM_S370 = (byte)0x20,       // 0x20 = Level 2, TPF OM block, S/370 format
                            VECTR_TPF_OM_VIRTUAL = (byte)0x30,    // 0x30 = Level 2, TPF OM block, virtual format
                            VECTR_TPF_RECORD_S370 = (byte)0x40,   // 0x40 = Level 2, TPF record block, S/370 format
                            VECTR_TPF_RECORD_VIRTUAL = (byte)0x50,// 0x50 = Level 2, TPF record block, virtual format
                            VECTR_BINARY_DATA_BLOCK_S370 = (byte)0x60, // 0x60 = Level 2, Binary data block, S/370 format
                            VECTR_BINARY_DATA_BLOCK_VIRTUAL = (byte)0x70, // 0x70 = Level 2, Binary data block, virtual format
                            VECTR_CHAR_BLOCK_EBCDIC_S370 = (byte)0x80, // 0x80 = Level 1, character block in EBCDIC, S/370
                            VECTR_CHAR_BLOCK_ASCII_VIRTUAL = (byte)0x90, // 0x90 = Level 1, character block in ASCII, virtual
                            VECTR_PS2_RECORD_S370 = (byte)0xa0,   // 0xa0 = Level 1,PS2 GDS Record, S/370 format
                            VECTR_PS2_RECORD_VIRTUAL = (byte)0xb0,// 0xb0 = Level 1,PS2 GDS Record, virtual format
                            VECTR_STD_TPF_RECORD = (byte)0xc0,    // 0xc0 = Level 2, Standard TPF record format
                            VECTR_EXPORT_IMPORT_ASCII = (byte)0xd0,// 0xd0 = Level 2, Export/Import ASCII
                            VECTR_DISTRIBUTED_TPF_RECORD = (byte)0xe0,// 0xe0 = Format of distributed database
                            VECTR_DISTRIBUTED_TPF_RECORD_VIRTUAL = (byte)0xf0;// 0xf0 = Format of distributed database for virtual processors
   /**
    * The block size defines the number of bytes in the block containing the message.
    */
   public static final byte VECTR_IOB_BLOCK = 0,
                            VECTR_128_BLOCK = 1,         // 128 byte block
                            VECTR_381_BLOCK = 2,         // 381 byte block
                            VECTR_1055_BLOCK = 3,        // 1055 byte block
                            VECTR_ECB_BLOCK = 4,
                            VECTR_4K_BLOCK = 5;          // 4096 byte block

   // VecSec3Message header fields
   //
   public byte  recordSeq;
   /**
    * Wire layout is: 0 recordSeq, 1-3 V6 to V8, 4 blockType, then a 32-byte Security Level 3
    * header only for FIS or OIS codes, then the data.
    */
   public byte V6, V7, V8;
   public byte blockType;
   public byte[] sec3;

   protected byte[] data;

   /**
    * Constructs an empty VecSec3Message object
    */
   public VecSec3Message() {
      this(new byte[0]);
   }

   /**
    * Constructs a VecSec3Message object from a byte array. The prefix header
    * fields are set to represent an only entry block type message, with an
    * all-zero Security Level 3 header.
    * @param bytes the data to be stored in this instance.
    */
   public VecSec3Message(byte[] bytes) {
      recordSeq = VecSec3Message.RECORDSEQ_OIS;
      // Block type goes in the high nibble and block size in the low one, so 0x10 | 3 gives 0x13.
      // The constant expression fits a byte, so no cast is needed.
      blockType = VecSec3Message.VECTR_ONLY_VIRTUAL | VecSec3Message.VECTR_1055_BLOCK;
      // The size comes from VecFullMessage, so both formats agree on a 32-byte header.
      sec3 = new byte[VecFullMessage.VECTR_SEC3_HDR_SIZE];
      data = bytes;
   }

   /**
    * Constructs a VecSec3Message object from a supplied <I>fromHostMessage</I>
    * message. If the record sequence code has the first-in-sequence bit on,
    * the Security Level 3 header is read from the message.
    * @param fromHostMessage the message to be used as data to be stored in this
    * instance.
    */
   public VecSec3Message(Message fromHostMessage) {
      byte[] msgBytes = fromHostMessage.getData ();
      this.recordSeq = msgBytes[0];
      this.V6 = msgBytes[1];
      this.V7 = msgBytes[2];
      this.V8 = msgBytes[3];
      this.blockType = msgBytes[4];
      // The FIS bit is also set in RECORDSEQ_OIS, so both only and first segments carry the
      // header. The message must be at least 5 bytes, or 37 with the header. A 50-byte OIS message
      // leaves 13 data bytes.
      if ((this.recordSeq & RECORDSEQ_FIS) == RECORDSEQ_FIS) {
         sec3 = new byte[VecFullMessage.VECTR_SEC3_HDR_SIZE];
      } else {
         sec3 = new byte[0];
      }
      // For a zero-length sec3, this copy does nothing.
      System.arraycopy(msgBytes,5,sec3,0,sec3.length);
      data = new byte[msgBytes.length-sec3.length-5];
      System.arraycopy(msgBytes,5+sec3.length,data,0,data.length);
   }

   /**
    * Constructs a VecSec3Message object from a String.
    * @param str the data to be stored in this instance.
    */
   public VecSec3Message(String str) {
      this(str.getBytes());
   }

   /**
    * Returns a new message containing this VecSec3Message object data and a
    * prefix header. If the record sequence code has the first-in-sequence bit
    * on then the Security Level 3 header is included.
    * @return a message containing this VecSec3Message object data and a
    * prefix header.
    */
   public Message toMessage() {
      // This replaces sec3 on the object, so setting a FIS or OIS code afterwards writes no header
      // until sec3 is assigned a new array. Whatever length sec3 has is written; nothing forces 32
      // bytes.
      if ((recordSeq&RECORDSEQ_FIS)!=RECORDSEQ_FIS) {
          sec3 = new byte[0];
      }
      // An OIS message with 10 data bytes is 5 + 32 + 10 = 47 bytes.
      byte[] msgBytes = new byte[sec3.length+5+data.length];
      msgBytes[0] = this.recordSeq;
      msgBytes[1] = this.V6;
      msgBytes[2] = this.V7;
      msgBytes[3] = this.V8;
      msgBytes[4] = this.blockType;
      System.arraycopy(sec3,0,msgBytes,5,sec3.length);
      System.arraycopy(data,0,msgBytes,5+sec3.length,data.length);
      return (new Message(msgBytes));
   }

   /**
    * Returns data associated with this VecSec3Message object, not including
    * any header.
    * @return data associated with this VecSec3Message object, not including
    * any header.
    */
   public byte[] getData() {
      return (data);
   }

   /**
    * Returns the length of data associated with this VecSec3Message object,
    * not including any header.
    * @return the length of data associated with this VecSec3Message object,
    * not including any header.
    */
   public int length() {
      return (data.length);
   }

   /**
    * Sets data associated with this VecSec3Message object, not including
    * any header.
    * @param bytes byte array containing the data to be set
    */
   public void setData(byte[] bytes) {
       data = bytes;
   }

   /**
    * Returns a String representation of the data in this VecSec3Message object,
    * not including any header.
    * @return a String representation of the data in this VecSec3Message object,
    * not including any header.
    */
   public String toString() {
      return (new String(data));
   }

}
