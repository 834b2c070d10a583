/*
 * Checks StringUtilities' building of separator-joined request strings and masking of card data,
 * and LogUtilities' log lines that start with request ids taken from a CcpContainer.
 */
package com.cynorix.webservices.toolkit.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilitiesTest {

	static final String CARD = "X|CCDREQ,4111111111111111,VI,1226,JOHN,DOE,123|Y";

	@Test
	public void stringUtilitiesBuildAndMaskRequestStrings() {
		assertEquals("TAG\u001da\u001db\u001c", StringUtilities.toSSCString("TAG", new String[] { "a", "b" }));
		// The card number becomes eleven X's plus its last four digits and the seventh field
		// becomes four X's, so masked lengths do not follow the originals.
		assertEquals("X|CCDREQ,XXXXXXXXXXX1111,VI,1226,JOHN,DOE,XXXX|Y", StringUtilities.maskCreditCardData(CARD));
		// A three-digit number field is left as it is.
		assertEquals("X|CCDREQ,411,VI|Y", StringUtilities.maskCreditCardData("X|CCDREQ,411,VI|Y"));
		// a segment without its seventh field still has its number masked
		assertEquals("X|CCDREQ,XXXXXXXXXXX1111,VI|Y", StringUtilities.maskCreditCardData("X|CCDREQ,4111111111111111,VI|Y"));
		assertEquals("no card", StringUtilities.maskCreditCardData("no card"));
		assertNull(StringUtilities.maskCreditCardData(null));
	}

	@Test
	public void logUtilitiesStartLinesWithTheRequestIds() {
		CcpContainer container = new CcpContainer();
		// With no request info the line has only the caller and text after a leading ';'.
		assertEquals(";caller;text", LogUtilities.buildLogString(container, "caller", "text"));
		RequestInfo info = new RequestInfo();
		info.setApplicationId("APP");
		info.setTransactionId("T1");
		container.setRequestInfo(info);
		container.setXmlRequestString(CARD);
		// Application id and transaction id are each followed by an empty field.
		assertEquals("APP;;T1;;caller;text", LogUtilities.buildLogString(container, "caller", "text"));
		// The exception string adds the request text with card data masked.
		assertEquals("APP;;T1;;caller;RequestXML = X|CCDREQ,XXXXXXXXXXX1111,VI,1226,JOHN,DOE,XXXX|Y",
				LogUtilities.buildExString(container, "caller"));
		// A null container gives an empty prefix and empty request text.
		assertEquals(";caller;RequestXML = ", LogUtilities.buildExString(null, "caller"));
	}
}
