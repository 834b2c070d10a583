/*
 * Abstract checked exception base that carries a message, a numeric code and two strings holding
 * the backend input and backend data of a failed call. The one-argument constructor leaves the
 * code at -1 and both strings empty. The four-argument constructor chains to it and then
 * overwrites all three, so a null argument replaces the empty-string default with null.
 */
package com.cynorix.webservices.toolkit;

public abstract class CcpException extends Exception {
	    private static final long serialVersionUID = 1L;
	    public static int s_iCodeCounter = 0;
	    public int m_iExceptionCode = -1;
	    public String m_strBackendInput = "";
	    public String m_strBackendData = "";
	    
	    public CcpException(String p_strMessage) {
	        super(p_strMessage);
	    }
	    
	    public CcpException(String p_strMessage, int p_iExceptionCode, String p_strBackendInput, String p_strBackendData) {
	        this(p_strMessage);
	        m_iExceptionCode = p_iExceptionCode;
	        m_strBackendInput = p_strBackendInput;
	        m_strBackendData = p_strBackendData;
	    }
	    
	    public int getExceptionCode() {
	        return m_iExceptionCode;
	    }

		public String getBackendInput() {
			return m_strBackendInput;
		}

		public String getBackendData() {
			return m_strBackendData;
		}
	

}
