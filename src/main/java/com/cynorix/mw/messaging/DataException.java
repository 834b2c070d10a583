package com.cynorix.mw.messaging;

import java.util.Enumeration;
import java.util.Vector;

/**
 * DataException indicates problems with business data sent
 * to server side for processing.
 *
 */
public class DataException extends AppException {

    /**
     * Created with each instance and never replaced, so it is never null.
     */
    Vector m_problems = new Vector();

    public DataException() {
    }

    /**
     * Creates DataException with specified message. Note that additional
     * problems found for this business data exception should be added
     * as <code>DataProblem</code> objects to this hybrid exception using
     * one of the <code>addProblem()</code> methods.
     *
     * @param msg Exception message.
     *
     * @see DataProblem
     */
    public DataException(String msg) {
        super(msg);
    }

    /**
     * Creates DataException with specified message and additional problems.
     *
     * @param msg Exception message.
     * @param problems Additional business data problems.
     *
     * @see DataProblem
     */
    public DataException(String msg, Vector problems) {
        super(msg);
        // The caller's Vector is copied element by element, so later changes to it do not reach
        // this exception. A null Vector throws NullPointerException here.
        m_problems.ensureCapacity(problems.size());

        for (Enumeration iter = problems.elements(); iter.hasMoreElements();) {
            m_problems.addElement(iter.nextElement());
        }
    }

    public DataException(int context, int major, int minor) {
        super(context, major, minor);
    }

    public DataException(String msg, int context, int major, int minor) {
        super(msg, context, major, minor);
    }

    public DataException(String msg, Vector problems, int context, int major, int minor) {
        super(msg, context, major, minor);
        // Same copy as the constructor without codes.
        m_problems.ensureCapacity(problems.size());

        for (Enumeration iter = problems.elements(); iter.hasMoreElements();) {
            m_problems.addElement(iter.nextElement());
        }
    }

    /**
     * Returns true if at least one problem was found for this business data exception.
     *
     * @return True if at least one problem was found for this business data exception;
     *         otherwise false.
     */
    public boolean hasProblems() {
        return (m_problems.size() > 0);
    }

    /**
     * Adds problem for this business data exception.
     *
     * @param problem - The problem found for this business data exception.
     */
    public void addProblem(DataProblem problem) {
        m_problems.addElement(problem);
    }

    /**
     * Adds problem for this business data exception using specified path
     * concatenated with field name and description.
     *
     * @param fieldPath Fully qualified path to data field, field name excluded.
     * @param description The problem description.
     */
    public void addProblem(String fieldPath, String description) {
        m_problems.addElement(new DataProblem(fieldPath, description));
    }

    /**
     * Removes the first problem of this business data exception whose
     * field path and description equal those of the given problem.
     *
     * @param problem The problem to remove from list of data problems.
     */
    public void removeProblem(DataProblem problem) {
        // DataProblem has no equals, so matching compares path and description. Both must be
        // non-null in problem. Example: for [A, B, C] with B matching, index stops at 1 and B is
        // removed.
        int index = 0;

        for (Enumeration iter = m_problems.elements(); iter.hasMoreElements();) {
            // Every element must be a DataProblem. Anything else copied in through a constructor
            // Vector throws ClassCastException here.
            DataProblem currRec = (DataProblem) iter.nextElement();

            if (problem.getPath().equals(currRec.getPath()) && problem.getDescription().equals(currRec.getDescription()))
                break;
            ++index;
        }
        // With no match, index ends equal to size(), so nothing is removed.
        if (index < m_problems.size())
            m_problems.removeElementAt(index);
    }

    /**
     * Returns the <code>Enumeration</code> of problems found
     * for this business data exception.
     *
     * @return An enumeration of data problems.
     */
    public Enumeration getProblems() {
        return m_problems.elements();
    }

    /**
     * Returns the string representation of this data exception.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();
        Enumeration problems = getProblems();

        buff.append(super.toString());
        // With one problem the result is <base>\n{\n\t{ "a", "b" }\n\n}, and with none it is
        // <base>\n{\n\n}.
        buff.append("\n{\n");

        while (problems.hasMoreElements()) {
            buff.append('\t');
            buff.append(problems.nextElement().toString());
            buff.append('\n');
        }
        buff.append("\n}");

        return buff.toString();
    }

} // end of class DataException
