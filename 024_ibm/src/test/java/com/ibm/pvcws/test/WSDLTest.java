/*
 * Builds WSDL for the Shop interface at a fixed location and reads it back in several ways.
 * WSDLGleaner turns it into a Port, PortEncoderDecoder encodes and decodes SOAP parameters and
 * results with it, and WSDLToBundle makes a jar whose classes are loaded and used. Other tests
 * turn exceptions into SOAP faults through WebSvcServerImpl, glean a WSDL with an added schema
 * type, resolve a package's namespace, and round-trip a QName through a non-wrapped marshal
 * operation. The wsdl helper gives the shared input, and glean and op pick out the first port and
 * a named operation.
 */
package com.ibm.pvcws.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.pvcws.gleaner.WSDLGleaner;
import com.ibm.pvcws.internal.jaxrpc.exception.SOAPException;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Fault;
import com.ibm.pvcws.internal.jaxrpc.soap.Message;
import com.ibm.pvcws.internal.marshal.InterfaceToPort;
import com.ibm.pvcws.internal.marshal.NWrapMarshalOperation;
import com.ibm.pvcws.internal.marshal.PortToWSDL;
import com.ibm.pvcws.internal.marshal.nwrap.NameSpaceResolver;
import com.ibm.pvcws.internal.proxy.WSDLToBundle;
import com.ibm.pvcws.internal.service.WebSvcServerImpl;
import com.ibm.pvcws.internal.wsdl.Operation;
import com.ibm.pvcws.internal.wsdl.Port;
import com.ibm.pvcws.proxy.wsj2me.DefaultMarshalFactory;
import com.ibm.pvcws.util.wsdl.EncoderDecoder;
import com.ibm.pvcws.util.wsdl.PortEncoderDecoder;
import com.ibm.pvcws.wsdlgleaner.QPart;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.namespace.QName;

import org.junit.Test;

/**
 * WSDL from a Java interface and back, SOAP encoding through util.wsdl, faults, and the client
 * bundle generated from a WSDL.
 */
public class WSDLTest {

    /**
     * Only checked as text in the generated WSDL; no test here sends anything to it.
     */
    private static final String LOCATION = "http://127.0.0.1:9/ws/sid/1";

    private static String wsdl() {
        // The port is derived from Shop's methods, and the same location goes into the port and
        // the WSDL.
        return PortToWSDL.generateWSDL(InterfaceToPort.makePort(LOCATION, Shop.class, null), LOCATION);
    }

    private static Port glean(String wsdl) throws Exception {
        WSDLGleaner gleaner = new WSDLGleaner();
        gleaner.glean(new ByteArrayInputStream(wsdl.getBytes("UTF-8")));
        // Takes the first port the gleaner found; Shop yields a single port.
        return (Port) gleaner.ports.elements().nextElement();
    }

    /**
     * Linear search by name; a missing operation fails the test with an AssertionError instead of
     * returning null.
     */
    private static Operation op(Port port, String name) {
        for (int i = 0; i < port.ops.length; i++) {
            if (port.ops[i].name.equals(name)) return port.ops[i];
        }
        throw new AssertionError("no operation " + name);
    }

    @Test
    public void generatedWsdlGleansBackToTheInterface() throws Exception {
        String wsdl = wsdl();
        // The WSDL itself is the assertion message, so a failure prints the whole document.
        assertTrue(wsdl, wsdl.contains("location=\"" + LOCATION + "\""));
        Port port = glean(wsdl);
        assertEquals(new QName("http://test.pvcws.ibm.com", "Shop"), port.qname);
        // Three operations, one per Shop method: order, find and cancel.
        assertEquals(3, port.ops.length);
        Operation order = op(port, "order");
        // order's parameters map to the schema types string and int in declaration order, and its
        // String result gives one out part.
        assertEquals(2, order.in.length);
        assertEquals(new QName("http://www.w3.org/2001/XMLSchema", "string"), order.in[0].qType);
        assertEquals(new QName("http://www.w3.org/2001/XMLSchema", "int"), order.in[1].qType);
        assertEquals(1, order.out.length);
        // cancel returns void, so it has no out part; find's result is the complex type Item in
        // the interface's namespace.
        assertEquals(0, op(port, "cancel").out.length);
        assertEquals(new QName("http://test.pvcws.ibm.com", "Item"), op(port, "find").out[0].qType);
    }

    @Test
    public void parametersAndResultsGoThroughSoap() throws Exception {
        PortEncoderDecoder port = new PortEncoderDecoder(new ByteArrayInputStream(wsdl().getBytes("UTF-8")),
                getClass().getClassLoader(), false);
        EncoderDecoder order = port.getOperation("order");
        // The ampersand and angle brackets must be escaped in the XML and restored on decode, or
        // the arrays would differ.
        String request = order.encodeParameters(new Object[] {"pen & <ink>", Integer.valueOf(3)});
        assertArrayEquals(new Object[] {"pen & <ink>", Integer.valueOf(3)}, order.decodeParameters(request));

        EncoderDecoder find = port.getOperation("find");
        Item item = new Item();
        item.setName("pen");
        item.setQty(7);
        // Encodes an Item as find's result and decodes it again, so both bean properties must
        // survive the round trip.
        Item back = (Item) find.decodeResults(find.encodeResults(item));
        assertEquals("pen", back.getName());
        assertEquals(7, back.getQty());
    }

