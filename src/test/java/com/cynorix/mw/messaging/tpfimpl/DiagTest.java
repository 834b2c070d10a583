/*
 * Checks Diag's hex dump layout, its dump size cap, level filtering and clamping, the timestamped
 * old-style output, and redirecting output to a file. Diag.instance() hands back one shared object
 * whose settings outlive the test, so the finally block restores its writer, level and output
 * style.
 */
package com.cynorix.mw.messaging.tpfimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class DiagTest {

	/**
	 * Four-digit hex offset, sixteen bytes in two groups of eight, then the same bytes as text.
	 */
	static final String LINE1 = "0000: 41 42 43 44 45 46 47 48  49 4A 4B 4C 4D 4E 4F 50  ABCDEFGHIJKLMNOP\n";

	@Test
	public void diagDumpsAndPrintsByLevel() throws Exception {
		Diag diag = Diag.instance();
		byte[] data = "ABCDEFGHIJKLMNOPQ\u00ff".getBytes(StandardCharsets.ISO_8859_1);
		// a short last line is padded so its text column lines up
		String line2 = String.format("%-55s Q.", "0010: 51 FF") + "\n";
		assertEquals(LINE1 + line2, diag.formatDump(data, data.length));
		// With the cap at 16 only the first line is dumped, although data.length is 18.
		diag.setMaxDumpSize(16);
		assertEquals(LINE1, diag.formatDump(data, data.length));
		diag.setMaxDumpSize(4096);

		StringWriter out = new StringWriter();
		diag.setWriter(out);
		diag.setOldDiagOutput(true);
		// An out-of-range level such as 99 is clamped to ALL.
		diag.setLevel(99);
		assertEquals(Diag.ALL, diag.getLevel());
		diag.setLevel(Diag.WARN);
		try {
			// INFO is below WARN, so "quiet" is dropped; print adds no newline, so "loud " and
			// "and more" share one line that carries the ERR prefix of the print that started it.
			diag.println(Diag.INFO, "quiet");
			diag.print(Diag.ERROR, "loud ");
			diag.println(Diag.WARN, "and more");
			// The dump writes one stamped line with its tag and then the hex lines; a single byte
			// gives one hex line, for three lines in all.
			diag.dump(Diag.ERROR, "tag", new byte[] { 0x41 }, 1);
			String[] lines = out.toString().split("\n");
			assertEquals(3, lines.length);
			assertTrue(lines[0], lines[0].matches("\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} ERR: loud and more"));
			assertTrue(lines[1], lines[1].endsWith(" ERR: tag"));
			assertTrue(lines[2], lines[2].startsWith("0000: 41 "));

			File file = File.createTempFile("diag", ".log");
			file.deleteOnExit();
			// The path form of instance sends the same object's output to the file.
			Diag.instance(file.getPath());
			diag.println(Diag.ERROR, "to the file");
			assertTrue(new String(Files.readAllBytes(file.toPath())).endsWith("ERR: to the file\n"));
		} finally {
			diag.setOldDiagOutput(false);
			diag.setLevel(Diag.INFO);
			diag.setWriter(new PrintWriter(System.out));
		}
	}
}
