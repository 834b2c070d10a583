/*
 * Callbacks that a service invokes for a delivered message, for a timeout with its retry count, or
 * for an error at a destination.
 */
package com.cynorix.mw.messaging;

import com.cynorix.mw.exceptions.AnyException;

public interface Handler {

    public abstract void handle(Message msg,
                                Service service,
                                String destination,
                                String correlationID);

    public abstract void onTimeout(String destination, double retryCount);

    public abstract void onError(String destination,
                                 AnyException exception);

} // end of Handler
