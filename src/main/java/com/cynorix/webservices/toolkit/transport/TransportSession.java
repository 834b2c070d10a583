/*
 * Defines a backend session as TpfDataSource uses it: init binds the session to a service and
 * container, sendRequest returns the raw reply bytes, and end releases the session.
 */
package com.cynorix.webservices.toolkit.transport;

import com.cynorix.mw.messaging.Service;
import com.cynorix.webservices.toolkit.common.CcpContainer;

public interface TransportSession {

	final public static String sRegionParmName = "Region";

	void init(Service p_service, CcpContainer p_ccpContainer);
	
	void end() throws Exception;
	
	byte[] sendRequest(CcpContainer p_ccpContainer, String p_strRequest, int p_iTpfBackendRequestType, boolean p_bIsExternalVendor) throws TransportException;

}

// End of File
