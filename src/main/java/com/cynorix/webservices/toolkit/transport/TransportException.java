/*
 * Signals transport failures with one of two codes, each taken as the next value of the counter
 * inherited from CcpException. The two-argument constructor passes empty input and empty backend
 * data.
 */
package com.cynorix.webservices.toolkit.transport;

import com.cynorix.webservices.toolkit.CcpException;

public class TransportException extends CcpException
{
	private static final long serialVersionUID = 1L;

	public static final int INVALID_REQUEST = s_iCodeCounter++;
	public static final int FATAL = s_iCodeCounter++;

	public TransportException(String p_strMessage, int iExceptionCode, String p_strInput, String p_strBackendData)
	{
		super(p_strMessage, iExceptionCode, p_strInput, p_strBackendData);
	}

	public TransportException(String p_strMessage, int iExceptionCode)
	{
		super(p_strMessage, iExceptionCode, "", "");
	}
}
// End of File
