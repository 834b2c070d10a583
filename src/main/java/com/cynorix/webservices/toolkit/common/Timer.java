/*
 * Millisecond stopwatch built on System.currentTimeMillis; start, stop and reset return this so
 * calls can be chained. CcpContainer stores timers by name and reports getElapsedTime for each.
 */
package com.cynorix.webservices.toolkit.common;

/**
 * Used to time parts of requests
 */
 
public class Timer {
	private long m_lStartTime = -1l;	
	private long m_lStopTime = -1l;	
	private boolean m_bRunning = false;	
	private String m_strTimerName = "";
	
	public Timer(String p_strTimerName) {
		m_strTimerName = p_strTimerName;
	}

	public String getTimerName() {
		return m_strTimerName;
	}

	public Timer start() {
		m_lStartTime = System.currentTimeMillis();
		m_bRunning = true;
		return this;
	}
	
	public Timer stop() {
		m_lStopTime = System.currentTimeMillis();
		m_bRunning = false;
		return this;
	}
	
	/**
	* Returns elapsed time in milliseconds
	*/
	public long getElapsedTime() {
		// A start time of -1 means the timer was never started or has been reset; stop without
		// start therefore also reports 0. A running timer gives the time so far, and a stopped one
		// gives stop minus start.
		if (m_lStartTime == -1l) {
			return 0;
		}
		return m_bRunning ? System.currentTimeMillis() - m_lStartTime : m_lStopTime - m_lStartTime;
	}

	public Timer reset() {
		m_bRunning = false;
		m_lStartTime = -1l;
		m_lStopTime = -1l;
		return this;
	}

	/**
	 * return elapsed time in ms (convenience method)
	 */
	@Override
	public String toString() {
		return String.valueOf(getElapsedTime());
	}
}
