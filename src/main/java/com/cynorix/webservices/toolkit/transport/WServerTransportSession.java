/*
 * Exchanges request/response messages over a plain messaging service with no conversation context.
 * init stores the service and switches region through TransportUtil, taking a non-empty test lab
 * from the request info over the "Region" property. sendRequest wraps the request text in a
 * RofMessage, sends it on "VECTRFULL" and returns the reply payload. end destroys the service once
 * and clears it.
 */
package com.cynorix.webservices.toolkit.transport;

import com.cynorix.mw.beans.BeanFactory;
import com.cynorix.mw.messaging.Message;
import com.cynorix.mw.messaging.Service;
import com.cynorix.mw.messaging.tpfimpl.TPFService;
import com.cynorix.mw.messaging.tpfimpl.VecFullMessage;
import com.cynorix.webservices.toolkit.common.CcpContainer;

import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Description: Wserver Transport Session
 * 
 * 
 */
public class WServerTransportSession implements TransportSession {
    
    private Logger log = LogManager.getLogger(WServerTransportSession.class);
    private Service m_tpfService;
    private static final String m_LogContext = "WServerTransportSession"; //$NON-NLS-1$
    private String m_strServiceName;
    
    public WServerTransportSession() {
        super();
    }
    
    public WServerTransportSession(Logger parentLogger) {
        super();
        this.log = parentLogger;
    }
    
    public void init(Service p_service, CcpContainer p_ccpContainer) {
        
        // Stored before the container checks, so end can still destroy the service when the
        // container is null.
        m_tpfService = p_service;
        
        if (p_ccpContainer != null) {
            
            m_strServiceName = p_ccpContainer.getServiceName();
            String strRegion = null;
            Map props = p_ccpContainer.getM_mapProperties();
            // The property value is only a default, replaced by a non-empty test lab below.
            if (props != null && !props.isEmpty())
                strRegion = (String) props
                    .get("Region");
            
            if (p_ccpContainer.getRequestInfo() != null) {
                if (p_ccpContainer.getRequestInfo().getTestLab() != null && !p_ccpContainer.getRequestInfo().getTestLab().equals("")) {
                    strRegion = p_ccpContainer.getRequestInfo().getTestLab();
                }
            }
            
            // Only null is rejected here; an empty region string is still passed on, and
            // changeSystem then throws a ServiceException.
            if (strRegion != null) {
                TransportUtil tu = new TransportUtil();
                tu.changeSystem(m_tpfService, strRegion, m_strServiceName);
            }
            else {
                log.error(m_strServiceName
                    + " : " //$NON-NLS-1$
                    + WServerTransportSession.m_LogContext
                    + ".init() - " //$NON-NLS-1$
                    + "TPF region NOT supplied to change the region"); //$NON-NLS-1$
                throw new RuntimeException(m_strServiceName + " : " //$NON-NLS-1$
                    + WServerTransportSession.m_LogContext
                    + ".init() - " + "Missing value for testlab."); //$NON-NLS-1$ //$NON-NLS-2$
            }
            
        }
        else {
            // With no container, no region switch is done and init returns normally.
            log.warn(m_strServiceName
                + " : " //$NON-NLS-1$
                + WServerTransportSession.m_LogContext
                + ".init() - " //$NON-NLS-1$
                + "CcpContainer is NULL"); //$NON-NLS-1$
        }
        
    }
    
    public byte[] sendRequest(CcpContainer p_ccpContainer, String request,
        int p_iTpfType, boolean p_bVendor) {
        
        // The field keeps the name set in init(), which is what end() logs.
        String strServiceName = p_ccpContainer.getServiceName();
        
        log.debug(strServiceName
            + " : " //$NON-NLS-1$
            + WServerTransportSession.m_LogContext
            + ".sendRequest() - " //$NON-NLS-1$
            + "Request sent: " //$NON-NLS-1$
            + request);
        
        Message msg = new RofMessage(request, p_iTpfType, p_bVendor).toMessage();
        // No context is passed, so each call stands alone.
        Message responseMsg = m_tpfService.call(
            "VECTRFULL", msg);
        
        VecFullMessage vfm = new VecFullMessage(responseMsg);
        
        log.debug(strServiceName
            + " : " //$NON-NLS-1$
            + WServerTransportSession.m_LogContext
            + ".sendRequest() - " //$NON-NLS-1$
            + "Response received: " + vfm.toString()); //$NON-NLS-1$
        
        // Only the payload bytes of the reply are returned.
        return vfm.getData();
    }
    
    public void end() {
        if (m_tpfService != null) {
            
            // The cast requires the service to be a TPFService; nulling the field afterwards makes
            // repeated end calls do nothing.
            BeanFactory.destroy((TPFService) m_tpfService);
            m_tpfService = null;
            log.debug(m_strServiceName
                + " : " //$NON-NLS-1$
                + WServerTransportSession.m_LogContext
                + ".end() Service destroyed ..."); //$NON-NLS-1$
        }
    }
    
}
