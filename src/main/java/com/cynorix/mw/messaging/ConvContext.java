package com.cynorix.mw.messaging;

import java.io.Serializable;

/**
 * Serializable, so implementations must keep every field serializable or transient.
 */
public interface ConvContext extends Serializable
{

    /**
     * This method creates serializable conversation context.
     *
     * @return Conversation context safe to propagate over wire.
     * @throws ServiceException
     */
    public abstract String getContextString() throws ServiceException;

} //end of interface ConvContext
