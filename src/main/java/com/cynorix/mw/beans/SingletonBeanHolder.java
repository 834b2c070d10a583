package com.cynorix.mw.beans;

import java.util.Properties;

/**
 * Returns the contained bean to the caller.
 */
class SingletonBeanHolder extends BeanHolderBase {
    Bean m_bean;
    int m_referenceCount = 0;
    BadBeanList m_badBeans = new BadBeanList();

    /**
     * Constructor.
	 */
    SingletonBeanHolder(Class beanClass, Properties props) {
        super(beanClass, props);
        // The single bean is created eagerly, so a failing init makes construction throw.
        m_bean = createBean();
    }

    /**
	 * Returns a bean and increments the reference count.
     */
    public synchronized Bean checkout() {
        // Every caller gets the same instance; the count tracks outstanding checkouts.
        m_referenceCount++;
        return m_bean;
    }

    /**
	 * Decrements the reference count.
     */
    public void checkin(Bean checkedInBean) {
        checkin(checkedInBean, true);
    }

    /**
	 * Decrements the reference count.
     */
    public synchronized void checkin(Bean checkedInBean, boolean goodBean) {
        if (checkedInBean == m_bean) {
            m_referenceCount--;
            if (!goodBean) {
                // The bad bean keeps its remaining count in the bad list, and the fresh bean
                // starts at 0.
                m_badBeans.add(checkedInBean, m_referenceCount);
                m_bean = createBean();
                m_referenceCount = 0;
            }
        }
        else {
            // A bean that is not the current one is passed to the bad list without a count.
            m_badBeans.add(checkedInBean);
        }
    }

    /**
     * Determines if this bean contains a specific Bean instance.
     */
    public boolean contains(Bean candidate) {
        return this.equals(candidate);
    }

    /**
     * Determines if this bean contains a specific Bean instance.
     */
    public boolean equals(Object candidate) {
        // True for the current bean or any bean in the bad list.
        return (m_bean == candidate || m_badBeans.contains(candidate));
    }

    /**
     * Destroys the singleton Bean.
     */
    public void destroy() {
        // The current bean is destroyed first and unregistered after.
        m_bean.destroy();
        BeanFactory.getRefLookup().remove(m_bean);
        m_badBeans.destroy();
    }

    public boolean isSingleton() {
        return true;
    }
    public boolean isPool() {
        return false;
    }
}
