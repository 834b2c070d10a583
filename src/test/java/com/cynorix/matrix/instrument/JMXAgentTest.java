/*
 * Checks the JMX agent against the platform MBean server in three phases. An alert sent before
 * start only reaches the class logger. While started, an alert reaches both the service logger and
 * a listener on the alerter MBean, and the logger MBean's Level attribute reads and writes the
 * service logger's level. After stop, both MBeans are unregistered.
 */
package com.cynorix.matrix.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class JMXAgentTest {

	/**
	 * Adds a WriterAppender with the simple layout, so each event lands in the returned
	 * StringWriter as "LEVEL - message". This test never removes the appender, so it keeps
	 * collecting after the check that used it.
	 */
	private static StringWriter capture(Logger p_logger) {
		StringWriter out = new StringWriter();
		p_logger.addAppender(new WriterAppender(new SimpleLayout(), out));
		return out;
	}

	@Test
	public void alertsAreLoggedAndSentToTheConsoleWhileStarted() throws Exception {
		// Before any start: both fall-back branches log through the class logger, nothing throws.
		StringWriter here = capture(Logger.getLogger(JMXAgent.class));
		JMXAgent.sendAlert(Alert.HIGH, "A0", "too early");
		assertTrue(here.toString().contains("Alert will not be logged to service logger"));
		assertTrue(here.toString().contains("Alert will not be sent to MBean console"));
		assertTrue(here.toString().contains("Alert ID: A0 - Alert Message: too early"));
		assertFalse(here.toString().contains("Exception in sendAlert()"));

		Logger service = Logger.getLogger("jmxagent.test.service");
		// FATAL is set on purpose: the ERROR line found later then shows that the agent logs
		// alerts whatever the logger's own level is, and afterwards puts FATAL back.
		service.setLevel(Level.FATAL);
		StringWriter logged = capture(service);
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		// Both names use the domain passed to start below, with the keys Instrument=Alerter and
		// Instrument=Logger.
		ObjectName alerter = new ObjectName("JMXAgentTest:Instrument=Alerter");
		ObjectName logger = new ObjectName("JMXAgentTest:Instrument=Logger");

		JMXAgent.start("JMXAgentTest", service);
		try {
			final List<Notification> heard = new ArrayList<Notification>();
			mbs.addNotificationListener(alerter, new NotificationListener() {
				public void handleNotification(Notification p_n, Object p_handback) {
					heard.add(p_n);
				}
			}, null, null);

			JMXAgent.sendAlert(Alert.MEDIUM, "A1", "disk full");
			assertEquals(1, heard.size());
			assertEquals("instrument.alert.MEDIUM", heard.get(0).getType());
			assertEquals("A1", heard.get(0).getUserData());
			assertEquals("disk full", heard.get(0).getMessage());
			// Logged at ERROR though the logger sits at FATAL, which is restored afterwards.
			assertTrue(logged.toString().contains("ERROR - AlertLevel: MEDIUM - Alert ID: A1 - Alert Message: disk full"));
			assertEquals(Level.FATAL, service.getLevel());

			mbs.setAttribute(logger, new Attribute("Level", "WARN"));
			assertEquals(Level.WARN, service.getLevel());
			assertEquals("WARN", mbs.getAttribute(logger, "Level"));
		} finally {
			JMXAgent.stop();
		}
		assertFalse(mbs.isRegistered(alerter));
		assertFalse(mbs.isRegistered(logger));
	}
}
