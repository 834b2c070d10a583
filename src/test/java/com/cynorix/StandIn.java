package com.cynorix;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * Starts the WServer stand-in (stubs/WServerStandIn.java) for the tests: once on the port the
 * shipped policies name, or privately on another port.
 */
public final class StandIn {

	public static final int PORT = 6060;

	private static boolean s_started;

	private StandIn() {
	}

	/** Makes sure a stand-in answers on PORT; one started by its README command is used as it is. */
	public static synchronized void start() throws IOException {
		if (!s_started && !listening(PORT)) {
			final Process process = start(PORT);
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					process.destroy();
				}
			});
		}
		s_started = true;
	}

	/** Starts a stand-in of the test's own on p_port; the caller destroys it. */
	public static Process start(int p_port) throws IOException {
		File java = new File(System.getProperty("java.home"), "bin/java");
		File source = new File(System.getProperty("basedir", "."), "stubs/WServerStandIn.java");
		Process process = new ProcessBuilder(java.getPath(), source.getPath(), String.valueOf(p_port))
				.redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (line == null || !line.contains("listening")) {
			process.destroy();
			throw new IOException("WServer stand-in did not start: " + line);
		}
		return process;
	}

	private static boolean listening(int p_port) {
		try {
			new Socket("localhost", p_port).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
