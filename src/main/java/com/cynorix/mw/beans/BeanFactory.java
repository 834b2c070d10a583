/*
 * Process-wide bean factory. The first static call builds the single instance, and its constructor
 * loads the policy XML through an XMLUtil class chosen by reflection. Each create call goes to
 * createBean. createBean returns a bean from a cached holder when one exists for that policy and
 * type. Otherwise it finds the policy element, merges its Property values with the caller's
 * overrides and the factory's own keys, and then either caches a new pool or singleton holder or
 * builds a plain bean. destroy uses m_refLookup to find a bean's holder, and shutdown destroys
 * every cached holder, leaving delayed-destroy classes until last.
 */
package com.cynorix.mw.beans;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Factory that creates all the beans in the system.
 *
 * Factory creates beans that are bound to certain interfaces and implementing
 * classes by the policies that are loaded from a policy file.  In addition to
 * the creational functionality, the factory manages the lifecycles of the created
 * beans and their initializations.  The beans can also be created as Singletons
 * or as pooled beans.  This is done by setting the singletonFlg or poolFlg entry
 * in the policy file.  The holders of singletons and pools of the given type and
 * policy are held in hashtables.
 *
 * A policy can describe a "Bean" or a "Component" element, identified by its
 * "type" within the policy; its "impl" attribute names the implementing class
 * and its "Property" children supply the initialization properties.
 **/

public class BeanFactory {
    // Our Log
    static  Logger log = LogManager.getLogger("BeanFactory");    
    
    // Configuration Defaults.
    static final String DEFAULT_CFG = "beanpolicies.cfg";

    /**
     * Used when beanfactory.defaultXMLUtil is unset; loadPolicies loads it with Class.forName and
     * casts it to both XMLUtil and Bean.
     */
    static final String DEFAULT_XMLUTIL = "com.cynorix.mw.beans.XercesXMLUtilImpl";
    static final String DEFAULT_VALIDATE_CFG = "false";

    // Bean Names
    static final String CLASS_NAME_RV_TRANSPORT = "com.cynorix.mw.rvcomponents.RVTransport";
    /**
     * loadDelayedDestroyBeans always puts this and the transport class name on the delayed-destroy
     * list.
     */
    static final String CLASS_NAME_RV_QUEUE     = "com.cynorix.mw.rvcomponents.RVQueue";

    // Exception Constants
    static final int EX_CONTEXT    = 101;

    /**
     * Maps a policy id to a Hashtable that maps a type name to a BeanHolder; written by
     * addHolderToSingletonMap and read by searchSingletonMap and shutdownFactory.
     */
    Hashtable m_singletons          = new Hashtable();
    /**
     * Maps a bean to its BeanHolder and is read by getHolder; BadSingleton removes a bean's entry
     * when it destroys the bean.
     */
    Hashtable m_refLookup           = new Hashtable();
    /**
     * Class names whose holders shutdownFactory destroys only after all other holders.
     */
    Vector    m_delayedDestroyBeans = new Vector();
    /**
     * Root of the parsed policy document, searched for Policy elements by their id attribute.
     */
    Element   m_policies;
    XMLUtil   m_xmlUtil;

    /**
     * The one factory instance; the constructor sets it before it does anything else.
     */
    static BeanFactory m_singleton = null;
    /**
     * The configuration used on every reload; null makes loadPolicies read system properties
     * instead.
     */
    static Properties properties = null;
    // Hold reference to Application's classloader. To be used as last attempt to load bean policies
    // File when all other methods have failed.
    static ClassLoader applClassloader = null;
  
    static boolean reloadProp = true;
    /**
     * The element tag, Bean or Component, that the first successful createBean lookup matched.
     * Later lookups search only that tag until a reload clears it.
     */
    static String  comTag     = null;
    /**
     * The policy file name last loaded; each policy-built bean gets it as __BeanPolicyFile__.
     */
    static String  m_policyFile = null;
    /**
     * Not locked; getFactory guards lazy creation of the factory with the class lock.
     */
    static Object  m_semophore  = new Object();

    /**
     * Goes through getFactory so that the factory and its policies exist before the map is
     * returned.
     */
    public static Hashtable getRefLookup() {
        // Just want to make sure the system is loaded...
        return getFactory().m_refLookup;
    }

