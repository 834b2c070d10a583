/*
 * Contract for string lookup by name, with an overload taking a default.
 */
package com.cynorix.mw.utils.config;

public interface Config {

	public String getConfig(String p_name);

	public String getConfig(String p_name, String defaultValue);

}
