package com.cynorix.mw.messaging.tpfimpl;

import com.cynorix.mw.messaging.Message;

//----------------------------------------------------------------------------
// Represents an ALC message (client or host)
//----------------------------------------------------------------------------
public class ALCMessage
{
	// Security level user messages indicators, follows the longitudinal parity
	// character
	// -----------------------------------------------------------------------
	public static final byte EOMC = 0x2B;
	public static final byte EOMPB = 0x3D;
	public static final byte EOMI = 0x5F;
	public static final byte EOMU = 0x5E;

	// Record sequence (used in the first byte of PAC and UMSG fields)
	// ---------------------------------------------------------------
	public static final byte RECORDSEQ_FIS = 0x02;
	public static final byte RECORDSEQ_MIS = 0x00;
	public static final byte RECORDSEQ_LIS = 0x01;
	public static final byte RECORDSEQ_OIS = 0x03;

	// UMSG Indicator
	// --------------
	public static final byte UMSG_INDICATOR = 0x3A;

	// UMSG Priority
	// -------------
	public static final byte UMSG_NORMAL = 0x35;
	public static final byte UMSG_PRIORITY = 0x36;

	// PAC & SAC used when erasing or writing the screen
	// -------------------------------------------------
	public static final byte SCREENCODE_WRITE = 0x20;
	public static final byte SCREENCODE_ERASE = 0x2F;

	// Screen parameters
	// -----------------
	public static final byte SCREENPARM_CURSOR = 0x20;
	public static final byte SCREENPARM_NEXTLINE = 0x0D;
	public static final byte SCREENPARM_LINE1 = 0x24;
	public static final byte SCREENPARM_LINE2 = 0x41;
	public static final byte SCREENPARM_LINE3 = 0x42;
	public static final byte SCREENPARM_LINE4 = 0x43;
	public static final byte SCREENPARM_LINE5 = 0x44;
	public static final byte SCREENPARM_LINE6 = 0x45;
	public static final byte SCREENPARM_LINE7 = 0x46;
	public static final byte SCREENPARM_LINE8 = 0x47;
	public static final byte SCREENPARM_LINE9 = 0x48;
	public static final byte SCREENPARM_LINE10 = 0x49;
	public static final byte SCREENPARM_LINE11 = 0x3F;
	public static final byte SCREENPARM_LINE12 = 0x2E;

	// Pushbutton values
	// -----------------
	public static final byte PB_IGNORE = 0x42;
	public static final byte PB_UMSG = 0x48;
	public static final byte PB_ARNK = 0x44;
	public static final byte PB_ET = 0x41;
	public static final byte PB_XITN = 0x49;

	// Size of the header preceding PAC/SAC or UMSG in host output
	// -----------------------------------------------------------
	protected static final byte WSERVER_HDR_SIZE = 4;

	/**
	 * Wire layout used by toMessage and the Message constructor: byte 0 recordSeq, 1 UMSG, 2 PAC,
	 * 3 SAC, then the payload.
	 */
	public byte recordSeq;
	public byte PAC, SAC;
	public byte UMSG;

	protected byte[] data;

	public ALCMessage()
	{
		this( new byte[0] );
	}

	public ALCMessage( byte[] bytes )
	{
		// Raw bytes become the payload only. The record sequence defaults to OIS and the other
		// header bytes stay 0.
		recordSeq = RECORDSEQ_OIS;
		data = bytes;
	}

	public ALCMessage( Message m )
	{
		// The message must hold at least the 4 header bytes, or the array access or allocation
		// throws.
		byte[] msg = m.getData();
		recordSeq = msg[0];
		UMSG = msg[1];
		PAC = msg[2];
		SAC = msg[3];

		data = new byte[msg.length - 4];
		System.arraycopy( msg, 4, data, 0, data.length );
	}

	public ALCMessage( String data )
	{
		// The conversion uses the platform default charset, and so does toString.
		this( data.getBytes() );
	}

	public Message toMessage()
	{
		byte[] msg = new byte[data.length + 4];
		msg[0] = recordSeq;
		msg[1] = UMSG;
		msg[2] = PAC;
		msg[3] = SAC;
		System.arraycopy( data, 0, msg, 4, data.length );
		return new Message( msg );
	}

	public byte[] getData()
	{
		return data;
	}

	public int length()
	{
		return data.length;
	}

	public void setData( byte[] bytes )
	{
		data = bytes;
	}

	public String toString()
	{
		return new String( data );
	}

	public static Message getPushbuttonMsg( byte PB )
	{
		// This gives a 5-byte message with recordSeq MIS, zero UMSG/PAC/SAC and the pushbutton
		// value as the only payload byte.
		byte[] data = new byte[5];
		data[0] = RECORDSEQ_MIS;
		data[4] = PB;
		return new Message( data );
	}

	public static Message getPrinterAckMsg()
	{
		// A header-only message with recordSeq MIS and no payload.
		byte[] data = new byte[4];
		data[0] = RECORDSEQ_MIS;
		return new Message( data );
	}

	protected Message formatHostOutput( byte[] bytes, int size, boolean reply, String applid )
	{
		// size is an index into bytes, not a buffer size.
		byte EOMbyte = bytes[size - 1]; // EOM byte or last data byte.

		// Last byte of user message
		// -------------------------
		if ( bytes[WSERVER_HDR_SIZE] == UMSG_INDICATOR )
			UMSG = bytes[WSERVER_HDR_SIZE + 1];
		else
		{
			PAC = bytes[WSERVER_HDR_SIZE];
			SAC = bytes[WSERVER_HDR_SIZE + 1];
		}

		// strip off the padding
		data = new byte[size - ( WSERVER_HDR_SIZE + 2 + 1 )]; // + null

		System.arraycopy( bytes, (WSERVER_HDR_SIZE + 2), data, 0, data.length );

		// Only format a message if it come from ALC
		// Otherwise just return the message as the data can be a file.
		if ( !applid.equals( "ALC" ) )
			return new Message( data );

		if ( reply )
		{
			// don't break apart reply message unless continuation
			// ---------------------------------------------------
			if ( ( recordSeq & RECORDSEQ_FIS ) == RECORDSEQ_FIS )
			{
				recordSeq = RECORDSEQ_OIS;
				return toMessage();
			}
			else
			{
				return new Message( data );
			}
		}
		else
		{
			// set record sequence ( OIS, MIS, FIS, LIS )
			// ------------------------------------------
			recordSeq = RECORDSEQ_MIS;
			// RECORDSEQ_LIS added next line message to follow
			if ( EOMbyte == EOMC || EOMbyte == EOMU )
				recordSeq = (byte) ( recordSeq | RECORDSEQ_LIS );
			return toMessage();
		}
	}
}
