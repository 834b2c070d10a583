package com.cynorix.mw.beans;

import java.util.Properties;

/**
 * Returns the contained bean to the caller.
 */
abstract class BeanHolderBase implements BeanHolder {
    /** The class of the beans held by this holder.*/
    Class m_beanClass;

    /** The parameters for the created beans.*/
    Properties m_props;
    
    /** The interface marking managed beans, loaded from <code>MANAGED_BEAN_CLASS</code>.*/
    static Class m_managedBeanClass = null;

    /**
     * Classes implementing this interface get the managed holders in both createHolder methods.
     */
    static final String MANAGED_BEAN_CLASS = "com.cynorix.mw.beans.Status";

    static {
        // BeansException must be unchecked to be thrown here, so a load failure reaches the first
        // user of this class as an ExceptionInInitializerError.
        try {
            m_managedBeanClass = Class.forName(MANAGED_BEAN_CLASS);
        }
        catch (Exception E) {
            throw new BeansException("Could not load class: " + MANAGED_BEAN_CLASS + " [" + E.getClass()
                        .getName() + " - " + E.getMessage() + "]", 101, 102, 3);            
        }
    }

    /**
     * Constructor.
	 */
    BeanHolderBase(Class beanClass, Properties props) {
        m_beanClass = beanClass;
        m_props = props;
    }

    /**
     * Returns a newly created Bean
     */
    Bean createBean() {
        try {
            // init runs before the bean is registered, so a bean whose init fails never gets a
            // lookup entry.
            Bean newBean = (Bean) m_beanClass.newInstance();
            newBean.init(m_props);
            // Maps each created bean to the holder that made it; the holders remove the entry
            // before destroying a bean.
            BeanFactory.getRefLookup().put(newBean, this);
            return newBean;
        }
        catch (BeansException BE) {
            // Rethrown unwrapped so the codes set by init or by the lookup are kept.
            throw BE;
        }
        catch (Exception E) {
            throw new BeansException("Could not instantiate bean: " + m_beanClass + " [" + E.getClass()
                        .getName() + " - " + E.getMessage() + "]", 101, 102, 3);            
        }
    }

    /*-----------------------------------------------------------------------------------------------------------
       Public methods
     ------------------------------------------------------------------------------------------------------------*/
    /**
	 * Returns a pool of beans.
     * 
     * @param className The class name of the Bean (fully qualified).
     * @param defaultMin The number of beans to initially create.
     * @param defaultMax The maximum number of beans in a pool.
     * @param waitTime If a pool is full, how long the client should wait before trying again.
     * @param props The parameters for the bean being created.
     * @return A pool of Beans.
     * @throws BeansException if <i>className</i> is invalid.
     * @see com.cynorix.mw.beans.BeanHolderBase#createBean()
     */
    public static synchronized BeansPoolHolder createHolder(String className, int defaultMin, int defaultMax,
        long waitTime, Properties props) {
        // Synchronized on the class, so holder creation is serialized across both overloads.
        try {
            Class newBeanClass = Class.forName(className);
            // Beans implementing Status get the managed pool, which checks isHealthy at checkout.
            if (m_managedBeanClass.isAssignableFrom(newBeanClass))
                return new ManagedBeansPoolHolder(newBeanClass, defaultMin, defaultMax, waitTime, props);
            else
                return new BeansPoolHolder(newBeanClass, defaultMin, defaultMax, waitTime, props);
        }
        catch (BeansException BE) {
            // Lets the pool constructor's range checks (codes 20 to 22) reach the caller
            // unchanged.
            throw BE;
        }
        catch (Exception E) {
            throw new BeansException("Could not instantiate class: " + className + " [" + E.getClass()
                        .getName() + " - " + E.getMessage() + "]", 101, 102, 4);            
        }
    }

    /**
	 * Returns a single Bean.
     * 
     * @param className The class name of the Bean (fully qualified).
     * @param props The parameters for the bean being created.
     * @return A holder of a single Bean.
     * @throws BeansException if <i>className</i> is invalid.
     * @see com.cynorix.mw.beans.BeanHolderBase#createBean()
     */
    public static synchronized SingletonBeanHolder createHolder(String className, Properties props) {
        // Same routing as the pool overload, but failures carry last code 5 instead of 4.
        try {
            Class newBeanClass = Class.forName(className);
            if (m_managedBeanClass.isAssignableFrom(newBeanClass))
                return new ManagedSingletonBeanHolder(newBeanClass, props);
            else
                return new SingletonBeanHolder(newBeanClass, props);
        }
        catch (BeansException BE) {
            throw BE;
        }
        catch (Exception E) {
            throw new BeansException("Could not instantiate class: " + className + " [" + E.getClass()
                        .getName() + " - " + E.getMessage() + "]", 101, 102, 5);            
        }        
    }

    /**
     * Exact match on the fully qualified name; a simple class name never matches.
     */
    public boolean holderOf(String className) {
        return this.m_beanClass.getName().equals(className);
    }

    /*----------------------------------------------------------------------------------------------------
       Abstract methods
     -----------------------------------------------------------------------------------------------------*/
    public abstract boolean isPool();
    public abstract boolean isSingleton();
    public abstract void destroy();
    public abstract boolean contains(Bean candidateBean);
    public abstract void checkin(Bean checkedInBean, boolean goodBean);
    public abstract void checkin(Bean checkedInBean);
    public abstract Bean checkout();
}
