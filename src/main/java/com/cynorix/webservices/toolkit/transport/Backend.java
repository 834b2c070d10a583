/*
 * Selects and drives the backend transport for a request container. openSession accepts only the
 * data source name TPF, compared case-insensitively, then creates a TpfDataSource, stores it in
 * the container and opens it. sendRequest and closeSession read that stored data source back from
 * the container and delegate to it, so openSession must first succeed on the same container.
 */
package com.cynorix.webservices.toolkit.transport;

import com.cynorix.webservices.toolkit.common.CcpContainer;
import com.cynorix.webservices.toolkit.common.StringUtilities;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Backend
{

	private Logger	log	= LogManager.getLogger(Backend.class);
	public static final String				TPF	= "Deltamatic";

	/**
	 * Default constructor
	 * 
	 */
	public Backend()
	{

	}

	public Backend(Logger parentLogger)
	{

		log = parentLogger;
	}

	public CcpContainer openSession(CcpContainer p_ccpContainer) throws TransportException
	{
		CcpContainer result = null;
		String dataSourceName = p_ccpContainer.getDataSourceName();
		// A null, empty or different name is rejected with INVALID_REQUEST before any data source
		// is created.
		if (StringUtilities.isNullOrEmpty(dataSourceName) == false && dataSourceName.equalsIgnoreCase(TPF))
		{
			TpfDataSource dataSource = new TpfDataSource();
			p_ccpContainer.setDataSource(dataSource);
			dataSource.openSession(p_ccpContainer);
			result = p_ccpContainer;
		} else
		{
			log.error("Backend.openSession() :: Invalid Data source in CcpContainer");
			throw new TransportException("TpfDataSource.openSession() :: Invalid Data source in CcpContainer", TransportException.INVALID_REQUEST);
		}
		return result;
	}

	public CcpContainer sendRequest(CcpContainer p_ccpContainer) throws TransportException
	{
		// The container's data source is whatever was stored last; after openSession it is the
		// TpfDataSource created there.
		ABackendTransport backendTransport = (ABackendTransport) p_ccpContainer.getDataSource();
		return backendTransport.sendRequest(p_ccpContainer);
	}

	public void closeSession(CcpContainer p_ccpContainer) throws Exception
	{
		ABackendTransport backendTransport = (ABackendTransport) p_ccpContainer.getDataSource();
		backendTransport.closeSession();
	}
}

// End of File
