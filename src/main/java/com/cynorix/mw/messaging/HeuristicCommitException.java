package com.cynorix.mw.messaging;

/**
 * The exception indicates that the transaction has been heuristically
 * committed while part of it was rolled back on certain transactional servant.
 *
 */
public class HeuristicCommitException extends TransactionException {
    /**
     * A TransactionException and therefore a TransportException. Catch it before either, or the
     * broader catch takes it first.
     */
    public HeuristicCommitException() {
    }

    public HeuristicCommitException(String msg) {
        super(msg);
    }

    public HeuristicCommitException(String msg, Throwable rootCause) {
        super(msg, rootCause);
    }

    public HeuristicCommitException(int context, int major, int minor) {
        super(context, major, minor);
    }

    public HeuristicCommitException(String msg, int context, int major, int minor) {
        super(msg, context, major, minor);
    }

    public HeuristicCommitException(String msg, Throwable rootCause, int context, int major, int minor) {
        super(msg, rootCause, context, major, minor);
    }
}
