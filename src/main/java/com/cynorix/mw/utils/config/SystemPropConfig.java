/*
 * Implements Config over JVM system properties; the two-argument form returns defaultValue when
 * the property is not set.
 */
package com.cynorix.mw.utils.config;

import com.cynorix.mw.beans.BeanBase;

public class SystemPropConfig extends BeanBase implements Config {

	public String getConfig(String p_name) {
		return System.getProperty(p_name);
	}

	public String getConfig(String p_name, String defaultValue) {
		return System.getProperty(p_name, defaultValue);
	}
}
