/*
 * Its start, sendAlert and stop methods match JMXAgent's static entry points, taking the same
 * arguments.
 */
package com.cynorix.matrix.instrument;

import org.apache.log4j.Logger;

public interface JMXEnabler {
	public void start(String _svc, Logger _log) throws Exception;

	public void sendAlert(Alert _alertLevel, String _alertID, String _msg);

	public void stop();
}
