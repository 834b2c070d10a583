package com.cynorix.mw.messaging;

import com.cynorix.mw.exceptions.AnyException;

/**
 * Handler with empty timeout and error callbacks; subclasses implement handle().
 */
public abstract class HandlerAdapter
    implements com.cynorix.mw.messaging.Handler {

    public abstract void handle(Message msg,
                                Service service,
                                String destination,
                                String correlationID);

    /**
     * Empty, so timeouts and errors are ignored unless a subclass overrides these methods.
     */
    public void onTimeout(String destination, double retryCount) {
    }

    public void onError(String destination, AnyException exception) {
    }

} // end of HandlerAdapter