    // reset the properties and read again the policies
    public static void setProperties(Properties props) {
        // The new properties take effect at once: the policies are parsed again on the existing
        // factory, or on a newly built one.
        properties = props;
        reloadProp = true;
        
        reloadProperties();
    }

    // reset the properties and read again the policies
    public static void setProperties(Properties props, ClassLoader appClassloader) {
        // This overload also stores the class loader that loadPolicies tries last, after the URI
        // and the context class loader both fail to find the policy file.
        properties = props;
        reloadProp = true;
	// Store the applClassloader object.
	applClassloader = appClassloader;
        reloadProperties();
    }

    // Get the singelton factory reference
    private static BeanFactory getFactory() {
        // The class lock, which reloadProperties also takes, so a reload and the first creation
        // take their locks in the same order.
        synchronized (BeanFactory.class) {
            // No assignment is needed here, because the constructor stores itself in m_singleton.
            // The constructor's own call to reloadProperties comes back through here on the same
            // thread, re-enters the lock and finds the instance already set.
            if (m_singleton == null) {
                new BeanFactory();        
            }
        }
        
        return m_singleton;
    }

    private static synchronized void reloadProperties() {
        try {
            // Cleared so that the Bean or Component tag is detected again against the new
            // policies.
            comTag = null;           
            getFactory().loadPolicies(properties);        
            // Reached only when loading succeeds; a failure leaves reloadProp true and surfaces as
            // BeansException.
            reloadProp = false;
        } catch (Exception e) {
            throw new BeansException("Encountered the following exception while reading policies file: ", 
                                     e, 
                                     EX_CONTEXT, 
                                     100,
                                     0);
        }
    }

    // Instantiate singleton of itself, so that other pojo bean of this factory
    // can see it.
    public BeanFactory() {
        // Must come before reloadProperties, which reaches the factory through getFactory; with
        // m_singleton still null, that call would build yet another factory, which would do the
        // same again without end.
        m_singleton = this;
        reloadProperties();
    }

    // Shutdown the factory
    public static void shutdown() {
        getFactory().shutdownFactory();
    }
    
    /**
     * Two passes. While walking the caches, holders of ordinary beans are destroyed at once, and
     * holders whose holderOf matches a delayed-destroy name are collected; the collected holders
     * are destroyed at the end.
     */
    private void shutdownFactory() {
        Enumeration bMapE = m_singletons.elements();
        
        int i;
        int size = m_delayedDestroyBeans.size();
        Vector toDestroy = new Vector();
        
        while (bMapE.hasMoreElements()) {
            Hashtable bMap = (Hashtable) bMapE.nextElement();
            Enumeration bMapElements = bMap.elements();
            
            while (bMapElements.hasMoreElements()) {
                BeanHolder bHolder = (BeanHolder) bMapElements.nextElement();

                for (i = 0; i < size; i++) {
                    String bean = (String) m_delayedDestroyBeans.elementAt(i);
                    
                    if (bHolder.holderOf(bean)) {
                        toDestroy.addElement(bHolder);
                        break;
                    }
                }
                
                // i reaches size only when no delayed name matched, so this holder is destroyed
                // now.
                if (i == size)
                    bHolder.destroy();
            }
        }
        
        for (i = 0; i < toDestroy.size(); i++) {
            BeanHolder bHolder = (BeanHolder) toDestroy.elementAt(i);
            
            bHolder.destroy();
        }
    }
    
    public static void destroy(Bean bean) {
        BeanFactory.destroy(bean, true);
    }

    public static void destroy(Bean bean, boolean error) {
        getFactory().destroyBean(bean, error);
    }
    
    public void destroyBean(Bean bean) {
        destroyBean(bean, true);
    }

    /**
     * A bean with no holder is a plain bean and is destroyed directly. Otherwise its holder takes
     * it back along with the error flag; the public destroy(Bean) passes true.
     */
    void  destroyBean(Bean bean, boolean error) {
        BeanHolder mHolder = getHolder(bean);
        
        if (mHolder == null) {
            bean.destroy();
        } else {
            mHolder.checkin(bean, error);
        }
    }
    
    BeanHolder getHolder(Bean bean) {
        return (BeanHolder) m_refLookup.get(bean);
    }
    
