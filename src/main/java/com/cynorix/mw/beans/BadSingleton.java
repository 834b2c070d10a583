/*
 * Wraps a bean with a countdown. When release brings the count to zero or below, or destroy is
 * called, the bean is removed from BeanFactory's reference lookup and destroyed.
 */
package com.cynorix.mw.beans;

class BadSingleton {
    Bean m_singleton;
    int m_badCount = 0;

    BadSingleton(Bean singleton, int badCount) {
        m_singleton = singleton;
        m_badCount  = badCount;
    }

    int release() {
        m_badCount--;

        if (m_badCount <= 0) {
            BeanFactory.getRefLookup().remove(m_singleton);
            m_singleton.destroy();
        }

        return m_badCount;
    }

    void destroy() {
        BeanFactory.getRefLookup().remove(m_singleton);
        m_singleton.destroy();
        m_badCount = 0;
    }

    /**
     * An identity match against the wrapped bean, so BadBeanList can find an entry by passing the
     * bean itself.
     */
    public boolean equals(Object o) {
        return (o == m_singleton);
    }
}
