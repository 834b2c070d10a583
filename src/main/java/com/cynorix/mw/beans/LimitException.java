package com.cynorix.mw.beans;

/**
 * Thrown when the maximum size of a pool of Beans has been reached.
 */
public class LimitException extends BeansException {
    /**
     * Extends BeansException, so callers catching BeansException also catch the pool limit.
     */
    public LimitException() {
        super();
    }

    public LimitException(String msg) {
        super(msg);
    }

    public LimitException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public LimitException(int n1, int n2, int n3) {
        super(n1, n2, n3);
    }

    /**
     * BeansPoolHolder throws it with codes 101, 105, 0 and ManagedBeansPoolHolder with 101, 105,
     * 1.
     */
    public LimitException(String msg, int n1, int n2, int n3) {
        super(msg, n1, n2, n3);
    }

    public LimitException(String msg, Throwable cause, int n1, int n2, int n3) {
        super(msg, cause, n1, n2, n3);
    }
}
