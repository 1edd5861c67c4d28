/*
 * Starts a headless platform and gives the UserAdmin service a user alice with a username property
 * and a password credential. It then installs a provider bundle assembled at run time and exports
 * the first service that bundle registers, by id, keeping the endpoint URL. The tests call that
 * endpoint through the runtime's OperationImpl, configured with the WSSHandler and the client
 * configuration files, and also with a plain HTTP POST. credentials is the user's own credentials
 * dictionary, so changing the password in a test changes what the next secured call meets until
 * the finally block restores it.
 */
package com.ibm.pvc.platform.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Dictionary;

import javax.xml.namespace.QName;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

/**
 * WS-Security (026) on 024's web services: a service exposed at /ws with the WSSHandler
 * properties accepts a secured request and refuses one that fails its configuration.
 */
public class WssTest {
    private static final String BSN = "com.ibm.pvc.platform.test.wss";
    private static final String RUNTIME = "com.ibm.pvcws.runtime";
    private static final String NS = "http://wss.test.platform.pvc.ibm.com";
    /**
     * The user's credentials dictionary, kept so a test can change and restore the password.
     */
    private static Dictionary credentials;
    private static File area;
    private static PlatformRunner platform;
    private static String endpoint;

    @BeforeClass
    public static void start() throws Exception {
        area = Files.createTempDirectory("wss").toFile();
        // A fresh temporary area, which providerBundle also uses for its keystore and jar.
        platform = new PlatformRunner(area).start(PlatformRunner.HEADLESS);
        // the platform's user directory: alice, password secret
        Object ua = platform.waitForService("org.osgi.service.useradmin.UserAdmin", 30000);
        // The role's properties and credentials are changed in place through the dictionaries the
        // role returns.
        Object alice = PlatformRunner.call(ua, "createRole", "alice", Integer.valueOf(1));
        ((Dictionary) PlatformRunner.call(alice, "getProperties")).put("username", "alice");
        credentials = (Dictionary) PlatformRunner.call(alice, "getCredentials");
        credentials.put("password", "secret");
        Bundle provider = platform.context.installBundle(providerBundle().toURI().toString());
        provider.start();
        // The first service the bundle registered while start ran its activator.
        ServiceReference ref = provider.getRegisteredServices()[0];
        String sid = String.valueOf(ref.getProperty("service.id"));
        Object wsp = platform.waitForService("com.ibm.pvcws.osgi.proxy.WebServiceProvider", 30000);
        PlatformRunner.call(wsp, "exportSid", sid);
        // Same sid path the WebServicesTest exports use, on the loopback address and this
        // platform's port.
        endpoint = "http://127.0.0.1:" + platform.port + "/ws/sid/" + sid;
    }

    @AfterClass
    public static void stop() throws Exception {
        platform.stop();
    }

