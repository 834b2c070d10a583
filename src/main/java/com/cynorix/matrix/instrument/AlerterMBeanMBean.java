package com.cynorix.matrix.instrument;

/**
 * JMX management interface of AlerterMBean, named by the standard MBean rule (class name plus
 * "MBean"). The alerter has no attributes; it only emits notifications.
 */
public interface AlerterMBeanMBean {
}
