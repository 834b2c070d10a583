package com.cynorix.mw.messaging;

/**
 * <p>
 * Thrown when authentication or authorization to call given service fails.
 * This is base class for more specific security-related exceptions.
 * <p>
 *
 */
public class SecurityException extends ServiceException {
    /**
     * This name shadows java.lang.SecurityException throughout this package; other packages must
     * import it or qualify it. A catch of it also takes AuthenticationException and
     * AuthorizationException.
     */
    public SecurityException() {
    }

    /**
     * Creates default registered exception with specified message.
     *
     * @param msg  Additional information describing the reason
     *             of this exception occurence.
     */
    public SecurityException(String msg) {
        super(msg);
    }

    /**
     * Creates default registered exception with specified message and previous exception.
     *
     * @param msg        The exception message.
     * @param rootCause  Previous exception.
     */
    public SecurityException(String msg, Throwable rootCause) {
        super(msg, rootCause);
    }

    public SecurityException(int context, int major, int minor) {
        super(context, major, minor);
    }

    public SecurityException(String msg, int context, int major, int minor) {
        super(msg, context, major, minor);
    }

    public SecurityException(String msg, Throwable rootCause, int context, int major, int minor) {
        super(msg, rootCause, context, major, minor);
    }
}
