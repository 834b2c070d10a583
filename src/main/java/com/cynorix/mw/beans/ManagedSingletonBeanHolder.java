package com.cynorix.mw.beans;

import java.util.Properties;

/**
 * Returns the contained bean to the caller.
 */
class ManagedSingletonBeanHolder extends SingletonBeanHolder {
    ManagedSingletonBeanHolder(Class newBeanClass, Properties props) {
        super(newBeanClass, props);
    }

    public synchronized Bean checkout() {
        // A healthy bean is shared as is; only the reference count changes.
        if (((Status)m_bean).isHealthy()) {
            m_referenceCount++;
        }
        else {
            // Move the unhealthy bean to the bad bean list.
            m_badBeans.add(m_bean, m_referenceCount);

            //Make a new one and set the reference count to 1 (because it is being referenced)
            m_referenceCount = 1;
            // If the replacement is also unhealthy it stays as m_bean with a count of 1 and the
            // call throws.
            m_bean = createBean();
            if (((Status)m_bean).isHealthy() == false) {
                throw new BeansException("Can not create a healthy bean", 101, 104, 0);
            }
        }
        return m_bean;
    }
}
