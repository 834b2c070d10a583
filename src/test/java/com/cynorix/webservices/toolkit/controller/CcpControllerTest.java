/*
 * Runs CcpController through WebService's execute helper, with a Generator whose text goes to the
 * host after StandIn.start() and comes back as the reply, tagged with a TpfBackendRequest type.
 * The tests cover parsing ROF replies into flight rows, the structured types with their "CC"
 * prefix and stamping, ALC lines turned into advisories, conversations opened from a session name
 * or followed from a session id, host errors raised as ErrorException, refused input, and debug
 * info with the password masked. The debug test shows ROW, FIELD and TABLE as '|', ',' and ']'.
 */
package com.cynorix.webservices.toolkit.controller;

import static com.cynorix.webservices.toolkit.controller.WebService.FIELD;
import static com.cynorix.webservices.toolkit.controller.WebService.ROW;
import static com.cynorix.webservices.toolkit.controller.WebService.TABLE;
import static com.cynorix.webservices.toolkit.controller.WebService.execute;
import static com.cynorix.webservices.toolkit.controller.WebService.region;
import static com.cynorix.webservices.toolkit.controller.WebService.rofDefinitions;
import static com.cynorix.webservices.toolkit.controller.WebService.structuredDefinitions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;

import com.cynorix.StandIn;
import com.cynorix.mw.beans.BeanFactory;
import com.cynorix.mw.messaging.ConvContext;
import com.cynorix.mw.messaging.ConvKey;
import com.cynorix.mw.messaging.DataException;
import com.cynorix.mw.messaging.DataProblem;
import com.cynorix.mw.messaging.tpfimpl.TPFConvService;
import com.cynorix.webservices.toolkit.common.CcpContainer;
import com.cynorix.webservices.toolkit.common.HostContextParams;
import com.cynorix.webservices.toolkit.common.TpfBackendRequest;
import com.cynorix.webservices.toolkit.common.TpfError;
import com.cynorix.webservices.toolkit.controller.WebService.Generator;
import com.cynorix.webservices.toolkit.controller.WebService.Info;
import com.cynorix.webservices.toolkit.controller.WebService.Request;
import com.cynorix.webservices.toolkit.controller.WebService.Response;
import com.cynorix.webservices.toolkit.controller.WebService.Stamping;
import com.cynorix.webservices.toolkit.parser.ErrorException;
import com.cynorix.webservices.toolkit.transport.TpfDataSource;
import com.cynorix.webservices.toolkit.transport.TransportException;
import com.cynorix.webservices.toolkit.transport.WServerConvSession;

public class CcpControllerTest {

	/**
	 * Two tables, each with the value 1 after its header and one flight row, so parsing gives two
	 * flights; the error test puts 0 there instead, with a message row.
	 */
	static final String FLIGHTS = "FLTRSP" + "1" + ROW + "AA100" + FIELD + "DFW" + TABLE + "1" + ROW + "BA200" + FIELD + "LHR";

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	@Test
	public void rofRequestFillsTheResponseAndReportsTheWsine() throws Exception {
		Generator generator = new Generator(FLIGHTS, TpfBackendRequest.ROF);
		Response response = execute(generator, new Request(), region("LAB1"), rofDefinitions());
		assertEquals(2, response.m_flights.size());
		assertEquals("AA100", response.m_flights.get(0).m_values.get("Code"));
		assertEquals("LHR", response.m_flights.get(1).m_values.get("Text"));
		// The Generator keeps its container, which lets the test read the data source's Wsine
		// after execute.
		String wsine = ((TpfDataSource) generator.m_container.getDataSource()).getWsine();
		// Wsine is "A0" followed by four hex digits.
		assertTrue(wsine, wsine.matches("A0[0-9A-F]{4}"));
		// Without debug options no debug row is built.
		assertNull(response.m_debug);
	}

	@Test
	public void structuredRequestsArePrefixedStampedAndParsedByRecordType() throws Exception {
		Request request = new Request();
		request.m_stamping = new Stamping();
		request.m_stamping.m_securityId = "SEC1";
		request.m_stamping.m_agentCity = "DFW";
		request.m_stamping.m_role = "A";
		request.m_stamping.m_printer = "PRT9";
		// Tries each type from SSC to OSS_SSC in turn with the same stamping.
		for (int type = TpfBackendRequest.SSC; type <= TpfBackendRequest.OSS_SSC; type++) {
			// the application id "CC" makes the header "CCREQ1", which the reply must echo
			Generator generator = new Generator("REQ1" + ROW + "FLT" + FIELD + "AA100" + FIELD + "DFW" + ROW, type);
			Response response = execute(generator, request, region("LAB1"), structuredDefinitions());
			assertTrue(generator.m_request.getRequest().startsWith("CCREQ1" + ROW));
			assertEquals("AA100", response.m_flights.get(0).m_values.get("Code"));
			// Only SSC and SSC_UPL2 add stamps: two rows, the security id with the agent city,
			// then the printer.
			boolean stamped = type == TpfBackendRequest.SSC || type == TpfBackendRequest.SSC_UPL2;
			assertEquals("type " + type, stamped ? 2 : 0, response.m_stamps.size());
			if (stamped) {
				assertEquals("SEC1", response.m_stamps.get(0).m_values.get("Code"));
				assertEquals("DFW", response.m_stamps.get(0).m_values.get("Text"));
				assertEquals("PRT9", response.m_stamps.get(1).m_values.get("Code"));
			}
		}
	}

