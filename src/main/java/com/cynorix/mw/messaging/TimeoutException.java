package com.cynorix.mw.messaging;

/**
 * The Timeout signals that the transport service has waited
 * the message or confirmation for too long.
 * <p>
 * In case of transactional communication, the Timeout
 * may act as if the applciation has thrown RollbackException,
 * resulting in rolling back current transaction.
 * <p>
 * Client should attempt to re-connect, and to repeat
 * the entire transaction.
 *
 */
public class TimeoutException extends TransportException {

    /**
     * A TransportException, not a TransactionException, so a catch of TransactionException does
     * not take it even when it ends a transaction. Catch it before TransportException or
     * ServiceException.
     */
    public TimeoutException() {
        super();
    }

    /**
     * Creates default registered exception with specified message.
     *
     * @param msg  Additional information describing the reason
     *             of this exception occurence.
     */
    public TimeoutException(String msg) {
        super(msg);
    }

    /**
     * Creates default registered exception with specified message and previous exception.
     *
     * @param msg        The exception message.
     * @param rootCause  Previous exception.
     */
    public TimeoutException(String msg, Throwable rootCause) {
        super(msg, rootCause);
    }

    public TimeoutException(int context, int major, int minor) {
        super(context, major, minor);
    }

    public TimeoutException(String msg, int context, int major, int minor) {
        super(msg, context, major, minor);
    }

    public TimeoutException(String msg, Throwable rootCause, int context, int major, int minor) {
        super(msg, rootCause, context, major, minor);
    }
}
