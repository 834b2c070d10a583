/*
 * Drives Backend directly once per request type, BLK and SMP: it opens a session, sends a raw
 * request and closes the session. It then checks the raw reply bytes and that the service is no
 * longer active. A second test checks RofMessage's default header values.
 */
package com.cynorix.webservices.toolkit.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cynorix.StandIn;
import com.cynorix.webservices.toolkit.common.CcpContainer;
import com.cynorix.webservices.toolkit.common.RequestInfo;
import com.cynorix.webservices.toolkit.common.TpfBackendRequest;

public class BackendTest {

	/**
	 * Runs once, before any test in the class.
	 */
	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	@Test
	public void backendSendsRequestsAndHandsBackTheRawReply() throws Exception {
		for (int type : new int[] { TpfBackendRequest.BLK, TpfBackendRequest.SMP }) {
			CcpContainer container = new CcpContainer();
			container.setDataSourceName("deltamatic");
			container.setM_mapProperties(Collections.singletonMap("Region", "LAB1"));
			RequestInfo info = new RequestInfo();
			info.setApplicationId("cc");
			container.setRequestInfo(info);
			container.setTpfBackendRequest(new TpfBackendRequest("RAW\u001cDATA", type));

			Backend backend = new Backend();
			backend.openSession(container);
			try {
				backend.sendRequest(container);
			} finally {
				backend.closeSession(container);
			}
			// types 6 to 10 carry the application id, upper-cased, in front
			String sent = (type == TpfBackendRequest.SMP ? "CC" : "") + "RAW\u001cDATA";
			assertEquals(sent, new String(container.getRawBackendData()));
			assertFalse(((TpfDataSource) container.getDataSource()).m_Service.isActive());
		}
	}

	@Test
	public void everyRofMessageCarriesTheRofHeader() {
		RofMessage message = new RofMessage();
		// A newly constructed RofMessage must already hold these values, with no setter called.
		assertEquals(17, message.sec3_orig_V6);
		assertEquals(0x3B, message.sec3_RC_V6);
	}
}
