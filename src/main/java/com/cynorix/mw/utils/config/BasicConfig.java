/*
 * Implements Config by passing both lookups, with or without a default, to getProperty inherited
 * from BeanBase.
 */
package com.cynorix.mw.utils.config;

import com.cynorix.mw.beans.BeanBase;

public class BasicConfig extends BeanBase implements Config {

	public String getConfig(String p_name) {
		return getProperty(p_name);
	}

	public String getConfig(String p_name, String defaultValue) {
		return getProperty(p_name, defaultValue);
	}
}
