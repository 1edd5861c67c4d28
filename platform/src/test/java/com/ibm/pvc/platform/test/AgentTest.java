/*
 * Boots the headless platform once for the class, looks up the agent service, starts a local HTTPS
 * server and registers a proxy event listener, then drives the agent through its account,
 * configuration and download calls. Events the agent reports land in the shared events list, and
 * requests the server receives land in posted and ranges; clear empties all three before each test
 * so each assertion sees only its own session. A session is started by setAccountInfo and is
 * waited on until SESSION_COMPLETE appears or 30 seconds pass. sslMode rewrites the HTTPS
 * adaptor's configuration before a session, so a test chooses between trustall and one of the
 * trust stores startServer builds.
 */
package com.ibm.pvc.platform.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The device-management agent's parts in the headless start (013 extension, 014 HTTPS adaptors,
 * 022 bridge, 012's event receiver) around the stand-in agent, with a management server on
 * 127.0.0.1 that answers over HTTPS with a self-signed certificate.
 */
public class AgentTest {
    static final String AGENT = "com.ibm.osg.service.osgiagent.OSGiAgentService";
    static final String HTTPS_PID = "com.ibm.pvc.osgiagent.protocol.agentadaptor.https";
    static final String API = "com.ibm.pvc.osgiagent.extension";

    static PlatformRunner platform;
    static HttpsServer server;
    static byte[] bundleJar;
    /**
     * One entry per request to /dm, with method, Content-Type and body joined by spaces, so a test
     * can check the prefix of the first request.
     */
    static final List<String> posted = new ArrayList<String>();
    /**
     * The Range header of each /files/x.jar request, recorded as "null" when absent, so a resumed
     * download shows as two entries.
     */
    static final List<String> ranges = new ArrayList<String>();
    /**
     * Messages from the agent's event callbacks; the list is also the monitor on which session()
     * waits and the proxy notifies.
     */
    static final List<String> events = new ArrayList<String>();
    /**
     * Held as Object and used only through PlatformRunner.call.
     */
    static Object agent;

