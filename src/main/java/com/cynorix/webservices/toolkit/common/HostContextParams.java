/*
 * Mutable bean holding the settings for a host session context: pool type, credentials, timeouts,
 * and airline, city and duty-code values. Every value is a plain String with no parsing or
 * validation, and each stays null until it is set.
 */
package com.cynorix.webservices.toolkit.common;

public class HostContextParams {

	private String poolType;

	/**
	 * Both timeouts are kept as text; no unit, numeric form or range is enforced here, so
	 * conversion falls to whoever reads them.
	 */
	private String timeoutSession;
	private String timeoutInactivity;
	private String logonId;
	private String password;
	
	private String airline;
	private String city;
	private String dutyCode;

	/**
	 * Held as a String like every other field, not a boolean flag, so its accepted values are
	 * decided by the reader.
	 */
	private String resetPassword;
	

	public String getPoolType() {
		return poolType;
	}

	public void setPoolType(String poolType) {
		this.poolType = poolType;
	}

	public String getAirline() {
		return airline;
	}

	public void setAirline(String airline) {
		this.airline = airline;
	}

	public String getTimeoutSession() {
		return timeoutSession;
	}

	public void setTimeoutSession(String timeoutSession) {
		this.timeoutSession = timeoutSession;
	}

	public String getTimeoutInactivity() {
		return timeoutInactivity;
	}

	public void setTimeoutInactivity(String timeoutInactivity) {
		this.timeoutInactivity = timeoutInactivity;
	}

	public String getResetPassword() {
		return resetPassword;
	}

	public void setResetPassword(String resetPassword) {
		this.resetPassword = resetPassword;
	}
	
	public String getDutyCode() {
		return dutyCode;
	}
	
	public void setDutyCode(String dutyCode) {
		this.dutyCode = dutyCode;
	}

	public String getLogonId() {
		return logonId;
	}

	public void setLogonId(String logonId) {
		this.logonId = logonId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	

}
