package com.cynorix.mw.beans;

/**
 * Holds information about a single property (parameter) for a Bean.
 */
public class BeanPropertyInfo {
    /**
     * Only name and value are set here; description, required flag and choices keep their
     * defaults.
     */
    public String m_name = null;
    public String m_description = null;
    public boolean m_required = false;
    public String m_value = null;
    public String[] m_choices = null;

    public BeanPropertyInfo(String name, String value) {
        m_name = name;
        m_value = value;
    }
}