    @Test
    public void exceptionsBecomeSoapFaults() throws Exception {
        WebSvcServerImpl server = new WebSvcServerImpl(null, new Hashtable());
        // A plain exception becomes a fault with the Server.generalException code and its message
        // in the fault string.
        Elem fault = fault(server.convertFaultToSOAP(new IOException("out of stock")));
        // Checked with endsWith because the code carries the namespace prefix the message uses.
        assertTrue(text(fault, Fault.faultcodeName).endsWith(":Server.generalException"));
        assertTrue(text(fault, Fault.faultstringName).contains("out of stock"));

        // A SOAPException keeps its own code and string: the local part Client.badOrder appears
        // under a prefix, and the text is unchanged.
        QName code = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Client.badOrder");
        fault = fault(server.convertFaultToSOAP(new SOAPException(code, "bad order")));
        assertTrue(text(fault, Fault.faultcodeName).endsWith(":Client.badOrder"));
        assertEquals("bad order", text(fault, Fault.faultstringName));
    }

    private static Elem fault(Message m) {
        return m.getEnvelope().getBody().getChild(Message.faultName);
    }

    private static String text(Elem parent, QName name) throws Exception {
        // Strips every tag from the child's XML to leave its text; for example, <faultstring>bad
        // order</faultstring> gives bad order.
        return parent.getChild(name).toXMLString(false).replaceAll("<[^>]*>", "");
    }

    /** The client bundle's interface declares the bean type its WSDL returns, and holds the bean. */
    @Test
    public void clientBundleReturnsTheWsdlTypes() throws Exception {
        // The generator takes the WSDL by URI, so it is written to a temporary file first.
        File f = File.createTempFile("shop", ".wsdl");
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        out.write(wsdl().getBytes("UTF-8"));
        out.close();
        Hashtable props = new Hashtable();
        // With genclass set, the jar is expected to hold .class entries, which the loader below
        // defines.
        props.put("genclass", "true");
        byte[] jar = new WSDLToBundle().generateBundle(f.toURI().toString(), props, false, null);

        final Hashtable classes = new Hashtable();
        ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(jar));
        // Copies every jar entry into classes, keyed by its path inside the jar.
        for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = zin.read(buf)) > 0;) b.write(buf, 0, n);
            classes.put(e.getName(), b.toByteArray());
        }
        // A null parent keeps this test's own Shop and Item out of reach, so the classes loaded
        // are the generated ones.
        ClassLoader generated = new ClassLoader(null) {
            protected Class findClass(String name) throws ClassNotFoundException {
                // Maps a class name to its entry: a.b.C becomes a/b/C.class.
                byte[] b = (byte[]) classes.get(name.replace('.', '/') + ".class");
                if (b == null) throw new ClassNotFoundException(name);
                return defineClass(name, b, 0, b.length);
            }
        };
        Class shop = generated.loadClass("com.ibm.pvcws.test.Shop");
        // find must return the generated Item bean type, and order must return String.
        assertEquals("com.ibm.pvcws.test.Item", shop.getMethod("find", new Class[] {String.class}).getReturnType().getName());
        assertEquals(String.class, shop.getMethod("order", new Class[] {String.class, int.class}).getReturnType());
        Class item = generated.loadClass("com.ibm.pvcws.test.Item");
        Object it = item.newInstance();
        // Setting sold and reading it back shows the generated bean holds its property.
        item.getMethod("setSold", new Class[] {boolean.class}).invoke(it, new Object[] {Boolean.TRUE});
        assertEquals(Boolean.TRUE, item.getMethod("getSold", new Class[0]).invoke(it, new Object[0]));
    }

    @Test
    public void aTypeExtendingABuiltInTypeIsGleaned() throws Exception {
        // Inserts a Price type that extends string through simple content just before the schema's
        // closing tag; gleaning must still find all three operations.
        String w = wsdl().replaceFirst(" </schema>",
                " <complexType name=\"Price\"><simpleContent><extension base=\"ns0:string\"/></simpleContent></complexType>\n </schema>");
        assertEquals(3, glean(w).ops.length);
    }

    @Test
    public void aPackageWithoutAMappedNamespaceGetsItsDefault() {
        // The expected namespace is the package's parts in reverse order as an http host.
        assertEquals("http://test.pvcws.ibm.com", NameSpaceResolver.resolvePackageToActualNS("com.ibm.pvcws.test"));
    }

    @Test
    public void aNonWrappedQNameWithoutNamespaceGoesThroughSoap() throws Exception {
        QPart part = new QPart(new QName("urn:t", "name"), NWrapMarshalOperation.QNAME, 1, 1, false, true);
        NWrapMarshalOperation op = new NWrapMarshalOperation(new QName("urn:t", "op"), part, part, new DefaultMarshalFactory());
        Elem body = new Elem(new QName("urn:t", "body"), null);
        // A QName with no namespace: the element text must be the bare local name, and no prefix
        // may be declared for an empty namespace.
        op.encodeElement(part, new QName("local"), body);
        String xml = body.toXMLString(false, false);
        assertTrue(xml, xml.contains(">local</") && !xml.contains("xmlns:p1=\"\""));
        // Decoding gives back a QName with no namespace, equal to the one encoded.
        assertEquals(new QName("local"), op.decodeElement(part, body));
    }
}

interface Shop {
    String order(String item, int count);

    Item find(String id);

    void cancel(String id);
}
