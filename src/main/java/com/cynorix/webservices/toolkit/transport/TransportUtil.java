/*
 * Switches a messaging service to a named test region and waits for that service to come up.
 * changeSystem first calls waitForConnect, which polls isActive through sleep. It then sends an
 * "@@"-prefixed region name on the "ALC" service and judges the trimmed text reply. Every failure
 * surfaces as a ServiceException. Logging goes to a logger for this class unless a parent logger
 * is passed to the constructor.
 */
package com.cynorix.webservices.toolkit.transport;

import com.cynorix.mw.messaging.Message;
import com.cynorix.mw.messaging.Service;
import com.cynorix.mw.messaging.ServiceException;
import com.cynorix.mw.messaging.tpfimpl.ALCMessage;
import com.cynorix.webservices.toolkit.common.StringUtilities;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TransportUtil {
    
    private Logger log = LogManager.getLogger(TransportUtil.class);
    
    public TransportUtil() {
        super();
    }
    
    public TransportUtil(Logger parentLogger) {
        super();
        this.log = parentLogger;
    }
    
    /**
     * Change the test system for the transaction
     */
    public void changeSystem(Service p_tpfService, String p_Region,
        String p_strServiceName) {
        
        // Dont call vector for changing region if testlab is not provided or
        // explicitly used
        if (p_tpfService != null && !StringUtilities.isNullOrEmpty(p_Region)) {
            
            // Blocks until the service reports active, or throws after about ten seconds of
            // polling.
            waitForConnect(p_tpfService);
            
            // OK now issue TPF @@ALC command...
            Message aRequest = new ALCMessage(("@@" + p_Region).getBytes())
                .toMessage();
            // Synchronous call; the reply is read as text just below.
            Message aResponse = p_tpfService.call("ALC", aRequest);
            
            String strResponse = aResponse.toString().trim();
            if (!StringUtilities.isNullOrEmpty(strResponse)) {
                
                // A reply counts as success only if it contains "OK" and has neither "UNA" nor "#"
                // anywhere in it, so "UNA OK" is rejected.
                if ((strResponse.indexOf("UNA") == -1)
                    && (strResponse.indexOf("#") == -1)
                    && (strResponse.indexOf("OK") != -1)) {
                    // ...that was a good region switch
                    return;
                }
                else {
                    // ...something wrong
                    log.error(p_strServiceName
                        + " : changeSystem() - " //$NON-NLS-1$
                        + strResponse + p_Region);
                    // The thrown message is the reply text followed directly by the region name,
                    // with no separator.
                    throw new ServiceException(strResponse + p_Region);
                }
            }
            else {
                throw new ServiceException("TransportUtil.changeSystem() :: " //$NON-NLS-1$
                    + "Region switch Failed. Response is null");
            }
        }
        else {
            // Reached both when the service is null and when the region is null or empty.
            throw new ServiceException("TransportUtil.changeSystem() :: " //$NON-NLS-1$
                + "TPF Service Object is null"); //$NON-NLS-1$
        }
    }
    
    public void sleep(long p_interval) {
        
        try {
            // An interruption only ends this pause early and is not rethrown, so callers keep
            // looping.
            Thread.sleep(p_interval);
        }
        catch (InterruptedException e) {
            
        }
        
    }
    
    public void waitForConnect(Service p_service) {
        
        int timeout = 0;
        while (!p_service.isActive()) {
            sleep(10);
            // The active check comes before each 10 ms pause, so at most 1000 pauses (roughly ten
            // seconds plus call time) run before the timeout.
            if (++timeout >= 1000) {
                throw new ServiceException(
                    "TransportUtil.waitForConnect() :: " //$NON-NLS-1$
                        + "Timed out waiting for WServer connect"); //$NON-NLS-1$
            }
        }
    }
}
