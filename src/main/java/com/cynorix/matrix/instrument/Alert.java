/*
 * Four alert severities; JMXAgent logs NOTIFY at info level and the other three at error level.
 */
package com.cynorix.matrix.instrument;

public enum Alert {
	HIGH, MEDIUM, LOW, NOTIFY
}
