/*
 * Tracks beans that were reported bad, each with a countdown, and destroys a bean once its
 * countdown runs out. Entries are BadSingleton objects, matched to beans by identity. Each further
 * report on a listed bean calls release, which decrements the count. At zero or below, release
 * removes the bean from the factory's reference lookup and destroys it, and the entry is then
 * dropped. All access locks on the vector.
 */
package com.cynorix.mw.beans;

import java.util.Vector;

class BadBeanList {
    Vector m_badBeans;

    BadBeanList() {
        this.m_badBeans = new Vector();
    }

    /**
     * Example with badPause 2: the first call lists the bean with count 2, the second brings it to
     * 1, and the third brings it to 0, which destroys it and removes the entry. An unlisted bean
     * with badPause of zero or less is destroyed at once.
     */
    void add(Bean bean, int badPause) {
        synchronized (m_badBeans) {
            int i = indexOf(bean);

            if (i >= 0) {
                BadSingleton badSingleton =
                    (BadSingleton) m_badBeans.elementAt(i);

                if (badSingleton.release() <= 0)
                    m_badBeans.removeElementAt(i);
            } else {
                if (badPause > 0) {
                    m_badBeans.addElement(new BadSingleton(bean, badPause));
                } else {
                    BeanFactory.getRefLookup().remove(bean);
                    bean.destroy();
                }
            }
        }
    }

    /**
     * Counts down only beans that are already listed; an unlisted bean raises BeansException.
     */
    void add(Bean bean) {
        synchronized (m_badBeans) {
            int i = indexOf(bean);

            if (i >= 0) {
                BadSingleton badSingleton =
                    (BadSingleton) m_badBeans.elementAt(i);

                if (badSingleton.release() <= 0)
                    m_badBeans.removeElementAt(i);
            } else {
                throw new BeansException("The Bean is not in the bad bean list",
                    101, 103, 0);
            }
        }
    }

    int indexOf(Object o) {
        synchronized (m_badBeans) {
            int i = 0;

            // Matching goes through BadSingleton.equals, which tests identity against the wrapped
            // bean rather than calling the bean's own equals.
            while ((i < m_badBeans.size()) &&
                   !((BadSingleton) m_badBeans.elementAt(i)).equals(o))
                i++;

            return (i == m_badBeans.size()) ? -1 : i;
        }
    }

    boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    /**
     * Destroys every listed bean whatever its remaining count, then empties the list.
     */
    void destroy() {
        synchronized (m_badBeans) {
            for (int i = 0; i < m_badBeans.size(); i++) {
                BadSingleton badSingleton = (BadSingleton) m_badBeans.elementAt(i);

                badSingleton.destroy();
            }

            m_badBeans.removeAllElements();
        }
    }
}
