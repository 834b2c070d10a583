package com.cynorix.mw.exceptions;

/** FeatureNotSupportedException should be
 *  thrown by methods or classes which have
 *  not been fully implemented or whose
 *  implementation has been postponed.
 */
public class FeatureNotSupportedException extends AnyException {

    /**
     * Unchecked, so callers need not declare it. This form leaves the message and cause null and
     * all three codes at 0.
     */
    public FeatureNotSupportedException() {
    }

    public FeatureNotSupportedException(int context, int major, int minor) {
        super(context, major, minor);
    }

    public FeatureNotSupportedException(String msg) {
        super(msg);
    }

    public FeatureNotSupportedException(String msg, int context, int major, int minor) {
        super(msg, context, major, minor);
    }

    public FeatureNotSupportedException(String msg, Throwable rootCause) {
        super(msg, rootCause);
    }

    public FeatureNotSupportedException(String msg, Throwable rootCause, int context, int major, int minor) {
        super(msg, rootCause, context, major, minor);
    }
}
