/*
 * Checks the Xerces XML utility and the exception marshaler. The same document parsed from a
 * string, from bytes, from a stream and from a file must serialise to the same text. The utility
 * must find elements by attribute, feed SAX handlers, and report parse errors as an
 * XMLDataException. The marshaler must rebuild exceptions from their bytes with messages, codes
 * and problems intact.
 */
package com.cynorix.mw.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.cynorix.mw.exceptions.AnyException;
import com.cynorix.mw.messaging.DataException;
import com.cynorix.mw.messaging.DataProblem;
import com.cynorix.mw.messaging.ServiceException;

public class XMLTest {

	static final String XML = "<Root><Item id=\"1\">one</Item><Item id=\"2\"/></Root>";

	/**
	 * A new utility initialised with no properties; the test later reinitialises the same object
	 * with validatingFlg set to true.
	 */
	static XercesXMLUtilImpl util() {
		XercesXMLUtilImpl util = new XercesXMLUtilImpl();
		util.init(new Properties());
		return util;
	}

	@Test
	public void xercesUtilParsesSearchesAndStreams() throws Exception {
		XercesXMLUtilImpl util = util();
		byte[] bytes = XML.getBytes(StandardCharsets.UTF_8);
		File file = tempFile(XML);

		// Serialising adds an XML declaration naming UTF-8 before the root and changes nothing
		// else, so every parse route must give exactly this string.
		String streamed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + XML;
		for (Document doc : new Document[] { util.parse(XML), util.parse(bytes),
				util.parse(new ByteArrayInputStream(bytes)), util.parseFile(file.getPath()) }) {
			assertEquals(streamed, util.streamDocToString(doc));
		}
		// markup characters in text and attribute values are escaped, so the stream parses back
		String marked = "<Root a=\"q&quot;&amp;&lt;\">x &amp; y &lt; z</Root>";
		Document back = util.parse(util.streamDocToString(util.parse(marked)));
		assertEquals("q\"&<", back.getDocumentElement().getAttribute("a"));
		assertEquals("x & y < z", back.getDocumentElement().getTextContent());

		Document doc = util.parse(XML);
		// searchFor finds the element named Item whose id is 1 below the given node, and returns
		// null when no element matches.
		assertEquals("one", util.searchFor("Item", "id", "1", doc.getDocumentElement()).getTextContent());
		assertNull(util.searchFor("Item", "id", "3", doc.getDocumentElement()));

		final List<String> ids = new ArrayList<String>();
		util.parse(XML, new DefaultHandler() {
			public void startElement(String p_uri, String p_local, String p_name, Attributes p_attrs) {
				if (p_name.equals("Item"))
					ids.add(p_attrs.getValue("id"));
			}
		});
		assertEquals("[1, 2]", ids.toString());

		// A well-formedness error, such as the unclosed Item, comes back with a description that
		// starts with [Fatal Error], while the validity errors below start with [Error].
		XMLDataProblem problem = refused(() -> util.parse("<Root><Item></Root>"));
		assertTrue(problem.getDescription(), problem.getDescription().startsWith("[Fatal Error]"));

		// a validating parse of a document that breaks its own DTD reports the parser's errors
		String invalid = "<!DOCTYPE A [<!ELEMENT A EMPTY><!ATTLIST A id CDATA #REQUIRED>]><A/>";
		File invalidFile = tempFile(invalid);
		Properties validating = new Properties();
		validating.setProperty("validatingFlg", "true");
		// Reinitialising turns validation on for each route used below (string, file and SAX), and
		// each error must name the missing required attribute id.
		util.init(validating);
		for (XMLDataProblem error : new XMLDataProblem[] { refused(() -> util.parse(invalid)),
				refused(() -> util.parseFile(invalidFile.getPath())), refused(() -> util.parse(invalid, new DefaultHandler())) }) {
			assertTrue(error.getDescription(), error.getDescription().startsWith("[Error]"));
			assertTrue(error.getDescription(), error.getDescription().contains("id"));
		}
	}

	static File tempFile(String p_text) throws IOException {
		File file = File.createTempFile("xmltest", ".xml");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(p_text.getBytes(StandardCharsets.UTF_8));
		out.close();
		return file;
	}

	/** The first problem of the XMLDataException that the parse must throw. */
	static XMLDataProblem refused(Runnable p_parse) {
		try {
			p_parse.run();
		} catch (XMLDataException e) {
			assertTrue(e.getMessage(), e.hasProblems());
			return (XMLDataProblem) e.getProblems().nextElement();
		}
		throw new AssertionError("the document is refused");
	}

	/**
	 * Flattens a data exception's problems into path=description strings, in the order getProblems
	 * yields them, so the lists can be compared as text.
	 */
	static List<String> problems(DataException p_e) {
		List<String> list = new ArrayList<String>();
		for (Object problem : Collections.list(p_e.getProblems()))
			list.add(((DataProblem) problem).getPath() + "=" + ((DataProblem) problem).getDescription());
		return list;
	}

	@Test
	public void marshalerRoundTripsExceptions() {
		XMLExceptionMarshaler marshaler = new XMLExceptionMarshaler();

		// The message carries markup characters, so the round trip also covers escaping. The
		// rebuilt exception has the same class and codes and reports itself as remote.
		AnyException service = (AnyException) marshaler.unmarshal(marshaler.marshal(new ServiceException("bad <\"&'>", 7, 8, 9)));
		assertSame(ServiceException.class, service.getClass());
		assertEquals("bad <\"&'>", service.getMessage());
		assertEquals(7, service.getContext());
		assertEquals(8, service.getMajor());
		assertEquals(9, service.getMinor());
		assertTrue(service.isRemote());

		DataException data = new DataException("invalid", 1, 2, 3);
		data.addProblem("/a", "missing");
		DataException back = (DataException) marshaler.unmarshal(marshaler.marshal(data));
		assertEquals("invalid", back.getMessage());
		assertEquals("[/a=missing]", problems(back).toString());

		Vector<XMLDataProblem> found = new Vector<XMLDataProblem>();
		found.add(new XMLDataProblem("Line 1", "unclosed"));
		DataException xml = (DataException) marshaler.unmarshal(marshaler.marshal(new XMLDataException("parse", found, 4, 5, 6)));
		assertEquals("parse", xml.getMessage());
		assertEquals(5, xml.getMajor());
		assertEquals("[Line 1=unclosed]", problems(xml).toString());

		// Text that does not name a known exception class becomes an exception whose message is
		// the whole input, and empty input gets a fixed generic message.
		String unknown = "<Exception type=\"x.Unknown\" msg=\"m\"/>";
		assertEquals(unknown, marshaler.unmarshal(unknown.getBytes()).getMessage());
		assertEquals("Unknown error processing request.", marshaler.unmarshal(new byte[0]).getMessage());
	}
}
