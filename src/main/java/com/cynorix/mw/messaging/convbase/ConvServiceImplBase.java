/*
 * Implements a conversational service over a ClientPrimitives transport that the subclass supplies
 * through createPrimitives. init opens the connection and marks the service active, and many
 * operations throw once terminate has closed it. A conversation is a ConvContextImpl whose
 * envelope comes from the logon service, is replaced by every call and is sent to the logoff
 * service when destroyed. init can also build a default context from properties, which terminate
 * then logs off. Asynchronous requests run the two-argument call on a new thread each.
 */
package com.cynorix.mw.messaging.convbase;

import com.cynorix.mw.beans.Bean;
import com.cynorix.mw.beans.BeanPropertyInfo;
import com.cynorix.mw.exceptions.FeatureNotSupportedException;
import com.cynorix.mw.messaging.ConvContext;
import com.cynorix.mw.messaging.ConvKey;
import com.cynorix.mw.messaging.ConvService;
import com.cynorix.mw.messaging.Handler;
import com.cynorix.mw.messaging.Message;
import com.cynorix.mw.messaging.ServiceException;
import com.cynorix.mw.messaging.Transaction;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
*
* Provide an simple implementation of conversational Service.
*
**/

public abstract class ConvServiceImplBase implements Bean, ConvService
{
	protected ClientPrimitives m_primitives;
	protected ConvContextImpl m_ctx;
	protected boolean m_isActiveFlg = false;
	/**
	 * Set by init when it builds a default context; terminate then logs off whatever context is
	 * current and clears it.
	 */
	boolean m_implicity = false;
	Properties m_prop;

	/**
	 * Called by init for the connection, and by getPropertyInfo for a separate instance used only
	 * to describe properties.
	 */
	abstract protected ClientPrimitives createPrimitives();
// ---------------------------------------------------------------------
//	Section implementation of Bean
// ---------------------------------------------------------------------

	public synchronized void init( Properties props )
	{
		// An active service refuses re-init, but after terminate clears the flag it can be
		// initialised again with new properties.
		if ( m_isActiveFlg )
			throw new ServiceException( "Can not init an active session" );
		m_prop = props;
		m_primitives = createPrimitives();
		m_primitives.initConnection( props );
		// Set before the default context is built, because createConvContext throws on an inactive
		// service.
		m_isActiveFlg = true;

		// Only the exact, case-sensitive value true builds a default context; otherwise m_ctx
		// stays unset until setConvContext.
		String initDefaultCtx = props.getProperty( "initDefaultCtx" );
		if ( initDefaultCtx != null && initDefaultCtx.equals( "true" ) )
		{
			m_implicity = true; // session will create and destroy the context
			// segments will contain name = value (CSV)
			String segs = props.getProperty( "convKeySegments" );
			ConvKey key = null;
			if ( segs != null )
			{
				// Entries split on commas and spaces, so "a=1, b=2" gives "a=1" and "b=2"; each
				// must split on '=' into exactly two parts, so "a=" or "a=1=2" is rejected.
				StringTokenizer tk1 = new StringTokenizer( segs, ", " );
				while ( tk1.hasMoreTokens() )
				{
					String fName = tk1.nextToken();
					StringTokenizer tk2 = new StringTokenizer( fName, "=" );
					if ( tk2.countTokens() != 2 )
						throw new ServiceException( "Error in policy file: defaultKeySegments" );
					// The key stays null when the property is absent or holds no entries, and
					// getInitialEnvelop then marshals an empty key.
					if ( key == null )
						key = new ConvKey();
					key.putSegment( tk2.nextToken(), tk2.nextToken() );
				}
			}
			// Logs on to get the envelope, then makes the context current for the two-argument
			// call.
			ConvContext ctx = createConvContext( key );
			setConvContext( ctx );
		}

	}

	/**
	 * Both service names are read from the properties stored by init, so they need init to have
	 * run.
	 */
	protected String getLogoffSvcNm()
	{
		return getProperties().getProperty( "logoffsvc", "^EndSession" );
	}

	protected String getLogonSvcNm()
	{
		return getProperties().getProperty( "logonsvc", "^CreateSession" );
	}

	protected Properties getProperties()
	{
		return m_prop;
	}

	public synchronized void destroy()
	{
		terminate();
	}

	/**
	 * Uses a new primitives instance instead of m_primitives, so it does not need init or the open
	 * connection.
	 */
	public synchronized BeanPropertyInfo[] getPropertyInfo( Properties props )
	{
		return createPrimitives().getPropertyInfo( props );
	}


// ---------------------------------------------------------------------
//	Section implementation of ConvService
// ---------------------------------------------------------------------

	public synchronized ConvContext createConvContext( ConvKey convKey )
	{
		if ( !m_isActiveFlg )
			throwEndedEx();
		return new ConvContextImpl( getInitialEnvelop( convKey ) );
	}

	public synchronized ConvContext createConvContext( String name )
	{
		throw new FeatureNotSupportedException();
	}

	public synchronized void setConvContext( ConvContext cntx )
	{
		// Another ConvContext implementation fails the cast with ClassCastException, and a null
		// context throws NullPointerException at the flag check.
		ConvContextImpl ctx = (ConvContextImpl) cntx;
		if ( !ctx.m_isValidFlg )
			throw new ServiceException( "Conversational Context is invalid" );
		m_ctx = ctx;
	}

	public synchronized ConvContext getConvContext()
	{
		return m_ctx;
	}

	/**
	 * Detaches the current context without logging it off, so terminate will not log it off; the
	 * caller can still pass it to destroyConvContext.
	 */
	public synchronized ConvContext clearConvContext()
	{
		ConvContextImpl ctx = m_ctx;
		m_ctx = null;
		return ctx;
	}

