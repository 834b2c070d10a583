package com.cynorix.webservices.toolkit.transport;

import com.cynorix.webservices.toolkit.common.CcpContainer;

/**
 * Contract for a backend transport. For TpfDataSource, openSession must run before sendRequest,
 * because sendRequest uses the session opened there.
 */
abstract public class ABackendTransport
{

	/**
	 * Sends the request held in the container to the backend
	 * 
	 * @param p_ccpContainer
	 * @return
	 * @throws TransportException
	 */
	abstract public CcpContainer sendRequest(CcpContainer p_ccpContainer) throws TransportException;

	/**
	 * Initializes the connection to the backend
	 * 
	 * @param p_ccpContainer
	 * @throws TransportException
	 */
	abstract public void openSession(CcpContainer p_ccpContainer) throws TransportException;

	/**
	 * This method closes the connection to backend
	 * 
	 * @throws TransportException
	 * @throws Exception
	 */
	abstract public void closeSession() throws TransportException, Exception;

}

// End of File
