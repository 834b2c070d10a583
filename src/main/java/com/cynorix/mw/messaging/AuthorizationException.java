package com.cynorix.mw.messaging;

/**
 * <p>
 * Thrown when caller is authenticated but not authorized to access a certain method.
 * <p>
 *
 */
public class AuthorizationException extends SecurityException {
    /**
     * A sibling of AuthenticationException under this package's SecurityException. A catch of
     * SecurityException takes both, so put each specific catch before it.
     */
    public AuthorizationException() {
    }

    /**
     * Creates default registered exception with specified message.
     *
     * @param msg  Additional information describing the reason
     *             of this exception occurence.
     */
    public AuthorizationException(String msg) {
        super(msg);
    }

    /**
     * Creates default registered exception with specified message and previous exception.
     *
     * @param msg        The exception message.
     * @param rootCause  Previous exception.
     */
    public AuthorizationException(String msg, Throwable rootCause) {
        super(msg, rootCause);
    }

    public AuthorizationException(int context, int major, int minor) {
        super(context, major, minor);
    }

    public AuthorizationException(String msg, int context, int major, int minor) {
        super(msg, context, major, minor);
    }

    public AuthorizationException(String msg, Throwable rootCause, int context, int major, int minor) {
        super(msg, rootCause, context, major, minor);
    }
}
