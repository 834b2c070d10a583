/*
 * Process-wide diagnostic writer with levels from NONE to ALL. instance() lazily creates one
 * shared object writing to System.out, and instance(file) creates it or points it at a file in
 * append mode. The public print, println and dump overloads first drop messages above the current
 * level. All of them then go through the synchronized print(level, pw, msg), which writes only
 * when setOldDiagOutput(true) was called. dump turns bytes into a hex and ASCII block with
 * formatDump before printing. A timestamp and level tag are added only at the start of a line,
 * tracked through lastCharPrinted.
 */
package com.cynorix.mw.messaging.tpfimpl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

//----------------------------------------------------------------------------
// This is essentially utilities for handling dumps and a convenient way for
// printing messages to stdout (in DET). Note that these utilities
// are not necessary to the operation of the API and thus do not
// utilize the logging credentials needed.
//----------------------------------------------------------------------------
public class Diag
{
	/**
	 * A message is printed when its level is at most currLevel, so a higher setting lets more
	 * through.
	 */
	public final static int NONE = 0;
	public final static int ERROR = 1;
	public final static int WARN = 2;
	public final static int INFO = 3;
	public final static int DEBUG = 4;
	public final static int ALL = 5;
	
	/**
	 * Target of every overload that takes no PrintWriter; setFile, setStream and setWriter replace
	 * it.
	 */
	PrintWriter diagOut;
	/**
	 * Defaults to INFO, so DEBUG messages and the dumps without a level are dropped until raised.
	 */
	int	currLevel;
	/**
	 * Byte limit for formatDump; the default 4096 gives 256 lines of 16 bytes.
	 */
	int maxDumpSize;
	/**
	 * A newline here means the next print starts a fresh line and gets a timestamp.
	 */
	char lastCharPrinted;
	
	SimpleDateFormat dateFormat;
	/**
	 * False by default, so nothing is written until setOldDiagOutput(true).
	 */
	boolean oldDiagOutput;
	static Diag diag;

	//------------------------------------------------------------------------
	protected Diag()
	//------------------------------------------------------------------------
	{
		currLevel = INFO;
		maxDumpSize = 4096;
		lastCharPrinted = '\n';
		diagOut = new PrintWriter( System.out );
		// Month, day, two-digit year and time with milliseconds, ending in a space that separates
		// it from the level tag.
		dateFormat = new SimpleDateFormat( "MM/dd/yy' 'HH:mm:ss.SSS " );
	}

	//------------------------------------------------------------------------
	protected Diag( String file ) throws IOException 
	//------------------------------------------------------------------------		
	{
		this.currLevel = INFO;
		this.maxDumpSize = 4096;
		this.lastCharPrinted = '\n';
		// setFile opens the file in append mode; if it can't be opened, the IOException leaves
		// this constructor and instance(file).
		setFile( file );
		dateFormat = new SimpleDateFormat( "MM/dd/yy' 'HH:mm:ss.SSS " );
	}

	//------------------------------------------------------------------------
	public synchronized static Diag instance()
	//------------------------------------------------------------------------
	{
		// Synchronized on the class, so concurrent first calls still create only one instance.
		if ( diag == null )
			diag = new Diag();

		return diag;
	}

	//------------------------------------------------------------------------
	public synchronized static Diag instance( String file ) throws IOException
	//------------------------------------------------------------------------
	{
		// A later call with a file only redirects the existing instance; level, dump size and
		// output switch are kept.
		if ( diag == null )
			diag = new Diag( file );
		else
			diag.setFile( file );

		return diag;
	}

	//------------------------------------------------------------------------
	public void setFile( String filename ) throws IOException
	//------------------------------------------------------------------------
	{
		diagOut = new PrintWriter( new FileOutputStream( filename, true ) );
	}

	//------------------------------------------------------------------------
	public void setStream( OutputStream os )
	//------------------------------------------------------------------------
	{
		diagOut = new PrintWriter( os );
	}

	//------------------------------------------------------------------------
	public void setWriter( Writer writer )
	//------------------------------------------------------------------------
	{
		diagOut = new PrintWriter( writer );
	}

	//------------------------------------------------------------------------
	public PrintWriter getWriter()
	//------------------------------------------------------------------------
	{
		return diagOut;
	}

