/*
 * Runs JUnit tests against a headless platform that is started once per class in a temporary
 * directory. startPlatform registers a Calc under a fixed pid from a small generated bundle. Each
 * test then exports it through the WebServiceProvider service, by service id or by pid, and checks
 * the WSDL and SOAP replies that PlatformRunner's HTTP helpers return. Each test undoes its export
 * in a finally block, so the next test starts with nothing exposed. Platform services are reached
 * by reflection through PlatformRunner.call, because their classes live in the platform's bundles.
 * The pid test restarts the platform, which replaces the shared platform and calculator fields.
 */
package com.ibm.pvc.platform.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Web services for OSGi (024) and its manager pages (025) in the headless platform: a service of
 * this test is exposed by service id or pid, its WSDL fetched and called with SOAP over HTTP, and
 * consumed again through a generated client bundle.
 */
public class WebServicesTest {
    /**
     * Used both as the calculator's service.pid and as the id given to exportPid, so it also
     * appears in the /ws/pid/ paths.
     */
    private static final String PID = "h4.calculator";
    /**
     * Same name as Calculator.class.getName(). The local Calc and any client generated from its
     * WSDL are registered under it, and only the generated ones carry ws.location.
     */
    private static final String IFACE = "com.ibm.pvc.platform.test.Calculator";
    private static File area;
    /**
     * Reassigned by startPlatform on each start, so the helpers read it through this field and
     * never keep their own copy.
     */
    private static PlatformRunner platform;
    /**
     * sid() reads its service.id, which differs after a restart because startPlatform registers a
     * new Calc.
     */
    private static ServiceRegistration calculator;

    /** The service that is exposed. */
    public static class Calc implements Calculator {
        public int add(int a, int b) {
            return a + b;
        }

        public int divide(int a, int b) throws IOException {
            // The checked exception is what the SOAP tests expect to come back as a fault carrying
            // this message.
            if (b == 0) throw new IOException("division by zero");
            return a / b;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // One directory serves every start, including the restart in pidExportsSurviveARestart, so
        // state kept in it is found again.
        area = Files.createTempDirectory("webservices").toFile();
        startPlatform();
    }

