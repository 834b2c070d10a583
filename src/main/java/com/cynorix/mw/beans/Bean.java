/*
 * Contract for factory-created beans: set up from properties, torn down, and able to describe
 * their properties.
 */
package com.cynorix.mw.beans;

import java.util.Properties;

public interface Bean {
    public void init(Properties props) throws BeansException;
    public void destroy();

    // Property information.
    public BeanPropertyInfo[] getPropertyInfo(Properties props);
}