	public void destroyConvContext( ConvContext cntx )
	{
		if ( !m_isActiveFlg )
			throwEndedEx();
		// Locks the context rather than the service, so logoff cannot interleave with call's
		// envelope swap; the logoff reply is ignored, and if the logoff throws the context stays
		// valid.
		synchronized ( cntx )
		{
			m_primitives.call( getLogoffSvcNm(), ( (ConvContextImpl) cntx ).m_envelop );
			( (ConvContextImpl) cntx ).m_isValidFlg = false;
		}
	}


	public synchronized Transaction getTransaction()
	{
		if ( !m_isActiveFlg )
			throwEndedEx();
		// Each call returns a new TransactionImpl over the shared primitives, so all of them act
		// on this one connection.
		return ( new TransactionImpl( m_primitives ) );
	}

	public void send( String svc, Message msg )
	{
		if ( !m_isActiveFlg )
			throwEndedEx();
		// The NullHandler discards the reply and only prints timeouts and errors to standard
		// error.
		sendRequest( svc, msg, new NullHandler() );
	}

	/**
	 * The thread uses whatever context is current when it runs, not when the request was made; the
	 * return value is always 0.
	 */
	public int sendRequest( String svc, Message msg, Handler handler )
	{
		if ( !m_isActiveFlg )
			throwEndedEx();
		( new InvokeThread( this, svc, msg, handler ) ).start();

		return 0;
	}

	public synchronized int subscribe( String svc, Handler handler )
	{
		if ( !m_isActiveFlg )
			throwEndedEx();
		throw new FeatureNotSupportedException();
	}

	public synchronized void unsubscribe( int sbscrId )
	{
		if ( !m_isActiveFlg )
			throwEndedEx();
		throw new FeatureNotSupportedException();
	}

	public Message call( String svc, Message msg, ConvContext cntx ) throws ServiceException
	{
		if ( !m_isActiveFlg )
			throwEndedEx();
		ConvContextImpl ctx = (ConvContextImpl) cntx;
		// The null test comes first, so a null context gives a ServiceException rather than a
		// NullPointerException.
		if ( cntx == null || ctx.m_isValidFlg == false )
			throw new ServiceException( "Invalid or null conversational context" );

		byte[] rawInp;

		// A null message is sent as an empty byte array.
		if ( msg == null )
			rawInp = new byte[ 0 ];
		else
			rawInp = msg.getData();

		// The transport call holds neither the service nor the context lock; only the envelope
		// swap below is synchronised on the context.
		byte[][] rawOuts = m_primitives.call( svc, rawInp, ctx.m_envelop );
		synchronized ( cntx )
		{
			// the returned envelope replaces the context's envelope
			ctx.m_envelop = rawOuts[ 0 ];
		}
		return new Message( rawOuts[ 1 ] );
	}

	public Message call( String svc, Message msg )
	{
		// Uses the current context, so with none set this throws the invalid-or-null
		// ServiceException.
		return call( svc, msg, m_ctx );
	}

	// -------------------------- CONVENIENCE METHODS
	public synchronized void terminate()
	{
		// A repeated terminate, or one before init, returns at once.
		if ( !m_isActiveFlg )
			return;

		// When init created a default context, whatever context is current is logged off before
		// the connection closes. The connection closes even if the logoff fails.
		try
		{
			if ( m_implicity && m_ctx != null )
			{
				destroyConvContext( m_ctx );
				m_ctx = null;
			}
		}
		finally
		{
			m_implicity = false;
			m_primitives.closeConnection();
			m_isActiveFlg = false;
		}
	}


	/**
	 * Also asks the transport, so a dropped connection reports inactive while m_isActiveFlg is
	 * still true.
	 */
	public synchronized boolean isActive()
	{
		return ( m_isActiveFlg && m_primitives.isConnectionAlive() );
	}

	// -------------------------------- Protected methods -----------------------

	protected byte[] getInitialEnvelop( ConvKey convKey )
	{
		// Marshall the key
		if ( convKey == null )
			convKey = new ConvKey();


		// Marshals a 4-byte segment count, then each name and value as writeUTF's 2-byte length
		// plus modified UTF-8; one segment a=1 gives 4 + 3 + 3 = 10 bytes, and a null key only the
		// count 0.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream( bos );
		try
		{
			dos.writeInt( convKey.segmentCount() );
			Enumeration names = convKey.segmentNames();
			while ( names.hasMoreElements() )
			{
				String name = (String) names.nextElement();
				dos.writeUTF( name );
				String val = convKey.getSegment( name );
				dos.writeUTF( val );
			}
		}
		catch ( IOException e )
		{
			throw new ServiceException( "Error creating input message to logon.", e );
		}
		// end marshall

		// Logon service returns envelope -- this will be added to the context object
		return m_primitives.call( getLogonSvcNm(), bos.toByteArray() );
	}

	protected void throwEndedEx()
	{
		throw new ServiceException( "Service is inactive." );
	}

	/**
	 * terminate returns at once if the service has already ended.
	 */
	public void finalize() throws Throwable
	{
		destroy();
		super.finalize();
	}

	public void processNextMessage( int timeOut ) throws ServiceException
	{
		throw new FeatureNotSupportedException( "ProcessNextMessage is not implemented yet" );
	}

	public int startMonitor( String qname, Handler handlerIntf ) throws ServiceException
	{
		throw new FeatureNotSupportedException( "startMonitor is not implemented yet" );
	}

	public void stopMonitor( int monitorid ) throws ServiceException
	{
		throw new FeatureNotSupportedException( "stopMonitor is not implemented yet" );
	}


}
