/*
 * Default Bean implementation. init(Properties) stores the properties before calling the
 * no-argument init hook, so subclasses can read them through getProperty inside that hook. destroy
 * does nothing by default, and finalize calls it.
 */
package com.cynorix.mw.beans;

import java.util.Properties;

public abstract class BeanBase implements Bean {
    Properties m_props;

    public void init(Properties props) {
        m_props = props;
        init();
    }

    public void init() {
        // No default implementation
    }

    public void destroy() {
        // No default implementation
    }

    public BeanPropertyInfo[] getPropertyInfo(Properties props) {
        return new BeanPropertyInfo[0];
    }

    /**
     * Needs init(Properties) first, because m_props is null until then.
     */
    protected String getProperty(String key) {
        return m_props.getProperty(key);
    }

    protected String getProperty(String key, String defaults) {
        return m_props.getProperty(key, defaults);
    }

    // Provide a default implementation of finalize, calling destroy.
    public void finalize() throws Throwable {
        destroy();

        super.finalize();
    }
}