    public boolean isSingletonBean(Bean bean) {
        boolean singleton = false;
        BeanHolder mHolder = getHolder(bean);
        
        if (mHolder != null)
            singleton = mHolder.isSingleton();
        
        return singleton;
    }
    
    public boolean isPooledBean(Bean bean) {
        boolean pool = false;
        BeanHolder mHolder = getHolder(bean);
        
        if (mHolder != null) {
            pool = mHolder.isPool();
        }
        
        return pool;
    }
    
    public static boolean isBeanSingleton(Bean bean) {
        return m_singleton.isSingletonBean(bean);
    }

    public static boolean isBeenPooled(Bean bean) {
        return m_singleton.isPooledBean(bean);
    }
    
    // client compatability (default policy)
    public static Object create(String type) { return create(type, (Properties) null); }

    /**
     * With no policy id given, the policy whose id is default is used.
     */
    public static Object create(String type, Properties props) {
        return create(type, "default", props);
    }

    public static Object create(String type, String policyId) {
        return create(type, policyId, null);
    }

    public static Object create(String type, String policyId, Properties props) {
        return getFactory().createBean(type, policyId, props);
    }

    public static Object create(String type,
                                String policyId,
                                Properties props,
                                String impl,
                                boolean singleton) {
        return getFactory().createBean(type, policyId, props, impl, singleton);
    }

    public static Object create(String type,
                                String policyId,
                                Properties props,
                                String impl,
                                int min,
                                int max,
                                long timeout) {
        return getFactory().createBean(type, policyId, props, impl, min, max, timeout);
    }
    
    /**
     * Returns a bean checked out of the holder cached for this policy and type, or null when none
     * is cached; the holder decides how checkout works for a singleton or a pool.
     */
    synchronized Bean searchSingletonMap(String policyId, String type) {
        Bean bean = null;
        Hashtable cache = (Hashtable) m_singletons.get(policyId);

        if (cache != null) {
            BeanHolder mHolder = (BeanHolder) cache.get(type);

            if (mHolder != null)
                bean = (Bean) mHolder.checkout();
        }
        
        return bean;
    }

