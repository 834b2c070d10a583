/*
 * Mutable per-request holder that carries one call's state between processing steps. It holds the
 * client request and its XML text, request info, the backend request and raw backend bytes,
 * data-source details, session settings, a request generator, property and record maps, and named
 * timers. It does no work itself: callers set fields and read them back later. LogUtilities reads
 * the request info and the XML string from it to build log lines.
 */
package com.cynorix.webservices.toolkit.common;

import com.cynorix.webservices.toolkit.requestfactory.requestgenerator.ARequestGenerator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CcpContainer {
	/**
	 * Starts as the empty string rather than null, so getXmlRequestString returns "" until it is
	 * set; buildExString masks this text before logging it.
	 */
	private String m_strXmlRequest = "";
	private String m_strServiceName = "";
	private Object m_objRequest = null;
	private RequestInfo m_requestInfo = null;
	private Object m_objClientResponse = null;
	private TpfBackendRequest m_tpfRequestBackend = null;
	private byte[] m_abyRawBackendData = null;
	private ARequestGenerator requestGenerator = null;
	private boolean useWsineSessioning = false;
	private String execWsineSessionName = null;
	private String m_strDataSourceName = null;
	private String m_superDutyCode;
	private Object m_objDataSource = null;
	/**
	 * Keyed by timer name, so adding a second timer with the same name replaces the first.
	 */
	private Map<String, Timer> m_mapTimers = new HashMap<String, Timer>(5);

	private Map<String, String> m_mapProperties = null;
	private Map tpfResponseRecordsMap = null;

	public Object getClientRequest() {
		return m_objRequest;
	}

	/**
	 * Emits name, elapsed milliseconds and a separator for each timer, in HashMap order. For
	 * example, a timer named backend stopped after 120 ms gives "backend: 120ms ; ". A timer that
	 * is still running reports the time so far, and a container with no timers gives "".
	 */
	public String getElapsedTimes() {
		StringBuffer strbuf = new StringBuffer();
		Iterator iterator = m_mapTimers.values().iterator();
		while (iterator.hasNext()) {
			Timer timer = (Timer) iterator.next();
			strbuf.append(timer.getTimerName()).append(": ");
			strbuf.append(timer.getElapsedTime()).append("ms");
			strbuf.append(" ; ");
		}
		return strbuf.toString();
	}

	/**
	 * Returns the live map, not a copy, so a caller's changes affect this container.
	 */
	public Map getTimers() {
		return m_mapTimers;
	}

	/**
	 * A null timer is ignored rather than stored.
	 */
	public void addTimer(Timer p_timer) {
		if (p_timer != null) {
			m_mapTimers.put(p_timer.getTimerName(), p_timer);
		}
	}

	public void setClientRequest(Object p_objRequest) {
		m_objRequest = p_objRequest;
	}

	public RequestInfo getRequestInfo() {
		return m_requestInfo;
	}

	public void setRequestInfo(RequestInfo info) {
		m_requestInfo = info;
	}

	public void setServiceName(String p_strName) {
		m_strServiceName = p_strName;
	}

	public String getServiceName() {
		return m_strServiceName;
	}

	public Object getClientResponse() {
		return m_objClientResponse;
	}

	public void setClientResponse(Object p_objClientResponse) {
		m_objClientResponse = p_objClientResponse;
	}

	/**
	 * Returns the same object as getTpfBackendRequest, typed as Object; both return null until one
	 * is set.
	 */
	public Object getBackendRequest() {
		if (m_tpfRequestBackend != null)
			return m_tpfRequestBackend;
		else
			return null;
	}

	/**
	 * Gets the TPF backend request
	 */
	public TpfBackendRequest getTpfBackendRequest() {
		return m_tpfRequestBackend;
	}

	public void setTpfBackendRequest(TpfBackendRequest p_objBackendRequest) {
		m_tpfRequestBackend = p_objBackendRequest;
	}

	public byte[] getRawBackendData() {
		return m_abyRawBackendData;
	}

	public void setRawBackendData(byte[] p_objRawBackendData) {
		m_abyRawBackendData = p_objRawBackendData;
	}

	public String getDataSourceName() {
		return m_strDataSourceName;
	}

	public String getSuperDutyCode() {
		return m_superDutyCode;
	}

	public void setDataSourceName(String p_dataSourceName) {
		m_strDataSourceName = p_dataSourceName;
	}

	public void setSuperDutyCode(String p_superDutyCode) {
		m_superDutyCode = p_superDutyCode;
	}
	
	public void setDataSource(Object p_objDataSource) {
		m_objDataSource = p_objDataSource;
	}
	
	public Object getDataSource() {
		return m_objDataSource;
	}

	public void setXmlRequestString(String p_str) {
		m_strXmlRequest = p_str;
	}

	public String getXmlRequestString() {
		return m_strXmlRequest;
	}

	/**
	 * Starts null, so callers must check the result before using it.
	 */
	public Map<String, String> getM_mapProperties() {
		return m_mapProperties;
	}

	public void setM_mapProperties(Map<String, String> properties) {
		m_mapProperties = properties;
	}

	public boolean isUseWsineSessioning() {
		return useWsineSessioning;
	}

	public void setUseWsineSessioning(boolean useWsineSessioning) {
		this.useWsineSessioning = useWsineSessioning;
	}

	public ARequestGenerator getRequestGenerator() {
		return requestGenerator;
	}

	public void setRequestGenerator(ARequestGenerator requestGenerator) {
		this.requestGenerator = requestGenerator;
	}

	public String getExecWsineSessionName() {
		return execWsineSessionName;
	}

	public void setExecWsineSessionName(String execWsineSessionName) {
		this.execWsineSessionName = execWsineSessionName;
	}

	/**
	 * @return the tpfResponseRecordsMap
	 */
	public Map getTpfResponseRecordsMap() {
		return tpfResponseRecordsMap;
	}

	/**
	 * @param tpfResponseRecordsMap
	 *            the tpfResponseRecordsMap to set
	 */
	public void setTpfResponseRecordsMap(Map tpfResponseRecordsMap) {
		this.tpfResponseRecordsMap = tpfResponseRecordsMap;
	}

}
