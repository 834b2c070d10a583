package com.cynorix.mw.beans;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A set of very generic helper methods encapsulating the JAXP
 * parser functionality behind the XMLUtil interface.
 */
public class XercesXMLUtilImpl extends BeanBase implements XMLUtil
{
    // Read from the string properties 'true' / 'false' to determine if the
    // parser instances created via the factory should be validating or not.
    boolean m_validatingDTD, m_validatingSchema, m_validatingNamespaces;

    public XercesXMLUtilImpl()
    {
    }
    
    /**
     * Boolean.valueOf yields true only for "true", ignoring case. Any other value, including the
     * "false" default, yields false.
     */
    @Override
	public void init() 
    { 
        m_validatingDTD = Boolean.valueOf(getProperty("validatingFlg","false"));
        m_validatingSchema = Boolean.valueOf(getProperty("ValidatingSchema", "false"));
        m_validatingNamespaces = Boolean.valueOf(getProperty("SupportingNamespaces", "false"));
    }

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
     * prop/value pair is found. 
     */
    public Element searchFor(String elementName, String propName, String propValue, Element elementToStartSearch)
    {
        // A null root is rejected with an XMLDataException rather than failing on the
        // getElementsByTagName call.
        if( elementToStartSearch == null )
            throw new XMLDataException("The DOM element specified as the root is null.");
        // This walks descendants in document order, not the start element itself, and returns the
        // first match. getAttribute returns "" for an absent attribute, so a propValue of ""
        // matches elements that lack it. A null propValue never matches, because equals(null) is
        // false.
        NodeList nl = elementToStartSearch.getElementsByTagName(elementName);
        int nlmax = nl.getLength();
        for( int i = 0; i < nlmax; i++ ) {
            Element el = (Element)nl.item(i);
            String tmp = el.getAttribute(propName);
            if( tmp != null && tmp.equals(propValue) ) {
                return el;
            }
        }
        return null;
    }

    /**
     * Creates a new blank DOM document. 
     */
    public Document createDocument()
    {
        try {
            // Any failure here, Errors included, surfaces as an XMLDataException.
            return createDOMParser().newDocument();
        } catch( Throwable e ) {
            throw new XMLDataException("Exception in createDocument. [" + e + "]");
        }
    }

    /**
     * Parses the given string containing an XML document. Will
     * contain a fully laid down DocumentType nodes, etc.
     */
    public Document parse(String xmlString)
    {
        return parse(new InputSource(new StringReader(xmlString)));
    }
    
    /**
     * Parses the given URI containing an XML document. Will contain a
     * fully laid down DocumentType nodes, etc.
     */
    public Document parseURI(String uri)
    {
        // DocumentBuilder.parse(String) treats its argument as a URI, so parseURI and parseFile
        // behave the same.
        return parseFile(uri);
    }
    
    /**
     * Parses the given file containing an XML document. Will contain a
     * fully laid down DocumentType nodes, etc.
     */
    public Document parseFile(String fileNamePathAndExt)
    {
        try {
            Vector errorHandler = new Vector();
            DocumentBuilder builder = createDOMParser();
            builder.setErrorHandler(new DOMParserErrorHandler(errorHandler));
            Document rv = builder.parse(fileNamePathAndExt);
            // Any entry that the error handler added to the vector fails the parse, even though a
            // document was built.
            if( !errorHandler.isEmpty() ) { // then we have an issue.
                throw new XMLDataException("Problems encountered parsing document", errorHandler);
            }
            return rv;
        } catch( SAXException e ) {
            // drill out the inner exception if it is an XMLDataException
            if( e.getException() != null && e.getException() instanceof XMLDataException ) {
                throw (XMLDataException)e.getException();
            } else {
                throw new XMLDataException("Exception Encountered during DOM parsing. [" + e + "]");
            }
        } catch( IOException e ) {
            throw new XMLDataException("IOException Encountered during DOM parsing. [" + e + "]");
        } catch( XMLDataException e ) {
            throw e;
        } catch( Throwable e ) {
            throw new XMLDataException("Exception during DOM parsing. [" + e + "]");
        }
    }

    /**
     * Parses the given bytes containing an XML document. Will
     * contain a fully laid down DocumentType nodes, etc.
     */
    public Document parse(byte[] b)
    {
        // Null input is rejected explicitly instead of reaching ByteArrayInputStream.
        if( b == null ) {
            throw new XMLDataException("data is null.");
        }
        return parse(new ByteArrayInputStream(b));
    }

    /**
     * Parses the given stream containing an XML document. Will
     * contain a fully laid down DocumentType nodes, etc.
     */
    public Document parse(InputStream is)
    {
        return parse(new InputSource(is));
    }