    // Create and initialize a bean of a certain type based upon a policy lookup.
    public synchronized Object createBean(String type,
                                          String policyId,
                                          Properties props) {

        if ((type == null) || (policyId == null))
            throw new BeansException("The policy or type must not be null.");
        
        // Reuse an existing singleton or pooled bean if one is held.
        Bean bean;

        // A cached holder skips the policy lookup entirely, so once a singleton or pool exists,
        // the caller's props are ignored.
        if ((bean = searchSingletonMap(policyId, type)) != null)
            return bean;
        
        // Use null if we don't find it.
        Element policy = m_xmlUtil.searchFor("Policy", "id", policyId, m_policies);

        if (policy == null)
            throw new BeansException("Could not find policy: " + policyId,
                                     EX_CONTEXT,
                                     100,
                                     1);

        Element bElement;
        
        // Support for specific types in this policy...
        if (comTag != null)
            bElement = m_xmlUtil.searchFor(comTag, "type", type, policy);        
        else {
            // Only the first lookup tries Bean elements and then Component elements; whichever
            // matches fixes comTag for the later lookups.
            bElement = m_xmlUtil.searchFor("Bean", "type", type, policy);
            
            if (bElement != null)
                comTag = "Bean";
            else {
                bElement = m_xmlUtil.searchFor("Component", "type", type, policy);
                
                if (bElement != null)
                    comTag = "Component";
            }
        }

        if (bElement == null) {
            throw new BeansException("Could not find interface '" 
                                     + type
                                     + "' in policy '"
                                     + policyId
                                     + "'",
                                     EX_CONTEXT,
                                     100,
                                     2);
        }

        String max =  null;
        String min =  null;
        String wait =  null;

        // Set up properties.
        Properties bProps = new Properties();
        // getElementsByTagName returns Property elements at any depth under the bean element, in
        // document order.
        NodeList properties = bElement.getElementsByTagName("Property");
        
        for (int i = 0, n = properties.getLength(); i < n; i++) {
            Element propEl = (Element) properties.item(i);
            bProps.put(propEl.getAttribute("id"), propEl.getAttribute("val"));
        }

        // If overrides were specified in call to lookup, use those.
        if (props != null) {
            // A caller value replaces a policy value with the same id; for example, a policy
            // Property __Max__=5 with an override __Max__=8 builds a pool of 8.
            Enumeration propE = props.propertyNames();
            
            while (propE.hasMoreElements()) {
                String propName = (String) propE.nextElement();
                bProps.put(propName, props.getProperty(propName));
            }
        }

        // copy in the policy name too...
        bProps.put("policy", policyId);    
        // These keys are written after the overrides, so a caller cannot replace them;
        // __SingletonFlg__ starts as false and only the singleton branch sets it to true.
        bProps.put("__PolicyId__", policyId);
        bProps.put("__SingletonFlg__", String.valueOf(false));
        bProps.put("__BeanPolicyFile__", m_policyFile);
       
        BeanHolder holder = null;
        
        // check if the bean is a pooled bean and is not a singleton
        if (Boolean.valueOf(bElement.getAttribute("poolFlg")).booleanValue()) {
            // A bean marked as both pooled and a singleton is rejected.
            if (Boolean.valueOf(bElement.getAttribute("singletonFlg")).booleanValue()) {
                throw new BeansException("poolFlg and singletonFlg can not be true at the same time",
                                         EX_CONTEXT,
                                         100,
                                         3);
            }
            
            // get the properties min,max,waitTime
            max = bProps.getProperty("__Max__", "");
            
            // An empty value counts as missing, the same as leaving __Max__ out.
            if ("".equals(max)) {
                throw new BeansException("Max has to be given for pooled beans",
                                         EX_CONTEXT,
                                         100,
                                         4);
            }

            int myMax = 0;
            
            try {
                myMax = Integer.parseInt(max);
            } catch (NumberFormatException e) {
                throw new BeansException("Max has to be an integer value",
                                         EX_CONTEXT,
                                         100,
                                         100);
            }

            // Min defaults to the max string. For example, __Max__=10 with no __Min__ gives min
            // 10, and with no __WaitTime__ the wait is -1.
            min = bProps.getProperty("__Min__", max);
            int myMin = 0;
            
            try {
                myMin = Integer.parseInt(min);
            } catch (NumberFormatException e) {
                throw new BeansException("Min has to be an integer value",
                                         EX_CONTEXT,
                                         100,
                                         101);
            }
            
            wait = bProps.getProperty("__WaitTime__", "-1");
            long myWait =  0;
            
            try {
                myWait = Long.parseLong(wait);
            } catch (NumberFormatException e) {
                throw new BeansException("WaitTime has to be a long value",
                                         EX_CONTEXT,
                                         100,
                                         102);
            }
            
            // The parsed numbers are stored again under lower-case keys, so the bean sees
            // normalized values such as 10 for an input of 010.
            bProps.put("__poolFlg__", String.valueOf(true));
            bProps.put("__min__", String.valueOf(myMin));
            bProps.put("__max__", String.valueOf(myMax));
            bProps.put("__waitTime__", String.valueOf(myWait));

            holder = BeanHolderBase.createHolder(bElement.getAttribute("impl"),
                                                 myMin,
                                                 myMax,
                                                 myWait,
                                                 bProps);
            // The caller gets a bean checked out of the new pool, and the pool is cached just
            // below.
            bean = (Bean) holder.checkout();
        } else {
           
            // check if is singleton
            if (Boolean.valueOf(bElement.getAttribute("singletonFlg")).booleanValue()) {
                bProps.put("__SingletonFlg__", String.valueOf(true));
                
                holder = BeanHolderBase.createHolder(bElement.getAttribute("impl"),
                                                     bProps);
                bean = (Bean) holder.checkout();
            } else {
                // A plain bean gets no holder: each call makes a new instance initialized with the
                // merged properties, and nothing is cached.
                bean = instantiateBean(bElement.getAttribute("impl"));
                bean.init(bProps);
            }
        }
        
        if (holder != null)
            addHolderToSingletonMap(policyId, type, holder);
        
        return bean;
    }
    
