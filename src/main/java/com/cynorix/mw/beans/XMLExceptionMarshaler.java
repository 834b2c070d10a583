/*
 * Converts exceptions to and from a small XML document so they can cross a remote call. marshal
 * writes an inline DTD, then an Exception element carrying the class name, the message and, for
 * AnyException, the context, major and minor numbers, plus Prob children for data exceptions.
 * unmarshal parses such bytes through the XMLUtil bean, maps the type attribute (a Java class name
 * or a C++-style name) through the static table, and builds the local class by reflection; the
 * data exception names instead yield a DataException with its problems restored. Each direction
 * falls back to a ServiceException form rather than failing. appendScrubbed does the escaping here
 * and is also called by the Xerces utility.
 */
package com.cynorix.mw.beans;

import com.cynorix.mw.exceptions.AnyException;
import com.cynorix.mw.messaging.DataException;
import com.cynorix.mw.messaging.DataProblem;
import com.cynorix.mw.messaging.ServiceException;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class is repsonsible for marshalling / unmarshalling of
 * exceptions to and from XML.
 */
public class XMLExceptionMarshaler
{
    /**
     * Keys are type names as they arrive in the XML, and values are the Java classes to build.
     * Several keys may share one value. Every value must name an AnyException subclass with a
     * public (String, int, int, int) constructor, or unmarshal's reflective call fails and the
     * generic fallback is returned.
     */
    static Hashtable m_exMap = new Hashtable();
    static {
        // Java <-> Java
        m_exMap.put("com.cynorix.mw.exceptions.AnyException", "com.cynorix.mw.exceptions.AnyException");
        m_exMap.put("com.cynorix.mw.exceptions.FeatureNotSupportedException", "com.cynorix.mw.exceptions.FeatureNotSupportedException");
        // A ServantUnavailableException, under either its Java or its C++ name, arrives as an
        // AppUnavailableException.
        m_exMap.put("com.cynorix.mw.messaging.ServantUnavailableException", "com.cynorix.mw.messaging.AppUnavailableException");
        m_exMap.put("com.cynorix.mw.messaging.AppUnavailableException", "com.cynorix.mw.messaging.AppUnavailableException");
        // marshal's fallback document uses this type name, so a failed marshal reaches the other
        // side as a ServiceException.
        m_exMap.put("com.cynorix.mw.svr.harness.ServerException", "com.cynorix.mw.messaging.ServiceException");
        m_exMap.put("com.cynorix.mw.beans.BeansException", "com.cynorix.mw.beans.BeansException");
        m_exMap.put("com.cynorix.mw.messaging.ServiceException", "com.cynorix.mw.messaging.ServiceException");
        m_exMap.put("com.cynorix.mw.messaging.AppException", "com.cynorix.mw.messaging.AppException");
        m_exMap.put("com.cynorix.mw.messaging.TransactionException", "com.cynorix.mw.messaging.TransactionException");
        m_exMap.put("com.cynorix.mw.messaging.HeuristicCommitException", "com.cynorix.mw.messaging.HeuristicCommitException");
        m_exMap.put("com.cynorix.mw.messaging.HeuristicMixedException", "com.cynorix.mw.messaging.HeuristicMixedException");
        m_exMap.put("com.cynorix.mw.messaging.RollbackException", "com.cynorix.mw.messaging.RollbackException");
        m_exMap.put("com.cynorix.mw.messaging.InvalidConversationException", "com.cynorix.mw.messaging.InvalidConversationException");
        m_exMap.put("com.cynorix.mw.messaging.TransportException", "com.cynorix.mw.messaging.TransportException");
        m_exMap.put("com.cynorix.mw.messaging.SecurityException", "com.cynorix.mw.messaging.SecurityException");
        m_exMap.put("com.cynorix.mw.messaging.AuthenticationException", "com.cynorix.mw.messaging.AuthenticationException");
        m_exMap.put("com.cynorix.mw.messaging.AuthorizationException", "com.cynorix.mw.messaging.AuthorizationException");

        // Java <-> C++
        m_exMap.put("AnyException", "com.cynorix.mw.exceptions.AnyException");
        // Keys from here on are names sent by a C++ peer, bare or with the Messaging:: prefix;
        // they resolve to the same Java classes as the entries above.
        m_exMap.put("FeatureNotSupportedException", "com.cynorix.mw.exceptions.FeatureNotSupportedException");
        m_exMap.put("Messaging::ServantUnavailableException", "com.cynorix.mw.messaging.AppUnavailableException");
        m_exMap.put("Messaging::AppUnavailableException", "com.cynorix.mw.messaging.AppUnavailableException");
        m_exMap.put("ServerException", "com.cynorix.mw.messaging.ServiceException");
        // A C++ ComponentException arrives as a BeansException.
        m_exMap.put("ComponentException", "com.cynorix.mw.beans.BeansException");
        m_exMap.put("Messaging::ServiceException", "com.cynorix.mw.messaging.ServiceException");
        m_exMap.put("Messaging::AppException", "com.cynorix.mw.messaging.AppException");
        m_exMap.put("Messaging::TransactionException", "com.cynorix.mw.messaging.TransactionException");
        m_exMap.put("Messaging::HeuristicCommitException", "com.cynorix.mw.messaging.HeuristicCommitException");
        m_exMap.put("Messaging::HeuristicMixedException", "com.cynorix.mw.messaging.HeuristicMixedException");
        m_exMap.put("Messaging::RollbackException", "com.cynorix.mw.messaging.RollbackException");
        m_exMap.put("Messaging::InvalidConversationException", "com.cynorix.mw.messaging.InvalidConversationException");
        m_exMap.put("Messaging::TransportException", "com.cynorix.mw.messaging.TransportException");
        m_exMap.put("Messaging::SecurityException", "com.cynorix.mw.messaging.SecurityException");
        m_exMap.put("Messaging::AuthenticationException", "com.cynorix.mw.messaging.AuthenticationException");
        m_exMap.put("Messaging::AuthorizationException", "com.cynorix.mw.messaging.AuthorizationException");
    }
    public XMLExceptionMarshaler()
    {
    }

