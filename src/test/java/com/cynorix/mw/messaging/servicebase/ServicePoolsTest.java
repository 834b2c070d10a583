package com.cynorix.mw.messaging.servicebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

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

	static Properties pool(String p_servicePolicy) {
		Properties props = new Properties();
		props.setProperty("min", "1");
		props.setProperty("max", "2");
		props.setProperty("waitTime", "200");
		props.setProperty("servicePolicy", p_servicePolicy);
		return props;
	}

	@Test
	public void servicePoolReservesUpToItsMaxThenWaits() {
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
		assertSame(second, pool.reserve());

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
	public void convServicePoolCreatesConversationalServices() {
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
		pool.release(first);
		assertSame(first, pool.reserve());
		new TransportUtil().waitForConnect(second);
		pool.terminate();
		assertFalse(second.isActive());
	}
}
