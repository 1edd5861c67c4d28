/*
 * Checks the SOAP tree built by MessageContentHandler. Parsed messages must keep names,
 * attributes, escaped text and namespace scopes, and written text must parse back to equivalent
 * XML. A built tree must declare the namespaces it uses, and malformed XML and bad Base64 input
 * must fail. dom parses with a namespace-aware DOM builder so results can be compared with
 * isEqualNode.
 */
package com.ibm.pvcws.internal.jaxrpc.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.pvcws.internal.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.internal.jaxrpc.encoding.Base64;
import com.ibm.pvcws.internal.jaxrpc.encoding.PrimitiveSerializer;
import com.ibm.pvcws.internal.jaxrpc.soap.sax.MessageContentHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SoapTreeTest {

    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * REQUEST mixes the cases: a header entry with mustUnderstand and escaped text, a default
     * namespace on add, an attribute value holding a double quote, an empty b, and a c that
     * undeclares the default namespace.
     */
    static final String REQUEST = "<?xml version=\"1.0\"?>\n"
        + "<soapenv:Envelope xmlns:soapenv=\"" + ENV + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
        + " <soapenv:Header><h:Token xmlns:h=\"urn:h\" soapenv:mustUnderstand=\"1\">a&amp;b &lt;c&gt;</h:Token></soapenv:Header>\n"
        + " <soapenv:Body><m:add xmlns:m=\"urn:calc\" xmlns=\"urn:def\"><a xsi:type=\"xsd:int\" q='x\"y'>1</a><b/><c xmlns=\"\">t</c></m:add></soapenv:Body>\n"
        + "</soapenv:Envelope>";

    private static Message parse(String xml) throws Exception {
        return MessageContentHandler.parse(xml.getBytes("UTF-8"), "UTF-8");
    }

    private static Document dom(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        // normalizeDocument merges adjacent text nodes, so differences in how text was split do
        // not affect isEqualNode.
        d.normalizeDocument();
        return d;
    }

    @Test
    public void envelopeRoundTripsToEquivalentXml() throws Exception {
        Message m = parse(REQUEST);
        Envelope env = m.getEnvelope();
        Header header = env.getHeader();
        Elem token = header.getChild(new QName("urn:h", "Token"));
        assertEquals("1", token.getAttribute(Header.mustUnderstandName).value);
        assertEquals("a&b <c>", PrimitiveSerializer.deserializeString(token));
        Elem add = m.getBody().getChild(new QName("urn:calc", "add"));
        // a has no prefix and inherits the default namespace urn:def, while c, after xmlns="", has
        // no namespace.
        assertEquals("x\"y", add.getChild(new QName("urn:def", "a")).getAttribute(new QName("q")).value);
        assertTrue(add.getChild(new QName("c")) != null);

        String out = env.toXMLString(false);
        assertTrue(dom(REQUEST).isEqualNode(dom(out)));
        // Writing a reparsed tree gives the same text again, so the written form is stable.
        assertEquals(out, parse(out).getEnvelope().toXMLString(false));
    }

    @Test
    public void elementTextStandsAloneWithItsNamespaces() throws Exception {
        Elem add = parse(REQUEST).getBody().getChild(new QName("urn:calc", "add"));
        // xsi is declared on the Envelope: written alone, the text declares it where it is used
        Document d = dom(add.toXMLString(false));
        assertEquals("urn:calc", d.getDocumentElement().getNamespaceURI());
        // exact form: the element's own declarations, the others where used; no empty-element tags
        assertEquals("<m:add xmlns:m=\"urn:calc\" xmlns=\"urn:def\"><a xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"xsd:int\" q=\"x&quot;y\">1</a><b></b><c xmlns=\"\">t</c></m:add>",
            add.toXMLString(false, true));
    }

    @Test
    public void builtTreeDeclaresItsNamespaces() throws Exception {
        Message m = new Message();
        // A null declaration list makes the Envelope declare SOAP-ENV, xsi and xsd; each
        // constructed node is attached only by the addChild that follows it.
        Envelope env = new Envelope(m, null);
        m.addChild(env);
        Body body = new Body(env, null);
        env.addChild(body);
        Elem op = new Elem(new QName("urn:x", "op"), body);
        body.addChild(op);
        // Text is given already escaped and written as is, so the parser returns 1 < 2.
        op.addChild(new Text("1 &lt; 2", op));
        Message back = parse(env.toXMLString(false));
        Elem op2 = back.getBody().getChild(new QName("urn:x", "op"));
        assertEquals("1 < 2", PrimitiveSerializer.deserializeString(op2));
        // op declares nothing itself, so the prefix is found on the Envelope in scope; an
        // undeclared namespace gives null.
        assertEquals("SOAP-ENV", NamespaceResolver.getPrefix(ENV, op2));
        assertNull(NamespaceResolver.getPrefix("urn:none", op2));
    }

    @Test
    public void faultIsParsedIntoItsParts() throws Exception {
        Message m = parse("<e:Envelope xmlns:e=\"" + ENV + "\"><e:Body><e:Fault>"
            + "<faultcode>e:Server</faultcode><faultstring>boom</faultstring><detail/></e:Fault></e:Body></e:Envelope>");
        Elem fault = m.getBody().getChild(Message.faultName);
        assertTrue(fault instanceof Fault);
        // The faultcode value e:Server is resolved with the declarations in scope at the Fault,
        // where e is the envelope namespace.
        QName code = NamespaceResolver.createQName(
            PrimitiveSerializer.deserializeString(fault.getChild(Fault.faultcodeName)), false, fault);
        assertEquals(new QName(ENV, "Server"), code);
        assertEquals("boom", PrimitiveSerializer.deserializeString(fault.getChild(Fault.faultstringName)));
    }

    @Test(expected = SAXException.class)
    public void malformedEnvelopeFails() throws Exception {
        // Body is never closed, so the SAX parser rejects the document.
        parse("<e:Envelope xmlns:e=\"" + ENV + "\"><e:Body></e:Envelope>");
    }

    @Test(expected = IOException.class)
    public void badBase64Fails() throws Exception {
        // A trailing line break is accepted, while the asterisk in the next input is not a Base64
        // character and must raise IOException.
        assertEquals("a:b", new String(Base64.decode("YTpi\n".getBytes())));
        Base64.decode("Y*pi".getBytes());
    }
}
