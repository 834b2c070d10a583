package com.cynorix.matrix.instrument;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

/**
 * Forwards alerts to a JMX console as notifications. The notification type is ALERT_TYPE
 * followed by the alert level, e.g. "instrument.alert.HIGH"; its message is the alert message
 * and its user data the alert id.
 */
public class AlerterMBean extends NotificationBroadcasterSupport implements AlerterMBeanMBean {

	public static final String ALERT_TYPE = "instrument.alert";

	private long m_sequence = 0;

	public synchronized void sendAlert(Alert _alertLevel, String _alertID, String _msg) {
		Notification n = new Notification(ALERT_TYPE + "." + _alertLevel.name(), this,
				++m_sequence, System.currentTimeMillis(), _msg);
		n.setUserData(_alertID);
		sendNotification(n);
	}

	public MBeanNotificationInfo[] getNotificationInfo() {
		Alert[] levels = Alert.values();
		String[] types = new String[levels.length];
		for (int i = 0; i < levels.length; i++)
			types[i] = ALERT_TYPE + "." + levels[i].name();
		return new MBeanNotificationInfo[] { new MBeanNotificationInfo(types,
				Notification.class.getName(), "Service alerts") };
	}
}
