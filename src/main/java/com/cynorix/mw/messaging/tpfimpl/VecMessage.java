package com.cynorix.mw.messaging.tpfimpl;

import com.cynorix.mw.messaging.Message;

/**
 * The VecMessage class represents a message between the simulator and the
 * application. It contains a 3-byte prefix field preceding the actual data
 * that is sent to or received from the simulator. The VecFullMessage and
 * VecSec3Message classes provide for alternative header formats.
 * <br>
 * The prefix field contains a record sequence code indicating whether the
 * buffer that contains this message is the Middle, Last, First, or Only
 * buffer of a sequence and followed by the two-byte serial number of the
 * request message, for response messages, or a two byte value that is
 * ignored for outgoing request messages.
 * @see VecFullMessage
 * @see VecSec3Message
 */
public class VecMessage {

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

   // size of header fields
   //
   protected final static byte WSERVER_HDR_SIZE = 3;

   // VecMessage header fields
   //
   public byte  recordSeq;
   /**
    * The header on the wire is 3 bytes: recordSeq, then the two serialNum bytes, followed by the
    * data.
    */
   public byte[] serialNum = new byte[2];

   protected byte[] data;

   /**
    * Constructs an empty VecMessage object
    */
   public VecMessage() {
      this(new byte[0]);
   }

   /**
    * Constructs a VecMessage object from a byte array.
    * @param bytes the data to be stored in this instance.
    */
   public VecMessage(byte[] bytes) {
      // serialNum stays zero on a new object, so toMessage sends two zero bytes.
      recordSeq = VecMessage.RECORDSEQ_OIS;
      data = bytes;
   }

   /**
    * Constructs a VecMessage object from a supplied <I>fromHostMessage</I>
    * message.
    * @param fromHostMessage the message to be used as data to be stored in this
    * instance.
    */
   public VecMessage(Message fromHostMessage) {
      // The message must hold at least 3 bytes. A shorter one fails with an array exception.
      byte[] msgBytes = fromHostMessage.getData ();
      this.recordSeq = msgBytes[0];
      this.serialNum[0] = msgBytes[1];
      this.serialNum[1] = msgBytes[2];
      data = new byte[msgBytes.length-WSERVER_HDR_SIZE];
      System.arraycopy(msgBytes,WSERVER_HDR_SIZE,data,0,data.length);
   }

   /**
    * Constructs a VecMessage object from a String.
    * @param str the data to be stored in this instance.
    */
   public VecMessage(String str) {
      this(str.getBytes());
   }

   /**
    * Returns a new message containing this VecMessage object data and a
    * prefix header.
    * @return a message containing this VecMessage object data and a prefix
    * header.
    */
   public Message toMessage() {
      byte[] msgBytes = new byte[WSERVER_HDR_SIZE+data.length];
      msgBytes[0] = this.recordSeq;
      msgBytes[1] = this.serialNum[0];
      msgBytes[2] = this.serialNum[1];

      System.arraycopy(data,0,msgBytes,WSERVER_HDR_SIZE,data.length);
      return (new Message(msgBytes));
   }

   /**
    * Returns data associated with this VecMessage object, not including
    * any header.
    * @return data associated with this VecMessage object, not including any
    * header.
    */
   public byte[] getData() {
      return (data);
   }

   /**
    * Returns the length of data associated with this VecMessage object,
    * not including any header.
    * @return the length of data associated with this VecMessage object, not
    * including any header.
    */
   public int length() {
      return (data.length);
   }

   /**
    * Sets data associated with this VecMessage object, not including
    * any header.
    * @param bytes byte array containing the data to be set
    */
   public void setData(byte[] bytes) {
       data = bytes;
   }

   /**
    * Returns a String representation of the data in this VecMessage object,
    * not including any header.
    * @return a String representation of the data in this VecMessage object,
    * not including any header.
    */
   public String toString() {
      return (new String(data));
   }

   /**
    * Constructs a Message that contains the data from an iBuffer. This method
    * is used to construct a response message from an iBuffer containing data
    * that was received from a TPF host server.
    * This method may force the <I>recordSeq</I> field to RECORDSEQ_OIS
    * depending on the <I>hostType</I> and <I>wantsVecMessage</I>
    * parameter values.
    * @param iBuffer the iBuffer that contains a data received from a TPF host
    * server.
    * @param numRead the total number of bytes in the iBuffer.
    * @param msgStart the number of additional bytes to skip after the
    * 4-byte header before the data.
    * @param wantsVecMessage true if the <I>recordSeq</I> field should be forced
    * to RECORDSEQ_OIS.
    * @param hostType the host type identifier, such as VECTR.
    * @return the Message that was constructed.
    */
   protected Message formatHostOutput(byte[] iBuffer, int numRead, int msgStart, boolean wantsVecMessage, String hostType) {
      // The host buffer has one extra byte ahead of these fields, so they start at offset 1 and
      // the data starts at msgStart + 4. numRead 50 with msgStart 0 gives 46 data bytes.
      recordSeq = iBuffer[1];
      serialNum[0] = iBuffer[2];
      serialNum[1] = iBuffer[3];
      data = new byte[numRead-msgStart-WSERVER_HDR_SIZE-1];
      System.arraycopy(iBuffer,msgStart+WSERVER_HDR_SIZE+1,data,0,data.length);
      // Other host types get the bare data, but recordSeq, serialNum and data of this object are
      // still updated.
      if (!hostType.equals("VECTR")) {
         return (new Message(data));
      }
      if (wantsVecMessage) {
         // FIS or OIS segments are relabeled OIS and sent with the header. Middle and last
         // segments go out as bare data.
         if ((recordSeq & RECORDSEQ_FIS) == RECORDSEQ_FIS) {
            recordSeq = RECORDSEQ_OIS;
            return (this.toMessage());
         }
         return(new Message(data));
      } else {
         // The header keeps recordSeq as received from the host.
         return (this.toMessage());
      }
   }

}
