package com.cynorix.mw.messaging;

/**
 * The AppException reports errors on server.
 *
 */
public class AppException extends ServiceException {
    /**
     * DataException extends this class, so a catch of AppException also takes it. Put the
     * DataException catch first.
     */
    public AppException() {
    }

    /**
     * Creates AppException with provided error message on server.
     *
     * @param msg  Exception message.
     */
    public AppException(String msg) {
        super(msg);
    }

    public AppException(String msg, Throwable rootCause) {
        super(msg, rootCause);
    }

    public AppException(int context, int major, int minor) {
        super(context, major, minor);
    }

    public AppException(String msg, int context, int major, int minor) {
        super(msg, context, major, minor);
    }

    public AppException(String msg, Throwable rootCause, int context, int major, int minor) {
        super(msg, rootCause, context, major, minor);
    }
}
