/*
 * Holds a conversation key made of an optional global id and named segments, kept as byte arrays
 * in a Hashtable. String segments are encoded to UTF-8 when put and decoded when read. The parsing
 * constructor feeds each name=value pair through putSegment, so a key built from a non-empty valid
 * string already reports hasChanged as true. Every put or remove sets the change flag, and only
 * clear resets it. A key with no global id counts as a fragment.
 */
package com.cynorix.mw.messaging;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ConvKey implements Serializable {

	String 		m_globalID;
	Hashtable	m_segments = new Hashtable();
	boolean		m_hasChangedFlg = false;

	/**
	* Default constructor;
	*/
	public	ConvKey() {}

	/**
	* Parses a context key made of name=value segments separated by commas or spaces.
	*/
	public	ConvKey( String contextKey)	{
		// Each comma and each space is a delimiter, and runs of delimiters yield no empty tokens,
		// so "a=1, b=2" gives the tokens a=1 and b=2.
		StringTokenizer tokenizer = new StringTokenizer(contextKey, ", ");
		while (tokenizer.hasMoreTokens()) {
			StringTokenizer segmentTokenizer = new StringTokenizer(tokenizer.nextToken(), "=");
			// A segment must split into exactly two parts: "c=3=4" gives three tokens and "d="
			// gives one, so both are skipped.
			if (segmentTokenizer.countTokens() != 2) { // ignore a segment in wrong format.
				continue;
			}
			try	{
				putSegment(segmentTokenizer.nextToken(),segmentTokenizer.nextToken());
			}	catch(Exception e)	{}	// ignore a segment in wrong format.
		} // while
	}

	public	boolean	hasChanged() {
		return m_hasChangedFlg;
	}

	public	String getGlobalId()	{
		return m_globalID;
	}

	public	void setGlobalId(String id)	{
		m_globalID = id;
	}

	public	boolean containsSegment( String name) {
		return m_segments.containsKey( name);
	}

	public	byte[] getByteSegment( String name) {
		return	(byte[])m_segments.get( name);
	}

	public	String getSegment( String name) {
		byte[] val = getByteSegment( name);
		if( val == null)
			return null;

		try	{
			return new String( val, "UTF8");
		}	catch( UnsupportedEncodingException e) {
			throw	new	ServiceException( "Java runtime does not support 'UTF8' encoding." ,e);
		}
	}

	public	boolean isEmpty()	{
		return	m_segments.isEmpty();
	}

	public	boolean	isFragment() {
		return (m_globalID == null);
	}

	public Enumeration segmentNames()	{
		return	m_segments.keys();
	}

	public void putByteSegment( String name, byte[] value) {
		// Hashtable rejects null names and values, so a null name or value throws
		// NullPointerException here, before the flag is set.
		m_segments.put( name, value);
		m_hasChangedFlg = true;
	}

	public void putSegment( String name, String value)	{
		byte[] buff;

		if( value == null)
			buff = null;
		else	{
			try	{
				buff = value.getBytes("UTF8");
			}	catch( UnsupportedEncodingException e) {
				throw	new	ServiceException( "Java runtime does not support 'UTF8' encoding." ,e);
			}
		}

		putByteSegment( name, buff);
	}

	public	void removeSegment( String name) {
		m_segments.remove( name);
		m_hasChangedFlg = true;
	}

/**
* Clears this conversation key: global id, segments and change flag.
*/
	public	void clear() {
		// A fresh table replaces the old one, so the cleared key again reports isEmpty as true.
		m_globalID = null;
		m_segments = new Hashtable();
		m_hasChangedFlg = false;
	}

	public	int segmentCount() {
		return m_segments.size();
	}

}
