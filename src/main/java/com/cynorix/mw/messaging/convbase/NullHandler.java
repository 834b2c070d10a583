/*
 * Handler for fire-and-forget sends: replies are discarded, while timeouts and errors print a
 * warning, errors with a stack trace, to standard error.
 */
package com.cynorix.mw.messaging.convbase;

import com.cynorix.mw.exceptions.AnyException;
import com.cynorix.mw.messaging.Handler;
import com.cynorix.mw.messaging.Message;
import com.cynorix.mw.messaging.Service;

class NullHandler implements Handler
{
	public void handle( Message msg, Service svc, String cppServiceName, String clientName )
	{
	}

	public void onTimeout( String cppServiceName, double retryCount )
	{
		System.err.println( "WARNING: timeout occured on send()." );
	}

	public void onError( String cppServiceName, AnyException err )
	{
		System.err.println( "WARNING: exception occured on send()." );
		err.printStackTrace();
	}
}
