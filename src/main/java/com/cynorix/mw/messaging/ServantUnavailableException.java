package com.cynorix.mw.messaging;

/**
 * The ServantUnavailableException is throw when the reserved servant is shut down
 * or otherwise unavailable, or when the reservation cannot be used for any reason.
 * <p>
 * In case of transactional communication, the ServantUnavailable
 * may act as if the servant has thrown RollbackException.
 * <p>
 * Client should attempt to reserve another servant, or to repeat the
 * reservation (in case of TxServant -- repeat the entire transaction).
 *
 */
public class ServantUnavailableException extends TransportException {

    /**
     * A TransportException, not a TransactionException, even though it can act as a rollback. A
     * catch of TransactionException or RollbackException does not take it. Catch it before
     * TransportException or ServiceException.
     */
    public ServantUnavailableException() {
        super();
    }

    /**
     * Creates default registered exception with specified message.
     *
     * @param msg  Additional information describing the reason
     *             of this exception occurence.
     */
    public ServantUnavailableException(String msg) {
        super(msg);
    }

    /**
     * Creates default registered exception with specified message and previous exception.
     *
     * @param msg        The exception message.
     * @param rootCause  Previous exception.
     */
    public ServantUnavailableException(String msg, Throwable rootCause) {
        super(msg, rootCause);
    }

    public ServantUnavailableException(int context, int major, int minor) {
        super(context, major, minor);
    }

    public ServantUnavailableException(String msg, int context, int major, int minor) {
        super(msg, context, major, minor);
    }

    public ServantUnavailableException(String msg, Throwable rootCause, int context, int major, int minor) {
        super(msg, rootCause, context, major, minor);
    }
}
