package com.cynorix.mw.beans;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A utility for parsing and XML related issues. Methods in this
 * interface will normally be called on instances of the Xerces
 * implementation.
 */
interface XMLUtil
{
    /**
     * Gets a reference to the first element with the elementName
     * whose propName attribute equals propValue. This method starts
     * at the element passed in and searches down.
     *
     * @param elementName The name of the element to look for.
     *
     * @param propName The name of the desired property.
     *
     * @param propValue The value of the desired property. A null
     * value never matches.
     *
     * @param elementToStartSearch The node in the laid down DOM
     * representation at which to start searching. The search will
     * continue downward (only) until the first element with the
     * prop/value pair is found. Null is NOT a valid value for this
     * parameter.
     */
    Element searchFor(String elementName, String propName, String propValue, Element elementToStartSearch);

    /**
     * Creates a new blank DOM document. 
     */
    Document createDocument();

    /**
     * Parses the given string containing an XML document. Will
     * contain a fully laid down DocumentType nodes, etc.
     */
    Document parse(String xmlString);

    /**
     * Parses the given URI containing an XML document. Will contain a
     * fully laid down DocumentType nodes, etc.
     */
    Document parseURI(String uri);

    /**
     * Parses the given file containing an XML document. Will contain a
     * fully laid down DocumentType nodes, etc.
     */
    Document parseFile(String fileNamePathAndExt);

    /**
     * Parses the given stream containing an XML document. Will
     * contain a fully laid down DocumentType nodes, etc.
     */
    Document parse(InputStream is);

    /**
     * Parses the given bytes containing an XML document. Will
     * contain a fully laid down DocumentType nodes, etc.
     */
    Document parse(byte[] b);


    /**
     * Parses the given bytes containing an XML document with the
     * given SAX handler.
     */
    void parse(byte[] b, DefaultHandler handler);

    /**
     * Parses the given URI containing an XML document with the
     * given SAX handler.
     */
    void parseURI(String uri, DefaultHandler handler);

    /**
     * Parses the given file containing an XML document with the
     * given SAX handler.
     */
    void parseFile(String fileNamePathAndExt, DefaultHandler handler);

    /**
     * Parses the given string containing an XML document with the
     * given SAX handler.
     */
    void parse(String s, DefaultHandler handler);

    /**
     * Streams the DOM tree contained by the given Document to bytes,
     * starting with an XML declaration. The DTD is not written.
     */
    byte[] streamDocument(Document doc);

    /**
     * Streams the DOM tree contained by the given Document to a
     * string, starting with an XML declaration. The DTD is not written.
     */
    String streamDocToString(Document doc);
}
