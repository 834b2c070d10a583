package com.cynorix.mw.beans;

import java.util.Properties;

/**
 * Returns the contained bean to the caller.
 */
class ManagedBeansPoolHolder extends BeansPoolHolder {
    ManagedBeansPoolHolder(Class beanClass, int defaultMin, int defaultMax, long waitTime, Properties props) {
        super(beanClass, defaultMin, defaultMax, waitTime, props);
    }

    public Bean checkout(boolean initialCall) {
        int reachedMax = 0;

        // Section where we verify that we have not reached the pool maximium level.
        synchronized (this) {
            if (m_checkedout.size() >= m_max) {
                reachedMax = 1;
            }
        }

        // If we have reached the pool maximium and we have allowed for a waitTime...
        if (reachedMax == 1) {
            if (initialCall && m_waitTime >= 0) {
                delay(m_waitTime);

                // Recursively call this method (isntead of flipping a boolean flag...)
                return checkout(false);
            }
            else {
                throw new LimitException("The maximiun size of the pool has been reached.", 101, 105, 1);
            }
        }

        Bean newBean = null;

        // Section where we search for and try to find a healthy bean.
        synchronized (this) {
            if (m_checkedout.size() >= m_max) {
                // Another caller took the last slot since the check above.
                reachedMax = 1;
            }
            else {
                // Takes the first healthy bean from the front; unhealthy beans are skipped and stay in
                // the available list.
                for (int i = 0; i < m_available.size(); i++) {
                    Bean candidateBean = (Bean) m_available.elementAt(i);
                    if (((Status)candidateBean).isHealthy()) {
                        newBean = candidateBean;
                        m_available.removeElementAt(i);
                        break;
                    }
                }
                if (newBean == null) {
                    // There were not healthy beans so lets create a new one.
                    newBean = createBean();
                    // The cast relies on createHolder only building this holder for classes that
                    // implement Status.
                    if (((Status)newBean).isHealthy()) {
                        // Make room for the new bean by destroying the last available one if the pool is full.
                        int activeCount = m_available.size();
                        // Keeps checked-out plus available within max, e.g. max 3 with 1 checked out
                        // and 2 unhealthy available destroys the last one, leaving 1 available and 2
                        // checked out.
                        if ((m_checkedout.size() + activeCount) >= m_max) {
                            Bean oldBean = (Bean) m_available.elementAt(activeCount - 1);
                            BeanFactory.getRefLookup().remove(oldBean);
                            oldBean.destroy();
                            m_available.removeElementAt(activeCount - 1);
                        }
                    }
                    else
                    {
                        // An unhealthy new bean is unregistered and destroyed before the throw, so it
                        // is not kept anywhere.
                        BeanFactory.getRefLookup().remove(newBean);
                        newBean.destroy();
                        throw new BeansException("Could not find a healthy Bean.", 101, 104, 10);
                    }
                }
                // Add the checked out bean to the vector.
                m_checkedout.addElement(newBean);
            }
        }
        // Goes round again as if the pool had been full at the first check.
        if (reachedMax == 1)
            return checkout(initialCall);

        return newBean;
    }
}
