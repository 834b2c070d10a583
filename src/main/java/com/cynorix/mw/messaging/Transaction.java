package com.cynorix.mw.messaging;

/**
 * The status constants are short, but getStatus() returns int; the values widen, so compare them
 * with ==. Only STATUS_NO_TX and STATUS_TX_ACTIVE are defined. Timeouts are given in seconds.
 */
public interface Transaction
{
    /**
     * Represents transaction status for service that is not attached to any transaction.
     */
    short STATUS_NO_TX = 0;

    /**
     * Represents <i>active</i> transaction status. See <code>getStatus()</code>.
     */
    short STATUS_TX_ACTIVE = 1;

    /**
     * Creates new transaction for this service.
     */
    public void begin() throws TransactionException;

    /**
     * Commits a transaction previously started.
     */
    public void commit() throws TransactionException;

    /**
     * Returns the status of the transaction associated with the current service object.
     *
     * @return One of status codes:
     *         <code>STATUS_TX_ACTIVE</code> - transaction is active (in progress);
     *         <code>STATUS_NO_TX</code> - no transaction is attached.
     */
    public int getStatus() throws TransactionException;

    /**
     * Rolls back a transaction previously started.
     */
    public void rollback() throws TransactionException;

    /**
     * Sets the current service transaction timeout in seconds.
     *
     * @param timeoutSeconds The transaction timeout in seconds.
     */
    public void setTransactionTimeout(int timeoutSeconds) throws TransactionException;
}
