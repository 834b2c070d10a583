package com.cynorix.mw.messaging;

/**
 * The AppUnavailableException is throw when the service to which a
 * request has been sent is shut down or otherwise unavailable,
 * or when the service application cannot handle incoming request
 * for any reason.
 * <p>
 * Client may attempt to another servant (in the case of TxServant
 * which suffers rollback, the client application should repeat
 * the entire transaction).
 *
 */
public class AppUnavailableException extends TransportException {

    /**
     * Constructor without parameters.
     */
    public AppUnavailableException() {
        // A TransportException, so a catch of TransportException or ServiceException also takes
        // it. Put its own catch before those, or that handler never runs.
        super();
    }

    /**
     * Creates default registered exception with specified message.
     *
     * @param msg  Additional information describing the reason
     *             of this exception occurence.
     */
    public AppUnavailableException(String msg) {
        super(msg);
    }

    /**
     * Creates default registered exception with specified message and previous exception.
     *
     * @param msg        The exception message.
     * @param rootCause  Previous exception.
     */
    public AppUnavailableException(String msg, Throwable rootCause) {
        super(msg, rootCause);
    }

    public AppUnavailableException(int context, int major, int minor) {
        super(context, major, minor);
    }

    public AppUnavailableException(String msg, int context, int major, int minor) {
        super(msg, context, major, minor);
    }

    public AppUnavailableException(String msg, Throwable rootCause, int context, int major, int minor) {
        super(msg, rootCause, context, major, minor);
    }
}
