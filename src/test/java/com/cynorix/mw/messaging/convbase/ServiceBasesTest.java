/*
 * Exercises the two service bases over an in-memory host. Plain wraps ServiceImplBase and Conv
 * wraps ConvServiceImplBase, and each supplies one Primitives object that records each host call.
 * The tests read that record to see which calls the bases made, with which logon envelope and in
 * what order. They also check the messages the bases refuse with once a service or context can no
 * longer be used.
 */
package com.cynorix.mw.messaging.convbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.cynorix.mw.beans.BeanPropertyInfo;
import com.cynorix.mw.exceptions.AnyException;
import com.cynorix.mw.messaging.ConvContext;
import com.cynorix.mw.messaging.ConvKey;
import com.cynorix.mw.messaging.Handler;
import com.cynorix.mw.messaging.Message;
import com.cynorix.mw.messaging.Service;
import com.cynorix.mw.messaging.ServiceException;
import com.cynorix.mw.messaging.Transaction;
import com.cynorix.mw.messaging.servicebase.ServiceImplBase;

public class ServiceBasesTest {

	/** A caller's primitives over an in-memory host that answers "svc/data" and grows envelopes. */
	public static class Primitives implements ClientPrimitives {
		final List<String> m_calls = new CopyOnWriteArrayList<String>();
		boolean m_alive;
		int m_status;
		String m_refused;

		public void initConnection(Properties p_props) {
			m_alive = true;
		}

		public void closeConnection() {
			m_alive = false;
		}

		public void sendRequest(String p_svc, Message p_msg, Handler p_handler, Service p_service) {
		}

		/**
		 * The envelope form records svc@envelope and answers with the envelope plus a trailing +,
		 * then svc/data. The + shows that each later call carries the envelope returned by the one
		 * before it, as in ENV1, ENV1+, ENV1++.
		 */
		public byte[][] call(String p_svc, byte[] p_data, byte[] p_envelope) {
			m_calls.add(p_svc + "@" + new String(p_envelope));
			return new byte[][] { (new String(p_envelope) + "+").getBytes(), (p_svc + "/" + new String(p_data)).getBytes() };
		}

		/**
		 * Throws for the name held in m_refused. For ^CreateSession the answer is ENV followed by
		 * the byte at index 3 written in decimal, giving ENV1 for one segment and ENV2 for two.
		 */
		public byte[] call(String p_svc, byte[] p_data) {
			m_calls.add(p_svc);
			if (p_svc.equals(m_refused))
				throw new ServiceException("refused " + p_svc);
			// the logon key starts with its segment count
			return p_svc.equals("^CreateSession") ? ("ENV" + p_data[3]).getBytes() : (p_svc + "/" + new String(p_data)).getBytes();
		}

		public boolean isConnectionAlive() {
			return m_alive;
		}

		public BeanPropertyInfo[] getPropertyInfo(Properties p_props) {
			return new BeanPropertyInfo[0];
		}

		public boolean supportsTX() {
			return true;
		}

		public void beginTX() {
			m_status = Transaction.STATUS_TX_ACTIVE;
		}

		public void commitTX() {
			m_status = Transaction.STATUS_NO_TX;
		}

		public void rollbackTX() {
			m_status = Transaction.STATUS_NO_TX;
		}

		public void setTXTimeout(int p_seconds) {
		}

		public int getStatus() {
			return m_status;
		}
	}

	public static class Plain extends ServiceImplBase {
		final Primitives m_primitives = new Primitives();

		protected ClientPrimitives createPrimitives() {
			return m_primitives;
		}
	}

	public static class Conv extends ConvServiceImplBase {
		final Primitives m_host = new Primitives();

		protected ClientPrimitives createPrimitives() {
			return m_host;
		}
	}

	/** A caller's own message class, which replies come back in. */
	public static class Text extends Message {
		public Text() {
		}

		public Text(String p_text) {
			super(p_text.getBytes());
		}
	}

	/** Hands what it is given to the test thread. */
	static class Heard implements Handler {
		final BlockingQueue<Object> m_heard = new LinkedBlockingQueue<Object>();

		/**
		 * Only the message text is queued, so replies are compared as strings; timeouts and errors
		 * go into the same queue.
		 */
		public void handle(Message p_msg, Service p_service, String p_dest, String p_id) {
			m_heard.add(p_msg.toString());
		}

		public void onTimeout(String p_dest, double p_retry) {
			m_heard.add("timeout");
		}

		public void onError(String p_dest, AnyException p_e) {
			m_heard.add(p_e);
		}

		/**
		 * Waits at most ten seconds and returns null on timeout, so a missing reply fails the
		 * comparison instead of hanging the test.
		 */
		Object next() throws InterruptedException {
			return m_heard.poll(10, TimeUnit.SECONDS);
		}
	}

	static void assertRefused(String p_why, Runnable p_call) {
		try {
			p_call.run();
			fail("expected: " + p_why);
		} catch (ServiceException e) {
			assertEquals(p_why, e.getMessage());
		}
	}

