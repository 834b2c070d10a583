package com.cynorix.mw.messaging;

/**
 * The LimitException is throw when the server rejected to process request
 * due to open session data, intentionally or for security, policy
 * or load balancing reasons.
 * <p>
 * Client should close session, reconnect, and attempt to repeat request.
 *
 */

public class LimitException extends TransportException {

    /**
     * A TransportException, not an AppException, so a catch of AppException does not take it.
     * Catch it before TransportException or ServiceException.
     */
    public LimitException() {
        super();
    }

    /**
     * Creates default registered exception with specified message.
     *
     * @param msg  Additional information describing the reason
     *             of this exception occurence.
     */
    public LimitException(String msg) {
        super(msg);
    }

    /**
     * Creates default registered exception with specified message and previous exception.
     *
     * @param msg        The exception message.
     * @param rootCause  Previous exception.
     */
    public LimitException(String msg, Throwable rootCause) {
        super(msg, rootCause);
    }

    public LimitException(int context, int major, int minor) {
        super(context, major, minor);
    }

    public LimitException(String msg, int context, int major, int minor) {
        super(msg, context, major, minor);
    }

    public LimitException(String msg, Throwable rootCause, int context, int major, int minor) {
        super(msg, rootCause, context, major, minor);
    }
}
