/*
 * Holds a request's identity and routing values as plain bean properties: five strings and two
 * nested objects, each read and written through a getter and setter pair sharing the same suffix,
 * so another object with the same pairs can be copied over one property at a time.
 */
package com.cynorix.webservices.toolkit.common;

/**
 * Identity and routing of a request. Every value is null until set; CcpController copies it from
 * the caller's object by matching getter and setter names.
 */
public class RequestInfo {

	/**
	 * Each string is stored exactly as given, with no trimming or checks, so an empty string and
	 * null are both kept as they are.
	 */
	private String applicationId;
	private String sessionId;
	private String transactionId;
	private String testLab;
	private String debugOptions;

	/**
	 * Unlike the five strings, these two hold nested objects rather than single values.
	 */
	private HostContextParams hostContextParams;
	private DBConnectionInfo dbConnectionInfo;

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getTestLab() {
		return testLab;
	}

	public void setTestLab(String testLab) {
		this.testLab = testLab;
	}

	public String getDebugOptions() {
		return debugOptions;
	}

	public void setDebugOptions(String debugOptions) {
		this.debugOptions = debugOptions;
	}

	public HostContextParams getHostContextParams() {
		return hostContextParams;
	}

	public void setHostContextParams(HostContextParams hostContextParams) {
		this.hostContextParams = hostContextParams;
	}

	public DBConnectionInfo getDBConnectionInfo() {
		return dbConnectionInfo;
	}

	public void setDBConnectionInfo(DBConnectionInfo dbConnectionInfo) {
		this.dbConnectionInfo = dbConnectionInfo;
	}
}
