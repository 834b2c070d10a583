/*
 * Drives TPFService from the "oss" policy after StandIn.start(): request/reply calls for each
 * message type, send to subscribers, a single pending sendRequest, connecting by workstation name
 * or IPC logon with traffic logging, and monitor events as a host process comes up and is killed.
 * Collector queues every message its handler receives so a test thread can wait for it with a
 * bounded poll. connect waits for the connection before returning.
 */
package com.cynorix.mw.messaging.tpfimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;

import com.cynorix.StandIn;
import com.cynorix.mw.beans.BeanFactory;
import com.cynorix.mw.messaging.HandlerAdapter;
import com.cynorix.mw.messaging.Message;
import com.cynorix.mw.messaging.Service;
import com.cynorix.mw.messaging.ServiceException;
import com.cynorix.webservices.toolkit.transport.TransportUtil;

public class TPFServiceTest {

	/** Collects what a handler is given. */
	static class Collector extends HandlerAdapter {
		/**
		 * The handler may run on another thread; the blocking queue hands each message across to
		 * the waiting test thread.
		 */
		final BlockingQueue<Message> m_heard = new LinkedBlockingQueue<Message>();

		public void handle(Message p_msg, Service p_service, String p_dest, String p_id) {
			m_heard.add(p_msg);
		}

		/**
		 * Returns null if nothing arrives within 10 seconds, so a missing message fails the test
		 * instead of hanging it.
		 */
		Message next() throws InterruptedException {
			return m_heard.poll(10, TimeUnit.SECONDS);
		}
	}

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	static TPFService connect(Properties p_props) {
		TPFService service = (TPFService) BeanFactory.create("Service", "oss", p_props);
		new TransportUtil().waitForConnect(service);
		return service;
	}

	/**
	 * Decodes a reply as a VecFullMessage and returns its text.
	 */
	static String body(Message p_reply) {
		return new VecFullMessage(p_reply).toString();
	}

	@Test
	public void callsEachBuiltInAndPolicyDefinedMessageType() throws Exception {
		Properties props = new Properties();
		// Defining Echo.V6 is what makes "Echo" a valid message name below; "Nope" has no such
		// property and is refused.
		props.setProperty("Echo.V6", "0x21");
		TPFService service = connect(props);
		try {
			assertEquals("HELLO", new ALCMessage(service.call("ALC", new ALCMessage("HELLO").toMessage())).toString());
			// "@@LAB1" does not echo; its reply names the region and carries OK.
			String region = new ALCMessage(service.call("ALC", new ALCMessage("@@LAB1").toMessage())).toString();
			assertTrue(region, region.contains("LAB1") && region.contains("OK"));

			VecMessage vec = new VecMessage("PING");
			// The serial number set on the request comes back in the reply's serialNum.
			vec.serialNum = new byte[] { 1, 2 };
			VecMessage vecReply = new VecMessage(service.call("VECTR", vec.toMessage()));
			assertEquals("PING", vecReply.toString());
			assertEquals(2, vecReply.serialNum[1]);

			assertEquals("FULL", body(service.call("VECTRFULL", new VecFullMessage("FULL", true).toMessage())));
			// the header's present bit is set, so it is found without being asked for
			assertEquals("FULL", body(new VecFullMessage("FULL", true).toMessage()));

			VecSec3Message sec3 = new VecSec3Message("SEC3");
			sec3.V6 = 7;
			assertEquals("SEC3", new String(service.call("VECTRSEC3", sec3.toMessage()).getData()));

			// a user message's reply comes back as its bare body
			assertEquals("USER", new String(service.call("Echo", new Message("USER".getBytes())).getData()));

			try {
				service.call("Nope", new Message("X".getBytes()));
				fail("an undefined message name is refused");
			} catch (ServiceException e) {
				assertTrue(e.getMessage().contains("invalid subject name 'Nope'"));
			}
			try {
				service.subscribe("Nope", new Collector());
				fail("an undefined subject is refused");
			} catch (ServiceException e) {
				assertTrue(e.getMessage().contains("invalid subject name 'Nope'"));
			}
		} finally {
			service.terminate();
		}
		// After terminate, calls fail with "connection down".
		try {
			service.call("ALC", new ALCMessage("LATE").toMessage());
			fail("a terminated service refuses calls");
		} catch (ServiceException e) {
			assertTrue(e.getMessage().contains("connection down"));
		}
	}

