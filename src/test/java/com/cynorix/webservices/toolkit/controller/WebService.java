/*
 * Test doubles for a web service's request, request info, stamping and response objects, plus a
 * generator and record definition maps, all fed to CcpController through execute. A test fills a
 * Request, builds a Generator from raw request text and a type, and passes both with properties
 * from region and a definitions map. The Generator installs its backend request and an empty
 * Response into the container. The controller's result is then cast back to Response.
 */
package com.cynorix.webservices.toolkit.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.cynorix.webservices.toolkit.common.CcpContainer;
import com.cynorix.webservices.toolkit.common.HostContextParams;
import com.cynorix.webservices.toolkit.common.TpfBackendRequest;
import com.cynorix.webservices.toolkit.parser.Record;
import com.cynorix.webservices.toolkit.requestfactory.requestgenerator.ARequestGenerator;

/**
 * A web service's side of the toolkit, as the tests play it: its own request, request info,
 * stamping and response classes, a request generator and the response definitions.
 */
public class WebService {

	/**
	 * Separator characters for building raw reply data; ROW is the same 0x1C code point that
	 * BackendTest places between RAW and DATA.
	 */
	public static final char FIELD = 0x1D, ROW = 0x1C, TABLE = 0x1E;

	/** The caller's RequestInfo element, copied by CcpController through its getters. */
	public static class Info {
		/**
		 * Only the application id has a default ("CC"); the other fields stay null until a test
		 * assigns them.
		 */
		public String m_applicationId = "CC", m_sessionId, m_testLab, m_debugOptions;
		public HostContextParams m_host;

		public String getApplicationId() {
			return m_applicationId;
		}

		public String getSessionId() {
			return m_sessionId;
		}

		public String getTestLab() {
			return m_testLab;
		}

		public String getDebugOptions() {
			return m_debugOptions;
		}

		public HostContextParams getHostContextParams() {
			return m_host;
		}
	}

	public static class Request {
		/**
		 * Final and created eagerly, so getRequestInfo never returns null, while m_stamping is
		 * null unless a test sets it.
		 */
		public final Info m_info = new Info();
		public Stamping m_stamping;

		public Info getRequestInfo() {
			return m_info;
		}

		public Stamping getStampingInfo() {
			return m_stamping;
		}
	}

	public static class Stamping {
		public String m_securityId, m_agentCity, m_role, m_printer;

		/**
		 * Both authorization getters return this same object, so one Stamping carries the user and
		 * the printer data together.
		 */
		public Stamping getUserAuthorizationData() {
			return this;
		}

		public Stamping getPrinterAuthorizationData() {
			return this;
		}

		public String getSecurityId() {
			return m_securityId;
		}

		public String getAgentCityCode() {
			return m_agentCity;
		}

		public String getRoleIndicator() {
			return m_role;
		}

		public String getATBPrinterAddress() {
			return m_printer;
		}
	}

	/** One parsed row, or a generated element of the response with String setters. */
	public static class Row {
		/**
		 * Each setter writes its property name as the key, so setting the same property twice
		 * keeps only the last value.
		 */
		public final Map<String, String> m_values = new HashMap<String, String>();
		public Row m_requestInfo, m_host;

		public void setCode(String p_value) {
			m_values.put("Code", p_value);
		}

		public void setText(String p_value) {
			m_values.put("Text", p_value);
		}

		public void setFreeformText(String p_value) {
			m_values.put("FreeformText", p_value);
		}

		public void setDataSourceRequest(String p_value) {
			m_values.put("DataSourceRequest", p_value);
		}

		public void setDataSourceResponse(String p_value) {
			m_values.put("DataSourceResponse", p_value);
		}

		public void setTimers(String p_value) {
			m_values.put("Timers", p_value);
		}

		public void setTransportInfo(String p_value) {
			m_values.put("TransportInfo", p_value);
		}

		public void setApplicationId(String p_value) {
			m_values.put("ApplicationId", p_value);
		}

		public void setLogonId(String p_value) {
			m_values.put("LogonId", p_value);
		}

		public void setPassword(String p_value) {
			m_values.put("Password", p_value);
		}

