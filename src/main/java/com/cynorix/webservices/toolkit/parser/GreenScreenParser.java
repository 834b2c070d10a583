/*
 * Splits a raw green-screen reply into lines and adds one advisory message per line to the client
 * response. For each line it calls addNewAdvisoryMessage() through reflection, then
 * setFreeformText with the line text; any lookup or call failure is logged and that line is
 * skipped.
 */
package com.cynorix.webservices.toolkit.parser;

import com.cynorix.webservices.toolkit.common.CcpContainer;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * The GreenScreenParser places Rofs Responses into a GreenScreen Record for display to the user
 *
 *
 */
public class GreenScreenParser extends AParser {

    public GreenScreenParser() {
        super();
    }

    public GreenScreenParser(Logger p_logger) {
        super(p_logger);
    }

    /**
     * Place Rofs response in a GreenScreen Record.
     */
    @Override
    public CcpContainer parse(CcpContainer p_container) {

        String strMethodName = "addNewAdvisoryMessage";
        Object clientResponse = p_container.getClientResponse();
        Object objAMRecord = null;
        Method method = null;
        String strData = new String(p_container.getRawBackendData());
        // Delimiters become printable characters and carriage returns (13) become newlines, so the
        // split below gives one element per line; String.split drops trailing empty lines.
        strData = removeSpecialCharacters(strData);
        String[] data = strData.split("\n");
        for (String element : data) {
	        try {
		        method = clientResponse.getClass().getMethod(strMethodName);
		        objAMRecord = method.invoke(clientResponse);
		        
		        if (objAMRecord != null) {
			        	method = objAMRecord.getClass().getMethod("setFreeformText", new Class[]{String.class});
			        	method.invoke(objAMRecord,new Object[]{element});
		        } else {
		        	log.warn(p_container.getServiceName() + " : GreenScreenParser.parse() :: " + 
		        			strMethodName + " does not exist in client response object");
		        	
		        }
	        } catch (Exception exception) {
	    		// A failure affects only the current line; the loop goes on with the next one.
	    		log.warn(p_container.getServiceName() + " : GreenScreenParser.parse() :: - " + 
	    				strMethodName + " - Exception Text: " + 
	    				exception.toString());
	        }	
        }
        
        return p_container;
    }
}