    @BeforeClass
    public static void start() throws Exception {
        platform = new PlatformRunner(Files.createTempDirectory("agent").toFile()).start(PlatformRunner.HEADLESS);
        agent = service(platform, AGENT);
        // Writes the server's key store and both trust stores into platform.area, where sslMode
        // later looks for a trust store by name.
        startServer(platform.area);
        // The listener interface is loaded from the extension bundle so the proxy implements the
        // same Class the agent calls through.
        Class<?> eventService = platform.loadClass(API, "com.ibm.pvc.osgiagent.core.EventService");
        Object recorder = Proxy.newProxyInstance(eventService.getClassLoader(), new Class[] {eventService}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                // Only eventCallBack is recorded; notifyAll wakes session() so it can check for
                // SESSION_COMPLETE without waiting out its one-second slice.
                if (m.getName().equals("eventCallBack")) {
                    synchronized (events) {
                        events.add((String) PlatformRunner.call(args[0], "getMessage"));
                        events.notifyAll();
                    }
                }
                // hashCode and equals get identity answers so the proxy can be stored and
                // compared; every other method, eventCallBack included, returns null.
                return m.getName().equals("hashCode") ? Integer.valueOf(System.identityHashCode(proxy))
                        : m.getName().equals("equals") ? Boolean.valueOf(proxy == args[0]) : null;
            }
        });
        // Registered with the extension bundle's context under the interface name, with no
        // properties.
        platform.bundle(API).getBundleContext().registerService(eventService.getName(), recorder, null);
    }

    /** Waits for a service; references are taken unfiltered, as the test sees the bundles' classes from elsewhere. */
    static Object service(PlatformRunner platform, String name) throws Exception {
        // Polls up to 200 times at 100 ms, about 20 seconds, and returns null if the service never
        // appears; with several registrations the first reference in the array is used.
        for (int i = 0; i < 200; i++) {
            ServiceReference[] refs = platform.context.getAllServiceReferences(name, null);
            if (refs != null) {
                return platform.context.getService(refs[0]);
            }
            Thread.sleep(100);
        }
        return null;
    }

    @AfterClass
    public static void stop() throws Exception {
        // The server stops with no grace delay before the platform shuts down.
        server.stop(0);
        platform.stop();
    }

    @Before
    public void clear() {
        events.clear();
        posted.clear();
        ranges.clear();
    }

    /** A server with a fresh self-signed key: /dm answers with the URL of /files/x.jar, which serves ranges. */
    static void startServer(File dir) throws Exception {
        File keys = new File(dir, "server.jks");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keystore", keys.getPath(), "-storepass", "password", "-keypass", "password", "-alias", "dm",
                "-dname", "CN=127.0.0.1", "-keyalg", "RSA", "-validity", "2", "-ext", "san=ip:127.0.0.1").inheritIO().start();
        // A nonzero exit from keytool fails the setup here, before the key store is read.
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new FileInputStream(keys), "password".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "password".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No trust managers are given because the server only presents its own certificate and
        // asks for none from clients.
        ssl.init(kmf.getKeyManagers(), null, null);
        KeyStore ca = KeyStore.getInstance("JKS");
        // Loading with a null password skips the store's integrity check and still gives access to
        // its certificates.
        ca.load(new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts")), null);
        // trust.jks holds the server's own certificate, so certificates mode accepts the server;
        // other.jks holds the first CA certificate of the JRE store, which did not sign the
        // self-signed key, so the handshake is refused.
        trustStore(new File(dir, "trust.jks"), ks.getCertificate("dm"));
        trustStore(new File(dir, "other.jks"), ca.getCertificate(ca.aliases().nextElement()));

        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        Manifest mf = new Manifest();
        mf.getMainAttributes().putValue("Manifest-Version", "1.0");
        mf.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        mf.getMainAttributes().putValue("Bundle-SymbolicName", "test.agent.download");
        // The jar holds only a manifest with bundle headers, enough for the framework to install
        // it as test.agent.download.
        new JarOutputStream(jar, mf).close();
        bundleJar = jar.toByteArray();

        // Port 0 lets the system pick a free port; url() and the /dm reply read it back from the
        // bound address.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/dm", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                posted.add(x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Content-Type") + " " + read(x.getRequestBody()));
                // The reply body is one line naming the download URL on this same server.
                send(x, 200, ("https://127.0.0.1:" + server.getAddress().getPort() + "/files/x.jar\n").getBytes("UTF-8"));
            }
        });
        server.createContext("/files/x.jar", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                String range = x.getRequestHeaders().getFirst("Range");
                ranges.add(String.valueOf(range));
                // A header such as bytes=512- is cut after the six-character prefix and before the
                // trailing dash, giving offset 512; without a header the whole jar is sent from
                // offset 0.
                int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
                byte[] rest = new byte[bundleJar.length - from];
                System.arraycopy(bundleJar, from, rest, 0, rest.length);
                // 206 marks a partial reply whenever a Range was asked for.
                send(x, range == null ? 200 : 206, rest);
            }
        });
        server.start();
    }

    /** A JKS trust store (password "password") that holds one certificate. */
    static void trustStore(File file, Certificate certificate) throws Exception {
        KeyStore trust = KeyStore.getInstance("JKS");
        // Loading with a null stream creates an empty store to fill.
        trust.load(null, null);
        trust.setCertificateEntry("dm", certificate);
        try (FileOutputStream out = new FileOutputStream(file)) {
            trust.store(out, "password".toCharArray());
        }
    }

    static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until read returns -1 (or 0), then decodes the whole body as UTF-8.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    static void send(HttpExchange x, int code, byte[] body) throws java.io.IOException {
        // The length is sent before the body so the response carries a fixed Content-Length; close
        // ends the exchange.
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    static String url(String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Sets the SSL mode (and trust store, whose password stays "password") in the HTTPS adaptor's configuration, as an administrator would. */
    static void sslMode(PlatformRunner platform, String mode, String... trustStore) throws Exception {
        Object cm = service(platform, "org.osgi.service.cm.ConfigurationAdmin");
        // The configuration is looked up under the adaptor's PID and bound to its bundle's
        // location, as in httpsSettingsAreHeldInConfigurationAdmin.
        Object config = PlatformRunner.call(cm, "getConfiguration", HTTPS_PID, platform.bundle(HTTPS_PID).getLocation());
        @SuppressWarnings("unchecked")
        Dictionary<String, Object> properties = (Dictionary<String, Object>) PlatformRunner.call(config, "getProperties");
        properties.put("SSLEnabler.mode", mode);
        // Without a trust store argument the earlier trustloc value stays in the properties.
        if (trustStore.length > 0) {
            properties.put("SSLEnabler.trustloc", new File(platform.area, trustStore[0]).getPath());
        }
        PlatformRunner.call(config, "update", properties);
    }

    /** Points the agent at the server, which starts a session, and waits for its end. */
    List<String> session(String addr) throws Exception {
        Hashtable<String, String> account = new Hashtable<String, String>();
        account.put("Addr", addr);
        PlatformRunner.call(agent, "setAccountInfo", "SampleAccount", account);
        synchronized (events) {
            // Waits in one-second slices until SESSION_COMPLETE is recorded or 30 seconds pass,
            // then returns a copy taken under the lock so later events do not change the caller's
            // list.
            for (long end = System.currentTimeMillis() + 30000; !events.contains("SESSION_COMPLETE") && System.currentTimeMillis() < end;) {
                events.wait(1000);
            }
            return new ArrayList<String>(events);
        }
    }

    @Test
    public void agentIsRegisteredUnderBothNamesAndTheExtensionAndBridgeTakeIt() throws Exception {
        // The agent must be the same object under both service names.
        assertSame(agent, service(platform, "com.ibm.pvc.osgiagent.core.OSGiAgentService"));
        Hashtable<?, ?> device = (Hashtable<?, ?>) PlatformRunner.call(agent, "getDeviceInfo");
        assertEquals("IBM", device.get("Man"));
        assertEquals("WCT", device.get("Mod"));
        Object platformService = service(platform, "com.ibm.pvc.osgiagent.core.PlatformSpecificService");
        Bundle swt = platform.bundle("org.eclipse.swt");
        List<String> fragments = new ArrayList<String>();
        // getBundleFragments is asked for the fragments of the SWT host; a GTK Linux fragment must
        // be among them.
        for (Object f : (Object[]) PlatformRunner.call(platformService, "getBundleFragments", swt)) {
            fragments.add(((Bundle) f).getSymbolicName());
        }
        assertTrue(fragments.toString(), fragments.toString().contains("org.eclipse.swt.gtk.linux."));
        // The using bundles show which bundles have taken the agent service: the bridge and the
        // extension must both be there.
        ServiceReference ref = platform.context.getAllServiceReferences(AGENT, null)[0];
        List<String> users = new ArrayList<String>();
        for (Bundle b : ref.getUsingBundles()) {
            users.add(b.getSymbolicName());
        }
        assertTrue(users.toString(), users.contains("com.ibm.pvc.wct.mgmtservice.com"));
        assertTrue(users.toString(), users.contains("com.ibm.pvc.osgiagent.extension"));
    }

    @Test
    public void httpsSettingsAreHeldInConfigurationAdmin() throws Exception {
        // Exactly one ManagedService must be registered under the adaptor's PID.
        ServiceReference[] refs = platform.context.getAllServiceReferences("org.osgi.service.cm.ManagedService", "(service.pid=" + HTTPS_PID + ")");
        assertEquals(1, refs.length);
        Object cm = service(platform, "org.osgi.service.cm.ConfigurationAdmin");
        Dictionary<?, ?> p = (Dictionary<?, ?>) PlatformRunner.call(PlatformRunner.call(cm, "getConfiguration", HTTPS_PID,
                platform.bundle(HTTPS_PID).getLocation()), "getProperties");
        assertEquals("password", p.get("SSLEnabler.trustpassword"));
        assertNotNull(p.get("SSLEnabler.mode"));
    }

    @Test
    public void sessionInstallsTheBundleTheServerNames() throws Exception {
        sslMode(platform, "trustall");
        List<String> seen = session(url("/dm"));
        assertTrue(seen.toString(), seen.contains("INSTALLED_BUNDLE test.agent.download"));
        assertEquals("SESSION_STARTED", seen.get(0));
        // The first request the server sees must be a SyncML DM POST whose body starts with
        // DevId=.
        assertTrue(posted.toString(), posted.get(0).startsWith("POST application/vnd.syncml.dm+xml DevId="));
        String location = platform.bundle("test.agent.download").getLocation();
        // The download is placed under the workspace's user applications folder and installed by
        // reference to that file.
        File placed = new File(new File(platform.area, "workspace/applications/user/eclipse"), "x.jar");
        assertEquals("reference:file:" + placed.getAbsolutePath(), location);
        assertArrayEquals(bundleJar, Files.readAllBytes(placed.toPath()));

        // again in certificates mode, with a trust store that holds the server's certificate
        platform.bundle("test.agent.download").uninstall();
        clear();
        sslMode(platform, "certificates", "trust.jks");
        seen = session(url("/dm"));
        assertTrue(seen.toString(), seen.contains("INSTALLED_BUNDLE test.agent.download"));
    }

    @Test
    public void untrustedServerEndsTheSessionWithATransportError() throws Exception {
        sslMode(platform, "certificates", "other.jks");
        // The query string makes this address differ from the one other tests set.
        List<String> seen = session(url("/dm?untrusted"));
        // The event right after the first must be the transport error, and posted stays empty
        // because no request gets past the handshake.
        assertTrue(seen.toString(), seen.get(1).startsWith("ERROR_Failed in transport"));
        assertTrue(posted.isEmpty());
    }

    @Test
    public void downloadResumesAPartialFile() throws Exception {
        sslMode(platform, "trustall");
        File file = new File(platform.area, "partial.jar");
        FileOutputStream out = new FileOutputStream(file);
        // Only the first half of the jar is written, so the handler must ask for the rest from
        // that offset.
        out.write(bundleJar, 0, bundleJar.length / 2);
        out.close();
        Object handler = platform.loadClass(HTTPS_PID, HTTPS_PID + ".DownloadHandler").newInstance();
        PlatformRunner.call(handler, "download", url("/files/x.jar"), file.getPath(), 30);
        assertArrayEquals(bundleJar, Files.readAllBytes(file.toPath()));
        // Two requests are expected, the first without Range and the second resuming at half the
        // jar's length; a 600-byte jar would give [null, bytes=300-].
        assertEquals("[null, bytes=" + bundleJar.length / 2 + "-]", ranges.toString());
    }
}