		public Row addNewRequestInfo() {
			// Stores and returns a new nested row; a second call replaces the earlier row rather
			// than adding one.
			return m_requestInfo = new Row();
		}

		public Row addNewHostContextParams() {
			return m_host = new Row();
		}
	}

	public static class Response {
		/**
		 * ArrayLists keep insertion order, so rows appear in the order the addNew methods were
		 * called.
		 */
		public final List<Row> m_flights = new ArrayList<Row>();
		public final List<Row> m_stamps = new ArrayList<Row>();
		public final List<Row> m_advisories = new ArrayList<Row>();
		public Row m_debug;

		public Row addNewFlight() {
			return add(m_flights);
		}

		public Row addNewStamp() {
			return add(m_stamps);
		}

		public Row addNewAdvisoryMessage() {
			return add(m_advisories);
		}

		public Row addNewDebugInfo() {
			return m_debug = new Row();
		}

		private static Row add(List<Row> p_rows) {
			Row row = new Row();
			p_rows.add(row);
			return row;
		}
	}

	/** Sets the request and the empty response, as a service's generator does. */
	public static class Generator extends ARequestGenerator {
		final TpfBackendRequest m_request;
		/**
		 * Package-private; when a test sets it non-null, process also switches the container to
		 * named sessioning.
		 */
		String m_sessionName;
		CcpContainer m_container;

		public Generator(String p_request, int p_type) {
			m_request = new TpfBackendRequest(p_request, p_type);
		}

		/**
		 * Each call installs the same TpfBackendRequest instance, built once in the constructor,
		 * but a new empty Response. It keeps the container so a test can inspect it after execute.
		 */
		public CcpContainer process(CcpContainer p_container) {
			p_container.setTpfBackendRequest(m_request);
			p_container.setClientResponse(new Response());
			if (m_sessionName != null) {
				p_container.setUseWsineSessioning(true);
				p_container.setExecWsineSessionName(m_sessionName);
			}
			m_container = p_container;
			return p_container;
		}
	}

	/**
	 * Pairs each field index with a setter name: field 0 with setRecordName, field 1 with setCode
	 * and field 2 with setText. All three structured records share this array.
	 */
	static final String[][] CODE_TEXT = { { "0", "setRecordName", "1", "setCode", "2", "setText" } };

	/** ROF: tag FLTRSP, table 1 rows are flights (field 0 the code, 1 the text). */
	public static Map<String, Object> rofDefinitions() {
		// ROF definitions nest one level deeper: tag FLTRSP maps to a table map, whose table "1"
		// maps to the Flight record.
		Map<String, Record> tables = new HashMap<String, Record>();
		tables.put("1", new Record("Flight", new String[][] { { "0", "setCode", "1", "setText" } }));
		Map<String, Object> definitions = new HashMap<String, Object>();
		definitions.put("FLTRSP", tables);
		return definitions;
	}

	/** Structured: records FLT, STPAAA and CASSPR, each field 1 the code and 2 the text. */
	public static Map<String, Object> structuredDefinitions() {
		Map<String, Object> definitions = new HashMap<String, Object>();
		definitions.put("FLT", new Record("Flight", CODE_TEXT));
		definitions.put("STPAAA", new Record("Stamp", CODE_TEXT));
		// STPAAA and CASSPR both build "Stamp" rows, so either record tag fills the same kind of
		// element.
		definitions.put("CASSPR", new Record("Stamp", CODE_TEXT));
		return definitions;
	}

	/**
	 * Returns a mutable one-entry map, e.g. region("LAB1") gives {Region=LAB1}, the same property
	 * BackendTest passes to its container.
	 */
	public static Map<String, String> region(String p_region) {
		Map<String, String> props = new HashMap<String, String>();
		props.put("Region", p_region);
		return props;
	}

	public static Response execute(Generator p_generator, Request p_request, Map<String, String> p_props,
			Map<String, Object> p_definitions) throws Exception {
		// Uses a new controller per call; the cast throws ClassCastException if the result is not
		// a Response.
		return (Response) new CcpController().execute(p_generator, p_request, p_props, p_definitions);
	}
}
