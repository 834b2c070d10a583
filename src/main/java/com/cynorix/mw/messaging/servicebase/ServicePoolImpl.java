/*
 * Keeps a pool of Service beans built by BeanFactory from the servicePolicy property. init reads
 * min, max and waitTime and creates min services up front. reserve hands out the most recently
 * freed service, creates one when none is free, and blocks in waitIfAtLimit once max services are
 * out. release pushes a service back and wakes one waiter. terminate closes every service ever
 * created. m_all and m_avail are shared by these methods; they are synchronized on the pool, and
 * the number of services out is always m_all.size() minus m_avail.size().
 */
package com.cynorix.mw.messaging.servicebase;

import com.cynorix.mw.beans.BeanBase;
import com.cynorix.mw.beans.BeanFactory;
import com.cynorix.mw.beans.BeansException;
import com.cynorix.mw.messaging.Service;
import com.cynorix.mw.messaging.ServiceException;
import com.cynorix.mw.messaging.ServicePool;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ServicePoolImpl extends BeanBase implements ServicePool
{
	/**
	 * Free services, used as a stack: reserve takes from the end and release appends.
	 */
	Vector		m_avail = new Vector();
	/**
	 * Every service created; it never shrinks, so terminate also reaches services still checked
	 * out.
	 */
	Vector		m_all = new Vector();
	String		m_servicePolicy;
	String		m_loggerPolicy;
	String		m_policy;
	int			m_min;
	int			m_max;
	/**
	 * Milliseconds passed to wait; 0 means wait until a release.
	 */
	int			m_waitTm;
	/**
	 * Starts true and is cleared by terminate; no method sets it back, so a terminated pool
	 * refuses every reserve.
	 */
	boolean		m_isActiveFlg = true;

	private static String loggerName = "com.cynorix.mw.messaging.servicebase.ServicePoolImpl";
	
	//-----------------------------------------
	public void init()
	//-----------------------------------------
	{
		m_policy = getProperty( "policy" );
		String stemp = "";

		try
		{
			stemp = getProperty( "min" );
			
			if ( stemp == null )
			{
				throw new BeansException( "'min' property is required." );
			}
			
			// Integer.valueOf throws NumberFormatException for text such as "ten", which the catch
			// turns into BeansException.
			m_min = Integer.valueOf(stemp).intValue();
		}
		catch ( NumberFormatException ne )
		{
			throw new BeansException( "'min' property is non-numeric." );
		}

		try
		{
			stemp = getProperty( "max" );

			if ( stemp == null )
			{
				throw new BeansException( "'max' property is required." );
			}
			
			m_max = Integer.valueOf( stemp ).intValue();
		}
		catch ( NumberFormatException ne )
		{
			throw new BeansException( "'max' property is non-numeric." );
		}
		
		try
		{
			stemp = getProperty( "waitTime" );

			if ( stemp == null )
			{
				throw new BeansException( "'waitTime' property is required." );
			}
	 
			m_waitTm = Integer.valueOf(stemp).intValue();
		}
		catch ( NumberFormatException ne )
		{
			throw new BeansException( "'waitTime' property is non-numeric." );
		}
		
		m_loggerPolicy = getProperty( "loggerpolicy" );
	
		m_servicePolicy = getProperty( "servicePolicy" );
		
		if ( m_servicePolicy == null )
		{
			throw new BeansException( "'servicePolicy' property is required." );
		}
	
		// Runs after every property is read, so createService sees the servicePolicy; a min of 0
		// or less creates nothing.
		initServices();
	}

	//-----------------------------------------
	public void destroy()
	//-----------------------------------------
	{
		terminate();
	}
	
	//-----------------------------------------
	public synchronized Service reserve()
	//-----------------------------------------
	{
		if ( !m_isActiveFlg )
		{
			throw new IllegalStateException( "Connection Pool is not active." );
		}

		// Returns only when fewer than max services are out; otherwise it throws after waiting.
		waitIfAtLimit();

		// Creating a new service and adding it to our list
		// ------------------------------------------------
		if ( m_avail.size() < 1 )
		{
			logInfo( "Adding a connection to the pool", 670 );
			Service newService = createService();
			m_avail.addElement( newService );
			m_all.addElement( newService );
		}
		
		// The last element is the most recently released or created service.
		Service thisService = (Service) m_avail.lastElement();
		m_avail.removeElementAt( m_avail.size() - 1 );
		
		return thisService;
	}
	
	public synchronized void terminate()
	{
		if ( !m_isActiveFlg )
		{
			return;
		}
		
		// Holds the first service failure so the loop can still reach the rest.
		RuntimeException failure = null;
		try
		{
			Enumeration elems = m_all.elements();
			while ( elems.hasMoreElements() )
			{
				Service service = (Service)elems.nextElement();
				try
				{
					service.terminate();
				}
				catch ( RuntimeException e )
				{
					// Later failures are dropped; only the first one is thrown.
					failure = ( failure == null ) ? e : failure;
				}
			}			
		}
		finally
		{
			// The pool is marked inactive even if a service's terminate throws. The services after
			// it in m_all are still terminated, and the first failure is thrown.
			m_isActiveFlg = false;
		}
		if ( failure != null )
			throw failure;
	}

	public synchronized void release( Service serv )
	{
		// notify wakes at most one thread blocked in waitIfAtLimit, which then rechecks the count.
		m_avail.addElement( serv );
		notify();
	}
	
	//-----------------------------------------
	synchronized void initServices()
	//-----------------------------------------
	{
		// Each new service goes into both lists, so it counts as created and free.
		for ( int i = 0; i < m_min; ++i )
		{
			Service serv = createService();
			m_all.addElement( serv );
			m_avail.addElement( serv );
		}
	}
	
	//-----------------------------------------
	private Service createService()
	//-----------------------------------------
	{
		// The result is cast to Service, so a policy naming another type fails with
		// ClassCastException.
		return (Service) BeanFactory.create( "Service", m_servicePolicy );
	}
	
	private void waitIfAtLimit()
	{
		// Services out: for example 5 created and 1 free gives 4; with max 4 the caller must wait.
		int currSize = m_all.size() - m_avail.size();
		if ( currSize < m_max )
		{
			return; // Grow the pool
		}
		
		// No available connections and no place to grow    
		// -----------------------------------------------
		logWarn( "No connections available. Waiting[" + m_waitTm + "].", 671 );
		// until is the absolute deadline; left is the time still to wait and is recomputed after
		// each wakeup.
		long until = System.currentTimeMillis() + m_waitTm, left = m_waitTm;
		try
		{
			// reserve holds the monitor here, and wait gives it up so release can run. waitTm is
			// in milliseconds, and 0 waits until notified. A service taken by a newer caller leaves
			// the rest of the time. An interrupt is kept and falls through to the recheck.
			do
				wait( left );
			while ( m_all.size() - m_avail.size() >= m_max && ( m_waitTm == 0 || ( left = until - System.currentTimeMillis() ) > 0 ) );
		}
		catch ( InterruptedException ie )
		{
			Thread.currentThread().interrupt();
		}       
		
		// Take a second look at the the available connections
		// ---------------------------------------------------
		currSize = m_all.size() - m_avail.size();
		// Example: waitTm 500 and no release within 500 ms leaves max services out, so this
		// throws; an interrupt with the pool still full ends the same way.
		if ( currSize == m_max )    
		{
			logWarn( "Gave up waiting", 672 );
			throw new ServiceException( "No connections available in the pool. Timed out waiting.", 276, 233, 0 );
		} 
	}
	
	//-----------------------------------------
	// Logging
	//-----------------------------------------

	private static Logger getLog()
	{
		// Looked up by the class's name on each call instead of being cached.
		return( Logger.getLogger( loggerName ) );
	}
	
	private void logCritical( String msg, int id )
	{
	 	// Each line carries the numeric id, this pool's hashCode in hex and the current thread
	 	// ahead of the text; the other three log helpers build the same line at their own level.
	 	String msg2 = "SAPI_TUX" + id + "Session[" + Integer.toHexString( this.hashCode() ) + "]:" + Thread.currentThread() + ": " + msg;
   	 	getLog().fatal ( msg2 );    
	}

	private void logError( String msg, int id )
	{
	 	String msg2 = "SAPI_TUX" + id + "Session[" + Integer.toHexString( this.hashCode() ) + "]:" + Thread.currentThread() + ": " + msg;
   	 	getLog().error ( msg2 );
	}
	
	private void logWarn( String msg, int id )
	{
	 	String msg2 = "SAPI_TUX" + id + "Session[" + Integer.toHexString( this.hashCode() ) + "]:" + Thread.currentThread() + ": " + msg;
   	 	getLog().warn ( msg2 );    
	}
	
	private void logInfo( String msg, int id )
	{
	 	String msg2 = "SAPI_TUX" + id + "Session[" + Integer.toHexString( this.hashCode() ) + "]:" + Thread.currentThread() + ": " + msg;
   	 	getLog().info ( msg2 );       	 	
	}
}