    private static void startPlatform() throws Exception {
        platform = new PlatformRunner(area).start(PlatformRunner.HEADLESS);
        // Fails the class setup if the provider is not there within 20 seconds.
        assertNotNull(platform.waitForService("com.ibm.pvcws.osgi.proxy.WebServiceProvider", 20000));
        Hashtable props = new Hashtable();
        props.put("service.pid", PID);
        // Registered with a service.pid so the same service can be exported either by id or by
        // pid.
        calculator = client().registerService(Calculator.class.getName(), new Calc(), props);
        // Polls at most 100 times at 100 ms, about ten seconds, and stops as soon as either /ws or
        // /wsman answers something other than 404. It does not fail if neither ever does.
        for (int i = 0; i < 100 && platform.get("/ws").startsWith("404") && platform.get("/wsman/").startsWith("404"); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * The test registers its services as the bundle h4.client, which imports nothing: the test
     * classpath holds copies of the bundles' interfaces, so the system bundle would not match them.
     */
    private static BundleContext client() throws Exception {
        // Installing at a location that is already installed returns the bundle already there, so
        // later calls reuse h4.client rather than adding a second one.
        File jar = new File(area, "h4.client.jar");
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        mf.getMainAttributes().putValue("Bundle-SymbolicName", "h4.client");
        // The jar holds only the manifest, which the JarOutputStream constructor writes, so
        // closing it at once completes the file.
        new JarOutputStream(new FileOutputStream(jar), mf).close();
        Bundle b = platform.context.installBundle(jar.toURI().toString());
        b.start();
        // Services registered through this context belong to h4.client.
        return b.getBundleContext();
    }

    @AfterClass
    public static void stop() throws Exception {
        platform.stop();
    }

    /**
     * Looked up on every use with a 5 second wait, so callers get the provider of the current
     * platform after a restart.
     */
    private static Object provider() throws Exception {
        return platform.waitForService("com.ibm.pvcws.osgi.proxy.WebServiceProvider", 5000);
    }

    private static String sid() {
        // service.id is a number in the registry. Its decimal text forms the id in /ws/sid/ paths
        // and in the export calls.
        return calculator.getReference().getProperty("service.id").toString();
    }

    /**
     * Builds an RPC-style SOAP envelope in the test namespace, where argument i becomes element in
     * i. For example, soap(path, "add", "2", "3") sends
     * <p:add><p:in0>2</p:in0><p:in1>3</p:in1></p:add>. Arguments are inserted without escaping, so
     * they must hold no markup characters. The reply starts with the HTTP status, as the
     * startsWith checks rely on.
     */
    private static String soap(String path, String op, String... args) throws IOException {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:p=\"http://test.platform.pvc.ibm.com\">"
                + "<e:Body><p:" + op + ">");
        for (int i = 0; i < args.length; i++) {
            b.append("<p:in" + i + ">" + args[i] + "</p:in" + i + ">");
        }
        b.append("</p:" + op + "></e:Body></e:Envelope>");
        return platform.request("POST", path, "text/xml; charset=utf-8", b.toString());
    }

    @Test
    public void exposedBySidServesWsdlAndSoapCalls() throws Exception {
        PlatformRunner.call(provider(), "exportSid", sid());
        try {
            String wsdl = platform.get("/ws/sid/" + sid() + "?wsdl");
            assertTrue(wsdl, wsdl.startsWith("200"));
            // The advertised endpoint must be the loopback address with this platform's port and
            // the same sid path.
            assertTrue(wsdl, wsdl.contains("location=\"http://127.0.0.1:" + platform.port + "/ws/sid/" + sid() + "\""));
            assertTrue(wsdl, wsdl.contains("<operation name=\"add\">"));

            String reply = soap("/ws/sid/" + sid(), "add", "2", "3");
            assertTrue(reply, reply.startsWith("200"));
            // 2 + 3 traced through the service gives 5 inside the addResponse element.
            assertTrue(reply, reply.contains("addResponse") && reply.contains(">5</"));

            // a checked exception of the service comes back as a SOAP fault
            reply = soap("/ws/sid/" + sid(), "divide", "1", "0");
            // A service exception gives HTTP 500 rather than a normal reply.
            assertTrue(reply, reply.startsWith("500"));
            assertTrue(reply, reply.contains("Fault>") && reply.contains("Server.generalException")
                    && reply.contains("division by zero"));
        } finally {
            // In finally so a failed assertion does not leave the service exported for the other
            // tests.
            PlatformRunner.call(provider(), "unexportSid", sid());
        }
        // Once unexported, the WSDL answers 404, while a SOAP POST to the same path still gets a
        // 500 fault rather than a 404.
        assertTrue(platform.get("/ws/sid/" + sid() + "?wsdl").startsWith("404"));
        String reply = soap("/ws/sid/" + sid(), "add", "2", "3");
        assertTrue(reply, reply.startsWith("500") && reply.contains("Fault>"));
    }

    /** Listeners learn the WSDL of a service exposed by its id. */
    @Test
    public void listenersGetTheWsdlOfASidExport() throws Exception {
        Class<?> listener = platform.loadClass("com.ibm.pvcws.osgi", "com.ibm.pvcws.internal.service.WebServiceProviderListener");
        // Slot 0 takes the second argument of serviceExposed and slot 1 that of serviceNotExposed.
        // An array lets the anonymous handler write results the test can read.
        final String[] told = new String[2];
        // The interface class is loaded from the web services bundle, so the proxy implements the
        // same Class the provider looks for. Every call on it returns null.
        Object l = Proxy.newProxyInstance(listener.getClassLoader(), new Class[] {listener}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                if (m.getName().equals("serviceExposed")) told[0] = (String) args[1];
                if (m.getName().equals("serviceNotExposed")) told[1] = (String) args[1];
                return null;
            }
        });
        // Registered through h4.client under the listener interface's name so the provider finds
        // it.
        ServiceRegistration reg = client().registerService(listener.getName(), l, null);
        String prefix = "http://127.0.0.1:" + platform.port;
        // Added before the export so the WSDL address reported to listeners is built from this
        // prefix. The finally block removes it with the listener.
        PlatformRunner.call(provider(), "addURLPrefix", prefix);
        try {
            PlatformRunner.call(provider(), "exportSid", sid());
            PlatformRunner.call(provider(), "unexportSid", sid());
        } finally {
            PlatformRunner.call(provider(), "removeURLPrefix", prefix);
            reg.unregister();
        }
        assertNotNull(told[0]);
        // The reported WSDL address must contain the prefix followed by the sid path.
        assertTrue(told[0], told[0].contains(prefix + "/ws/sid/" + sid()));
    }