    /**
     * Remote exception unmarshaling. NOTE: if for some reason we
     * fail, we must DANG sure to return SOMETHING.
     */
    public RuntimeException unmarshal(byte[] exb)
    {
        try {
            // Null or empty input never reaches the parser; a generic ServiceException is returned
            // in its place.
            if( exb == null || exb.length == 0 ) return new ServiceException("Unknown error processing request.");
            XMLUtil x = (XMLUtil)BeanFactory.create("XMLUtil");
            Document doc = x.parse(exb);
            Element el = doc.getDocumentElement();
            String type = el.getAttribute("type");
            String msg = el.getAttribute("msg");
            // DOM getAttribute gives an empty string for a missing attribute, so an absent or
            // empty number stays 0. For example, context="7" major="" gives context 7, major 0,
            // minor 0. A non-numeric value throws NumberFormatException, which the generic catch
            // turns into the fallback exception.
            int context = 0, major = 0, minor = 0;
            String tmp = el.getAttribute("context");
            if( tmp != null && tmp.length() != 0 ) {
                context = Integer.parseInt(tmp);
            }
            tmp = el.getAttribute("major");
            if( tmp != null && tmp.length() != 0 ) {
                major = Integer.parseInt(tmp);
            }
            tmp = el.getAttribute("minor");
            if( tmp != null && tmp.length() != 0 ) {
                minor = Integer.parseInt(tmp);
            }
            // An unmapped type gives null here, which moves control to the data exception check
            // and then to the raw-text branch.
            String className = (String)m_exMap.get(type);


            if( className != null ) {
                // This must match the mapped constructor exactly, because getConstructor only
                // finds a public constructor with these parameter types.
                Class [] paramTypes = new Class[] { String.class, int.class, int.class, int.class};
                Object [] args = new Object[] { msg, new Integer(context), new Integer(major), new Integer(minor) };
                // A missing constructor, a failed class load or a class that is not an
                // AnyException throws here and ends in the generic catch below.
                AnyException rv = (AnyException)Class.forName(className).getConstructor(paramTypes).newInstance(args);
                rv.beRemote();
                return rv;
            } else if( "com.cynorix.mw.beans.XMLDataException".equals(type) ||
                       "com.cynorix.mw.utils.xml.XMLDataException".equals(type) ||
                       "com.cynorix.mw.messaging.DataException".equals(type) ||
                       "XMLDataException".equals(type) ||
                       "Messaging::DataException".equals(type) ) {
                // Data exception names are not in the map and take this dedicated branch.
                // getElementsByTagName finds Prob elements at any depth, and each one's path and
                // desc attributes become one problem, in document order.
                DataException rv = new DataException(msg, context, major, minor);
                NodeList nl = el.getElementsByTagName("Prob");
                for( int i = 0; i < nl.getLength(); i++ ) {
                    Element pEL = (Element)nl.item(i);
                    rv.addProblem(pEL.getAttribute("path"), pEL.getAttribute("desc"));
                }
                rv.beRemote();
                return rv;
            } else {
                // An unrecognised type keeps the whole XML text as the message, decoded with the
                // platform default charset. For example, type java.lang.NullPointerException is
                // unmapped, so the caller gets a ServiceException whose message is the document
                // itself.
                AnyException rv = new ServiceException(new String(exb));
                rv.beRemote();
                return rv;
            }
        } catch( ServiceException se ) {
            // A ServiceException raised inside the try is rethrown unchanged. Any other exception,
            // from parsing or from reflection, is reported through a new ServiceException whose
            // message quotes both the cause and the raw bytes.
            throw se;
        } catch( Exception e ) {
            // we can NOT return null
            return new ServiceException("Error encountered trying to process error from server, Exception:[ " +
                                        e + " ] XML:[ " + new String(exb) + " ].");
        }
    }

