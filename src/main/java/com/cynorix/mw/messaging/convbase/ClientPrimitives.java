/*
 * Declares the transport operations a conversational service delegates to: connection setup and
 * teardown, synchronous calls with or without an envelope, asynchronous requests, liveness and
 * property queries, and transaction control.
 */
package com.cynorix.mw.messaging.convbase;

import com.cynorix.mw.beans.BeanPropertyInfo;
import com.cynorix.mw.messaging.Handler;
import com.cynorix.mw.messaging.Message;
import com.cynorix.mw.messaging.Service;

import java.util.Properties;

public interface ClientPrimitives
{
	public void initConnection( Properties props );
	public void closeConnection();
	public void sendRequest( String svcName, Message msg, Handler handler, Service service );
	/**
	 * ConvServiceImplBase.call reads index 0 of the result as the replacement envelope and index 1
	 * as the reply body.
	 */
	public byte[][] call( String svcName, byte[] data, byte[] envelope );
	public byte[] call( String svcName, byte[] data );
	public boolean isConnectionAlive();
	public BeanPropertyInfo[] getPropertyInfo( Properties props );
	public boolean supportsTX();
	public void beginTX();
	public void commitTX();
	public void rollbackTX();
	public void setTXTimeout( int seconds );
	public int getStatus();
}
