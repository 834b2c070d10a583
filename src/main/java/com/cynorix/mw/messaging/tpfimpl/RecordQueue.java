/*
 * Collects Message records in arrival order and keeps a running byte total and record count.
 * getFile joins them once into a single Message and caches it. After that addRecord refuses more
 * records until reset clears the queue, and complete reports whether that cached file exists.
 */
package com.cynorix.mw.messaging.tpfimpl;

import com.cynorix.mw.messaging.Message;

import java.util.Enumeration;
import java.util.Vector;

class RecordQueue extends Vector {
  /**
   * size is the sum of record lengths and sizes the joined buffer; count is the number of records
   * added.
   */
  public int size, count;
  public String responseType;
  protected Message file;

  public RecordQueue() {
    super();
  }

  public RecordQueue( String responseType ) {
    super();
    this.responseType = responseType;
  }

  public void addRecord( Message m ) {
    if ( file != null ) {
      // Once getFile has built the file, more records would not be in it, so adding throws
      // IllegalStateException.
      throw new IllegalStateException();
    }
    size += m.length();
    addElement( m );
    count += 1;
  }

  public Message getFile() {
    if ( file != null ) {
      return file;
    } else {
      int ndx = 0;
      // Records of 3 and 5 bytes give an 8-byte file, with the second record copied in at offset
      // 3.
      byte[] data = new byte[size];
      Enumeration e = elements();
      while ( e.hasMoreElements() ) {
        Message m = (Message)e.nextElement();
        System.arraycopy( m.getData(), 0, data, ndx, m.length() );
        ndx += m.length();
      }
      file = new Message( data );
      return file;
    }
  }

  public boolean complete() {
    return file != null;
  }

  public void reset() {
    // This clears the records, cached file, size and count so the queue can be refilled.
    clear();
    file = null;
    size = 0;
    count = 0;
  }
}
