package com.cynorix.mw.messaging;

import com.cynorix.mw.beans.BeansException;

/**
 * Indicates basic errors in the process of data exchange.
 * For more conrete errors should be used nested exceptions.
 *
 */
public class ServiceException extends BeansException {
    /**
     * Parent of AppException, TransportException and SecurityException, so its catch takes all of
     * them and goes after theirs. ConvKey throws it without a throws clause, so it is unchecked.
     */
    public ServiceException() {
    }

    /**
     * Creates ServiceException with provided error message.
     *
     * @param msg The service exception message.
     */
    public ServiceException(String msg) {
        super(msg);
    }

    /**
     * Creates ServiceException with provided error message and root cause.
     *
     * @param msg The service exception message.
     */

    public ServiceException(String msg, Throwable rootCause) {
        super(msg, rootCause);
    }

    public ServiceException(int context, int major, int minor) {
        super(context, major, minor);
    }

    public ServiceException(String msg, int context, int major, int minor) {
        super(msg, context, major, minor);
    }

    public ServiceException(String msg, Throwable rootCause, int context, int major, int minor) {
        super(msg, rootCause, context, major, minor);
    }
}
