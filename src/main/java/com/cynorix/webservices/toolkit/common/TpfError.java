package com.cynorix.webservices.toolkit.common;

/**
 * The error a TPF host reported. Every value is an unparsed string and is null until set;
 * AParser fills it through the setters by reflection.
 */
public class TpfError {

	private String structuredServiceCall;
	private String processWhereErrorOccurred;
	private String usedByTpf;
	private String number;
	private String description;

	public String getStructuredServiceCall() {
		return structuredServiceCall;
	}

	public void setStructuredServiceCall(String structuredServiceCall) {
		this.structuredServiceCall = structuredServiceCall;
	}

	public String getProcessWhereErrorOccurred() {
		return processWhereErrorOccurred;
	}

	public void setProcessWhereErrorOccurred(String processWhereErrorOccurred) {
		this.processWhereErrorOccurred = processWhereErrorOccurred;
	}

	public String getUsedByTpf() {
		return usedByTpf;
	}

	public void setUsedByTpf(String usedByTpf) {
		this.usedByTpf = usedByTpf;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
