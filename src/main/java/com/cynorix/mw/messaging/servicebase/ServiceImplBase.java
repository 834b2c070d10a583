/*
 * Wraps a single client connection, held in a ClientPrimitives object that the subclass supplies,
 * behind the Service interface. init creates the primitives and opens the connection, and
 * terminate closes it. The active flag between those two calls gates every operation. call is the
 * only working operation: it passes the request bytes to the primitives and wraps the reply. The
 * other messaging operations check the flag and then throw FeatureNotSupportedException. The
 * public operations except the monitor ones are synchronized on the instance, so one thread at a
 * time uses the connection.
 */
package com.cynorix.mw.messaging.servicebase;

import com.cynorix.mw.beans.Bean;
import com.cynorix.mw.beans.BeanPropertyInfo;
import com.cynorix.mw.exceptions.FeatureNotSupportedException;
import com.cynorix.mw.messaging.Handler;
import com.cynorix.mw.messaging.Message;
import com.cynorix.mw.messaging.Service;
import com.cynorix.mw.messaging.ServiceException;
import com.cynorix.mw.messaging.convbase.ClientPrimitives;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

public abstract class ServiceImplBase implements Bean, Service
{
	/**
	 * True only between an init that opened the connection and the next terminate that closed it.
	 */
	boolean			m_isActiveFlg = false;
	boolean			m_implicity = false;

	/**
	 * Replaced on each init and kept after terminate; null until the first init.
	 */
	ClientPrimitives	m_primitives;

	/**
	 * Called by every init and every getPropertyInfo; the instance made for getPropertyInfo is not
	 * stored.
	 */
	protected abstract ClientPrimitives createPrimitives();

	public synchronized void init( Properties props )
	{
		if ( m_isActiveFlg )
		{
			throw new ServiceException( "Can not init an active session" );
		}

		// The flag is set once the connection is opened, and a second init is refused until
		// terminate clears it.
		m_primitives = createPrimitives();
		// If initConnection throws, the flag stays false but m_primitives already holds the new
		// object.
		m_primitives.initConnection( props );

		m_isActiveFlg = true;
	}

	public synchronized void destroy()
	{
		terminate();
	}
		
	/**
	 * Needs no init, since it asks a separate new primitives object rather than the connection in
	 * m_primitives.
	 */
	public synchronized BeanPropertyInfo[] getPropertyInfo( Properties props )
	{
		return (createPrimitives().getPropertyInfo( props ));
	}
	
	public synchronized void send( String requestType, Message trans )
	{
		if ( !m_isActiveFlg )
		{
			// throwEndedEx always throws, so an inactive service reports ServiceException rather
			// than FeatureNotSupportedException.
			throwEndedEx();
		}

		throw new FeatureNotSupportedException();
	}
	
	public synchronized int sendRequest( String requestType, Message trans, Handler handler )
	{
		if ( !m_isActiveFlg )
		{
			throwEndedEx();
		}

		throw new FeatureNotSupportedException();
	}
	
	public synchronized int subscribe( String responseType, Handler handler)
	{
		if ( !m_isActiveFlg )
		{
			throwEndedEx();
		}

		throw new FeatureNotSupportedException();
	}
	
	public synchronized void unsubscribe( int subId )
	{
		if ( !m_isActiveFlg )
		{
			throwEndedEx();
		}

		throw new FeatureNotSupportedException();
	}
	
	/**
	 * Sends the request synchronously and returns the reply, wrapped in a new
	 * instance of the request's message class when a request was given.
	 */
	public synchronized Message call( String requestType, Message trans )
	{
		if ( !m_isActiveFlg )
		{
			throwEndedEx();
		}

		byte[] output = null;
		// A missing request or missing data is sent as a zero-length byte array.
		if ( trans == null || trans.getData() == null )
		{
			output =  new ByteArrayOutputStream().toByteArray();
		}
		else
		{
			output = trans.getData();
		}
		
		byte[] result = m_primitives.call( requestType, output );
				
		// With no request there is no class to copy, so the reply goes into a plain Message.
		if ( trans == null )
		{
			return new Message( result );
		}

		try
		{
			// Reflection keeps the caller's Message subclass for the reply; it needs an accessible
			// no-argument constructor, and any failure is rethrown as ServiceException.
			Message copy = (Message)trans.getClass().newInstance();
			copy.setData( result );
			return copy;
		}
		catch ( Throwable t )
		{
			throw new ServiceException( "Failed to create a new instance of class " + trans.getClass().getName() );
		}
	}
	
	public synchronized void terminate()
	{
		if ( !m_isActiveFlg )
		{
			return;
		}
				
		// If closeConnection throws, the flag stays true, so a later terminate tries again.
		m_primitives.closeConnection();
		m_isActiveFlg = false;
	}
	
	public synchronized boolean isActive()
	{
		// Both this object's flag and the primitives' own view of the connection must agree it is
		// up.
		return (m_isActiveFlg && m_primitives.isConnectionAlive());
	}

	void throwEndedEx()
	{
		throw new ServiceException( "Service is inactive." );
	}
	
	/**
	 * An active service that is collected without terminate still gets its connection closed
	 * through destroy.
	 */
	public void finalize() throws Throwable
	{
		destroy();
		super.finalize();
	}

	/**
	 * The monitor operations throw even on an active service, without checking the flag.
	 */
	public void processNextMessage(int subId) throws ServiceException
	{
		throw new FeatureNotSupportedException( "ProcessNextMessage is not implemented yet" );
	}
 
	public int startMonitor(String responseType, Handler handler) throws ServiceException
	{
		throw new FeatureNotSupportedException( "startMonitor is not implemented yet" );
	}
 
	public void stopMonitor(int subId) throws ServiceException
	{
		throw new FeatureNotSupportedException( "stopMonitor is not implemented yet" );
	}
}
