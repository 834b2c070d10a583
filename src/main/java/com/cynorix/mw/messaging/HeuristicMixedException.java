package com.cynorix.mw.messaging;

/**
 * The exception indicates that part of the transaction has been committed 
 * and part of it has been rolled back on certain transactional servant.
 *
 */

public class HeuristicMixedException extends TransactionException {

    /**
     * A sibling of HeuristicCommitException under TransactionException. A catch of
     * TransactionException takes both, so catch each one before it.
     */
    public HeuristicMixedException() {
    }

    public HeuristicMixedException(String msg) {
        super(msg);
    }
    
    public HeuristicMixedException(String msg, Throwable rootCause) {
        super(msg, rootCause);
    }
    
    public HeuristicMixedException(int context, int major, int minor) {
        super(context, major, minor);
    }
    
    public HeuristicMixedException(String msg, int context, int major, int minor) {
        super(msg, context, major, minor);
    }
    
    public HeuristicMixedException(String msg, Throwable rootCause, int context, int major, int minor) {
        super(msg, rootCause, context, major, minor);
    }
}