	@Test
	public void greenScreenLinesBecomeAdvisoryMessages() throws Exception {
		for (int type : new int[] { TpfBackendRequest.ALC, TpfBackendRequest.OSS_ALC }) {
			// ALC and OSS_ALC replies split on '\r' into one advisory per line, and need no
			// definitions, hence null.
			Response response = execute(new Generator("LINE ONE\rLINE TWO", type), new Request(), region("LAB1"), null);
			assertEquals(2, response.m_advisories.size());
			assertEquals("LINE TWO", response.m_advisories.get(1).m_values.get("FreeformText"));
		}
	}

	@Test
	public void conversationsOpenSendIgnoreAndCloseOrFollowASessionId() throws Exception {
		Logger conv = Logger.getLogger(TPFConvService.class);
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		conv.addAppender(appender);
		Logger.getLogger(WServerConvSession.class).addAppender(appender);
		Level level = conv.getLevel();
		// INFO is forced so the conversation lifecycle messages reach the log; the old level is
		// restored in finally.
		conv.setLevel(Level.INFO);
		try {
			// Region from the props serves: the request's test lab is empty
			Request request = new Request();
			request.m_info.m_testLab = "";
			Generator generator = new Generator(FLIGHTS, TpfBackendRequest.ROF);
			// A session name makes the controller open a conversation with that key and close it
			// afterwards, which the log order below checks.
			generator.m_sessionName = "CUID=S1";
			assertEquals(2, execute(generator, request, region("LAB1"), rofDefinitions()).m_flights.size());
		} finally {
			conv.removeAppender(appender);
			Logger.getLogger(WServerConvSession.class).removeAppender(appender);
			conv.setLevel(level);
		}
		String lines = log.toString();
		assertFalse(lines, lines.contains("IGNORE FAILED"));
		assertTrue(lines, lines.contains("Conversation established"));
		assertTrue(lines, lines.contains("Conversation terminated"));
		assertTrue(lines, lines.indexOf("Conversation established") < lines.indexOf("Conversation terminated"));

		TPFConvService service = (TPFConvService) BeanFactory.create("ConvService", "tpf");
		try {
			// Built without connect, so the test polls isActive until the connection is up.
			while (!service.isActive())
				Thread.sleep(10);
			ConvContext context = service.createConvContext(new ConvKey("CUID=S2"));
			Request request = new Request();
			// Setting the session id to an existing context string makes the controller follow
			// that conversation instead of opening one.
			request.m_info.m_sessionId = context.getContextString();
			Generator generator = new Generator(FLIGHTS, TpfBackendRequest.ROF);
			assertEquals(2, execute(generator, request, region("LAB1"), rofDefinitions()).m_flights.size());

			// without request info the Region property serves and no conversation is followed
			CcpContainer container = new CcpContainer();
			container.setM_mapProperties(region("LAB1"));
			// The container carries only the Region property and no request info; init must not
			// fail.
			new WServerConvSession().init(service, container);

			// the host has ended that conversation: the same session id is refused
			service.destroyConvContext(context);
			try {
				execute(new Generator(FLIGHTS, TpfBackendRequest.ROF), request, region("LAB1"), rofDefinitions());
				fail("a closed conversation is refused");
			} catch (TransportException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("invalid conversation response"));
			}
		} finally {
			service.terminate();
		}
	}

	/**
	 * fail throws AssertionError, which the ErrorException catch does not take, so a call that
	 * succeeds fails the test; the exception's message must equal the error description.
	 */
	static TpfError hostError(Generator p_generator, Map<String, Object> p_definitions) throws Exception {
		try {
			execute(p_generator, new Request(), region("LAB1"), p_definitions);
			fail("the host reported an error");
			return null;
		} catch (ErrorException e) {
			assertEquals(ErrorException.TPF_ERROR, e.getExceptionCode());
			assertEquals(e.getTpfError().getDescription(), e.getMessage());
			return e.getTpfError();
		}
	}

	@Test
	public void hostErrorsRaiseErrorException() throws Exception {
		TpfError rof = hostError(new Generator("FLTRSP0" + ROW + "FLIGHT NOT FOUND", TpfBackendRequest.ROF), rofDefinitions());
		assertEquals("FLIGHT NOT FOUND", rof.getDescription());

		// The ERRMSG record's fields fill, in order, the service call, the process, a flag, the
		// number and the description.
		TpfError record = hostError(new Generator("REQ1" + ROW + "ERRMSG" + FIELD + "FLTSVC" + FIELD + "LOOKUP"
				+ FIELD + "Y" + FIELD + "42" + FIELD + "NO SUCH FLIGHT", TpfBackendRequest.SSC_UPL), structuredDefinitions());
		assertEquals("FLTSVC", record.getStructuredServiceCall());
		assertEquals("LOOKUP", record.getProcessWhereErrorOccurred());
		assertEquals("42", record.getNumber());
		assertEquals("NO SUCH FLIGHT", record.getDescription());

		// the reply's header record is not the request's id
		TpfError header = hostError(new Generator("LONGHEADER" + ROW + "FLT" + FIELD + "AA100", TpfBackendRequest.SSC_UPL), structuredDefinitions());
		// The description carries the reply from the prefixed header onwards.
		assertTrue(header.getDescription().startsWith("CCLONGHEADER|FLT,AA100"));
	}

	/**
	 * Calls CcpController directly so any object can be passed as the request, and returns the
	 * TransportException message.
	 */
	static String refused(Object p_request, Generator p_generator, String p_region) throws Exception {
		try {
			new CcpController().execute(p_generator, p_request, region(p_region), rofDefinitions());
			fail("the request is refused");
			return null;
		} catch (TransportException e) {
			return e.getMessage();
		}
	}

	@Test
	public void badInputIsRefused() throws Exception {
		Generator rof = new Generator(FLIGHTS, TpfBackendRequest.ROF);
		assertTrue(refused(null, rof, "LAB1").contains("Request object passed is null"));
		// A String is not a Request and carries no request info.
		assertTrue(refused("no request info", rof, "LAB1").contains("RequestInfo element not supplied"));

		Request noApplication = new Request();
		noApplication.m_info.m_applicationId = "";
		assertTrue(refused(noApplication, rof, "LAB1").contains("ApplicationId cannot be Null"));
		// request info handed in for one call is not kept for the next
		CcpController controller = new CcpController();
		// Request info passed in for one call is not kept, so the next call on the same controller
		// reads the request's own info and fails on its empty application id.
		controller.execute(new Generator(FLIGHTS, TpfBackendRequest.ROF), new Request(), new Info(), region("LAB1"), rofDefinitions());
		try {
			controller.execute(new Generator(FLIGHTS, TpfBackendRequest.ROF), noApplication, region("LAB1"), rofDefinitions());
			fail("the request's own request info is read");
		} catch (TransportException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("ApplicationId cannot be Null"));
		}
		// With no region property and the default request, no test lab is found.
		assertTrue(refused(new Request(), rof, null).contains("Missing value for testlab"));

		Request blank = new Request();
		blank.m_stamping = new Stamping();
		blank.m_stamping.m_agentCity = "DFW";
		// A blank role counts as missing, as does the unset security id; the agent city is present
		// and is not reported.
		blank.m_stamping.m_role = " ";
		try {
			execute(new Generator("REQ1" + ROW + "FLT", TpfBackendRequest.SSC), blank, region("LAB1"), structuredDefinitions());
			fail("blank stamping fields are refused");
		} catch (DataException e) {
			List<String> problems = new ArrayList<String>();
			// getProblems returns an Enumeration, listed here to compare descriptions in order.
			for (Object problem : Collections.list(e.getProblems()))
				problems.add(((DataProblem) problem).getDescription());
			assertEquals("[SecurityId - required, RoleIndicator - required]", problems.toString());
		}
	}

	@Test
	public void debugOptionsFillTheDebugInfoWithThePasswordMasked() throws Exception {
		Request request = new Request();
		request.m_info.m_debugOptions = "Y";
		request.m_info.m_host = new HostContextParams();
		request.m_info.m_host.setLogonId("AGENT7");
		request.m_info.m_host.setPassword("secret");
		Response response = execute(new Generator(FLIGHTS, TpfBackendRequest.ROF), request, region("LAB1"), rofDefinitions());
		WebService.Row debug = response.m_debug;
		// The host echoes the request, so request and response texts are equal.
		assertEquals("FLTRSP1|AA100,DFW]1|BA200,LHR", debug.m_values.get("DataSourceRequest"));
		assertEquals(debug.m_values.get("DataSourceRequest"), debug.m_values.get("DataSourceResponse"));
		assertTrue(debug.m_values.get("Timers").contains("Time - Data Source"));
		assertTrue(debug.m_values.get("TransportInfo").matches("Transport Wsine =A0[0-9A-F]{4}"));
		assertEquals("CC", debug.m_requestInfo.m_values.get("ApplicationId"));
		assertEquals("AGENT7", debug.m_requestInfo.m_host.m_values.get("LogonId"));
		// A six-letter password is shown as five asterisks, so the mask does not reveal its
		// length.
		assertEquals("*****", debug.m_requestInfo.m_host.m_values.get("Password"));

		// "N" turns debug output back off.
		request.m_info.m_debugOptions = "N";
		assertNull(execute(new Generator(FLIGHTS, TpfBackendRequest.ROF), request, region("LAB1"), rofDefinitions()).m_debug);
	}
}
