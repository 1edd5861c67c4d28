/*
 * Turns namespace-aware SAX events into a tree of Elem nodes under a root element. The handler
 * keeps one cursor, _current, which startElement moves down to each new child and endElement moves
 * back to its parent. Prefix mappings reported before an element are buffered in _pendingNS and
 * given to that element. Character chunks are buffered, already escaped, until the next tag
 * boundary turns them into one Text child, and Envelope, Header, Body and Fault are typed only at
 * their proper place in the SOAP structure.
 */
package com.ibm.pvcws.internal.jaxrpc.soap.sax;

import com.ibm.pvcws.internal.jaxp.namespace.NSDecl;
import com.ibm.pvcws.internal.jaxp.util.AttributesImpl;
import com.ibm.pvcws.internal.jaxrpc.soap.Body;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Envelope;
import com.ibm.pvcws.internal.jaxrpc.soap.Fault;
import com.ibm.pvcws.internal.jaxrpc.soap.Header;
import com.ibm.pvcws.internal.jaxrpc.soap.Message;
import com.ibm.pvcws.internal.jaxrpc.soap.Text;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Builds the SOAP tree from the events of a namespace-aware SAX parser, under the element given
 * with setElem. Namespace declarations go to the element that makes them; text is kept escaped;
 * the SOAP Envelope, Header, Body and Fault become their own classes.
 */
public class MessageContentHandler extends org.xml.sax.helpers.DefaultHandler {

    private Elem _root=null;
    private Elem _current=null;
    /**
     * Declarations reported since the last startElement; null when there are none, and reset to
     * null once handed to an element.
     */
    private Vector _pendingNS=null;
    private StringBuffer _text=new StringBuffer();

    public MessageContentHandler() {
        super();
    }

    /** The element that the parsed content goes under. */
    public void setElem(Elem root) {
        _root=root;
    }

    public Elem getElem() {
        return _root;
    }

    /** @return the SOAP message in the bytes */
    public static Message parse(byte[] data, String encoding) throws SAXException, IOException {
        Message message=new Message();
        parse(data, encoding, message);
        return message;
    }

    /** @return the document element in the bytes, with no parent */
    public static Elem parseElem(byte[] data, String encoding) throws SAXException, IOException {
        // A scratch root stands in for the document node; the first element child is detached from
        // it so the result has no parent, and null comes back only if no element child was found.
        Elem root=new Elem(null, null);
        parse(data, encoding, root);
        for (int i=0; i<root.getNbrChildren(); ++i) {
            Elem child=root.getChild(i);
            if (!(child instanceof Text)) {
                child.setParent(null);
                return child;
            }
        }
        return null;
    }

    private static void parse(byte[] data, String encoding, Elem root) throws SAXException, IOException {
        SAXParser parser;
        try {
            SAXParserFactory f=SAXParserFactory.newInstance();
            f.setNamespaceAware(true);
            // With this feature set, input holding a DOCTYPE declaration fails to parse.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            parser=f.newSAXParser();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        MessageContentHandler handler=new MessageContentHandler();
        handler.setElem(root);
        InputSource in=new InputSource(new ByteArrayInputStream(data));
        if (encoding!=null)
            in.setEncoding(encoding);
        parser.parse(in, handler);
    }

    public void startDocument() throws SAXException {
        // Without setElem, content goes under a new unnamed Elem that getElem returns.
        if (_root==null)
            _root=new Elem(null, null);
        _current=_root;
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        if (_pendingNS==null)
            _pendingNS=new Vector();
        _pendingNS.addElement(new NSDecl(prefix, uri));
    }

    public void startElement(String uri, String localName, String rawName, Attributes attributes)
            throws SAXException {
        flushText();
        int colon=rawName.indexOf(':');
        // Example: rawName soapenv:Body with the envelope namespace as uri gives prefix soapenv;
        // an unprefixed name gives the empty prefix.
        QName name=new QName(uri, localName, (colon>0) ? rawName.substring(0, colon) : "");
        Vector decls=_pendingNS;
        _pendingNS=null;
        Elem elem;
        // Types are chosen by parent: an Envelope only directly under a Message, Header and Body
        // only under an Envelope, Fault only under a Body; the same names elsewhere stay plain
        // Elem. The Envelope gets an empty Vector rather than null because its constructor turns
        // null into default declarations the input never made.
        if (_current instanceof Message && name.equals(Message.envelopeName))
            elem=new Envelope((Message) _current, (decls!=null) ? decls : new Vector());
        else if (_current instanceof Envelope && name.equals(Message.headerName))
            elem=new Header((Envelope) _current, decls);
        else if (_current instanceof Envelope && name.equals(Message.bodyName))
            elem=new Body((Envelope) _current, decls);
        else if (_current instanceof Body && name.equals(Message.faultName))
            elem=new Fault((Body) _current, decls);
        else
            elem=new Elem(name, _current, decls);
        if (attributes.getLength()>0)
            elem.attrs=new AttributesImpl(attributes, elem);
        // The element is attached before the cursor moves to it, so endElement can return through
        // getParent.
        _current.addChild(elem);
        _current=elem;
    }

    public void endElement(String uri, String localName, String rawName) throws SAXException {
        // Text before the closing tag belongs to the element being closed, so it is flushed before
        // the cursor moves up.
        flushText();
        _current=_current.getParent();
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        for (int i=start; i<start+length; ++i) {
            char c=ch[i];
            switch (c) {
            case '&': _text.append("&amp;"); break;
            case '<': _text.append("&lt;"); break;
            case '>': _text.append("&gt;"); break;
            // Carriage returns are kept as a character reference so that parsing the written text
            // again yields them back instead of normalized line ends.
            case '\r': _text.append("&#xD;"); break;
            default: _text.append(c);
            }
        }
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        characters(ch, start, length);
    }

    private void flushText() {
        // Adjacent characters calls therefore end up as one Text; nothing is added when no text
        // was seen since the last flush.
        if (_text.length()>0 && _current!=null) {
            _current.addChild(new Text(_text.toString(), _current));
            _text.setLength(0);
        }
    }
}
