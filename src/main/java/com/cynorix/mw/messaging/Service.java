/*
 * Messaging operations: one-way send, synchronous call, and asynchronous requests, subscriptions
 * and monitors that report to a Handler.
 */
package com.cynorix.mw.messaging;

public interface Service {

    public abstract void send(String destination, Message msg) throws ServiceException;

    public abstract int sendRequest(String destination, Message req, Handler handler) throws ServiceException;

    public abstract int subscribe(String subject, Handler handler) throws ServiceException;

    /**
     * Takes the id that subscribe returned.
     */
    public abstract void unsubscribe(int subscriptionID) throws ServiceException;

    public abstract Message call(String destination, Message req) throws ServiceException;

    public abstract boolean isActive();

    public abstract void terminate() throws ServiceException;

    /**
     * Takes the time limit to wait for the next message.
     */
    public abstract void processNextMessage(int timeout) throws ServiceException;

    public abstract int startMonitor(String name, Handler handler) throws ServiceException;

    /**
     * Takes the id that startMonitor returned.
     */
    public abstract void stopMonitor(int monitorID) throws ServiceException;
}