	@Test
	public void serviceBaseCallsThroughThePrimitives() {
		final Plain service = new Plain();
		service.init(new Properties());
		assertTrue(service.isActive());
		// The reply comes back in the caller's message class, Text here, and a null message gives
		// a plain Message.
		Message reply = service.call("Echo", new Text("hi"));
		assertSame(Text.class, reply.getClass());
		assertEquals("Echo/hi", reply.toString());
		assertSame(Message.class, service.call("Echo", null).getClass());
		assertRefused("Can not init an active session", new Runnable() {
			public void run() {
				service.init(new Properties());
			}
		});

		service.terminate();
		assertFalse(service.isActive());
		assertRefused("Service is inactive.", new Runnable() {
			public void run() {
				service.call("Echo", new Text("late"));
			}
		});
	}

	@Test
	public void convServiceBaseCarriesContextsThroughLogonEnvelopes() throws Exception {
		final Conv service = new Conv();
		service.init(new Properties());
		// Creating the context logs on with ^CreateSession, which is the host's first call. The
		// service call is therefore the second entry and carries ENV1 for the one-segment key a=1.
		final ConvContext ctx = service.createConvContext(new ConvKey("a=1"));
		assertEquals("Svc/one", service.call("Svc", new Message("one".getBytes()), ctx).toString());
		assertEquals("Svc@ENV1", service.m_host.m_calls.get(1));

		// With the context made current, sendRequest delivers the reply to the handler, and its
		// call carries ENV1+, the envelope returned by the previous call.
		service.setConvContext(ctx);
		Heard heard = new Heard();
		service.sendRequest("Async", new Message("two".getBytes()), heard);
		assertEquals("Async/two", heard.next());
		assertEquals("Async@ENV1+", service.m_host.m_calls.get(2));
		service.send("Quiet", new Message("three".getBytes()));
		// send returns no reply, so the loop polls for up to ten seconds for the fourth host call
		// before checking its envelope.
		for (int i = 0; i < 1000 && service.m_host.m_calls.size() < 4; i++)
			Thread.sleep(10);
		assertEquals("Quiet@ENV1++", service.m_host.m_calls.get(3));

		// The transaction passes through to the primitives: begin sets the host status to active
		// and commit clears it.
		Transaction tx = service.getTransaction();
		tx.begin();
		assertEquals(Transaction.STATUS_TX_ACTIVE, tx.getStatus());
		tx.commit();
		assertEquals(Transaction.STATUS_NO_TX, service.m_host.getStatus());

		// Destroying the context logs off with ^EndSession. After that, calls without a context
		// fail, the asynchronous form reports the failure to the handler's onError instead of
		// throwing, and the context can no longer be made current.
		service.destroyConvContext(ctx);
		assertEquals("^EndSession", service.m_host.m_calls.get(4));
		assertRefused("Invalid or null conversational context", new Runnable() {
			public void run() {
				service.call("Svc", new Message("four".getBytes()));
			}
		});
		service.sendRequest("Async", new Message("five".getBytes()), heard);
		assertEquals("Invalid or null conversational context", ((AnyException) heard.next()).getMessage());
		assertRefused("Conversational Context is invalid", new Runnable() {
			public void run() {
				service.setConvContext(ctx);
			}
		});

		service.terminate();
		assertRefused("Service is inactive.", new Runnable() {
			public void run() {
				service.createConvContext(new ConvKey());
			}
		});
	}

	@Test
	public void implicitContextLogsOnAtInitAndOffAtTerminate() {
		Conv service = new Conv();
		Properties props = new Properties();
		// With initDefaultCtx, init logs on with a key built from convKeySegments, here two
		// segments. The call then needs no explicit context, carries ENV2, and terminate logs off.
		props.setProperty("initDefaultCtx", "true");
		props.setProperty("convKeySegments", "a=1, b=2");
		service.init(props);
		assertEquals("Svc/x", service.call("Svc", new Message("x".getBytes())).toString());
		assertEquals("[^CreateSession, Svc@ENV2]", service.m_host.m_calls.toString());
		service.terminate();
		assertEquals("^EndSession", service.m_host.m_calls.get(2));

		// a refused logoff still closes the connection, and the service can start again
		final Conv refused = new Conv();
		refused.init(props);
		refused.m_host.m_refused = "^EndSession";
		assertRefused("refused ^EndSession", refused::terminate);
		assertFalse(refused.m_host.m_alive);
		refused.init(new Properties());
		assertTrue(refused.isActive());

		// A segment not in name=value form makes init fail with the policy-file error naming
		// defaultKeySegments.
		props.setProperty("convKeySegments", "a");
		try {
			new Conv().init(props);
			fail("a segment must be name=value");
		} catch (ServiceException e) {
			assertEquals("Error in policy file: defaultKeySegments", e.getMessage());
		}
	}
}
