/*
 * Exercises TPFConvService conversations after StandIn.start(): explicit contexts built from a
 * ConvKey or a context string, the current context kept on the service, how a conversation ended
 * on the host invalidates a context, the guard while a sendRequest is pending, and the implicit
 * context that InitDefaultCtx opens on the first call. connect builds the service from the "tpf"
 * policy and waits for its connection before returning, so each test starts on a live connection.
 */
package com.cynorix.mw.messaging.tpfimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cynorix.StandIn;
import com.cynorix.mw.beans.BeanFactory;
import com.cynorix.mw.messaging.ConvContext;
import com.cynorix.mw.messaging.ConvKey;
import com.cynorix.mw.messaging.HandlerAdapter;
import com.cynorix.mw.messaging.Message;
import com.cynorix.mw.messaging.Service;
import com.cynorix.mw.messaging.ServiceException;
import com.cynorix.webservices.toolkit.transport.TransportUtil;

public class TPFConvServiceTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	static TPFConvService connect(Properties p_props) {
		TPFConvService service = (TPFConvService) BeanFactory.create("ConvService", "tpf", p_props);
		new TransportUtil().waitForConnect(service);
		return service;
	}

	static Message text(String p_text) {
		return new Message(p_text.getBytes());
	}

	/**
	 * Passes only if the call throws a ServiceException whose message contains p_why; other
	 * exceptions propagate, and a call that returns fails the test.
	 */
	static void assertRefused(String p_why, Runnable p_call) {
		try {
			p_call.run();
			fail("expected: " + p_why);
		} catch (ServiceException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(p_why));
		}
	}

	@Test
	public void explicitContextsCarryCallsUntilTheConversationEnds() throws Exception {
		final TPFConvService service = connect(null);
		try {
			final TPFConvContext ctx = (TPFConvContext) service.createConvContext(new ConvKey("CUID=S1"));
			assertTrue(ctx.isValid);
			// The text "I" comes back as "IGND", unlike the plain echoes further down.
			assertEquals("IGND", new String(service.call("DEMANDCODEALL", text("I"), ctx).getData()));

			// the same conversation rebuilt from its context string, as another service would
			ConvContext copy = service.createConvContext(ctx.getContextString());
			assertEquals(ctx.getContextString(), copy.getContextString());
			assertEquals("SAME", new String(service.call("DEMANDCODEALL", text("SAME"), copy).getData()));
			assertRefused("Invalid context string", new Runnable() {
				public void run() {
					// A string holding only lineGroup=01 is not a full context string and is
					// refused.
					service.createConvContext("lineGroup=01");
				}
			});

			// Nothing is current until setConvContext; after it, the call form without a context
			// uses the current one.
			assertNull(service.getConvContext());
			service.setConvContext(ctx);
			assertSame(ctx, service.getConvContext());
			assertEquals("IN CONV", new String(service.call("DEMANDCODEALL", text("IN CONV")).getData()));

			// the host forgets the conversation; a call in the current context now learns it ended
			service.destroyConvContext(copy);
			assertRefused("invalid conversation response", new Runnable() {
				public void run() {
					service.call("DEMANDCODEALL", text("AFTER"));
				}
			});
			assertFalse(ctx.isValid);
			// Once invalid, ctx is refused both as an explicit argument and as a new current
			// context.
			assertRefused("call with invalid context", new Runnable() {
				public void run() {
					service.call("DEMANDCODEALL", text("AGAIN"), ctx);
				}
			});
			assertRefused("invalid conversation", new Runnable() {
				public void run() {
					service.setConvContext(ctx);
				}
			});

			// clearConvContext returns the context it removes.
			assertSame(ctx, service.clearConvContext());
			assertNull(service.getConvContext());
			// with no current context the call goes out plain
			assertEquals("PLAIN", new VecFullMessage(service.call("VECTRFULL",
					new VecFullMessage("PLAIN", true).toMessage())).toString());

			// Destroying through this service marks the context invalid locally, so the refusal
			// below is the local "call with invalid context", not a host response.
			ConvContext other = service.createConvContext(new ConvKey("c:PILA=067"));
			service.destroyConvContext(other);
			assertRefused("call with invalid context", new Runnable() {
				public void run() {
					service.call("DEMANDCODEALL", text("CLOSED"), other);
				}
			});
		} finally {
			service.terminate();
		}
	}

	@Test
	public void aFailedCallKeepsTheServicesHeaderStripping() throws Exception {
		Properties props = new Properties();
		props.setProperty("StripVecSec3Hdr", "true");
		final TPFConvService service = connect(props);
		try {
			final ConvContext ctx = service.createConvContext(new ConvKey("CUID=S3"));
			final CountDownLatch heard = new CountDownLatch(1), release = new CountDownLatch(1);
			// The handler holds the reply until release is counted down, which keeps the
			// sendRequest pending while the calls below are tried.
			service.sendRequest("VECTRFULL", new VecFullMessage("HOLD", true).toMessage(), new HandlerAdapter() {
				public void handle(Message p_msg, Service p_service, String p_dest, String p_id) {
					heard.countDown();
					try {
						release.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
			});
			assertTrue(heard.await(10, TimeUnit.SECONDS));
			// the base call refuses while the request is pending
			assertRefused("sendRequest already pending", () -> service.call("VECTRFULL", new VecFullMessage("X", true).toMessage(), ctx));
			assertRefused("sendRequest already pending", () -> service.createConvContext(new ConvKey("CUID=S4")));
			release.countDown();
			// sendReqHandler returns to null once the pending request finishes; calling before
			// then would be refused again.
			while (service.sendReqHandler != null)
				Thread.sleep(10);
			// The bare body "AFTER" shows the refused calls left StripVecSec3Hdr in force.
			Message reply = service.call("VECTRFULL", new VecFullMessage("AFTER", true).toMessage(), ctx);
			assertEquals("AFTER", new String(reply.getData()));
			service.destroyConvContext(ctx);
		} finally {
			service.terminate();
		}
	}

	@Test
	public void implicitContextOpensOnFirstCall() throws Exception {
		Properties props = new Properties();
		props.setProperty("InitDefaultCtx", "true");
		// The segment "bad" has no '=', and the other two segments are still parsed into the
		// default context's key.
		props.setProperty("ConvKeySegments", "CUID=S1, c:PILA=067, bad");
		final TPFConvService service = connect(props);
		try {
			// The default context exists from the start but is opened on the host only by the
			// first call.
			assertFalse(service.currContext.isValid);
			assertEquals("S1", service.currContext.key.getSegment("CUID"));
			assertEquals("067", service.currContext.key.getSegment("c:PILA"));
			assertEquals("FIRST", new String(service.call("DEMANDCODEALL", text("FIRST")).getData()));
			assertTrue(service.currContext.isValid);
			// With an implicit conversation the service refuses both getting and creating a
			// context.
			assertRefused("can't get context on implicit conversation", new Runnable() {
				public void run() {
					service.getConvContext();
				}
			});
			assertRefused("can't create context on implicit conversation", new Runnable() {
				public void run() {
					service.createConvContext(new ConvKey());
				}
			});
			// Kept before terminate so a second service can try the same conversation afterwards.
			String contextString = service.currContext.getContextString();
			service.terminate();

			// terminating the service closed its conversation on the host
			final TPFConvService other = connect(null);
			// The second service rebuilds the context from the string, and the host answers that
			// the conversation is gone.
			final ConvContext closed = other.createConvContext(contextString);
			try {
				assertRefused("invalid conversation response", new Runnable() {
					public void run() {
						other.call("DEMANDCODEALL", text("GONE"), closed);
					}
				});
			} finally {
				other.terminate();
			}
		} finally {
			service.terminate();
		}
	}
}
