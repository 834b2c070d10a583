/*
 * Exchanges request/response messages over a conversational service within one conversation
 * context. init stores the service and switches region through TransportUtil, then start opens the
 * context. The context comes from a named session when WSINE sessioning is on, or otherwise from
 * the request's session id. sendRequest wraps the request text in a RofMessage, calls "VECTRFULL"
 * within that context and returns the reply payload. end releases a named-session context,
 * destroys the service and clears the fields, so init must run again before the object can be
 * reused.
 */
package com.cynorix.webservices.toolkit.transport;

import com.cynorix.mw.beans.BeanFactory;
import com.cynorix.mw.messaging.ConvContext;
import com.cynorix.mw.messaging.ConvKey;
import com.cynorix.mw.messaging.ConvService;
import com.cynorix.mw.messaging.Message;
import com.cynorix.mw.messaging.Service;
import com.cynorix.mw.messaging.tpfimpl.TPFConvService;
import com.cynorix.mw.messaging.tpfimpl.VecFullMessage;
import com.cynorix.webservices.toolkit.common.CcpContainer;
import com.cynorix.webservices.toolkit.common.StringUtilities;

import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Description: Wserver Sessions
 * 
 * 
 */
public class WServerConvSession implements TransportSession {
    
    private Logger log = LogManager.getLogger(WServerConvSession.class);
    private static final String m_LogContext = "WServerConvSession"; //$NON-NLS-1$
    private ConvService m_tpfConvService;
    /**
     * Created in start; stays null when start finds no usable session id, and sendRequest then
     * passes null as the context.
     */
    private ConvContext m_tpfConvContext;
    /**
     * Context string of the named session, or the request's session id in the fallback path;
     * cleared by end.
     */
    private String strWsineCookie; // to media WSINE
    private String m_strServiceName;
    private boolean isExecWsine = false;
    
    public WServerConvSession() {
        super();
    }
    
    public WServerConvSession(Logger parentLogger) {
        super();
        this.log = parentLogger;
    }
    
    public void init(Service service, CcpContainer p_ccpContainer) {
        
        m_tpfConvService = (ConvService) service;
        // Chooses the path start takes and whether end sends the ignore call and destroys the
        // context.
        isExecWsine = p_ccpContainer.isUseWsineSessioning();
        
        if (p_ccpContainer != null) { 
            m_strServiceName = p_ccpContainer.getServiceName();
            String strRegion = null;
            // The "Region" property is only a default; a non-empty test lab from the request info
            // replaces it.
            Map props = p_ccpContainer.getM_mapProperties();
            if (props != null && !props.isEmpty())
                strRegion = (String) props
                    .get("Region");
            
            // For example, Region "A" with test lab "B" switches to "B".
            if (p_ccpContainer.getRequestInfo() != null && !StringUtilities.isNullOrEmpty(p_ccpContainer.getRequestInfo().getTestLab())) {
                strRegion = p_ccpContainer.getRequestInfo().getTestLab();
            }
            // With neither source present, init throws before start, so no context is opened.
            if (!StringUtilities.isNullOrEmpty(strRegion)) {
                TransportUtil tu = new TransportUtil();// change the region
                tu.changeSystem(m_tpfConvService, strRegion, m_strServiceName);
            }
            else {
                log.error(
                    m_strServiceName
                        + " : " //$NON-NLS-1$
                        + m_LogContext
                        + ".init() - " //$NON-NLS-1$
                        + "TPF region NOT supplied to change the region"); //$NON-NLS-1$
                throw new RuntimeException(m_strServiceName + " : " //$NON-NLS-1$
                    + m_LogContext
                    + ".init() - " + "Missing value for testlab."); //$NON-NLS-1$ //$NON-NLS-2$
            }
            
        }
        else {
            log.warn(m_strServiceName
                + " : " //$NON-NLS-1$
                + m_LogContext
                + ".init() - " //$NON-NLS-1$
                + "CcpContainer is NULL"); //$NON-NLS-1$
        }
        
        // Runs only after the region switch has succeeded, because any failure above throws.
        start(p_ccpContainer);
        
    }
    
