package com.cynorix.mw.messaging;

/**
 * The InvalidConversationException is throw when reservation call
 * has been made, however reservation parameters are invalid or
 * no longer supported by specified servant.
 * <p>
 * Client should attempt to repeat the reservation or to reserve
 * another servant.
 *
 */
public class InvalidConversationException extends TransportException {

    /**
     * A TransportException, so catch it before TransportException or ServiceException, which would
     * also take it. The servant is reachable, but the reservation parameters are rejected.
     */
    public InvalidConversationException() {
        super();
    }

    /**
     * Creates default registered exception with specified message.
     *
     * @param msg  Additional information describing the reason
     *             of this exception occurence.
     */
    public InvalidConversationException(String msg) {
        super(msg);
    }

    /**
     * Creates default registered exception with specified message and previous exception.
     *
     * @param msg        The exception message.
     * @param rootCause  Previous exception.
     */
    public InvalidConversationException(String msg, Throwable rootCause) {
        super(msg, rootCause);
    }

    public InvalidConversationException(int context, int major, int minor) {
        super(context, major, minor);
    }

    public InvalidConversationException(String msg, int context, int major, int minor) {
        super(msg, context, major, minor);
    }

    public InvalidConversationException(String msg, Throwable rootCause, int context, int major, int minor) {
        super(msg, rootCause, context, major, minor);
    }
}