    /**
     * Remote exception marshaling.
     */
    public byte[] marshal(Throwable e)
    {
        StringBuffer rv = new StringBuffer();
        try {
            // The two data exception branches declare Prob children in the DTD and append them
            // after the opening tag. Any other throwable gets an EMPTY content model and no
            // children.
            if( e instanceof XMLDataException ) {
                appendTitle(rv, true);
                appendXMLRepresentation(rv, e);
                // drill down into the Xerces problem set.
                appendProblems(rv, (XMLDataException)e);
            } else if( e instanceof DataException ) {
                appendTitle(rv, true);
                appendXMLRepresentation(rv, e);
                appendProblems(rv, (DataException)e);
            } else {
                appendTitle(rv, false);
                appendXMLRepresentation(rv, e);
            }
            // Closes the start tag that appendXMLRepresentation leaves open; every successful
            // branch ends here.
            rv.append("</Exception>");
        } catch (Exception inner) {
            // error while marshalling: report a generic ServerException instead
            String msg = "Error Trying to marshal exception";
            Logger.getLogger(getClass()).error(msg, inner);
            rv.setLength(0); // drop the partial output and start a new document
            // The fallback is a self-closed element with an EMPTY DTD, so it stays well formed no
            // matter how far the failed attempt got.
            appendTitle(rv, false);
            rv.append("<Exception type=\"com.cynorix.mw.svr.harness.ServerException\" ");
            rv.append("msg=\"Error encountered processing exception on server.\" ");
            rv.append("context=\"0\" major=\"0\" minor=\"0\"/>");
        }
        // String.getBytes uses the platform default charset, and the declaration from appendTitle
        // names no encoding.
        return rv.toString().getBytes();
    }

