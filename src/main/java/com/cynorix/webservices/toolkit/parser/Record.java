package com.cynorix.webservices.toolkit.parser;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Record class used by the CCP Toolkit. A record describes how a
 * particular block of data is used.
 * 
 * 
 */
public class Record {
    /**
     * Replaced by the three-argument constructor. A null logger there makes
     * getFieldMappings(String, int) throw when the index is out of range.
     */
    private Logger log = LogManager.getLogger(Record.class);

    /**
     * The JAVA Object name this record represents
     */
    private String m_strClassMapping;

    /**
     * The Field Mappings containing what method get data for the object
     */
    private String[][] m_astrFieldMappings = new String[][] { {} };

    /**
     * Is the record a parent, meaning it represents a list of records.
     */
    private boolean m_bIsParent = true;

    /**
     * Constructor
     * 
     * @param p_strClassMapping
     * @param p_astrMappings
     */
    public Record(String p_strClassMapping, String[][] p_astrMappings) {
        m_strClassMapping = p_strClassMapping;
        // Keeps the caller's array, not a copy; later changes to it show through.
        m_astrFieldMappings = p_astrMappings;
    }

    /**
     * Constructor
     */
    public Record(String p_strClassMapping, String[][] p_astrMappings, Logger p_log) {
        m_strClassMapping = p_strClassMapping;
        m_astrFieldMappings = p_astrMappings;
        log = p_log;
    }

    public void setParent(boolean p_bIsParent) {
        m_bIsParent = p_bIsParent;
    }

    public boolean isParent() {
        return m_bIsParent;
    }

    /**
     * Sets the array of field mappings
     * 
     * @param p_astrMappings
     */
    public void setFieldMappings(String[][] p_astrMappings) {
        m_astrFieldMappings = p_astrMappings;
    }

    /**
     * Returns the array of field mappings.
     * 
     * @return m_astrFieldMappings
     */
    public String[][] getFieldMappings() {
        return m_astrFieldMappings;
    }

    /**
     * Returns the subarray of field mappings.
     * 
     * @param p_strServiceName
     * @param p_iIndex
     * @return m_astrFieldMappings
     */
    public String[] getFieldMappings(String p_strServiceName, int p_iIndex) {
        // Indexes past the end return null. A negative index is not checked and throws
        // ArrayIndexOutOfBoundsException.
        if (p_iIndex >= m_astrFieldMappings.length) {
            log.debug(p_strServiceName + "Record - getFieldMappings() " +
                "FieldMappings for the given index are not defined " + 
                    p_iIndex);

            return null;
        }
        return m_astrFieldMappings[p_iIndex];
    }

    public String getClassMapping() {
        return m_strClassMapping;
    }
}
