/*
 * Checks the two Config beans: BasicConfig answers from the Properties handed to BeanFactory,
 * SystemPropConfig from Java system properties, and both return a given default for a missing key.
 */
package com.cynorix.mw.utils.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.junit.Test;

import com.cynorix.mw.beans.BeanFactory;

public class ConfigTest {

	@Test
	public void configBeansAnswerFromTheirProperties() {
		Properties props = new Properties();
		props.setProperty("Color", "red");
		Config basic = (Config) BeanFactory.create("Config", "config", props, BasicConfig.class.getName(), false);
		assertEquals("red", basic.getConfig("Color"));
		// Without a default, a missing key gives null.
		assertNull(basic.getConfig("Size"));
		assertEquals("1", basic.getConfig("Size", "1"));

		System.setProperty("configtest.color", "blue");
		// The empty Properties show that this bean's answers come from the system property set
		// above.
		Config system = (Config) BeanFactory.create("Config", "config", new Properties(), SystemPropConfig.class.getName(), false);
		assertEquals("blue", system.getConfig("configtest.color"));
		assertEquals("1", system.getConfig("configtest.size", "1"));
	}
}
