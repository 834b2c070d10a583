/*
 * Holds a monitor event as a one-byte event code followed by a payload. The Message constructor
 * splits the first byte off into eventCode, and toMessage puts it back in front of the data, so
 * the two convert in opposite directions.
 */
package com.cynorix.mw.messaging.tpfimpl;

import com.cynorix.mw.messaging.Message;

public class MonitorMessage
{ 
  public static final byte CONNECTION_UP  = 0x01;
  public static final byte CONNECTION_DOWN  = 0x02;
  public static final byte LOGON_ERROR  = 0x03;
  public byte eventCode;
  protected byte[] data;

  /**
   * eventCode stays 0 with this constructor and the byte and String constructors.
   */
  public MonitorMessage() {
    data = new byte[0];
  }

  public MonitorMessage( byte[] bytes ) {
    this.data = bytes;
  }

  public MonitorMessage( Message m )
  {
    byte[] msg = m.getData();
    eventCode = msg[0];
    // An empty message gives a length of -1 here and throws NegativeArraySizeException.
    data = new byte[msg.length-1];
	System.arraycopy( msg, 1, data, 0, data.length );
  }

  public MonitorMessage( String data ) {
    // getBytes uses the platform default charset.
    this( data.getBytes() );
  }

  public Message toMessage() {
    byte[] msg = new byte[data.length+1];
    msg[0] = eventCode;
    System.arraycopy( data, 0, msg, 1, data.length );
    return new Message( msg );
  }

  public byte[] getData() {
    return data;
  }

  public int length() {
    return data.length;
  }

  public void setData( byte[] bytes ) {
    data = bytes; 
  }

  public String toString() {
    return new String( data );
  }
}
