package com.cynorix.mw.beans;

import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Collects errors that occur during XML Document data parsing.
 */
public class DOMParserErrorHandler implements ErrorHandler {
    Vector m_problems;
    Logger m_logger = Logger.getLogger(getClass());

    /**
     * Only constructor.
     * @param problems <u>Vector</u> of {@link com.cynorix.mw.beans.XMLDataProblem} instances.
     */
    public DOMParserErrorHandler(Vector problems) {
        m_problems = problems;
    }

    void logWarning(String m) {
        m_logger.warn(m);
    }
    void logError(String m) {
        m_logger.error(m);
    }
    void logFatal(String m) {
        m_logger.fatal(m);
    }
    
    /**
     * Warning Message during processing.
     * @param e The exception that caused the warning.
     */
    public void warning(SAXParseException e) {
        // Warnings are only logged and never added to the problem list.
        String message = "[XML Parsing Warning] " +
            getLocationString(e) + ": " +
            e.getMessage();
        logWarning(message);
    }

    /**
     * Error Message during processing.
     * @param e The exception that caused the error.
     */
    public void error(SAXParseException e) {
        // Recorded errors do not stop parsing; only fatalError throws.
        m_problems.addElement(new XMLDataProblem(getLocationString(e), "[Error] " + e.getMessage()));
        String message = "[XML Parsing Error] " +
            getLocationString(e) + ": " +
            e.getMessage();
        logError(message);
    }

    /**
     * Fatal Error Message during processing.
     * @param e The exception that caused the fatal error.
     */
    public void fatalError(SAXParseException e) throws SAXException {
        m_problems.addElement(new XMLDataProblem(getLocationString(e), "[Fatal Error] " + e.getMessage()));
        String message = "[XML Parsing Fatal] " +
            getLocationString(e) + ": " +
            e.getMessage();
        logFatal(message);
        // The XMLDataException copies the problems gathered so far; later additions to the shared
        // Vector are not seen by it.
        throw (new SAXException(new XMLDataException("Fatal error encountered parsing XML Document.", m_problems)));
    }

    /**
     * Returns the location (file name, line and column) of a parsing problem.
     * @param e The exception that caused the problem.
     */
    private String getLocationString(SAXParseException e) {
        StringBuffer b = new StringBuffer();
        String s = e.getSystemId();
        if (s != null) {
            // Keeps only the last path segment, e.g. "file:/a/b/c.xml", line 3, column 7 gives
            // "c.xmlLine 3: Column 7" with no separator.
            int i = s.lastIndexOf('/');
            if (i != -1)
                s = s.substring(i + 1);
            b.append(s);
        }
        // With a null system id the result starts directly with "Line".
        b.append("Line ");
        b.append(e.getLineNumber());
        b.append(": Column ");
        b.append(e.getColumnNumber());

        return b.toString();
    }
}
