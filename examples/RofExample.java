/*
 * What a web service does with the toolkit, and no more: its request generator builds a ROF
 * request, CcpController sends it to the host through the "tpf" service and RofParser fills the
 * response through the response definitions. Against the WServer stand-in the host echoes, so
 * the request is written in the ROF reply layout: a 6-character tag, then tables split by 0x1E,
 * each a table number and rows split by 0x1C, fields by 0x1D.
 *
 * Run (after the build, with the stand-in started):
 *   java -cp "target/classes:$(cat target/classpath.txt)" examples/RofExample.java
 */
import com.cynorix.webservices.toolkit.common.CcpContainer;
import com.cynorix.webservices.toolkit.common.RequestInfo;
import com.cynorix.webservices.toolkit.common.TpfBackendRequest;
import com.cynorix.webservices.toolkit.controller.CcpController;
import com.cynorix.webservices.toolkit.parser.Record;
import com.cynorix.webservices.toolkit.requestfactory.requestgenerator.ARequestGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RofExample {

	/** The web service's request: its RequestInfo element and a flight number. */
	public static class FlightRequest {
		private final RequestInfo m_requestInfo = new RequestInfo();

		public RequestInfo getRequestInfo() {
			return m_requestInfo;
		}
	}

	/** The web service's response: the parser adds one Flight per row of table 1. */
	public static class FlightResponse {
		public final List<Flight> m_flights = new ArrayList<Flight>();

		public Flight addNewFlight() {
			Flight flight = new Flight();
			m_flights.add(flight);
			return flight;
		}
	}

	public static class Flight {
		String m_number, m_city;

		public void setNumber(String p_number) {
			m_number = p_number;
		}

		public void setCity(String p_city) {
			m_city = p_city;
		}
	}

	/** Builds the ROF request and the empty response the parser fills. */
	public static class FlightStatus extends ARequestGenerator {
		public CcpContainer process(CcpContainer p_container) {
			String request = "FLTRSP" + "1\u001cAA100\u001dDFW" + "\u001e" + "1\u001cBA200\u001dLHR";
			p_container.setTpfBackendRequest(new TpfBackendRequest(request, TpfBackendRequest.ROF));
			p_container.setClientResponse(new FlightResponse());
			return p_container;
		}
	}

	public static void main(String[] args) throws Exception {
		FlightRequest request = new FlightRequest();
		request.getRequestInfo().setApplicationId("EXAMPLE");

		// tag FLTRSP: table 1 rows are Flights, field 0 the number and field 1 the city
		Map<String, Record> tables = new HashMap<String, Record>();
		tables.put("1", new Record("Flight", new String[][] { { "0", "setNumber", "1", "setCity" } }));
		Map<String, Object> definitions = new HashMap<String, Object>();
		definitions.put("FLTRSP", tables);

		Map<String, String> props = new HashMap<String, String>();
		props.put("Region", "LAB1");

		FlightResponse response = (FlightResponse) new CcpController().execute(new FlightStatus(),
				request, props, definitions);
		for (Flight flight : response.m_flights)
			System.out.println("Flight " + flight.m_number + " to " + flight.m_city);
	}
}
