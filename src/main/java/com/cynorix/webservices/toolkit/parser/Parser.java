package com.cynorix.webservices.toolkit.parser;

import com.cynorix.webservices.toolkit.common.CcpContainer;
import com.cynorix.webservices.toolkit.common.TpfBackendRequest;

import org.apache.log4j.Logger;

/**
 * The TCS Parser Component is responsible for transforming the Backend String response into a Java Object.  The parser
 * used is chosen from the request type of the backend request.<br>
 * <br>
 * 
 * 
 */
public class Parser{
	
	private Logger log = null;
	
	public Parser() {
	}

	public Parser(Logger p_logger) {
		log = p_logger;
	}
	
    /**
     * Parse the Backend String response into a Java Object based on the defined Parser Type.
     * @param p_container
     * @return CcpContainer
     * @throws ErrorException
     * @throws Exception
     */
    public CcpContainer parse(CcpContainer p_container) throws ErrorException, Exception {
    	
    	Object objRequest = p_container.getBackendRequest();
    	
    	// Only a null request is rejected. Non-TPF requests fall through and return the container
    	// unparsed.
    	if (objRequest == null)
    		throw new Exception("Parser.parse() :: Backend Request is null.");
     	
    	// Routing: types 6-9 are structured, 1 is ROF, and 2, 4 and 5 are green screen. Any other
    	// type, e.g. 3, throws.
    	if(objRequest instanceof TpfBackendRequest)  {
	   		TpfBackendRequest request = p_container.getTpfBackendRequest();
	   		// structured request types
	   		if (request.getRequestType() == TpfBackendRequest.SSC ||
	   				request.getRequestType() == TpfBackendRequest.SSC_UPL ||
	   				request.getRequestType() == TpfBackendRequest.SSC_UPL2 ||
	   				request.getRequestType() == TpfBackendRequest.OSS_SSC) {
	    		AParser parser;
	    		// The logger is passed on only when set; otherwise each parser keeps its own class
	    		// logger. A new parser is created per call.
	    		if (log != null) {
	    			parser = new StructuredDataParser(log);
	    		} else {
	    			parser = new StructuredDataParser();
	    		}
	    		return parser.parse(p_container);
	      	} else if (request.getRequestType() == TpfBackendRequest.ROF) { // response definition request type
	    		AParser parser;
	    		if (log != null) {
	    			parser = new RofParser(log);
	    		} else {
	    			parser = new RofParser();
	    		}
	     		return parser.parse(p_container);
	      	} else if (request.getRequestType() == TpfBackendRequest.ALC || 
	      			request.getRequestType() == TpfBackendRequest.OSS_ALC ||
	      			request.getRequestType() == TpfBackendRequest.GATES_ALC ) { // green screen request types
	    		AParser parser;
	    		if (log != null) {
	    			parser = new GreenScreenParser(log);
	    		} else {
	    			parser = new GreenScreenParser();
	    		}
	      		return parser.parse(p_container);
	      	} else {
    		 throw new Exception("Parser.parse() :: Unknown Parser Type:  " + request.getRequestType());
    	 	}
    	}
    return p_container;
    }
}
