/*
 * Holds a singleton or a pool of beans for BeanFactory, handing beans out by checkout, taking them
 * back by checkin, and reporting which kind it is.
 */
package com.cynorix.mw.beans;

interface BeanHolder {
    public Bean checkout();
    public void checkin(Bean bean);

    void checkin(Bean bean, boolean error);
    boolean contains(Bean bean);
    void destroy();
    boolean isSingleton();
    boolean isPool();
    boolean holderOf(String bean);
}