	@Test
	public void sendReachesSubscribersAndSendRequestItsHandler() throws Exception {
		Properties props = new Properties();
		props.setProperty("Echo.V6", "0x21");
		// V7 and V8 join V6 in Echo's policy, and the reply keeps these vectors so the service
		// routes it to Echo's subscriber.
		props.setProperty("Echo.V7", "1");
		props.setProperty("Echo.V8", "5");
		TPFService service = connect(props);
		try {
			Collector echo = new Collector();
			Collector subscriber = new Collector();
			service.subscribe("Echo", echo);
			// subscribe returns the id that unsubscribe takes.
			int id = service.subscribe("VECTRFULL", subscriber);
			// the reply keeps the vectors the policy gives Echo, so it is routed by that name
			service.send("Echo", new Message("USER".getBytes()));
			assertEquals("USER", new String(echo.next().getData()));
			service.send("VECTRFULL", new VecFullMessage("ONE", true).toMessage());
			assertEquals("ONE", body(subscriber.next()));

			service.unsubscribe(id);
			service.send("VECTRFULL", new VecFullMessage("TWO", true).toMessage());
			// After unsubscribe nothing arrives; the 500 ms poll bounds how long the test waits to
			// show that.
			assertEquals(null, subscriber.m_heard.poll(500, TimeUnit.MILLISECONDS));
			try {
				// A second unsubscribe of the same id throws "not found".
				service.unsubscribe(id);
				fail("a subscription is removed once");
			} catch (ServiceException e) {
				assertTrue(e.getMessage().contains("not found"));
			}

			final CountDownLatch release = new CountDownLatch(1);
			final BlockingQueue<Message> replies = new LinkedBlockingQueue<Message>();
			// The handler parks on release so this sendRequest stays pending while the second one
			// is tried.
			service.sendRequest("VECTRFULL", new VecFullMessage("REQ", true).toMessage(), new HandlerAdapter() {
				public void handle(Message p_msg, Service p_service, String p_dest, String p_id) {
					replies.add(p_msg);
					try {
						release.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
			});
			assertEquals("REQ", body(replies.poll(10, TimeUnit.SECONDS)));
			try {
				service.sendRequest("VECTRFULL", new VecFullMessage("AGAIN", true).toMessage(), new Collector());
				fail("one sendRequest at a time");
			} catch (ServiceException e) {
				assertTrue(e.getMessage().contains("sendRequest already pending"));
			}
			// Frees the parked handler before terminate runs.
			release.countDown();
		} finally {
			service.terminate();
		}
	}

	@Test
	public void connectsByWorkstationNameOrIpcSession() {
		Properties byName = new Properties();
		byName.setProperty("WsrvWorkstationName", "WS01");
		Properties ipc = new Properties();
		ipc.setProperty("IpcWorkstationName", "WS02");
		ipc.setProperty("IpcApplName", "APPL");
		ipc.setProperty("AutoLogon", "true");
		ipc.setProperty("UserId", "USER1");
		ipc.setProperty("Password", "SECRET7");
		ipc.setProperty("VecFullMsgOutput", "true");
		// LogTraffic puts the traffic dumps into the log that the password checks below read.
		ipc.setProperty("LogTraffic", "true");
		StringWriter log = new StringWriter();
		// One appender on both loggers collects the logged properties and the traffic dumps in one
		// writer.
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(TPFService.class).addAppender(appender);
		Logger.getLogger(WsrvConn.class).addAppender(appender);
		try {
			// Each property set gets its own service, connected, called once and terminated.
			for (Properties props : new Properties[] { byName, ipc }) {
				TPFService service = connect(props);
				try {
					assertEquals("UP", new ALCMessage(service.call("ALC", new ALCMessage("UP").toMessage())).toString());
				} finally {
					service.terminate();
				}
			}
		} finally {
			// Removed in finally so later tests do not log into this writer.
			Logger.getLogger(TPFService.class).removeAppender(appender);
			Logger.getLogger(WsrvConn.class).removeAppender(appender);
		}
		// the logon password is in neither the logged properties nor the traffic dumps
		assertTrue(log.toString().contains("Password=*****"));
		assertFalse(log.toString().contains("SECRET7"));
	}

	@Test
	public void monitorHearsTheConnectionComeUpAndGoDown() throws Exception {
		// A separate port and host process let this test kill its host without disturbing the one
		// the other tests share.
		int port = StandIn.PORT + 11;
		Process host = StandIn.start(port);
		Properties props = new Properties();
		props.setProperty("WsrvPort", String.valueOf(port));
		props.setProperty("ConnRetryTimeout", "200");
		// Built without connect, so nothing waits for the connection; the first event the monitor
		// is expected to report is CONNECTION_UP.
		TPFService service = (TPFService) BeanFactory.create("Service", "oss", props);
		try {
			Collector monitor = new Collector();
			service.startMonitor("MONITOR", monitor);
			MonitorMessage up = new MonitorMessage(monitor.next());
			assertEquals(MonitorMessage.CONNECTION_UP, up.eventCode);
			assertTrue(up.toString().endsWith(" Connection Up"));
			assertTrue(service.isActive());

			// Killing the host drops the connection; the monitor reports CONNECTION_DOWN and
			// isActive turns false.
			host.destroy();
			assertEquals(MonitorMessage.CONNECTION_DOWN, new MonitorMessage(monitor.next()).eventCode);
			assertFalse(service.isActive());
			try {
				service.call("ALC", new ALCMessage("DOWN").toMessage());
				fail("no call while the connection is down");
			} catch (ServiceException e) {
				assertTrue(e.getMessage().contains("connection down"));
			}
		} finally {
			// Destroyed again here so the process ends even when an assertion fails first.
			host.destroy();
			service.terminate();
		}
	}
}