    @Test
    public void consumedThroughAGeneratedClientBundle() throws Exception {
        PlatformRunner.call(provider(), "exportSid", sid());
        // The proxy service is found within 5 seconds or the test fails on the null below.
        Object proxies = platform.waitForService("com.ibm.pvcws.osgi.proxy.WSProxyService", 5000);
        String url = "http://127.0.0.1:" + platform.port + "/ws/sid/" + sid() + "?wsdl";
        try {
            Hashtable props = new Hashtable();
            // genclass=true asks register to generate classes for the client bundle.
            props.put("genclass", "true");
            // Looked up with its exact parameter types and invoked directly, matching
            // register(String, Dictionary).
            Method register = proxies.getClass().getMethod("register", String.class, Dictionary.class);
            assertEquals(Boolean.TRUE, register.invoke(proxies, url, props));
            assertTrue(Arrays.asList((String[]) PlatformRunner.call(proxies, "list")).contains(url));

            // util.wsdl: a proxy without a bundle
            Class<?> factory = platform.loadClass("com.ibm.pvcws.osgi", "com.ibm.pvcws.util.wsdl.WSDLProxyFactory");
            Method getProxy = factory.getMethod("getWSProxy", Class.class, String.class, Dictionary.class);
            // A static factory method, so the receiver is null. The returned object implements the
            // test's own Calculator, and 3 + 4 comes back as 7 over SOAP.
            Calculator direct = (Calculator) getProxy.invoke(null, Calculator.class, url, null);
            assertEquals(7, direct.add(3, 4));

            // The ws.location=* filter keeps only generated clients and leaves out the local Calc
            // registered under the same name.
            ServiceReference[] refs = platform.context.getAllServiceReferences(IFACE, "(ws.location=*)");
            assertNotNull(refs);
            assertEquals("http://127.0.0.1:" + platform.port + "/ws/sid/" + sid(), refs[0].getProperty("ws.location"));
            Object calc = platform.context.getService(refs[0]);
            // 40 + 2 through the generated client, returned boxed as Integer 42.
            assertEquals(Integer.valueOf(42), PlatformRunner.call(calc, "add", 40, 2));
            try {
                // A fault reaches here wrapped in InvocationTargetException by the reflective
                // call. If divide returns normally, the AssertionError is not caught by that catch
                // and fails the test.
                PlatformRunner.call(calc, "divide", 1, 0);
                throw new AssertionError("no fault");
            } catch (java.lang.reflect.InvocationTargetException e) {
                assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).contains("division by zero"));
            }

