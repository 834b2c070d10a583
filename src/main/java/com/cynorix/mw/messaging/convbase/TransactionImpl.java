/*
 * Forwards transaction begin, commit, rollback, status and timeout requests to the
 * ClientPrimitives it was built with. Each method first throws TransactionException when none were
 * given; otherwise results and exceptions come straight from the primitives.
 */
package com.cynorix.mw.messaging.convbase;

import com.cynorix.mw.messaging.Transaction;
import com.cynorix.mw.messaging.TransactionException;

public class TransactionImpl implements Transaction
{

	/**
	 * Keeps no transaction state of its own; each call acts on these shared primitives.
	 */
	private ClientPrimitives m_primitives;

	public TransactionImpl( ClientPrimitives primitives )
	{
		m_primitives = primitives;
	}

	public void begin() throws TransactionException
	{
		if ( m_primitives == null )
			throw new TransactionException( "No primitives are defined" );

		m_primitives.beginTX();

	}

	public void commit() throws TransactionException
	{
		if ( m_primitives == null )
			throw new TransactionException( "No primitives are defined" );

		m_primitives.commitTX();
	}

	public int getStatus() throws TransactionException
	{
		if ( m_primitives == null )
			throw new TransactionException( "No primitives are defined" );

		return m_primitives.getStatus();
	}

	public void rollback() throws TransactionException
	{
		if ( m_primitives == null )
			throw new TransactionException( "No primitives are defined" );

		m_primitives.rollbackTX();
	}

	public void setTransactionTimeout( int seconds ) throws TransactionException
	{
		if ( m_primitives == null )
			throw new TransactionException( "No primitives are defined" );

		// The value is passed on as given, with no range check here.
		m_primitives.setTXTimeout( seconds );
	}

}
