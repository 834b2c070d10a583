/*
 * Mutable bean holding three string identifiers used to choose databases: two test ids and a
 * DNS-name id. Each stays null until it is set, and nothing here checks its format.
 */
package com.cynorix.webservices.toolkit.common;

public class DBConnectionInfo {
	private String testBedsDBId;
	private String testFpesDBId;
	private String bedsDBDnsNameId;
	public String getTestBedsDBId() {
		return testBedsDBId;
	}
	public void setTestBedsDBId(String testBedsDBId) {
		this.testBedsDBId = testBedsDBId;
	}
	public String getTestFpesDBId() {
		return testFpesDBId;
	}
	public void setTestFpesDBId(String testFpesDBId) {
		this.testFpesDBId = testFpesDBId;
	}
	public String getBedsDBDnsNameId() {
		return bedsDBDnsNameId;
	}
	public void setBedsDBDnsNameId(String bedsDBDnsNameId) {
		this.bedsDBDnsNameId = bedsDBDnsNameId;
	}	
}
