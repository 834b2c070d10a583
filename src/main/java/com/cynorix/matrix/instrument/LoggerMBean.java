package com.cynorix.matrix.instrument;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Lets a JMX console read and set the level of one log4j logger.
 */
public class LoggerMBean implements LoggerMBeanMBean {

	private Logger m_logger;

	public LoggerMBean(Logger _logger) {
		m_logger = _logger;
	}

	public String getLevel() {
		return m_logger.getEffectiveLevel().toString();
	}

	public void setLevel(String _level) {
		m_logger.setLevel(Level.toLevel(_level));
	}
}
