package com.cynorix.mw.messaging;

/**
 * The byte payload that every Service sends and receives.
 */
public class Message
{
	protected byte[] data;

	public Message()
	{
		data = new byte[0];
	}

	public Message( byte[] bytes )
	{
		data = bytes;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData( byte[] bytes )
	{
		data = bytes;
	}

	public int length()
	{
		return data.length;
	}

	public String toString()
	{
		// The conversion uses the platform default charset, as the Vec*, ALC and Monitor messages do.
		return new String( data );
	}
}
