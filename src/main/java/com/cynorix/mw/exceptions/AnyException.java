package com.cynorix.mw.exceptions;

/**
 * Superclass for any Exception defined in this package.
 *
 */
public class AnyException extends RuntimeException {

    Throwable m_cause;
    int       m_context;
    int       m_major;
    int       m_minor;
    /**
     * Set only by beRemote(); nothing in this class resets it to false.
     */
    boolean   m_isRemoteFlg;


    /**
     * These equal the field defaults, so this matches AnyException(0, 0, 0) with a null message.
     */
    public AnyException() {
        m_context = 0;
        m_major = 0;
        m_minor = 0;
        m_isRemoteFlg = false;
    }

    /**
     * Sets context, major and minor diagnosis codes.
     *
     * @param  context Context diagnosis code.
     * @param  major   Major diagnosis code.
     * @param  minor   Minor diagnosis code.
     */
    public AnyException(int context, int major, int minor) {
        m_context = context;
        m_major = major;
        m_minor = minor;
    }

    /**
     * Sets the exception message.
     *
     * @param  msg  The message for the exception.
     */
    public AnyException(String msg) {
        super(msg);
    }

    /**
     * Sets the exception message and context, major and minor diagnosis codes.
     *
     * @param  msg     The exception message.
     * @param  context Context diagnosis code.
     * @param  major   Major diagnosis code.
     * @param  minor   Minor diagnosis code.
     */
    public AnyException(String msg, int context, int major, int minor) {
        super(msg);
        m_context = context;
        m_major = major;
        m_minor = minor;
    }

    /**
     * Sets the nested root cause exception.
     *
     * @param  msg        The detail message.
     * @param  rootCause  The nested root cause exception.
     */
    public AnyException(String msg, Throwable rootCause) {
        this(msg);
        m_cause = rootCause;
    }

    /**
     * Sets the nested root cause exception and context, major and minor diagnosis codes.
     *
     * @param  msg        The detail message.
     * @param  rootCause  The nested root cause exception.
     * @param  context    Context diagnosis code.
     * @param  major      Major diagnosis code.
     * @param  minor      Minor diagnosis code.
     */
    public AnyException(String msg, Throwable rootCause, int context, int major, int minor) {
        this(msg);
        m_cause = rootCause;
        m_context = context;
        m_major = major;
        m_minor = minor;
    }

    /**
     * Returns the nested root cause exception.
     *
     * @return The nested root cause exception.
     */
    public Throwable getRootCause() {
        return m_cause;
    }

    /**
     * Sets the nested root cause exception.
     *
     * @param  e The nested root cause exception.
     */
    public void setRootCause(Throwable e) {
        // Replaces the cause at any time; null clears it, and hasRootCause() then returns false.
        m_cause = e;
    }

    /**
     * Returns true if remote.
     *
     * @return true if remote.
     */
    public boolean isRemote() {
        return m_isRemoteFlg;
    }

    /**
     * Makes the exception remote.
     */
    public void beRemote() {
        m_isRemoteFlg = true;
    }

    /**
     * Returns true if this exception has a nested root cause exception.
     *
     * @return True if this exception has a nested root cause exception; otherwise false.
     */
    public boolean hasRootCause() {
        return (m_cause != null);
    }

    /**
     * Returns context diagnosis code.
     *
     * @return Context diagnosis code.
     */
    public int getContext() {
        return m_context;
    }

    /**
     * Returns major diagnosis code.
     *
     * @return Major diagnosis code.
     */
    public int getMajor() {
        return m_major;
    }

    /**
     * Returns minor diagnosis code.
     *
     * @return Minor diagnosis code.
     */
    public int getMinor() {
        return m_minor;
    }

    /**
     * Returns the string representation of the exception object.
     *
     * @return The string representation.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();

        // super.toString() gives the class name, then ": " and the message when that is not null.
        // Example: AnyException("x", 0, 4, 2) prints com.cynorix.mw.exceptions.AnyException: x{
        // context=0 major=4 minor=2 isRemote=false rootCause=null }.
        buff.append(super.toString());
        buff.append("{");
        buff.append(" context=");
        buff.append(getContext());
        buff.append(" major=");
        buff.append(getMajor());
        buff.append(" minor=");
        buff.append(getMinor());
        buff.append(" isRemote=");
        buff.append(isRemote());
        buff.append(" rootCause=");
        // A null cause prints as null; otherwise the cause's own toString() is used.
        buff.append(getRootCause());
        buff.append(" }");

        return buff.toString();
    }

} // end of class AnyException
