package com.cynorix.mw.messaging;

/**
 * The exception indicates that the transaction has been rolled back
 * either because of a pre-commit error or because the transaction
 * has been marked for rollback.
 *
 */
public class RollbackException extends TransactionException {
    /**
     * Under TransactionException, so a catch of TransactionException also takes it. Catch this
     * first to tell a rollback from other transaction failures.
     */
    public RollbackException() {
    }

    public RollbackException(String msg) {
        super(msg);
    }

    public RollbackException(String msg, Throwable rootCause) {
        super(msg, rootCause);
    }

    public RollbackException(int context, int major, int minor) {
        super(context, major, minor);
    }

    public RollbackException(String msg, int context, int major, int minor) {
        super(msg, context, major, minor);
    }

    public RollbackException(String msg, Throwable rootCause, int context, int major, int minor) {
        super(msg, rootCause, context, major, minor);
    }
}