            // registered again: the rebuilt client bundle does not import the package it exported itself
            props.put("genclass", "true");
            // Registering the same URL a second time must succeed, and the rebuilt client must
            // still answer 2 + 3 with 5.
            assertEquals(Boolean.TRUE, register.invoke(proxies, url, props));
            refs = platform.context.getAllServiceReferences(IFACE, "(ws.location=*)");
            assertEquals(Integer.valueOf(5), PlatformRunner.call(platform.context.getService(refs[0]), "add", 2, 3));
        } finally {
            // Drops the generated client before the export it was built from.
            PlatformRunner.call(proxies, "unregister", url);
            PlatformRunner.call(provider(), "unexportSid", sid());
        }
        assertFalse(Arrays.asList((String[]) PlatformRunner.call(proxies, "list")).contains(url));
        // getAllServiceReferences returns null, not an empty array, when nothing matches.
        assertNull(platform.context.getAllServiceReferences(IFACE, "(ws.location=*)"));
    }

    @Test
    public void managerPagesExposeConsumeAndTest() throws Exception {
        assertTrue(platform.get("/wsman/index").contains("Web Services for OSGi Manager"));
        String page = platform.get("/wsman/expose");
        // In the page's HTML the link's ampersands are written as &amp;. The closing quote makes
        // sure the id ends there, so an id of 12 cannot match a link for 123.
        assertTrue(page, page.contains("/wsman/doexpose?action=expose&amp;method=sid&amp;id=" + sid() + "\""));
        String url = "http://127.0.0.1:" + platform.port + "/ws/sid/" + sid() + "?wsdl";
        try {
            assertTrue(platform.get("/wsman/doexpose?action=expose&method=sid&id=" + sid()).contains("Service successfully created."));
            assertTrue(platform.get("/wsman/exposedlist").contains(url));
            // An unknown action is answered with a message naming it, not with an exception page.
            assertTrue(platform.get("/wsman/doexpose?action=frobnicate&id=" + sid()).contains("Invalid action 'frobnicate'."));

            page = platform.request("POST", "/wsman/consume", "application/x-www-form-urlencoded",
                    "button=Create&wsdl=" + URLEncoder.encode("http://127.0.0.1:1/nothing?wsdl", "UTF-8"));
            assertTrue(page, page.contains("Error</font>"));
            page = platform.request("POST", "/wsman/consume", "application/x-www-form-urlencoded",
                    "button=Create&username=u&password=p&wsdl=" + URLEncoder.encode(url, "UTF-8"));
            // A successful consume answers with a page that points to /wsman/list.
            assertTrue(page, page.contains("URL=/wsman/list"));
            // a consume with blank options gets none of the previous consume's
            page = platform.request("POST", "/wsman/consume", "application/x-www-form-urlencoded",
                    "button=Create&wsdl=" + URLEncoder.encode(url, "UTF-8"));
            assertTrue(page, page.contains("URL=/wsman/list"));
            // The consumed WSDL is installed as a bundle at location "ws:" plus the URL. Its
            // wsdl-props entry holds the Java-serialized options of the latest consume, read back
            // here.
            Object options = new ObjectInputStream(platform.context.getBundle("ws:" + url).getEntry("wsdl-props").openStream()).readObject();
            assertFalse(String.valueOf(options), String.valueOf(options).contains("username"));
            // non-ASCII form values come back as typed
            page = platform.request("POST", "/wsman/consume", "application/x-www-form-urlencoded",
                    "button=Clear+Selected&quickwsdl=W%C3%B6rld");
            assertTrue(page, page.contains("W\u00f6rld"));
            page = platform.get("/wsman/list");
            assertTrue(page, page.contains("ws:" + url) && page.contains("__test=" + IFACE));

            page = platform.request("POST", "/wsman/test", "application/x-www-form-urlencoded",
                    "__test=" + IFACE + "&__step=run&__testName=add&add.arg0.in0=20&add.arg1.in1=22");
            assertTrue(page, page.contains("Success") && page.contains("42"));
        } finally {
            // Removes the consumed bundle through the list page. The removal of the export is
            // asserted afterwards, still inside finally.
            platform.get("/wsman/list?remove=" + URLEncoder.encode(url, "UTF-8"));
            assertTrue(platform.get("/wsman/doexpose?action=remove&method=sid&id=" + sid()).contains("Service successfully removed."));
        }
        assertFalse(platform.get("/wsman/list").contains("ws:" + url));
    }

    @Test
    public void pidExportsSurviveARestart() throws Exception {
        PlatformRunner.call(provider(), "exportPid", PID);
        assertTrue(platform.get("/ws/pid/" + PID + "?wsdl").startsWith("200"));
        // The restart reuses the same area, so the export must come back from the platform's
        // stored state. startPlatform registers a new Calc with the same pid, but it gets a new
        // service id.
        platform.stop();
        startPlatform();
        try {
            // Asked of the new platform's provider, which provider() looks up again.
            assertEquals(Boolean.TRUE, PlatformRunner.call(provider(), "isPidExported", PID));
            String wsdl = platform.get("/ws/pid/" + PID + "?wsdl");
            assertTrue(wsdl, wsdl.startsWith("200") && wsdl.contains("/ws/pid/" + PID + "\""));
            String reply = soap("/ws/pid/" + PID, "add", "1", "1");
            assertTrue(reply, reply.contains(">2</"));
            // and after the web services bundle alone is stopped and started
            platform.bundle("com.ibm.pvcws.osgi").stop();
            platform.bundle("com.ibm.pvcws.osgi").start();
            reply = soap("/ws/pid/" + PID, "add", "1", "1");
            assertTrue(reply, reply.contains(">2</"));
        } finally {
            // Undone in finally so the restarted platform is left with no pid export, which the
            // 404 check below confirms.
            PlatformRunner.call(provider(), "unexportPid", PID);
        }
        assertTrue(platform.get("/ws/pid/" + PID + "?wsdl").startsWith("404"));
    }
}

/** The interface the test service is exposed with. */
interface Calculator {
    int add(int a, int b);

    int divide(int a, int b) throws IOException;
}
