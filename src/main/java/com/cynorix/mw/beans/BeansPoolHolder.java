package com.cynorix.mw.beans;

import java.util.Properties;
import java.util.Vector;

/**
 * Returns the contained bean to the caller.
 */
class BeansPoolHolder extends BeanHolderBase {
    /** This Semophore is used to manage synchronization of the clients who have been blocked.*/
    Object m_semophore = new Object();

    Vector m_available;
    Vector m_checkedout;
    int m_min;
    int m_max;
    long m_waitTime;
    /**
     * This field hides the inherited m_props; both receive the same props.
     */
    Properties m_props;

    /**
     * Constructor.
	 */
    BeansPoolHolder(Class beanClass, int defaultMin, int defaultMax, long waitTime, Properties props) {
        // Accepted ranges are 0 <= min <= max; min equal to max is allowed.
        super(beanClass, props);
        if (defaultMin < 0)
            throw new BeansException("The minimium number of beans in a pool can not be negetive.", 101, 100, 20);
        if (defaultMax < 0)
            throw new BeansException("The maxmium number of beans in a pool can not be negetive.", 101, 100, 21);
        if (defaultMax < defaultMin)
            throw new BeansException("The maxmium number of beans in a pool should be bigger than mininium.", 101, 100, 22);

        m_waitTime = waitTime;
        // max is only the initial Vector capacity here; checkout enforces it.
        m_available = new Vector(defaultMax);
        m_checkedout = new Vector(defaultMax);
        m_min = defaultMin;
        m_max = defaultMax;
        m_props = props;

        // Creates min beans up front, e.g. min 2 and max 5 gives two available and none checked
        // out.
        for (int i = 0; i < defaultMin; i++) {
            Bean newBean = createBean();
            m_available.addElement(newBean);
        }
    }

    /**
	 * Returns a Bean from a pool.
     *
     * @return A bean from a pool of Beans or a newly created Bean.
     */
    public Bean checkout() {
        return checkout(true);
    }

    /**
	 * A utility method to temporarily suspend the execution of the client's thread.
     * The pool's configured wait time is used.
     *
     * @param wait Not used.
     */    
    public void delay(long wait) {
        try {
            synchronized (m_semophore) {
                // Object.wait(0) has no timeout, so a waitTime of 0 blocks until a checkin
                // notifies.
                m_semophore.wait(m_waitTime);
            }
        }
        catch (InterruptedException err) {
            // Keep going, with the interrupt kept for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /**
	 * Returns a Bean from a pool.
     *
     * @return A bean from a pool of Beans or a newly created Bean.
     */
    public Bean checkout(boolean initialCall) {
        int reachedMax = 0;

        // Section where we verify that we have not reached the pool maximium level.
        synchronized (this) {
            // Only checked-out beans count towards the limit; idle available beans do not.
            if (m_checkedout.size() >= m_max) {
                reachedMax = 1;
            }
        }

        // If we have reached the pool maximium and we have allowed for a waitTime...
        if (reachedMax == 1) {
            // Waits at most once; the retry passes false, so a second full pool throws
            // LimitException. A negative waitTime throws at once.
            if (initialCall && m_waitTime >= 0) {
                delay(m_waitTime);

                // Recursively call this method (isntead of flipping a boolean flag...)
                return checkout(false);
            }
            else {
                throw new LimitException("The maximiun size of the pool has been reached.", 101, 105, 0);
            }
        }

        Bean newBean = null;

        //Remove from Available Beans group and add to checked out group.
        synchronized (this) {
            if (m_checkedout.size() >= m_max) {
                // Another caller took the last slot since the check above.
                reachedMax = 1;
            }
            else {
                if (m_available.size() > 0) {
                    // Takes the most recently added bean, so the pool is used last in, first out.
                    newBean = (Bean) m_available.elementAt(m_available.size() - 1);
                    m_available.removeElementAt(m_available.size() - 1);
                }
                else {
                    //There were not available beans so create a new one.
                    newBean = createBean();
                }
                m_checkedout.addElement(newBean);
            }
        }
        // Goes round again as if the pool had been full at the first check.
        if (reachedMax == 1)
            return checkout(initialCall);

        return newBean;
    }

    /**
	 * Returns a good Bean to the pool.
     *
     * @param checkedInBean The Bean being returned.
     */
    public void checkin(Bean checkedInBean) {
        this.checkin(checkedInBean, true);
    }

    /**
	 * A Bean may be return to a pool given its status. 
     *
     * @param goodBean True if the checked-in Bean may be reused; otherwise it is destroyed.
     */
    public void checkin(Bean checkedInBean, boolean goodBean) {
        synchronized (this) {
            // A bean this pool did not hand out, or one already checked in, is ignored and no
            // waiter is woken.
            if (!m_checkedout.removeElement(checkedInBean)) {
                return;
            }
            if (goodBean)
                m_available.addElement(checkedInBean);
            else {
                BeanFactory.getRefLookup().remove(checkedInBean);
                checkedInBean.destroy();
                // Refills up to min after a bad bean, e.g. min 2 with 0 available and 1 checked
                // out adds one new bean.
                if (m_available.size() + m_checkedout.size() < m_min)
                    m_available.addElement(createBean());
            }
        }
        // Tell one of the blocked clients that we have a new open slot for a bean.
        synchronized (m_semophore) {
            // Wakes one client blocked in delay; taken after the lock on this is released.
            m_semophore.notify();
        }
    }

    /**
	 * Look through the pool for a specific Bean.
     *
     * @param candidateBean The Bean we want to search for.
     */
    public boolean contains(Bean candidateBean) {
        synchronized (m_available) {
            for (int i = 0; i < m_available.size(); i++) {
                // Identity comparison, not equals.
                if (candidateBean == m_available.elementAt(i))
                    return true;
            }
        }
        synchronized (m_checkedout) {
            for (int i = 0; i < m_checkedout.size(); i++) {
                if (candidateBean == m_checkedout.elementAt(i))
                    return true;
            }

            return false;
        }
    }

    /**
     * Destroy a pool of Beans.
	 */
    public void destroy() {
        for (int i = 0; i < m_available.size(); i++) {
            BeanFactory.getRefLookup().remove(m_available.elementAt(i));
            ((Bean) m_available.elementAt(i)).destroy();
        }
        // Checked-out beans are destroyed as well, even while clients still hold them.
        for (int i = 0; i < m_checkedout.size(); i++) {
            BeanFactory.getRefLookup().remove(m_checkedout.elementAt(i));
            ((Bean) m_checkedout.elementAt(i)).destroy();
        }
    }

    public boolean isPool() {
        return true;
    }
    public boolean isSingleton() {
        return false;
    }
}
