package com.cynorix.mw.messaging;

/**
 * The TransactionException reports errors in transaction processing.
 * This is base class for more specific transaction-related exceptions.
 */

public class TransactionException extends TransportException {

    /**
     * Parent of RollbackException and both heuristic exceptions, and itself a TransportException,
     * so a TransportException catch takes every transaction failure. Catch this after those
     * subclasses.
     */
    public TransactionException() {
        super();
    }
    
    /**
     * Creates default registered exception with specified message.
     * 
     * @param   msg         Additional information describing the reason
     *                      of this exception occurence.
     */
    public TransactionException(String msg) {
        super(msg);
    }
    
    /**
     * Creates default registered exception with specified message and previous exception.
     * 
     * @param   msg         The exception message.
     * @param   rootCause   Previous exception.
     */
    public TransactionException(String msg, Throwable rootCause) {
        super(msg, rootCause);
    }
    
    public TransactionException(int context, int major, int minor) {
        super(context, major, minor);
    }
    
    public TransactionException(String msg, int context, int major, int minor) {
        super(msg, context, major, minor);
    }

    public TransactionException(String msg, Throwable rootCause, int context, int major, int minor) {
        super(msg, rootCause, context, major, minor);
    }
}
