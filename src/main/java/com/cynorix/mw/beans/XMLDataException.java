package com.cynorix.mw.beans;

import com.cynorix.mw.exceptions.AnyException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Parsing or validation problems with XML data.
 */
public class XMLDataException extends AnyException {
    Vector m_problems = new Vector();

    /**
     * Constructor.
     */
    public XMLDataException() {
        super();
    }

    /**
     * Constructor.
     * @param msg The error message.
     */
    public XMLDataException(String msg) {
        super(msg);
    }

    /**
     * Constructor.
     * @param msg The error message.
     * @param problems <u>Vector</u> of {@link com.cynorix.mw.beans.XMLDataProblem} instances.
     */
    public XMLDataException(String msg, Vector problems) {
        super(msg);

        // Copies element by element, so later changes to the caller's Vector do not show here. A
        // null problems argument throws.
        m_problems.ensureCapacity(problems.size());
        Enumeration e = problems.elements();
        while (e.hasMoreElements())
            m_problems.addElement(e.nextElement());
    }

    /**
     * Constructor.
     * @param module The module that generated the error.
     * @param method The Class that generated the error.
     * @param error Specific error code within the method.
     */
    public XMLDataException(int module, int method, int error) {
        super(module, method, error);
    }

    /**
     * Constructor.
     * @param msg The error message.
     * @param module The module that generated the error.
     * @param method The Class that generated the error.
     * @param error Specific error code within the method.
     */
    public XMLDataException(String msg, int module, int method, int error) {
        super(msg, module, method, error);
    }

    /**
     * Constructor.
     * @param msg The error message.
     * @param problems <u>Vector</u> of {@link com.cynorix.mw.beans.XMLDataProblem} instances.
     * @param module The module that generated the error.
     * @param method The Class that generated the error.
     * @param error Specific error code within the method.
     */
    public XMLDataException(String msg, Vector problems, int module, int method, int error) {
        super(msg, module, method, error);

        m_problems.ensureCapacity(problems.size());
        Enumeration e = problems.elements();
        while (e.hasMoreElements())
            m_problems.addElement(e.nextElement());
    }

    /**
     * Determines if the exception has descrete problems with XML data.
     * @return <u>true</u> if descrete problems with XML data are defined; <u>false</u> otherwise.
     */
    public boolean hasProblems() {
        // False when only a message or codes were given.
        return m_problems.size() > 0;
    }

    /**
     * Adds a new problem instance.
     * @param problem instance of the problem to be added.
     */
    public void addProblem(XMLDataProblem problem) {
        m_problems.addElement(problem);
    }

    /**
     * Add a new set of problem information.
     * @param path location of the problem within the XML data.
     * @param description descriptive information of the problem.
     */
    public void addProblem(String path, String description) {
        m_problems.addElement(new XMLDataProblem(path, description));
    }

    /**
     * Remove a problem instance.
     * @param problem instance of the problem to be removed.
     */
    public void removeProblem(XMLDataProblem problem) {
        // Matches by equal path and description, not identity; only the first match is removed.
        int j = 0;
        Enumeration e = m_problems.elements();
        while (e.hasMoreElements()) {
            XMLDataProblem p = (XMLDataProblem) e.nextElement();
            if (problem.getPath()
                        .equals(p.getPath()) &&
                    problem.getDescription()
                        .equals(p.getDescription()))
                break;
            j++;
        }
        if (j < m_problems.size())
            m_problems.removeElementAt(j);
    }

    /**
     * Return an <u>Enumeration</u> of the XMLDataProblem objects contained in this vector.
     * @return XMLDataProblem objects contained in this vector.
     */
    public Enumeration getProblems() {
        // The Enumeration is over the live Vector, so problems added while iterating can appear in
        // it.
        return m_problems.elements();
    }

    /**
     * Generates output of the exceptions <u>toString()</u> message followed by the problems
     * present in the exception instance.
     * @return exception message information and problems captured in the instance.
     */
    public String toString() {
        StringBuffer program = new StringBuffer();

        Enumeration problems = getProblems();

        // Example output: the base string, then "\n{\n", one tab-indented line per problem, then
        // "\n}"; with no problems it ends "\n{\n\n}".
        program.append(super.toString());
        program.append("\n{\n");
        while (problems.hasMoreElements())
            program.append('\t')
                .append(problems.nextElement()
                            .toString())
                .append('\n');
        program.append("\n}");

        return program.toString();
    }
}