    /**
     * Synchronized like the policy-driven overload, so one holder is cached per policy and type.
     * No policy file is read.
     */
    public synchronized Object createBean(String type,
                             String policy,
                             Properties props,
                             String className,
                             boolean singleton) {

        // This overload reads no policy file; props must be non-null, because the factory's keys
        // are written into the caller's own object.
        if ((type == null) || (policy == null))
            throw new BeansException("The policy or type must not be null.",
                                     EX_CONTEXT,
                                     101,
                                     1);

        Bean bean;
        
        // A request that is not for a singleton skips the cache, so each one returns a new
        // instance.
        if (singleton) {
            if ((bean  = searchSingletonMap(policy, type)) != null)
                return bean;
        }
        
        props.put("policy", policy);
        props.put("__PolicyId__", policy);
        props.put("__SingletonFlg__", String.valueOf(singleton));
        props.put("__BeanPolicyFile__", "__dynamic__");
        
        if (singleton) {
            BeanHolder holder = BeanHolderBase.createHolder(className, props);
            bean = (Bean) holder.checkout();
            addHolderToSingletonMap(policy, type, holder);
        } else {
            bean = instantiateBean(className);
            bean.init(props);
        }
        
        return bean;
    }

    public synchronized Object createBean(String type, 
                             String policy, 
                             Properties props, 
                             String className, 
                             int min, 
                             int max, 
                             long waitTime) {
        if ((type == null) || (policy == null))
            throw new BeansException("The policy or type must not be null.",
                                     EX_CONTEXT,
                                     101,
                                     2);

        Bean bean;
        
        // Any holder already cached for this policy and type is reused, whatever min, max and
        // waitTime are passed now.
        if ((bean  = searchSingletonMap(policy, type)) != null)
            return bean;
        
        props.put("policy", policy);
        props.put("__PolicyId__", policy);
        props.put("__poolFlg__", String.valueOf(true));
        props.put("__BeanPolicyFile__", "__dynamic__");
        props.put("__Min__", String.valueOf(min));
        props.put("__Max__", String.valueOf(max));
        props.put("__WaitTime__", String.valueOf(waitTime));
        props.put("__SingletonFlg__", String.valueOf(false));
        BeanHolder holder = BeanHolderBase.createHolder(className, min, max, waitTime, props);
        addHolderToSingletonMap(policy, type, holder);
        return (Bean) holder.checkout();
    }    
    
    /**
     * A later holder for the same policy and type replaces the earlier one in the cache.
     */
    synchronized void addHolderToSingletonMap(String policy, String type, BeanHolder holder) {
        Hashtable cache = (Hashtable) m_singletons.get(policy);

        if (cache == null) {
            cache = new Hashtable();
            m_singletons.put(policy, cache);
        }

        cache.put(type, holder);
    }

    // get the property information.
    public static BeanPropertyInfo[] getPropertyInfo(String type) {
        return getPropertyInfo(type, "default");
    }

    public static synchronized BeanPropertyInfo[] getPropertyInfo(String type, 
                                                                  String policy) {
        return getFactory().getBeanPropertyInfo(type, policy);
    }

    /**
     * Searches only Bean elements, whatever comTag holds, and builds an instance that is never
     * initialized, just to ask it for property info given the policy's Property values.
     */
    public BeanPropertyInfo[] getBeanPropertyInfo(String type,
                                                  String policy) {
        // Use null if we don't find it.
        Element p = m_xmlUtil.searchFor("Policy", "id", policy, m_policies);
        Element bElement = m_xmlUtil.searchFor("Bean", "type", type, p);
        // Set up properties.
        Properties bProps = new Properties();
        NodeList properties = bElement.getElementsByTagName("Property");
        
        for (int i = 0, n = properties.getLength(); i < n; i++) {
            Element propEl = (Element) properties.item(i);
            bProps.put(propEl.getAttribute("id"), propEl.getAttribute("val"));
        }
        
        return instantiateBean(bElement.getAttribute("impl")).getPropertyInfo(bProps);
    }

