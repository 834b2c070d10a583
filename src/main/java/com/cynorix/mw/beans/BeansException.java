package com.cynorix.mw.beans;

import com.cynorix.mw.exceptions.AnyException;

/**
 * Thrown by the Bean framework or a pool of Beans when in an error state.
 */
public class BeansException extends AnyException {
    /**
     * Every constructor forwards its arguments to the matching AnyException constructor and adds
     * no state.
     */
    public BeansException() {
        super();
    }

    public BeansException(String msg) {
        super(msg);
    }

    public BeansException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public BeansException(int n1, int n2, int n3) {
        super(n1, n2, n3);
    }

    public BeansException(String msg, int n1, int n2, int n3) {
        super(msg, n1, n2, n3);
    }

    public BeansException(String msg, Throwable cause, int n1, int n2, int n3) {
        super(msg, cause, n1, n2, n3);
    }
}
