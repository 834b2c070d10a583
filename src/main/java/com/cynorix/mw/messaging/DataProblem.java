package com.cynorix.mw.messaging;

/**
 * Defines a problem with one field of the bean's business data.
 *
 */
public class DataProblem {

    private String m_path;
    private String m_description;

    /**
     * Mutable, and it defines neither equals nor hashCode, so collections compare instances by
     * identity. DataException.removeProblem compares the fields itself.
     */
    public DataProblem() {
    }

    /**
     * Creates new DataProblem object.
     *
     * @param dataFieldPath The path to field in business aggregate
     * @param description   The description of problem found
     */
    public DataProblem(String dataFieldPath, String description) {
        m_path = dataFieldPath;
        m_description = description;
    }

    /**
     * Returns a path to field in business aggregate.
     *
     * @return Fully qualified path to data field, field name excluded.
     */
    public String getPath() {
        return m_path;
    }

    /**
     * Sets a path to field in business aggregate.
     *
     * @param dataFieldPath Fully qualified path to data field, field name excluded.
     */
    public void setPath(String dataFieldPath) {
        m_path = dataFieldPath;
    }

    /**
     * Returns the description for this business problem.
     *
     * @return The description for this problem.
     */
    public String getDescription() {
        return m_description;
    }

    /**
     * Sets the description for this business problem.
     *
     * @param description The description for this problem.
     */
    public void setDescription(String description) {
        m_description = description;
    }

    /**
     * Returns string representation for data problem object.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();

        // Example: path "order" and description "missing" give { "order", "missing" }. Null fields
        // print as null, and quotes inside fields are not escaped.
        buff.append("{ \"");
        buff.append(m_path);
        buff.append("\", \"");
        buff.append(m_description);
        buff.append("\" }");

        return buff.toString();
    }

} // end of class DataProblem
