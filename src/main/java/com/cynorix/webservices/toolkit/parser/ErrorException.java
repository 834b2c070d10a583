package com.cynorix.webservices.toolkit.parser;

import com.cynorix.webservices.toolkit.CcpException;
import com.cynorix.webservices.toolkit.common.TpfError;

/**
 * Exception Handling class used by the CCP Toolkit
 *
 *
 */
@SuppressWarnings("serial")
public class ErrorException extends CcpException {

	private static final long serialVersionUID = 1L;
	/**
	 * Assigned once from the counter inherited from CcpException; compare against this constant,
	 * not a literal number.
	 */
	public static final int TPF_ERROR = s_iCodeCounter++;

	/**
     * TpfError from TPF, where an exception or error occurred in TPF
     */
    private TpfError tpfError;

    /**
     * Get tpf Error if this exception occurred in tpf
     * @return tpfError
     */
    public TpfError getTpfError() {
        return tpfError;
    }

    /**
     * Set tpf error.
     * @param tpfError
     */
    public void setTpfError(TpfError tpfError) {
        this.tpfError = tpfError;
    }

    public ErrorException(String p_strMessage, int iExceptionCode,
            String p_strInput, String p_strBackendData) {
        super(p_strMessage, iExceptionCode, p_strInput, p_strBackendData);
    }
    
    public ErrorException(String p_strMessage, int iExceptionCode) {
        super(p_strMessage, iExceptionCode, "","");
    }
    
    /**
     * The argument is a TpfError despite its name, and must not be null because its description
     * becomes the message.
     */
    public ErrorException(TpfError p_strMessage, int iExceptionCode) {
        super(p_strMessage.getDescription(), iExceptionCode, "","");
        tpfError = p_strMessage;
    }
}
