package com.cynorix.mw.messaging;

/**
 * <p>
 * Thrown when user authentication fails.
 * <p>
 *
 */
public class AuthenticationException extends SecurityException {
    /**
     * The parent is this package's SecurityException, which shadows java.lang.SecurityException
     * here. A catch of SecurityException or ServiceException also takes this, so catch it first.
     */
    public AuthenticationException() {
    }

    /**
     * Creates default registered exception with specified message.
     *
     * @param msg  Additional information describing the reason
     *             of this exception occurence.
     */
    public AuthenticationException(String msg) {
        super(msg);
    }

    /**
     * Creates default registered exception with specified message and previous exception.
     *
     * @param msg        The exception message.
     * @param rootCause  Previous exception.
     */
    public AuthenticationException(String msg, Throwable rootCause) {
        super(msg, rootCause);
    }

    public AuthenticationException(int context, int major, int minor) {
        super(context, major, minor);
    }

    public AuthenticationException(String msg, int context, int major, int minor) {
        super(msg, context, major, minor);
    }

    public AuthenticationException(String msg, Throwable rootCause, int context, int major, int minor) {
        super(msg, rootCause, context, major, minor);
    }
}
