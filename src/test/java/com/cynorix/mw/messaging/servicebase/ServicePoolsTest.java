/*
 * Checks that the plain and conversational service pools, built through BeanFactory with min 1,
 * max 2 and a wait time of 200, hand out distinct services up to their max, time out beyond it,
 * give a released service to a waiting reserve, and refuse to serve after terminate.
 * waiterOutlivesANewerCaller runs one waiter-versus-newcomer race against either pool type through
 * the reserve and release functions it is given. StandIn.start() runs once before any pool is
 * created.
 */
package com.cynorix.mw.messaging.servicebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cynorix.StandIn;
import com.cynorix.mw.beans.BeanFactory;
import com.cynorix.mw.messaging.ConvService;
import com.cynorix.mw.messaging.ConvServicePool;
import com.cynorix.mw.messaging.Service;
import com.cynorix.mw.messaging.ServiceException;
import com.cynorix.mw.messaging.ServicePool;
import com.cynorix.mw.messaging.tpfimpl.TPFConvService;
import com.cynorix.webservices.toolkit.transport.TransportUtil;

public class ServicePoolsTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	/**
	 * Max 2 is why the third reserve in each test is the one that waits, and the wait time of 200
	 * makes that reserve fail with "Timed out waiting" instead of blocking the test.
	 */
	static Properties pool(String p_servicePolicy) {
		Properties props = new Properties();
		props.setProperty("min", "1");
		props.setProperty("max", "2");
		props.setProperty("waitTime", "200");
		props.setProperty("servicePolicy", p_servicePolicy);
		return props;
	}

	/**
	 * A waiter woken by p_held's release, whose service a newer caller takes first, waits on for the
	 * rest of its time and gets that one when it comes back.
	 */
	static <T> void waiterOutlivesANewerCaller(Object p_pool, final Supplier<T> p_reserve, Consumer<T> p_release, T p_held)
			throws Exception {
		// The waiter's outcome, either a service or the ServiceException, is queued so the main
		// thread can assert on it with a bounded poll.
		final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
		Thread waiter = new Thread(() -> {
			try {
				got.add(p_reserve.get());
			} catch (ServiceException e) {
				got.add(e);
			}
		});
		waiter.start();
		// Spins until the waiter is parked in a timed wait inside reserve, so the release below
		// happens while it waits rather than before it has started.
		while (waiter.getState() != Thread.State.TIMED_WAITING)
			Thread.sleep(5);
		T taken;
		// Release and the newer reserve run as one step under the pool's monitor, so the freed
		// service goes to this caller first and the woken waiter finds nothing.
		synchronized (p_pool) {
			p_release.accept(p_held);
			taken = p_reserve.get();
		}
		// Keeps the waiter waiting after it lost the race; this pause must stay well inside the
		// pool's wait time, or the waiter times out and queues an exception instead.
		Thread.sleep(50);
		p_release.accept(taken);
		// Passes only if the waiter received exactly the service released here; a queued
		// ServiceException or a 10 second silence fails it.
		assertSame(taken, got.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void servicePoolReservesUpToItsMaxThenWaits() throws Exception {
		final ServicePool pool = (ServicePool) BeanFactory.create("ServicePool", "pools", pool("oss"),
				ServicePoolImpl.class.getName(), false);
		Service first = pool.reserve();
		final Service second = pool.reserve();
		assertNotSame(first, second);
		new TransportUtil().waitForConnect(first);
		try {
			pool.reserve();
			fail("the pool is at its max");
		} catch (ServiceException e) {
			assertTrue(e.getMessage().contains("Timed out waiting"));
		}
		// a service released while a reserve waits goes to that reserve
		new Thread() {
			public void run() {
				pool.release(second);
			}
		}.start();
		// This reserve blocks at max until the other thread releases second, then returns that
		// same instance.
		assertSame(second, pool.reserve());
		// second is held again after the reserve above, so the helper has a held service to
		// release.
		waiterOutlivesANewerCaller(pool, pool::reserve, pool::release, second);

		// After terminate the pool's services report inactive, and reserve throws
		// IllegalStateException rather than ServiceException.
		pool.terminate();
		assertFalse(first.isActive());
		try {
			pool.reserve();
			fail("a terminated pool hands out nothing");
		} catch (IllegalStateException e) {
			assertEquals("Connection Pool is not active.", e.getMessage());
		}
	}

	@Test
	public void convServicePoolCreatesConversationalServices() throws Exception {
		// The implementation class is named by string, and the "tpf" policy makes the pooled
		// services TPFConvService instances.
		ConvServicePool pool = (ConvServicePool) BeanFactory.create("ConvServicePool", "pools",
				pool("tpf"), "com.cynorix.mw.messaging.convbase.ConvServicePoolImpl", false);
		ConvService first = pool.reserve();
		assertTrue(first instanceof TPFConvService);
		ConvService second = pool.reserve();
		try {
			pool.reserve();
			fail("the pool is at its max");
		} catch (ServiceException e) {
			assertTrue(e.getMessage().contains("Timed out waiting"));
		}
		// A service released with no waiter is the one the next reserve returns.
		pool.release(first);
		assertSame(first, pool.reserve());
		waiterOutlivesANewerCaller(pool, pool::reserve, pool::release, first);
		new TransportUtil().waitForConnect(second);
		pool.terminate();
		assertFalse(second.isActive());
	}
}