	//------------------------------------------------------------------------
	public void setLevel( int level )
	//------------------------------------------------------------------------
	{
		this.currLevel = level;
		// Out-of-range values are clamped: setLevel(9) gives ALL (5) and setLevel(-1) gives NONE.
		if ( currLevel < NONE )
			currLevel = NONE;
		if ( currLevel > ALL )
			currLevel = ALL;
	}

	//------------------------------------------------------------------------
	public int getLevel()
	//------------------------------------------------------------------------
	{
		return currLevel;
	}

	//------------------------------------------------------------------------
	public void setMaxDumpSize( int size )
	//------------------------------------------------------------------------
	{
		// Values outside 0 to 65536 leave the old size. 0 means no limit in formatDump, and other
		// sizes round down to whole lines, so 100 gives 6 lines or 96 bytes.
		if ( size < 0 || size > 0x10000 )
			return; //silently ignore invalid sizes
		this.maxDumpSize = size;
	}

	//------------------------------------------------------------------------
	public int getMaxDumpSize()
	//------------------------------------------------------------------------
	{
		return maxDumpSize;
	}

	//------------------------------------------------------------------------
	public void setOldDiagOutput( boolean yesno )
	//------------------------------------------------------------------------
	{
		oldDiagOutput = yesno;
	}

	/**
	 Formats the first size bytes of data as a hex dump with an ASCII column,
	 16 bytes per line, limited to maxDumpSize bytes.
	 */
	//------------------------------------------------------------------------
	public String formatDump( byte[] data, int size )
	//------------------------------------------------------------------------
	{
		// maxSize counts lines, not bytes: 4096 / 16 gives 256.
		int rowCount = 0, itemCount = 0, maxSize = maxDumpSize / 16;
		// Offset field reused for every line and overwritten right-aligned, so 0x10 shows as
		// "0010". An unlimited dump past 0xFFF0 widens it to fit the offset.
		byte[] offsetField = "0000".getBytes();
		StringBuffer asciiDump = new StringBuffer( " " );
		// Only an initial capacity of about 80 characters per line; the buffer still grows if more
		// is appended.
		StringBuffer alldump = new StringBuffer( 16 * 5 * maxSize );

		int c = 0;

		for ( int x = 0; x < size; x++ )
		{
			if ( itemCount % 16 == 0 )
			{ // beginning of new line
				// Line offset: row 3 gives 48, written as "30" and placed right-aligned as "0030".
				c = rowCount * 16;
				String hexVal = Integer.toHexString( c ).toUpperCase();
				byte[] lineHdr = hexVal.getBytes();
				if ( lineHdr.length > offsetField.length )
					offsetField = new byte[ lineHdr.length ];
				System.arraycopy( lineHdr, 0, offsetField, (offsetField.length - lineHdr.length), lineHdr.length );
				alldump.append( new String( offsetField ) + ": " );
			}

			// Bytes are signed, so -1 is shifted to 255 and prints as "FF".
			c = data[x];
			if ( c < 0 )
				c += 256;

			String hexVal = Integer.toHexString( c ).toUpperCase();
			if ( hexVal.length() < 2 )
				hexVal = "0" + hexVal;

			alldump.append( hexVal + " " );

			itemCount++;

			// Bytes 0x80 to 0xFF are negative here and become '.', as do control bytes below 0x20.
			if ( data[x] >= 0x20 && data[x] <= 0x7F )
				asciiDump.append( (char) data[x] );
			else
				asciiDump.append( '.' );

			if ( itemCount == 8 )
				alldump.append( " " ); // halfway mark
			else if ( itemCount == 16 )
			{ // end of line
				alldump.append( asciiDump + "\n" );
				// Length 1 keeps the leading space that separates the hex columns from the ASCII
				// column.
				asciiDump.setLength( 1 );
				itemCount = 0;
				rowCount++;

				// Checked only after rowCount has been incremented, so a maxSize of 0 never
				// matches and the whole buffer is dumped.
				if ( rowCount == maxSize )
					break; // we're reached max, return
			} // else blank section. handle last one.
		}
		// blank out rest of struct if there's more
		if ( itemCount > 0 )
		{
			// Pads the short last line so its ASCII column lines up: 5 bytes get 11 blanks of
			// three spaces plus the halfway space.
			while ( itemCount < 16 )
			{
				itemCount++;
				alldump.append( "   " );
				if ( itemCount == 8 )
					alldump.append( " " ); // halfway mark
			}
			alldump.append( asciiDump + "\n" );
		}
		return alldump.toString();
	}

