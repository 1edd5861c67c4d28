/*
 * Drives OperationImpl against a local HTTP server whose contexts return canned SOAP replies, one
 * per path. Each server handler stores the SOAPAction and Authorization headers and the parsed
 * request Message in volatile fields, which the tests read after invoke returns or throws. add
 * builds an operation for a calc add call with an int and a string member, whose response has an
 * int and repeated strings, aimed at one path. The tests cover decoding, client handlers, faults
 * with and without detail, argument count, timeouts, refused connections and unknown properties.
 */
package com.ibm.pvcws.internal.jaxrpc.rpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.pvcws.internal.jaxrpc.encoding.PrimitiveSerializer;
import com.ibm.pvcws.internal.jaxrpc.security.MessageContext;
import com.ibm.pvcws.internal.jaxrpc.security.MessageHandler;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Envelope;
import com.ibm.pvcws.internal.jaxrpc.soap.Header;
import com.ibm.pvcws.internal.jaxrpc.soap.Message;
import com.ibm.pvcws.internal.jaxrpc.soap.sax.MessageContentHandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.rmi.ServerException;
import java.util.Hashtable;

import javax.microedition.xml.rpc.ComplexType;
import javax.microedition.xml.rpc.Element;
import javax.microedition.xml.rpc.FaultDetailException;
import javax.microedition.xml.rpc.FaultDetailHandler;
import javax.microedition.xml.rpc.Type;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.Stub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OperationImplTest {

    /**
     * ENV and END wrap reply body content in a SOAP 1.1 envelope that uses the prefix e.
     */
    static final String ENV = "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body>";
    static final String END = "</e:Body></e:Envelope>";

    HttpServer server;
    String base;
    /**
     * Written on the server's handler thread and read by the test thread.
     */
    volatile String soapAction, authorization;
    volatile Message request;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The newline and space before sum are whitespace the decoder must skip, and the second
        // tags value arrives escaped.
        reply("/ok", 200, ENV + "<c:addResponse xmlns:c=\"urn:calc\">\n <sum>3</sum><tags>x</tags><tags>a &amp; b</tags></c:addResponse>" + END, 0);
        // The faultcode prefix is declared on the faultcode element itself, so its value resolves
        // to the Server code of the envelope namespace.
        reply("/fault", 500, ENV + "<e:Fault><faultcode xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">SOAP-ENV:Server</faultcode><faultstring>boom</faultstring></e:Fault>" + END, 0);
        // The detail child c:overflow is the name the FaultDetailHandler is asked about.
        reply("/detail", 500, ENV + "<e:Fault><faultcode xmlns:c=\"urn:calc\">c:Overflow</faultcode><faultstring>too big</faultstring>"
            + "<detail><c:overflow xmlns:c=\"urn:calc\"><limit>99</limit></c:overflow></detail></e:Fault>" + END, 0);
        // The 3000 ms delay outlasts the response_timeout of 300 set in timeoutAndBadEndpointFail.
        reply("/slow", 200, ENV + END, 3000);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void reply(String path, final int status, final String body, final long delay) {
        server.createContext(path, new HttpHandler() {
            public void handle(HttpExchange x) {
                try {
                    soapAction = x.getRequestHeaders().getFirst("SOAPAction");
                    authorization = x.getRequestHeaders().getFirst("Authorization");
                    InputStream in = x.getRequestBody();
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    // The whole request body is read before it is parsed as a SOAP message.
                    for (int c; (c = in.read()) >= 0; ) b.write(c);
                    request = MessageContentHandler.parse(b.toByteArray(), "UTF-8");
                    Thread.sleep(delay);
                    byte[] out = body.getBytes("UTF-8");
                    x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                    x.sendResponseHeaders(status, out.length);
                    OutputStream os = x.getResponseBody();
                    os.write(out);
                    os.close();
                } catch (Exception e) {
                    // Any failure ends the exchange without sending a response.
                    x.close();
                }
            }
        });
    }

    private static Element complex(QName name, Element[] members) {
        ComplexType t = new ComplexType();
        t.elements = members;
        return new Element(name, t);
    }

    private OperationImpl add(String path, FaultDetailHandler h) {
        Element in = complex(new QName("urn:calc", "add"), new Element[] {
            new Element(new QName("a"), Type.INT), new Element(new QName("s"), Type.STRING) });
        Element out = complex(new QName("urn:calc", "addResponse"), new Element[] {
            new Element(new QName("sum"), Type.INT), new Element(new QName("tags"), Type.STRING, 0, -1, false) });
        OperationImpl op = new OperationImpl(new QName("urn:calc", "add"), in, out, h);
        // Every call goes to base plus the context path, so the path picks the canned reply.
        op.setProperty(Stub.ENDPOINT_ADDRESS_PROPERTY, base + path);
        return op;
    }

    @Test
    public void callIsPostedAndReplyDecoded() throws Exception {
        OperationImpl op = add("/ok", null);
        op.setProperty(Stub.USERNAME_PROPERTY, "u");
        op.setProperty(Stub.PASSWORD_PROPERTY, "p");
        op.setProperty(OperationImpl.SOAPACTION_URI_PROPERTY, "urn:calc#add");
        // Arguments are given in member order; the result is an Object[] in the response's member
        // order.
        Object[] result = (Object[]) op.invoke(new Object[] { new Integer(1), "x<y" });

        assertEquals(new Integer(3), result[0]);
        // The repeated tags members come back as one String[], and the escaped ampersand is
        // restored.
        assertArrayEquals(new String[] { "x", "a & b" }, (String[]) result[1]);
        // SOAPAction is sent wrapped in double quotes, and Authorization carries Basic credentials
        // from the username and password properties.
        assertEquals("\"urn:calc#add\"", soapAction);
        assertEquals("Basic dTpw", authorization);
        Elem call = request.getBody().getChild(new QName("urn:calc", "add"));
        assertEquals("1", PrimitiveSerializer.deserializeString(call.getChild(new QName("a"))));
        // The < in the argument was escaped on the wire and is recovered by deserializeString from
        // the request the server parsed.
        assertEquals("x<y", PrimitiveSerializer.deserializeString(call.getChild(new QName("s"))));
    }

    /** A client handler: stamps the request's header, keeps the reply's context. */
    public static class StampHandler implements MessageHandler {
        /**
         * Static so the test can read the context the last response passed through.
         */
        static MessageContext reply;
        public Object configure(Object cfg) {
            // cfg holds the operation's properties; the test expects the returned value to reach
            // the reply context under the property ending in config.id.
            return "id-" + ((Hashtable) cfg).get("com.ibm.pvcws.wss.config.sdesc");
        }
        public void request(MessageContext mc) {
            Envelope env = mc.getMessage().getEnvelope();
            // Creating the Header does not attach it; inserting at index 0 puts it ahead of the
            // Body.
            Header h = new Header(env, null);
            env.insertChildAt(h, 0);
            h.addChild(new Elem(new QName("urn:h", "Stamp"), h));
        }
        public void response(MessageContext mc) {
            reply = mc;
        }
    }

    @Test
    public void handlerRunsOnRequestAndReply() {
        OperationImpl op = add("/ok", null);
        // The handler is named by its class name; the sdesc property is what configure finds in
        // its table.
        op.setProperty("com.ibm.pvcws.jaxrpc.soap.handler", StampHandler.class.getName());
        op.setProperty("com.ibm.pvcws.wss.config.sdesc", "svc");
        op.invoke(new Object[] { new Integer(1), "s" });
        assertTrue(request.getEnvelope().getHeader().getChild(new QName("urn:h", "Stamp")) != null);
        assertEquals("id-svc", StampHandler.reply.getProperty("com.ibm.pvcws.wss.config.id"));
        assertTrue(!StampHandler.reply.isRequest() && !StampHandler.reply.isServer());
    }

    @Test
    public void serverFaultBecomesJAXRPCException() {
        try {
            add("/fault", null).invoke(new Object[] { new Integer(1), "s" });
            fail();
        } catch (JAXRPCException e) {
            assertEquals("boom", e.getMessage());
            // The Server fault code becomes a linked ServerException, and the faultstring becomes
            // the message.
            assertTrue(e.getLinkedCause() instanceof ServerException);
        }
    }

    @Test
    public void faultDetailIsDecodedByTheHandler() {
        final Element detail = complex(new QName("urn:calc", "overflow"), new Element[] {
            new Element(new QName("limit"), Type.INT) });
        try {
            add("/detail", new FaultDetailHandler() {
                public Element handleFault(QName name) {
                    // Returning the description for the detail's element name lets the detail be
                    // decoded into values; any other name gets null.
                    return name.equals(detail.name) ? detail : null;
                }
            }).invoke(new Object[] { new Integer(1), "s" });
            fail();
        } catch (JAXRPCException e) {
            FaultDetailException fde = (FaultDetailException) e.getLinkedCause();
            // The limit member 99 arrives as the first value of an Object[].
            assertEquals(new Integer(99), ((Object[]) fde.getFaultDetail())[0]);
        }
    }

    @Test
    public void missingRequiredValueIsRefused() {
        try {
            // Only one of the two request members is given.
            add("/ok", null).invoke(new Object[] { new Integer(1) });
            fail();
        } catch (JAXRPCException e) {
            assertEquals("The number of values does not match the number of members of the complex type.", e.getMessage());
        }
    }

    @Test
    public void timeoutAndBadEndpointFail() throws Exception {
        OperationImpl op = add("/slow", null);
        op.setProperty("response_timeout", "300");
        try {
            op.invoke(new Object[] { new Integer(1), "s" });
            fail();
        } catch (JAXRPCException e) {
            assertTrue(e.getLinkedCause() instanceof SocketTimeoutException);
        }
        // Binding port 0 and then closing frees a port nothing listens on, so connecting to it is
        // refused.
        ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = free.getLocalPort();
        free.close();
        op.setProperty(Stub.ENDPOINT_ADDRESS_PROPERTY, "http://127.0.0.1:" + port + "/ws");
        try {
            op.invoke(new Object[] { new Integer(1), "s" });
            fail();
        } catch (JAXRPCException e) {
            assertTrue(e.getLinkedCause() instanceof java.net.ConnectException);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownPropertyIsRefused() {
        add("/ok", null).setProperty("no.such.property", "x");
    }
}
