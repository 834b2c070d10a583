package com.cynorix.mw.messaging;

/**
 * TransportException reports errors during client-server communication,
 * related to errors in transport medium.
 * For more conrete errors should be used nested exceptions.
 *
 */
public class TransportException extends ServiceException {
    /**
     * Parent of the timeout, unavailability, limit, conversation and transaction exceptions. A
     * catch of it takes all of them, but not AppException or SecurityException.
     */
    public TransportException() {
    }

    /**
     * Creates TransportException with provided error message.
     *
     * @param msg The transport exception message.
     */
    public TransportException(String msg) {
        super(msg);
    }

    /**
     * Creates TransportException with provided error message and root cause.
     *
     * @param msg The transport exception message.
     */

    public TransportException(String msg, Throwable rootCause) {
        super(msg, rootCause);
    }

    public TransportException(int context, int major, int minor) {
        super(context, major, minor);
    }

    public TransportException(String msg, int context, int major, int minor) {
        super(msg, context, major, minor);
    }

    public TransportException(String msg, Throwable rootCause, int context, int major, int minor) {
        super(msg, rootCause, context, major, minor);
    }
}