    /**
     * Writes the XML declaration, so it must be the first thing appended to an empty buffer. type
     * is required and the other attributes are implied. With problems, Exception may hold any
     * number of Prob elements, each with required path and desc; otherwise the internal subset is
     * closed at once.
     */
    private void appendTitle(StringBuffer sb, boolean containsProbs)
    {
        String elements = "EMPTY";
        if( containsProbs ) elements = "(Prob)*";
        sb.append("<?xml version=\"1.0\"?>");
        sb.append("<!DOCTYPE Exception [<!ELEMENT Exception " + elements + "> ");
        sb.append("<!ATTLIST Exception type CDATA #REQUIRED ");
        sb.append("msg CDATA #IMPLIED ");
        sb.append("context CDATA #IMPLIED major CDATA #IMPLIED minor CDATA #IMPLIED>");
        if( containsProbs ) {
            sb.append("<!ELEMENT Prob EMPTY>");
            sb.append("<!ATTLIST Prob path CDATA #REQUIRED desc CDATA #REQUIRED>]>");
        } else {
            sb.append("]>");
        }
    }

    /**
     * Problems of an XMLDataException are XMLDataProblem objects, and each becomes one
     * self-closing Prob element with escaped path and desc. The DataException overload below
     * differs only in its casts; the cast in marshal picks which overload runs.
     */
    private void appendProblems(StringBuffer sb, XMLDataException xde)
    {
        Enumeration problems = xde.getProblems();
        while( problems.hasMoreElements() ) {
            XMLDataProblem xProb = (XMLDataProblem)problems.nextElement();
            sb.append("<Prob path=\"");
            appendScrubbed(sb, xProb.getPath());
            sb.append("\" desc=\"");
            appendScrubbed(sb, xProb.getDescription());
            sb.append("\"/>");
        }
    }

    private void appendProblems(StringBuffer sb, DataException xde)
    {
        Enumeration problems = xde.getProblems();
        while( problems.hasMoreElements() ) {
            DataProblem xProb = (DataProblem)problems.nextElement();
            sb.append("<Prob path=\"");
            appendScrubbed(sb, xProb.getPath());
            sb.append("\" desc=\"");
            appendScrubbed(sb, xProb.getDescription());
            sb.append("\"/>");
        }
    }

    // emits the base representation of a throwable. If the excpetion is one of ours, it
    // spews all the extra info as well.
    private void appendXMLRepresentation(StringBuffer sb, Throwable e)
    {
        // Writes the class name unescaped and the message escaped; a null message yields msg="".
        // Only an AnyException adds the three numbers. The start tag is left open for children and
        // the closing tag. For example, a ServiceException("x<y") with context 1, major 2, minor 3
        // gives <Exception type="com.cynorix.mw.messaging.ServiceException" msg="x&lt;y"
        // context="1" major="2" minor="3" >.
        sb.append("<Exception type=\"");
        sb.append(e.getClass().getName());
        sb.append("\" msg=\"");
        appendScrubbed(sb, e.getMessage());
        if( e instanceof AnyException ) {
            sb.append("\" context=\"");
            appendScrubbed(sb, Integer.toString(((AnyException)e).getContext()));
            sb.append("\" major=\"");
            appendScrubbed(sb, Integer.toString(((AnyException)e).getMajor()));
            sb.append("\" minor=\"");
            appendScrubbed(sb, Integer.toString(((AnyException)e).getMinor()));
        }
        sb.append("\" >");
    }

    /**
     * Escapes the five XML special characters so a value can sit inside a double-quoted attribute.
     * A null value writes nothing. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    static void appendScrubbed(StringBuffer sb, String val)
    {
        // A null value leaves len at 0, so the loop never runs and nothing is appended.
        int len = 0;
        if( val != null ) {
            len = val.length();
        }
        // Characters are handled one at a time; anything outside the five listed, control
        // characters included, is copied unchanged. The method is static and package-visible, and
        // the Xerces utility also calls it for attribute values and text nodes.
        for( int i = 0; i < len; i++ ) {
            char c1 = val.charAt(i);
            switch( c1 ) {
            case '>' :
                sb.append("&gt;");
                break;
            case '<' :
                sb.append("&lt;");
                break;
            case '&' :
                sb.append("&amp;");
                break;
            case '"' :
                sb.append("&quot;");
                break;
            case '\'' :
                sb.append("&apos;");
                break;
            default:
                sb.append(c1);
            }
        }
    }

}
