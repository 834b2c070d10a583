package com.cynorix.mw.messaging;

/**
 * Adds transaction control to Service; ConvService builds on it.
 */
public interface TxService extends Service
{

    /**
     * Returns the <code>Transaction</code> interface of the current
     * service to mark the beginning and the end of a transaction.
     *
     * @return The <code>Transaction</code> object that defines current service transaction
     */
    public abstract Transaction getTransaction()
        throws ServiceException,
               TransactionException;

} //end of interface TxService
