package com.cynorix.mw.beans;

/**
 * Location and description of parsing or validation problems with XML data.
 */
public class XMLDataProblem {
    /**
     * Both fields are null after the no-argument constructor.
     */
    private String m_path;
    private String m_description;

    /**
     * Constructor.
     */
    public XMLDataProblem() {
    }

    /**
     * Constructor.
     * @param path location of the problem within the XML data.
     * @param description descriptive information of the problem.
     */
    public XMLDataProblem(String path, String description) {
        m_path = path;
        m_description = description;
    }

    /**
     * Defines the location of the problem within the XML data.
     * @return location of the problem within the XML data.
     */
    public String getPath() {
        return m_path;
    }

    /**
     * Defines the location of the problem within the XML data.
     * @param path new location of the problem within the XML data.
     */
    public void setPath(String path) {
        m_path = path;
    }

    /**
     * Returns descriptive information of the problem.
     * @return descriptive information of the problem.
     */
    public String getDescription() {
        return m_description;
    }

    /**
     * Defines the descriptive information of the problem.
     * @param description descriptive information of the problem.
     */
    public void setDescription(String description) {
        m_description = description;
    }

    /**
     * Returns a representation of this object in the form:<p>
     * <i>{ "location", "description" }</i>.
     * @return representation of this object in the form: <i>{ "location", "description" }</i>.
     */
    public String toString() {
        // StringBuffer writes a null field as "null"; quotes inside the values are not escaped,
        // e.g. { "c.xmlLine 3: Column 7", "[Error] bad tag" }.
        return new StringBuffer().append("{ \"")
            .append(m_path)
            .append("\", \"")
            .append(m_description)
            .append("\" }")
            .toString();
    }
}
