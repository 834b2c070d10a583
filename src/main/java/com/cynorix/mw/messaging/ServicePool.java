/*
 * Lends services through reserve and takes them back through release.
 */
package com.cynorix.mw.messaging;

public interface ServicePool {

    public abstract Service reserve();

    public abstract void release(Service service);

    public abstract void terminate();

} // end of ServicePool
