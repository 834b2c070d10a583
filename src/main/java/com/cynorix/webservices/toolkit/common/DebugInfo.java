package com.cynorix.webservices.toolkit.common;

/**
 * Holder for diagnostic text about a request; every field is null until set.
 */
public class DebugInfo {
	private String configurationSettings;

	private String dataSourceRequest;

	private String dataSourceResponse;

	private String dataSourceName;

	/**
	 * Timer output is kept as text, not as Timer objects.
	 */
	private String timers;
	
	private RequestInfo requestInfo;

	private String transportInfo;

	private String additionalInfo;

	/**
	 * Sets five fields; requestInfo, transportInfo and additionalInfo stay null until set
	 * separately.
	 */
	public DebugInfo(String configurationSettings, String dataSourceRequest,
			String dataSourceResponse, String dataSourceName, String timers) {
		this.configurationSettings = configurationSettings;
		this.dataSourceRequest = dataSourceRequest;
		this.dataSourceResponse = dataSourceResponse;
		this.dataSourceName = dataSourceName;
		this.timers = timers;
	}

	/**
	 * Leaves every field null; fill it through the setters.
	 */
	public DebugInfo() {

	}

	/**
	 * @return the configurationSettings
	 */
	public String getConfigurationSettings() {
		return configurationSettings;
	}

	/**
	 * @param configurationSettings
	 *            the configurationSettings to set
	 */
	public void setConfigurationSettings(String configurationSettings) {
		this.configurationSettings = configurationSettings;
	}

	/**
	 * @return the dataSourceName
	 */
	public String getDataSourceName() {
		return dataSourceName;
	}

	/**
	 * @param dataSourceName
	 *            the dataSourceName to set
	 */
	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	/**
	 * @return the dataSourceRequest
	 */
	public String getDataSourceRequest() {
		return dataSourceRequest;
	}

	/**
	 * @param dataSourceRequest
	 *            the dataSourceRequest to set
	 */
	public void setDataSourceRequest(String dataSourceRequest) {
		this.dataSourceRequest = dataSourceRequest;
	}

	/**
	 * @return the dataSourceResponse
	 */
	public String getDataSourceResponse() {
		return dataSourceResponse;
	}

	/**
	 * @param dataSourceResponse
	 *            the dataSourceResponse to set
	 */
	public void setDataSourceResponse(String dataSourceResponse) {
		this.dataSourceResponse = dataSourceResponse;
	}

	/**
	 * @return the timers
	 */
	public String getTimers() {
		return timers;
	}

	/**
	 * @param timers
	 *            the timers to set
	 */
	public void setTimers(String timers) {
		this.timers = timers;
	}

	public RequestInfo getRequestInfo() {
		return requestInfo;
	}

	public void setRequestInfo(RequestInfo requestInfo) {
		this.requestInfo = requestInfo;
	}

	public String getTransportInfo() {
		return transportInfo;
	}

	public void setTransportInfo(String transportInfo) {
		this.transportInfo = transportInfo;
	}


	/**
	 * @return the additional information
	 */
    public String getAdditionalInfo() {
        return additionalInfo;
    }

    /**
     * @param additionalInfo  - the additional information
     */
    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }
    
}
