/*
 * Builds semicolon-delimited log lines that begin with a request's application id, session id and
 * transaction id, taken from a CcpContainer. buildLogString then adds caller info and a message.
 * buildExString adds caller info and the container's XML request after StringUtilities has masked
 * card data in it. Only static methods are offered, and the private constructor blocks
 * instantiation.
 */
package com.cynorix.webservices.toolkit.common;

public class LogUtilities {
	private final static String LOG_DELIMITER = ";";

	// WebService Specific Error Messages
	public static final String WS_0001 = "WS-0001";
	public static final String WS_0002 = "WS-0002";
	public static final String WS_0003 = "WS-0003";
	public static final String WS_0004 = "WS-0004";
	public static final String WS_0005 = "WS-0005";


	private LogUtilities() {
	}
	
    /**
     * Turns each null id into "" and ends each id with ';'. For example, application A with no
     * session and transaction T gives "A;;T;". A null container or null request info gives "".
     */
    private static String getRequestInfo(CcpContainer p_ccpContainer) {
        if (p_ccpContainer == null) {
            return "";
        }
        RequestInfo requestInfo = p_ccpContainer.getRequestInfo();
        if (requestInfo == null) {
            return "";
        }
        String strWsineCookie = requestInfo.getSessionId();
        if (strWsineCookie == null) {
            strWsineCookie = "";
        }
        String strTransactionID = requestInfo.getTransactionId();
        if (strTransactionID == null) {
            strTransactionID = "";
        }
        String strClientID = requestInfo.getApplicationId();
        if (strClientID == null) {
            strClientID = "";
        }
        StringBuffer strBuf = new StringBuffer();
        strBuf.append(strClientID).append(LOG_DELIMITER);
        strBuf.append(strWsineCookie).append(LOG_DELIMITER);
        strBuf.append(strTransactionID).append(LOG_DELIMITER);
        return strBuf.toString();
    }


    public static String buildLogString(CcpContainer p_ccpContainer, String p_strCallerInfo, String p_strMessage) {
        StringBuffer sBuf = new StringBuffer();
        String strRequestInfo = getRequestInfo(p_ccpContainer);
        
        // getRequestInfo never returns null, so this always appends: "A;;T;" becomes "A;;T;;", and
        // missing request info still leaves a lone ";" at the front.
        if (strRequestInfo != null) {
            sBuf.append(strRequestInfo).append(LOG_DELIMITER);
        }
        if (p_strCallerInfo != null) {
            sBuf.append(p_strCallerInfo).append(LOG_DELIMITER);
        }
        sBuf.append(p_strMessage);
        return sBuf.toString();
    }

    /**
     * With a null container, both the request info and the masked XML stay "", so the result is
     * ";caller;RequestXML = ".
     */
    public static String buildExString(CcpContainer p_ccpContainer, String p_strCallerInfo) {
        String strRequestInfo = "";
        String strXml = "Xml Request String:  ";
        String maskStrXml = "";
        StringBuffer sBuf = new StringBuffer();
        if (p_ccpContainer != null) {
            strRequestInfo = getRequestInfo(p_ccpContainer);
            strXml = p_ccpContainer.getXmlRequestString();
            
            
            maskStrXml = StringUtilities.maskCreditCardData(strXml);
        }
        sBuf.append(strRequestInfo).append(LOG_DELIMITER).append(p_strCallerInfo).append(LOG_DELIMITER)
                .append("RequestXML = ").append(maskStrXml);
        return sBuf.toString();
    }

}