    /** The provider bundle: the Echo service, 026's test configuration and keys made with keytool. */
    private static File providerBundle() throws Exception {
        // Two RSA key pairs, aliases client and server, are generated into one new JKS store with
        // the JDK's own keytool. Both share one store password and one key password. keytool's
        // output goes to the test's console, and each run must exit with 0.
        File jks = new File(area, "keys.jks");
        for (String who : new String[] {"client", "server"}) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", who,
                    "-dname", "CN=" + who, "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA", "-validity", "30",
                    "-storetype", "JKS", "-keystore", jks.getPath(), "-storepass", "storepass", "-keypass", "keypass")
                    .inheritIO().start();
            assertEquals(0, p.waitFor());
        }
        File jar = new File(area, BSN + ".jar");
        Manifest mf = new Manifest();
        Attributes a = mf.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        a.putValue("Bundle-ManifestVersion", "2");
        a.putValue("Bundle-SymbolicName", BSN);
        a.putValue("Bundle-Activator", BSN + ".EchoProvider");
        a.putValue("Export-Package", BSN);
        a.putValue("Import-Package", "org.osgi.framework");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf);
        for (String c : new String[] {"Echo", "EchoProvider"}) {
            // The class files are resolved relative to WssTest's package, whose path with "/wss"
            // added is BSN's package path, so the entry names and the compiled classes agree.
            add(out, BSN.replace('.', '/') + "/" + c + ".class", WssTest.class.getResourceAsStream("wss/" + c + ".class"));
        }
        // A relative path, so the tests must run with the platform module's directory as the
        // working directory.
        File config = new File("../026_wss/src/test/resources/wss");
        for (String x : new String[] {"server-ext.xml", "server-bnd.xml", "client-ext.xml", "client-bnd.xml"}) {
            add(out, "wss/" + x, Files.newInputStream(new File(config, x).toPath()));
        }
        // The keystore made above goes into the bundle next to the configuration files.
        add(out, "wss/keys.jks", Files.newInputStream(jks.toPath()));
        out.close();
        return jar;
    }

    private static void add(JarOutputStream out, String name, InputStream in) throws Exception {
        out.putNextEntry(new JarEntry(name));
        byte[] b = new byte[8192];
        // Copies in chunks of up to 8192 bytes until read returns no bytes, then closes the input
        // and ends the entry.
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        in.close();
        out.closeEntry();
    }

    /**
     * Returns the status code, a space and the body read as UTF-8. With a body it sends a
     * SOAP-style POST with an empty quoted SOAPAction header.
     */
    private static String http(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            c.setRequestProperty("SOAPAction", "\"\"");
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // Codes of 400 and above are read from the error stream, so fault bodies are returned too.
        // The loop below also handles a null stream, giving an empty body.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int n; in != null && (n = in.read()) >= 0; ) {
            b.write(n);
        }
        return c.getResponseCode() + " " + b.toString("UTF-8");
    }

    /** A JSR-172 element of one string, or of a sequence of the given elements. */
    private static Object element(String name, Object... elements) throws Exception {
        Class<?> type = platform.loadClass(RUNTIME, "javax.microedition.xml.rpc.Type");
        Class<?> element = platform.loadClass(RUNTIME, "javax.microedition.xml.rpc.Element");
        // With no children the result is a leaf of Type.STRING named in the test namespace.
        if (elements.length == 0) {
            return element.getConstructor(QName.class, type, int.class, int.class, boolean.class)
                    .newInstance(new QName(NS, name), type.getField("STRING").get(null), 1, 1, true);
        }
        // With children the result holds a ComplexType whose elements field is set to an array.
        // The array is created with the runtime's Element class so it fits that field's type.
        Object sequence = platform.loadClass(RUNTIME, "javax.microedition.xml.rpc.ComplexType").newInstance();
        Object array = java.lang.reflect.Array.newInstance(element, elements.length);
        for (int i = 0; i < elements.length; i++) {
            java.lang.reflect.Array.set(array, i, elements[i]);
        }
        sequence.getClass().getField("elements").set(sequence, array);
        return element.getConstructor(QName.class, type).newInstance(new QName(NS, name), sequence);
    }

    /** Calls echo(text) as a client of the platform: 003's OperationImpl secured by 026 on the client side. */
    private static Object echo(String text) throws Exception {
        // Uses the first constructor. It is given the operation name, an echo input holding in0,
        // an echoResponse output holding echoReturn, and null.
        Object op = platform.loadClass(RUNTIME, "com.ibm.pvcws.internal.jaxrpc.rpc.OperationImpl").getConstructors()[0]
                .newInstance(new QName(NS, "echo"), element("echo", element("in0")),
                        element("echoResponse", element("echoReturn")), null);
        PlatformRunner.call(op, "setProperty", "javax.xml.rpc.service.endpoint.address", endpoint);
        PlatformRunner.call(op, "setProperty", "com.ibm.pvcws.jaxrpc.soap.handler", "com.ibm.pvcws.wss.WSSHandler");
        // The ext configuration is named with the provider bundle's symbolic name before "::",
        // while the bnd one is given by path alone.
        PlatformRunner.call(op, "setProperty", "com.ibm.pvcws.wss.config.ext", BSN + "::/wss/client-ext.xml");
        PlatformRunner.call(op, "setProperty", "com.ibm.pvcws.wss.config.bnd", "/wss/client-bnd.xml");
        PlatformRunner.call(op, "setProperty", "com.ibm.pvcws.wss.config.sdesc", "Echo");
        PlatformRunner.call(op, "setProperty", "com.ibm.pvcws.wss.config.sport", "EchoPort");
        // The argument array is cast to Object so it reaches invoke as a single argument instead
        // of being spread across the call's parameters.
        Object[] reply = (Object[]) PlatformRunner.call(op, "invoke", (Object) new Object[] {text});
        // The reply's first element is echoReturn's value, "hello" for "hello".
        return reply[0];
    }

    @Test
    public void securedCallRoundTrips() throws Exception {
        assertEquals("hello", echo("hello"));
        // again after WS-Security's bundle is stopped and started
        platform.bundle("com.ibm.pvcws.wss").stop();
        platform.bundle("com.ibm.pvcws.wss").start();
        assertEquals("hello", echo("hello"));
    }

    @Test
    public void requestFailingTheConfigurationIsRefusedWithASoapFault() throws Exception {
        // A SOAP request with no security header at all, sent straight over HTTP.
        String plain = http("POST", endpoint, "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body><p:echo xmlns:p=\"" + NS + "\"><p:in0>hello</p:in0></p:echo></soapenv:Body></soapenv:Envelope>");
        // It must fail as a 500 SOAP fault that mentions FailedCheck.
        assertTrue(plain, plain.startsWith("500") && plain.indexOf("Fault") > 0 && plain.indexOf("FailedCheck") > 0);
        // Changing the stored password makes the next secured call fail.
        credentials.put("password", "changed");
        try {
            echo("hello");
            fail("accepted a wrong password");
        } catch (java.lang.reflect.InvocationTargetException e) {
            // the fault string of the server's FailedAuthentication
            assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).indexOf("user alice") > 0);
        } finally {
            // Restored in finally so securedCallRoundTrips still passes whichever test runs first.
            credentials.put("password", "secret");
        }
    }
}
