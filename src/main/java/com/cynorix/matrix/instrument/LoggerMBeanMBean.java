package com.cynorix.matrix.instrument;

/**
 * JMX management interface of LoggerMBean, named by the standard MBean rule (class name plus
 * "MBean"): the Level attribute, read and written as a log4j level name.
 */
public interface LoggerMBeanMBean {
	public String getLevel();

	public void setLevel(String _level);
}
