/*
 * Drives BeanFactory through policy files and through class names, checking each lifetime it hands
 * out: a new bean per create, one shared bean, a bounded pool, and a managed bean that is replaced
 * once it is unhealthy. Probe records each destroy in a static list so the tests can see when the
 * factory disposes of a bean.
 */
package com.cynorix.mw.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class BeanFactoryTest {

	/** A caller's bean: it keeps its properties and notes when it is destroyed. */
	public static class Probe extends BeanBase {
		static final List<Probe> s_destroyed = new ArrayList<Probe>();

		public void destroy() {
			s_destroyed.add(this);
		}

		public BeanPropertyInfo[] getPropertyInfo(Properties p_props) {
			return new BeanPropertyInfo[] { new BeanPropertyInfo("Color", p_props.getProperty("Color")) };
		}

		String get(String p_name) {
			return getProperty(p_name);
		}
	}

	/** A managed bean whose health the test sets. */
	public static class Health extends Probe implements Status {
		boolean m_healthy = true;

		public boolean isHealthy() {
			return m_healthy;
		}
	}

	/**
	 * Points the factory at a policy file and sets whether it is validated against its DTD. The
	 * file is read within this call, since the invalid-file test expects the exception from load
	 * itself.
	 */
	static void load(String p_policyFile, String p_validate) {
		Properties props = new Properties();
		props.setProperty("beanfactory.cfg", p_policyFile);
		props.setProperty("beanfactory.validateCfg", p_validate);
		BeanFactory.setProperties(props);
	}

	@After
	public void shippedPolicies() {
		BeanFactory.setProperties(null);
	}

	/**
	 * Passes only when create throws a BeansException with the given minor code: 1 for the policy
	 * nopolicy, 2 for the type Nothing.
	 */
	static void assertRefused(int p_minor, String p_type, String p_policy) {
		try {
			BeanFactory.create(p_type, p_policy);
			fail("no bean " + p_type + " in " + p_policy);
		} catch (BeansException e) {
			assertEquals(p_minor, e.getMinor());
		}
	}

	@Test
	public void policiesDriveTheBeansTheFactoryHandsOut() {
		// found on the class path by name, and validated against its own DTD
		load("testpolicies.cfg", "true");

		Properties overrides = new Properties();
		overrides.setProperty("Color", "blue");
		Probe plain = (Probe) BeanFactory.create("Plain", "test", overrides);
		assertEquals("blue", plain.get("Color"));
		assertEquals("1", plain.get("Size"));
		assertEquals("test", plain.get("policy"));
		assertNotSame(plain, BeanFactory.create("Plain", "test"));
		// overrides built over a defaults table bring their defaults too
		Properties defaults = new Properties();
		defaults.setProperty("Shape", "round");
		assertEquals("round", ((Probe) BeanFactory.create("Plain", "test", new Properties(defaults))).get("Shape"));
		BeanFactory.destroy(plain);
		assertTrue(Probe.s_destroyed.contains(plain));
		assertEquals("red", BeanFactory.getPropertyInfo("Plain", "test")[0].m_value);

		Probe single = (Probe) BeanFactory.create("Single", "test");
		assertSame(single, BeanFactory.create("Single", "test"));
		// Destroy with false discards the bean instead of keeping it, so the next create builds a
		// replacement. The pool below shows that this form also calls the bean's destroy.
		BeanFactory.destroy(single, false);
		Probe replaced = (Probe) BeanFactory.create("Single", "test");
		assertNotSame(single, replaced);

		// This pool gives out two beans. A third create fails with major code 105. A bean returned
		// by the one-argument destroy is handed out again without being destroyed, while one
		// discarded with false is destroyed.
		Probe first = (Probe) BeanFactory.create("Pool", "test");
		Probe second = (Probe) BeanFactory.create("Pool", "test");
		assertNotSame(first, second);
		try {
			BeanFactory.create("Pool", "test");
			fail("the pool is at its max");
		} catch (LimitException e) {
			assertEquals(105, e.getMajor());
		}
		BeanFactory.destroy(second, false);
		assertTrue(Probe.s_destroyed.contains(second));
		BeanFactory.destroy(first);
		assertSame(first, BeanFactory.create("Pool", "test"));
		assertFalse(Probe.s_destroyed.contains(first));

		Health managed = (Health) BeanFactory.create("Managed", "test");
		assertSame(managed, BeanFactory.create("Managed", "test"));
		// Once isHealthy reports false, create hands out a different bean instead of the shared
		// one.
		managed.m_healthy = false;
		assertNotSame(managed, BeanFactory.create("Managed", "test"));

		assertRefused(1, "Plain", "nopolicy");
		assertRefused(2, "Nothing", "test");

		// Shutdown destroys the beans the factory still holds: the replacement single and the
		// pooled bean given back above.
		BeanFactory.shutdown();
		assertTrue(Probe.s_destroyed.contains(replaced));
		assertTrue(Probe.s_destroyed.contains(first));
	}

	@Test
	public void beansAreCreatedByClassName() {
		Properties props = new Properties();
		Probe single = (Probe) BeanFactory.create("ByName", "dynamic", props, Probe.class.getName(), true);
		assertSame(single, BeanFactory.create("ByName", "dynamic", new Properties(), Probe.class.getName(), true));
		// A bean created by class name gets __dynamic__ as its policy file property instead of a
		// file path.
		assertEquals("__dynamic__", single.get("__BeanPolicyFile__"));

		// With 0, 1 and -1 after the class name, the pool holds one bean. A second create while
		// that bean is out fails with major code 105, and after destroy the same bean comes back.
		Probe pooled = (Probe) BeanFactory.create("Pooled", "dynamic", new Properties(), Probe.class.getName(), 0, 1, -1);
		try {
			BeanFactory.create("Pooled", "dynamic", new Properties(), Probe.class.getName(), 0, 1, -1);
			fail("a pool of one with no wait");
		} catch (LimitException e) {
			assertEquals(105, e.getMajor());
		}
		BeanFactory.destroy(pooled);
		assertSame(pooled, BeanFactory.create("Pooled", "dynamic", new Properties(), Probe.class.getName(), 0, 1, -1));
	}

	@Test
	public void validationRefusesAPolicyFileThatBreaksItsDtd() throws Exception {
		File bad = File.createTempFile("badpolicies", ".cfg");
		bad.deleteOnExit();
		FileOutputStream out = new FileOutputStream(bad);
		out.write(("<?xml version=\"1.0\"?><!DOCTYPE Policies [<!ELEMENT Policies (Policy*)>"
				+ "<!ELEMENT Policy EMPTY><!ATTLIST Policy id CDATA #REQUIRED>]>"
				+ "<Policies><Policy id=\"p\"/><Stray/></Policies>").getBytes(StandardCharsets.UTF_8));
		out.close();

		// Without validation, the file with the stray element loads. Only the validating load
		// refuses it, with a message about reading the policies file.
		load(bad.getPath(), "false");
		try {
			load(bad.getPath(), "true");
			fail("the policy file breaks its DTD");
		} catch (BeansException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("reading policies file"));
		}
	}
}
