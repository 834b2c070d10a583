/*
 * Registers an alerter MBean and a logger MBean for one service on the platform MBean server, and
 * sends each alert to both. All state is static. A start method must run before sendAlert, and
 * sendAlert uses only the parts whose started flag was set; for any part that is not set, it
 * writes the alert to this class's own log. The register steps build each ObjectName with the
 * service string as the domain and Instrument as the key. stop unregisters whatever was
 * registered. Every public method locks on the class, so registration, alerting and teardown never
 * run at the same time.
 */
package com.cynorix.matrix.instrument;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class JMXAgent {
	private static MBeanServer	mbs           = ManagementFactory
														.getPlatformMBeanServer();
	private static ObjectName	alertSvc      = null;
	private static ObjectName	logSvc        = null;
	private static AlerterMBean	alertBean     = null;
	private static LoggerMBean	logBean       = null;
	/**
	 * Set only after registerMBean succeeds, so a failed registration leaves sendAlert on its
	 * fallback path.
	 */
	private static boolean		aMbsStarted   = false;
	private static boolean		lMbsStarted   = false;

	/**
	 * The service logger given to registerLogger; sendAlert raises its level for each alert and
	 * then restores it.
	 */
	private static Logger		_log          = null;
	private static Logger		_logHere      = Logger
														.getLogger(JMXAgent.class);

	public synchronized static void startAlerter(String _svc) throws Exception {
		_logHere.log(Level.DEBUG, "StartAlerter() called. Svc: " + _svc);

		registerAlerter(_svc);
	}

	public synchronized static void startLogger(String _svc, Logger _log)
			throws Exception {
		_logHere.log(Level.DEBUG, "StartLogger() called. Svc: " + _svc
				+ " , Logger name: " + _log.getName());

		registerLogger(_svc, _log);
	}

	public synchronized static void start(String _svc, Logger _log)
			throws Exception {
		_logHere.log(Level.DEBUG, "Start() called. Svc: " + _svc
				+ " , Logger name: " + _log.getName());

		// The alerter is registered first; if that throws, the logger is never registered.
		registerAlerter(_svc);
		registerLogger(_svc, _log);
	}

	private synchronized static void registerLogger(String _svc, Logger _logger)
			throws Exception {
		try {
			if (_logger == null)
				throw new Exception(
						"Exception in JMXAgent:start(). Logger object can not be NULL");

			_logHere.log(Level.DEBUG, "registerLogger() called. Svc: " + _svc
					+ " , Logger name: " + _logger.getName());

			// Instantiate and register LoggerMBean
			_log = _logger;

			logBean = new LoggerMBean(_log);
			// For example, a service string app gives the name app:Instrument=Logger.
			logSvc = new ObjectName(_svc, "Instrument", "Logger");
			mbs.registerMBean(logBean, logSvc);

			// Logger MBS started
			lMbsStarted = true;
		} catch (Exception e) {
			_logHere.log(Level.ERROR, "Exception in registerLogger()", e);
			// Rethrown after logging so that callers of start and startLogger see the failure.
			throw e;
		}
	}

	/**
	 * Not synchronized itself, but every caller shown here already holds the class lock.
	 */
	private static void registerAlerter(String _svc) throws Exception {
		try {
			_logHere.log(Level.DEBUG, "registerAlerter() called. Svc: " + _svc);

			// Instantiate and register AlerterMBean
			alertBean = new AlerterMBean();
			alertSvc = new ObjectName(_svc, "Instrument", "Alerter");
			mbs.registerMBean(alertBean, alertSvc);

			// Alerter MBS started
			aMbsStarted = true;
		} catch (Exception e) {
			_logHere.log(Level.ERROR, "Exception in registerAlerter()", e);
			throw e;
		}
	}

	// Main alert method: logs the alert and forwards it to the MBean console
	public synchronized static void sendAlert(Alert _alertLevel, String _alertID, String _msg) {
		String _logMsg = "";
		
		try {
			if (lMbsStarted) {
				// Saved so that the finally block can put back the level the service configured.
				Level curLevel = _log.getLevel();
				
				try {
					// Set service logger level to ALL inorder to log alerts
					_log.setLevel(Level.ALL);
	
					_logMsg = "AlertLevel: " + _alertLevel.name()
						+ " - Alert ID: " + _alertID
						+ " - Alert Message: " + _msg;
	
					// NOTIFY goes out at info; HIGH, MEDIUM and LOW go out at error.
					if (_alertLevel == Alert.NOTIFY)
						_log.info(_logMsg);
					else
						_log.error(_logMsg);
	
				} catch (Exception ex) {
					// A logging failure is swallowed, so the MBean notification below still runs.
					; // Do nothing
				} finally { // Reset logger level
					_log.setLevel(curLevel);
				}
			} else {
				_logMsg = "AlertLevel: " + _alertLevel
					+ " - Alert ID: " + _alertID
					+ " - Alert Message: " + _msg;

				_logHere.error("***** Logger MBean server not initialized properly. Alert will not be logged to service logger *****");
				_logHere.error("Logging ALERT message @ \"ALL\" level: " + _logMsg);
			}
	
			// This does not depend on the logger branch, so an alert can reach the MBean console
			// even when no service logger was registered.
			if (aMbsStarted)
				alertBean.sendAlert(_alertLevel, _alertID, _msg);
			else {
				_logHere.error("***** MBean server not initialized properly. Alert will not be sent to MBean console *****");
				_logHere.error("Logging ALERT message @ \"ALL\" level: " + _logMsg);
			}
		} catch (Exception e) {
			// Every exception is caught here, so sendAlert never throws to its caller.
			e.printStackTrace();
			_logHere.log(Level.ERROR, "Exception in sendAlert()", e);
		}
	}

	public synchronized static void stop() {
		try {
			if (aMbsStarted && (alertSvc != null))
				mbs.unregisterMBean(alertSvc);

			if (lMbsStarted && (logSvc != null))
				mbs.unregisterMBean(logSvc);
		} catch (Exception e) {
			_logHere.log(Level.ERROR, "Exception in stop()", e);
		}
	}
}
