/*
 * Keeps a pool of conversational services built through BeanFactory from the servicePolicy
 * property. init reads min, max and waitTime and creates min services up front. m_all holds every
 * service created and m_avail the idle ones, so in-use is their size difference. reserve hands out
 * the most recently released idle service, creating one when none is idle, and waits while max are
 * in use; release returns one and wakes a single waiter. terminate ends every service and disables
 * the pool.
 */
package com.cynorix.mw.messaging.convbase;

import com.cynorix.mw.beans.BeanBase;
import com.cynorix.mw.beans.BeanFactory;
import com.cynorix.mw.beans.BeansException;
import com.cynorix.mw.messaging.ConvService;
import com.cynorix.mw.messaging.ConvServicePool;
import com.cynorix.mw.messaging.ServiceException;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 *
 * Provide an simple implementation of a Bean conversational Service Pool.
 *
 **/

public class ConvServicePoolImpl extends BeanBase implements ConvServicePool
{

	int m_min;
	int m_max;
	/**
	 * Milliseconds passed to Object.wait; 0 waits without a limit.
	 */
	int m_waitTm;

	private static String loggerName = "com.cynorix.mw.messaging.convbase";

	String m_policy;
	String m_loggerPolicy;
	String m_servicePolicy;

	Vector m_avail = new Vector();
	Vector m_all = new Vector();

	/**
	 * terminate sets this false and nothing sets it back, so a terminated pool refuses reserve
	 * from then on.
	 */
	boolean m_isActiveFlg = true;

	public void init()
	{
		m_policy = getProperty( "policy" );
		try
		{
			String min = getProperty( "min" );
			// This BeansException is not a NumberFormatException, so it passes through the catch
			// unchanged; a non-integer such as "5 " or "x" gets the non-numeric message.
			if ( min == null )
				throw new BeansException( "'min' property is required." );
			m_min = Integer.valueOf( min ).intValue();
		}
		catch ( NumberFormatException e )
		{
			throw new BeansException( "'min' property is non-numeric." );
		}


		try
		{
			String max = getProperty( "max" );
			if ( max == null )
				throw new BeansException( "'max' property is required." );
			m_max = Integer.valueOf( max ).intValue();
		}
		catch ( NumberFormatException e )
		{
			throw new BeansException( "'max' property is non-numeric." );
		}

		try
		{
			String waitTm = getProperty( "waitTime" );
			if ( waitTm == null )
				throw new BeansException( "'waitTime' property is required." );
			m_waitTm = Integer.valueOf( waitTm ).intValue();
		}
		catch ( NumberFormatException e )
		{
			throw new BeansException( "'waitTime' property is non-numeric." );
		}

		m_loggerPolicy = getProperty( "loggerpolicy", "default" );
		m_servicePolicy = getProperty( "servicePolicy" );
		if ( m_servicePolicy == null )
			throw new BeansException( "'servicePolicy' property is required." );

		initServices();
	}

	public void destroy()
	{
		terminate();
	}

	public synchronized ConvService reserve()
	{
		if ( !m_isActiveFlg )
			throw new IllegalStateException( "Connection Pool is not active." );
		// When max services are out this waits, and throws if still at the limit, before anything
		// is created.
		waitIfAtLimit();

		// With nothing idle a new service is added to both lists, so it counts in m_all and is
		// taken from m_avail just below.
		if ( m_avail.size() < 1 )
		{
			logInfo( "Adding a connection to the pool", 670 );
			ConvService newconn = createService( );
			m_avail.addElement( newconn );
			m_all.addElement( newconn );
		}

		// Taking from the end reuses the most recently released service first.
		ConvService nextavail = (ConvService) m_avail.lastElement();
		m_avail.removeElementAt( m_avail.size() - 1 );
		return nextavail;
	}

	public synchronized void terminate()
	{
		if ( !m_isActiveFlg )
			return;

		RuntimeException failure = null;
		try
		{
			// Only RuntimeExceptions are collected; an Error stops the loop, though the finally
			// still marks the pool inactive.
			Enumeration ai = m_all.elements();
			while ( ai.hasMoreElements() )
			{
				ConvService con = (ConvService) ai.nextElement();
				try
				{
					con.terminate();
				} catch ( RuntimeException e )
				{
					failure = ( failure == null ) ? e : failure;
				}
			}
		}
		finally
		{
			// The pool is marked inactive even if terminating a service throws. The other
			// services are still terminated, and the first failure is thrown.
			m_isActiveFlg = false;
		}
		if ( failure != null )
			throw failure;
	}

