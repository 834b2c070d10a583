/*
 * Runs one service call on its own thread and reports to a handler: the reply goes to handle, a
 * transport timeout to onTimeout, and other exceptions to onError.
 */
package com.cynorix.mw.messaging.convbase;

import com.cynorix.mw.exceptions.AnyException;
import com.cynorix.mw.messaging.Handler;
import com.cynorix.mw.messaging.Message;
import com.cynorix.mw.messaging.Service;
import com.cynorix.mw.messaging.TransportException;

class InvokeThread extends Thread
{
	String m_name;
	Message m_msg;
	Handler m_mh;
	Service m_svc;

	InvokeThread(
		Service svc,
		String name, Message msg, Handler mh )
	{
		m_name = name;
		m_msg = msg;
		m_mh = mh;
		m_svc = svc;
	}

	public void run()
	{
		try
		{
			// An exception thrown by handle itself is also caught below and passed to onError.
			Message outmsg = m_svc.call( m_name, m_msg );
			m_mh.handle( outmsg, m_svc, m_name, null );
		}
		catch ( TransportException te )
		{
			// Only context 101 with major 13 counts as a timeout, reported with a retry count of
			// 0.0.
			if ( te.getContext() == 101 && te.getMajor() == 13 )
				m_mh.onTimeout( m_name, 0.0 );
			else
				m_mh.onError( m_name, te );
		}
		catch ( AnyException ae )
		{
			m_mh.onError( m_name, ae );
		}
		catch ( Throwable exx )
		{
			// Other Throwables, Errors included, are wrapped so onError always gets an
			// AnyException.
			m_mh.onError( m_name, new AnyException( "Unhandled exception see root caouse.", exx ) );
		}
	}
}
