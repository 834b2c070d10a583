package com.cynorix.mw.messaging;

/**
 * Each ConvService from reserve() should come back through release(); terminate() ends all of
 * them.
 */
public interface ConvServicePool
{

    /**
     * Returns conversation service currently not in use.
     */
    public abstract ConvService reserve();

    /**
     * Returns conversation service to this pool so that other thread can
     * reuse it.
     *
     * @param service The conversation service to release.
     */
    public abstract void release(ConvService service);

    /**
     * Terminates all the conversation services associated with this
     * conversation service pool.
     */
    public abstract void terminate();

} //end of interface ConvServicePool