	//------------------------------------------------------------------------
	public void dump( int level, PrintWriter pw, byte[] data, int size )
	//------------------------------------------------------------------------
	{
		// Level is checked before formatDump so that dropped dumps are never formatted.
		if ( level > currLevel )
			return;

		print( level, pw, formatDump( data, size ) );
	}

	//------------------------------------------------------------------------
	public void dump( int level, byte[] data, int size )
	//------------------------------------------------------------------------
	{
		if ( level > currLevel )
			return;

		print( level, formatDump( data, size ) );
	}

	//------------------------------------------------------------------------
	public void dump( byte[] data, int size )
	//------------------------------------------------------------------------
	{
		// The overloads without a level use DEBUG, so they print nothing at the default INFO
		// level.
		if ( DEBUG > currLevel )
			return;

		print( DEBUG, formatDump( data, size ) );
	}

	//------------------------------------------------------------------------
	public void dump( int level, String tag, byte[] data, int size )
	//------------------------------------------------------------------------
	{
		if ( level > currLevel )
			return;

		print( level, tag + "\n" + formatDump( data, size ) );
	}

	//------------------------------------------------------------------------
	public void dump( String tag, byte[] data, int size )
	//------------------------------------------------------------------------
	{
		if ( DEBUG > currLevel )
			return;

		print( DEBUG, tag + "\n" + formatDump( data, size ) );
	}

	//------------------------------------------------------------------------
	public synchronized void print( int level, PrintWriter pw, String msg )
	//------------------------------------------------------------------------
	{
		// This overload checks no level; the other print, println and dump overloads check it
		// before calling here.
		if ( !oldDiagOutput )
			return;
		// we want to get the entire msg buffer at once so that multi-threaded access 
		// won't get intervening lines between this one.

		if ( lastCharPrinted == '\n' )
		{
			String dateStamp = dateFormat.format( new Date() );
			pw.print( dateStamp + levelToString( level ) + ": " + msg );
		}
		else
			pw.print( msg );

		// An empty msg has no last character and throws StringIndexOutOfBoundsException here.
		lastCharPrinted = msg.charAt( msg.length() - 1 );
		// Flushed on every call, so output appears at once even on a buffered stream.
		pw.flush();
	}

	//------------------------------------------------------------------------
	public void print( int level, String msg )
	//------------------------------------------------------------------------
	{
		if ( level > currLevel )
			return;

		print( level, diagOut, msg );
	}

	//------------------------------------------------------------------------
	public void print( String msg )
	//------------------------------------------------------------------------
	{
		if ( INFO > currLevel )
			return;

		print( INFO, diagOut, msg );
	}

	//------------------------------------------------------------------------
	public void println( int level, String msg )
	//------------------------------------------------------------------------
	{
		if ( level > currLevel )
			return;

		// The added newline makes the next print start a stamped line.
		print( level, diagOut, msg + "\n" );
	}

	//------------------------------------------------------------------------
	public void println( String msg )
	//------------------------------------------------------------------------
	{
		if ( INFO > currLevel )
			return;

		print( INFO, diagOut, msg + "\n" );
	}

	//------------------------------------------------------------------------
	public static String toHexString( byte[] data )
	//------------------------------------------------------------------------
	{
		// Two uppercase hex digits per byte with no separator: bytes 0x0A and 0xFF give "0AFF",
		// and an empty array gives "".
		String allData = new String();
		int c = 0;

		for ( int x = 0; x < data.length; x++ )
		{
			c = data[x];
			if ( c < 0 )
				c += 256;

			String hexVal = Integer.toHexString( c ).toUpperCase();

			if ( hexVal.length() < 2 )
				hexVal = "0" + hexVal;

			allData += hexVal;
		}
		return allData;
	}

	//------------------------------------------------------------------------
	public static String toHexString( byte data )
	//------------------------------------------------------------------------
	{
		// Wraps the byte in a one-element array so the array version does the formatting.
		byte[] temp = new byte[1];
		temp[0] = data;
		return toHexString( temp );
	}

	//------------------------------------------------------------------------
	protected String levelToString(int level)
	//------------------------------------------------------------------------
	{
		// NONE, ALL and unknown levels get an empty tag, so their line shows only the stamp and ":
		// ".
		if (level == Diag.DEBUG)
			return "DBG";
		else if (level == Diag.INFO)
			return "INF";
		else if (level == Diag.WARN)
			return "WRN";
		else if (level == Diag.ERROR)
			return "ERR";
		else
			return "";
	}
}