    private void start(CcpContainer p_ccpContainer) {
        
        // Both the flag and a non-empty session name are needed; otherwise the request's session
        // id is used even when the flag is set.
        if (isExecWsine && !StringUtilities.isNullOrEmpty(p_ccpContainer.getExecWsineSessionName())) {
            
            ConvKey ckey = new ConvKey(p_ccpContainer.getExecWsineSessionName());
            // For named sessions, the cookie is read back from the newly created context.
            m_tpfConvContext = m_tpfConvService.createConvContext(ckey);
            strWsineCookie = m_tpfConvContext.getContextString();
            
            log.debug(m_strServiceName
                + " : " //$NON-NLS-1$
                + m_LogContext
                + ".start() - " //$NON-NLS-1$
                + "Session Context set: " //$NON-NLS-1$
                + strWsineCookie);
        }
        else {
            strWsineCookie = p_ccpContainer.getRequestInfo() == null ? null : p_ccpContainer.getRequestInfo().getSessionId();
            // A session id beginning with "?" is handled like an empty one: a warning is logged
            // and start returns without a context or an exception.
            if (StringUtilities.isNullOrEmpty(strWsineCookie)
                || strWsineCookie.startsWith("?")) {
                log.warn(m_strServiceName
                    + " : " //$NON-NLS-1$
                    + m_LogContext
                    + ".start() - " //$NON-NLS-1$
                    + "SessionName in RequestInfo is NULL or empty");
                return;
            }
            // The string overload builds the context from the existing session id.
            m_tpfConvContext = m_tpfConvService.createConvContext(strWsineCookie);
            log.debug(m_strServiceName
                + " : " //$NON-NLS-1$
                + m_LogContext
                + ".start() - " //$NON-NLS-1$
                + "Session Context set: " //$NON-NLS-1$
                + strWsineCookie);
        }
    }
    
    public byte[] sendRequest(CcpContainer p_ccpContainer, String request,
        int p_iTpfType, boolean p_bVendor) {
        
        // Replaces the name stored by init, so later logs, including those from end, use the most
        // recent request's name.
        m_strServiceName = p_ccpContainer.getServiceName();
        
        log.debug(m_strServiceName
            + " : " //$NON-NLS-1$
            + WServerConvSession.m_LogContext
            + ".sendRequest() - " //$NON-NLS-1$
            + "Request sent: " //$NON-NLS-1$
            + request);
        
        // The type and vendor flag shape the RofMessage, and the call reuses the stored
        // conversation context.
        Message msg = new RofMessage(request, p_iTpfType, p_bVendor).toMessage();
        Message responseMsg = m_tpfConvService.call(
            "VECTRFULL", msg, m_tpfConvContext);
        
        VecFullMessage vfm = new VecFullMessage(responseMsg);
        
        log.debug(m_strServiceName
            + " : " //$NON-NLS-1$
            + WServerConvSession.m_LogContext
            + ".sendRequest() " + "Response received: " + vfm.toString()); //$NON-NLS-1$ //$NON-NLS-2$
        
        // Returns only the payload bytes of the reply, not the whole message.
        return vfm.getData();
    }
    
    public void end() throws Exception {
        if ((m_tpfConvService != null)) {
            
            Message aRequest = null;
            Message aResponse = null;
            try {
                // Only named-session conversations get the ignore call and context teardown;
                // otherwise only the service is destroyed.
                if (isExecWsine) {
                    aRequest = new Message("I".getBytes());
                    // ...intentionally sending "I" to cause an IGND
                    aResponse = m_tpfConvService.call(
                        "DEMANDCODEALL", aRequest,
                        m_tpfConvContext);
                    
                    // A reply without "IGND" is only logged and teardown continues.
                    if (aResponse.toString().indexOf("IGND") == -1) {
                        log.error(m_strServiceName
                            + " : " + WServerConvSession.m_LogContext + ".end() :: IGNORE FAILED"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    
                    // wait a bit before destroying the conversation
                    try {
                        // Pauses 250 ms; an interruption just shortens the pause.
                        Thread.sleep(250);
                    }
                    catch (InterruptedException e) {
                        
                    }
                    
                    m_tpfConvService.destroyConvContext(m_tpfConvContext);
                    m_tpfConvContext = null;
                    isExecWsine = false;
                }
            }
            catch (Exception e) {
                // Rethrown unchanged; the finally block still destroys the service first.
                throw e;
            }
            finally {
                // Runs even when the ignore call fails; the cast requires the service to be a
                // TPFConvService.
                BeanFactory.destroy((TPFConvService) m_tpfConvService);
                // With the service nulled, a second call to end does nothing.
                m_tpfConvService = null;
                strWsineCookie = null;
                log.debug(m_strServiceName
                    + " : " //$NON-NLS-1$
                    + WServerConvSession.m_LogContext
                    + ".end() ConvService destroyed ... "); //$NON-NLS-1$
            }
        }
    }
    
}
