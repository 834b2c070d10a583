package com.cynorix.webservices.toolkit.common;

/**
 * A request string paired with one of the type constants below.
 */
public class TpfBackendRequest {
	// TPF Request Types
	public static final int ROF = 1;
	public static final int OSS_ALC = 2;
	public static final int BLK = 3;
	public static final int ALC = 4;
	public static final int GATES_ALC = 5;
	public static final int SSC = 6;
	public static final int SSC_UPL = 7;
	public static final int SSC_UPL2 = 8;
	public static final int OSS_SSC = 9;
	public static final int SMP = 10;

	private String m_strRequest;
	private int m_iRequestType;

	public TpfBackendRequest() {
		m_strRequest = null;
		// -1 means the type is not set; it lies outside the constant range 1..10.
		m_iRequestType = -1;
	}

	public TpfBackendRequest(String p_strRequest, int p_iRequestType) {
		m_strRequest = p_strRequest;
		m_iRequestType = p_iRequestType;
	}

	/**
	 * @return ccp type request string
	 */
	public String getRequest() {
		return m_strRequest;
	}

	public void setRequest(String p_strRequest) {
		m_strRequest = p_strRequest;
	}

	/**
	 * @return the type of message
	 */
	public int getRequestType() {
		return m_iRequestType;
	}

	/**
	 * @param p_iDataType
	 *            the type of message, should be one of the constants
	 */
	public void setRequestType(int p_iDataType) {
		m_iRequestType = p_iDataType;
	}

	/**
	 * @return String, could be null
	 */
	@Override
	public String toString() {
		return m_strRequest;
	}

}