	public synchronized void release( ConvService conn )
	{
		// Adding to m_avail lowers the in-use count that waitIfAtLimit tests, and notify wakes one
		// thread waiting in reserve.
		m_avail.addElement( conn );
		notify();
	}

	synchronized void initServices()
	{
		// With min 0 nothing is created here and every service comes from reserve.
		for ( int i = 0; i < m_min; i++ )
		{
			ConvService sService = createService( );
			m_all.addElement( sService );
			m_avail.addElement( sService );
		}
	}

	/**
	 * Builds a ConvService through BeanFactory from the servicePolicy value read by init.
	 */
	private ConvService createService()
	{
		// Plug in policy infrastructure to create the actual service.
		return (ConvService) BeanFactory.create( "ConvService", m_servicePolicy );


	}

	private void waitIfAtLimit()
	{
		// With 5 created and 2 idle, 3 are in use, so a max of 3 makes the caller wait.
		int numallocated = m_all.size() - m_avail.size();
		if ( numallocated >= m_max )
		{
			logWarn( "No connections available. Waiting[" + m_waitTm + "].", 671 );
			// left starts at the whole wait and is recomputed from the deadline after each wakeup;
			// waitTime 1000 woken after 400 ms waits about 600 more.
			long until = System.currentTimeMillis() + m_waitTm, left = m_waitTm;
			try
			{
				// wait releases the pool lock, so release() can run meanwhile. An interrupt ends
				// the wait early; a service taken by a newer caller leaves the rest of the time.
				do
					wait( left );
				while ( m_all.size() - m_avail.size() >= m_max && ( m_waitTm == 0 || ( left = until - System.currentTimeMillis() ) > 0 ) );
			} catch ( InterruptedException e )
			{
				// Restores the interrupt status for the caller; the check below still decides
				// whether to throw.
				Thread.currentThread().interrupt();
			}
			numallocated = m_all.size() - m_avail.size();
			// After a timeout or interrupt the count is read again; if it still equals max the
			// caller gets the ServiceException, otherwise reserve continues.
			if ( numallocated == m_max )
			{
				logWarn( "Gave up waiting", 672 );
				throw new ServiceException( "No connections available in the pool. Timed out waiting.", 276, 233, 0 );

			}
		}
	}

	// ------------------------------LOGGER METHODS-------------------------------
	private static Logger getLog()
	{
		return Logger.getLogger( loggerName );
	}

	/**
	 * The four log methods build the same line and differ only in the log4j level.
	 */
	private void logCritical( String mesg, int num )
	{
		StringBuffer acc = new StringBuffer();
		// The line reads prefix, number, Session[hash in hex], the thread, then the message, so
		// number 670 gives "SAPI_TUX670Session[...]:...".
		acc.append( "SAPI_TUX" ).append( num ).append( "Session[" ).append( Integer.toHexString( hashCode() ) ).append( "]:" ).append( Thread.currentThread() ).append( ": " ).append( mesg );
		getLog().fatal( acc.toString() );
	}

	private void logError( String mesg, int num )
	{
		StringBuffer acc = new StringBuffer();
		acc.append( "SAPI_TUX" ).append( num ).append( "Session[" ).append( Integer.toHexString( hashCode() ) ).append( "]:" ).append( Thread.currentThread() ).append( ": " ).append( mesg );
		getLog().error( acc.toString() );
	}

	private void logWarn( String mesg, int num )
	{
		StringBuffer acc = new StringBuffer();
		acc.append( "SAPI_TUX" ).append( num ).append( "Session[" ).append( Integer.toHexString( hashCode() ) ).append( "]:" ).append( Thread.currentThread() ).append( ": " ).append( mesg );
		getLog().warn( acc.toString() );
	}

	private void logInfo( String mesg, int num )
	{
		StringBuffer acc = new StringBuffer();
		acc.append( "SAPI_TUX" ).append( num ).append( "Session[" ).append( Integer.toHexString( hashCode() ) ).append( "]:" ).append( Thread.currentThread() ).append( ": " ).append( mesg );
		getLog().info( acc.toString() );
	}

}