    // LOAD methods.
    void loadPolicies(Properties configProps) {
        Properties props = null;

        // With null, beanfactory.cfg, beanfactory.defaultXMLUtil, beanfactory.validateCfg and
        // delayedDestroy come from the system properties.
        if (configProps == null)
            props = System.getProperties();
        else
            props = configProps;

        // delayedDestroy is a comma-separated list of class names; StringTokenizer skips empty
        // entries between commas.
        loadDelayedDestroyBeans(props.getProperty("delayedDestroy", ""));

        // Get our XMLUtil implementation.
        String clazz = props.getProperty("beanfactory.defaultXMLUtil", DEFAULT_XMLUTIL);
        
        try {
          Class klazz = Class.forName(clazz);
          m_xmlUtil = (XMLUtil) klazz.newInstance();
        } catch (Exception e) {
            throw new BeansException("Error creating xmlutil: " 
                                     + e.getClass().getName() 
                                     + " - " 
                                     + e.getMessage(),
                                     EX_CONTEXT,
                                     102,
                                     0);
        }

        // Initialize it.
        Properties xProps = new Properties();
        // The flag comes from beanfactory.validateCfg and is passed to the XMLUtil through its
        // Bean init.
        xProps.put("validatingFlg",
                   props.getProperty("beanfactory.validateCfg", DEFAULT_VALIDATE_CFG));

        ((Bean) m_xmlUtil).init(xProps);    // Cheat and typecast to Bean interface
        // load the bean policies .xml file using parseURI, 
        // in case of failure att to use a different classloader to parse it
        m_policyFile = props.getProperty("beanfactory.cfg", DEFAULT_CFG);
        log.debug("m_policyFile is set to:" + m_policyFile);

        try {        
          // The first attempt treats the file name as a URI.
          m_policies = m_xmlUtil.parseURI(m_policyFile).getDocumentElement();
          log.debug("m_policyFile is set to: (789):" + m_policyFile);
        } catch (XMLDataException e) {
          // Try to use the Context Class Loader
          log.debug("Could not load beanpolicies using parseURI in BeanFactory, trying to load using thread context classloader" + e.toString()) ;
          
          // The fallback resolves the name as a class-path resource through the current thread's
          // context class loader.
          InputStream inputStream = java.lang.Thread.currentThread().getContextClassLoader().getResourceAsStream(m_policyFile);
            
          if (inputStream == null) {
            // try one last time using application classloader.
            log.debug("Loading using Thread Context Loader failed... Trying to load one finale time using application classloader");
            
            // Last fallback; only the two-argument setProperties sets applClassloader.
            InputStream inputStreamIA = applClassloader.getResourceAsStream(m_policyFile);
            
            if (inputStreamIA == null) {
              String msg = "Beanpolicy Loading Failure Again... loading using context class loader getResourceStream failed ... Tried all forms of loading with failure and finally bailing out";
              log.debug(msg);
              // The original parse exception is rethrown, now with a root cause describing the
              // failed fallbacks.
              e.setRootCause(new Exception(msg));
              throw e;
            } else {
              log.debug("Loading using application class loader succeeded... going to try parse");
              m_policies = m_xmlUtil.parse(inputStreamIA).getDocumentElement();
            }                     
          } else {
            log.debug("Loading using Thread Context classloader succeeded... going to try parse");          
            m_policies = m_xmlUtil.parse(inputStream).getDocumentElement();
          }                   
        }                
    }    

    /**
     * Appends without clearing, so each reload adds the two RV names and the configured names
     * again; the repeats do not change shutdownFactory's matching.
     */
    void loadDelayedDestroyBeans(String beanList) {
        m_delayedDestroyBeans.addElement(CLASS_NAME_RV_TRANSPORT); 
        m_delayedDestroyBeans.addElement(CLASS_NAME_RV_QUEUE); 
        
        StringTokenizer st = new StringTokenizer(beanList, ",");
        
        while (st.hasMoreTokens()) {
            String clazz = st.nextToken();
            m_delayedDestroyBeans.addElement(clazz);
        }
    }

    Bean instantiateBean(String impl) {
        try {
            // Uses the public no-argument constructor. Any failure, including a class that does
            // not implement Bean, becomes a BeansException that names the class.
            return (Bean) Class.forName(impl).newInstance();
        } catch (Exception e) {
            throw new BeansException("Could not instantiate bean: " 
                                     + impl 
                                     + " [" 
                                     + e.getClass().getName() 
                                     + " - " 
                                     + e.getMessage() 
                                     + "]",
                                     EX_CONTEXT,
                                     102,
                                     1);
        }
    }
} // BeanFactory