    private Document parse(InputSource is)
    {
        try {
            Vector errorHandler = new Vector();
            DocumentBuilder builder = createDOMParser();
            builder.setErrorHandler(new DOMParserErrorHandler(errorHandler));
            Document rv = builder.parse(is);
            if( !errorHandler.isEmpty() ) { // then we have an issue.
                throw new XMLDataException("Problems encountered parsing document", errorHandler);
            }
            return rv;
        } catch( SAXException e ) {
            // drill out the inner exception if it is an XMLDataException
            if( e.getException() != null && e.getException() instanceof XMLDataException ) {
                throw (XMLDataException)e.getException();
            } else {
                throw new XMLDataException("Exception Encountered during DOM parsing. [" + e + "]");
            }
        } catch( XMLDataException e ) {
            throw e;
        } catch( Throwable e ) {
            throw new XMLDataException("Exception during DOM parsing. [" + e + "]");
        }
    }

    /**
     * Creates a DOM DocumentBuilder via the standard JAXP implementation
     * set to the desired options.
     */      
    DocumentBuilder createDOMParser()
    {
        // A new factory and builder are created on every call, so there is no shared parser state
        // between calls.
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setValidating(m_validatingDTD || m_validatingSchema);
            dbf.setNamespaceAware(m_validatingNamespaces);
            // external entities are not resolved
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return dbf.newDocumentBuilder();
        } catch( FactoryConfigurationError f ) {
            throw new XMLDataException("FactoryConfigurationError encountered during DOM parsing. [" +  f + "]");
        } catch( ParserConfigurationException f ) {
            throw new XMLDataException("ParserConfigurationException encountered during DOM parsing. [" +  f + "]");
        } catch( Throwable e ) {
            throw new XMLDataException("Exception during createDOMParser. [" + e + "]");
        }
    }

    /**
     * A SAX analog to createDOMParser(), this creates a SAX Parser
     * instance via the standard JAXP implemenation set to the
     * desired options.
     */
    SAXParser createSAXParser()
    {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setValidating(m_validatingDTD || m_validatingSchema);
            spf.setNamespaceAware(m_validatingNamespaces);
            // external entities are not resolved
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return spf.newSAXParser();
        } catch( FactoryConfigurationError f ) {
            throw new XMLDataException("FactoryConfigurationError encountered during SAX parsing. [" +  f + "]");
        } catch( ParserConfigurationException f ) {
            throw new XMLDataException("ParserConfigurationException encountered during SAX parsing. [" +  f + "]");
        } catch( Throwable e ) {
            throw new XMLDataException("Exception encountered during createSAXParser. [" + e + "]");
        }
    }

    private void parse(InputSource is, DefaultHandler dH)
    {
        try {
            Vector errorHandler = new Vector();
            SAXParser sp = createSAXParser();
            // The caller's handler gets the content, and the collecting error handler the errors;
            // the vector is checked only after parse returns.
            XMLReader reader = sp.getXMLReader();
            reader.setContentHandler(dH);
            reader.setDTDHandler(dH);
            reader.setEntityResolver(dH);
            reader.setErrorHandler(new DOMParserErrorHandler(errorHandler));
            reader.parse(is);
            if( !errorHandler.isEmpty() ) { // then we have an issue.
                throw new XMLDataException("Problems encountered parsing document", errorHandler);
            }
        } catch( SAXException e ) {
            // drill out the inner exception if it is an XMLDataException
            if( e.getException() != null && e.getException() instanceof XMLDataException ) {
                throw (XMLDataException)e.getException();
            } else {
                throw new XMLDataException("Exception Encountered during parsing. [" + e + "]");
            }
        } catch( XMLDataException e ) {
            throw e;
        } catch( Throwable e ) {
            throw new XMLDataException("Exception Encountered during SAX parsing. [" + e + "]");
        }
    }

    public void parse(byte[] b, DefaultHandler dH)
    {
        if( b == null ) {
            throw new XMLDataException("data is null.");
        }
        parse(new InputSource(new ByteArrayInputStream(b)), dH);
    }
    
    public void parseURI(String uri, DefaultHandler dH)
    {
        parseFile(uri, dH);
    }
    
    public void parseFile(String fileNamePathAndExt, DefaultHandler dH)
    {
        try {
            Vector errorHandler = new Vector();
            SAXParser sp = createSAXParser();
            sp.getXMLReader().setErrorHandler(new DOMParserErrorHandler(errorHandler));
            sp.parse(fileNamePathAndExt, dH);
            if( !errorHandler.isEmpty() ) { // then we have an issue.
                throw new XMLDataException("Problems encountered parsing document", errorHandler);
            }
        } catch( SAXException e ) {
            // drill out the inner exception if it is an XMLDataException
            if( e.getException() != null && e.getException() instanceof XMLDataException ) {
                throw (XMLDataException)e.getException();
            } else {
                throw new XMLDataException("Exception Encountered during parsing. [" + e + "]");
            }
        } catch( IOException e ) {
            throw new XMLDataException("IOException Encountered during DOM parsing. [" + e + "]");
        } catch( Throwable e ) {
            throw new XMLDataException("Exception Encountered during SAX parsing. [" + e + "]");
        }
    }

    public void parse(String s, DefaultHandler dH)
    {
        parse(new InputSource(new StringReader(s)), dH);
    }

    /**
     * Streams the DOM tree contained by the given Document to bytes,
     * starting with an XML declaration. The DTD is not written.
     */
    public byte[] streamDocument(Document outgoing)
    {
        try {
            // 512 is only the starting capacity; the stream grows as needed.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
            // UTF8 must match the encoding named in the declaration that streamNode writes for the
            // document node.
            Writer writer = new BufferedWriter(new OutputStreamWriter(baos, "UTF8"));
            streamNode(outgoing, writer);
            // Without flush the BufferedWriter may still hold output, and toByteArray would return
            // a truncated document.
            writer.flush();
            return baos.toByteArray();
        } catch( Exception e ) {
            throw new XMLDataException("Error Streaming Doc to bytes. [" + e + "]");
        }
    }

    /**
     * Streams the DOM tree contained by the given Document to a
     * string, starting with an XML declaration. The DTD is not written.
     */
    public String streamDocToString(Document outgoing)
    {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(baos, "UTF8"));
            streamNode(outgoing, writer);
            writer.flush();
            // Decodes with the same UTF8 charset that was used to write, so the text round-trips.
            return baos.toString("UTF8");
        } catch( Exception e ) {
            throw new XMLDataException("Error Streaming Doc to String. [" + e + "]");
        }
    }

    /**
     * A null node writes nothing. Node types not listed here, such as comments, are skipped.
     */
    private void streamNode(Node outgoing, Writer buffer)
        throws IOException
    {
        if( outgoing == null ) return;
        switch (outgoing.getNodeType()) {
        case Node.ELEMENT_NODE: {
            buffer.write('<');
            buffer.write(outgoing.getNodeName());
            NamedNodeMap attrs = outgoing.getAttributes();
            int len = attrs != null ? attrs.getLength() : 0;
            for (int i = 0; i < len; i++) {
                Attr attr = (Attr)attrs.item(i);
                buffer.write(' ');
                buffer.write(attr.getNodeName());
                buffer.write("=\"");
                StringBuffer value = new StringBuffer();
                XMLExceptionMarshaler.appendScrubbed(value, attr.getNodeValue());
                buffer.write(value.toString());
                buffer.write('"');
            }
            NodeList cn = outgoing.getChildNodes();
            int size = 0;
            // An element with no children is written in self-closing form. For example, an element
            // Foo with an attribute a of 1 becomes <Foo a="1"/>.
            if( cn != null && (size = cn.getLength()) >= 1 ) {
                buffer.write('>');
                for(int i = 0; i < size; i++ ) {
                    streamNode(cn.item(i), buffer);
                }
                buffer.write("</");
                buffer.write(outgoing.getNodeName());
                buffer.write('>');
            } else {
                buffer.write("/>");
            }
            break;
        }
        case Node.TEXT_NODE: {
            StringBuffer text = new StringBuffer();
            XMLExceptionMarshaler.appendScrubbed(text, outgoing.getNodeValue());
            buffer.write(text.toString());
            break;
        }
        case Node.CDATA_SECTION_NODE: {
            buffer.write("<![CDATA[");
            buffer.write(outgoing.getNodeValue());
            buffer.write("]]>");
            break;
        }
        // The expanded children of an entity reference are written, never the reference itself.
        case Node.ENTITY_REFERENCE_NODE: {
            NodeList cn = outgoing.getChildNodes();
            if( cn != null ) {
                int length = cn.getLength();
                for( int j = 0; j < length; j++ ) {
                    streamNode(cn.item(j), buffer);
                }
            }
            break;
        }
        case Node.PROCESSING_INSTRUCTION_NODE: {
            buffer.write("<?");
            buffer.write(outgoing.getNodeName());
            String data = outgoing.getNodeValue();
            // A space is written only before non-empty data, so a bare target gives <?target?>.
            if ( data != null && data.length()>0 ) {
                buffer.write(' ');
                buffer.write(data);
            }
            buffer.write("?>");
            break;
        }
        // Only the declaration and the document element are written. Nodes outside the root
        // element are dropped.
        case Node.DOCUMENT_NODE: {
            buffer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            streamNode(((Document)outgoing).getDocumentElement(), buffer);
            break;
        }
        // the document type is not written
        case Node.DOCUMENT_TYPE_NODE: {
            break;
        }
        }
    }
}
