/*
 * Starts one headless platform for the whole class in a temporary area and installs an empty
 * bundle, h1.client, in it. The tests get and register services through that bundle's context.
 * Services and their objects are used through PlatformRunner.call, because the interface classes
 * on the test classpath are distinct copies. Configuration Admin callbacks are dynamic proxies of
 * the cm bundle's interfaces, and each one records every call as a string on a queue. next() reads
 * that queue in order, waiting up to ten seconds. The restart test replaces the shared platform
 * field, so every later use, including stop(), works on the new instance.
 */
package com.ibm.pvc.platform.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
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
 * The persistence library (015), the Preferences service (008) and Configuration Admin (007) in the
 * headless platform, used through the service registry as other bundles use them.
 */
public class ServicesTest {
    /**
     * Symbolic name of the bundle that the cm interfaces are loaded from; its context also serves
     * as a second, unrelated bundle in the preferences test.
     */
    private static final String CM = "com.ibm.osg.service.cm";
    private static final String PREFS = "org.osgi.service.prefs.PreferencesService";
    /**
     * How a null last argument is recorded, so a call such as updated(null) reads "updated:null".
     */
    private static final String NULL = "null";
    /**
     * Holds the generated bundle jars and the persistence folder. The restart test starts again on
     * this same area.
     */
    private static File area;
    private static PlatformRunner platform;

    @BeforeClass
    public static void start() throws Exception {
        area = Files.createTempDirectory("services").toFile();
        platform = new PlatformRunner(area).start(PlatformRunner.HEADLESS);
        // The bundle is started because only a starting or active bundle has a BundleContext,
        // which client() needs.
        platform.context.installBundle(bundleJar("h1.client").toURI().toString()).start();
    }

    /** A jar holding only a manifest: a bundle that imports nothing. */
    private static File bundleJar(String symbolicName) throws Exception {
        // The jar is named after the bundle, so calling this again with the same name overwrites
        // the file at the same location.
        File jar = new File(area, symbolicName + ".jar");
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        mf.getMainAttributes().putValue("Bundle-SymbolicName", symbolicName);
        new JarOutputStream(new FileOutputStream(jar), mf).close();
        return jar;
    }

    /**
     * The test acts as the bundle h1.client (its services and calls come from that bundle): the test
     * classpath holds copies of the service interfaces, so the system bundle is not shown them.
     */
    private static BundleContext client() {
        // bundle() returns null if h1.client is absent, which happens if the restart test's new
        // framework does not bring it back.
        return platform.bundle("h1.client").getBundleContext();
    }

    /**
     * Polls about ten seconds (100 tries, 100 ms apart) for a reference before asking for the
     * service.
     */
    private static Object service(BundleContext context, String className) throws Exception {
        for (int i = 0; i < 100 && context.getServiceReference(className) == null; i++) {
            Thread.sleep(100);
        }
        return context.getService(context.getServiceReference(className));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stops whichever runner is current, which may be the restarted one.
        platform.stop();
    }

    private static Object configAdmin() throws Exception {
        return service(client(), "org.osgi.service.cm.ConfigurationAdmin");
    }

    /** Registers a cm callback interface answered by the handler; each call is put on the queue. */
    private static ServiceRegistration register(String type, Hashtable props, BlockingQueue<Object> calls) throws Exception {
        // Loading the interface through the cm bundle gives the class the framework and
        // Configuration Admin actually use, so the proxy is accepted under that name.
        Class<?> c = platform.loadClass(CM, "org.osgi.service.cm." + type);
        Object service = Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, (proxy, m, args) -> {
            // Object methods are answered locally and never recorded. equals is identity, hashCode
            // is the identity hash, and toString gives the interface name, so the framework can
            // keep the proxy in its tables.
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : type;
            }
            // The record is the method name, then the first argument when there are two, then the
            // last argument or "null". For example, a factory's updated(pid, props) gives
            // "updated:<pid>:{...}" and deleted(pid) gives "deleted:<pid>". The record is taken
            // before any change below, so it shows what the callback was given.
            calls.put(m.getName() + ":" + (args.length > 1 ? args[0] + ":" : "") + (args[args.length - 1] == null ? NULL : args[args.length - 1]));
            if (m.getName().equals("modifyConfiguration")) {
                Dictionary d = (Dictionary) args[1];
                // A plugin appends "+" and its own ranking to trace: rank 10 turns "0" into
                // "0+10".
                d.put("trace", d.get("trace") + "+" + props.get("service.cmRanking"));
            }
            return null;
        });
        // Registered through client(), so the service belongs to h1.client.
        return client().registerService(c.getName(), service, props);
    }

    private static Hashtable props(Object... kv) {
        Hashtable h = new Hashtable();
        // Key-value pairs; an odd number of arguments fails on the missing value.
        for (int i = 0; i < kv.length; i += 2) {
            h.put(kv[i], kv[i + 1]);
        }
        return h;
    }

    private static String next(BlockingQueue<Object> calls) throws InterruptedException {
        // Gives null after ten seconds with no call, which the assertions then report.
        return (String) calls.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void managedServiceGetsNullThenItsConfiguration() throws Exception {
        Object ca = configAdmin();
        BlockingQueue<Object> calls = new LinkedBlockingQueue<Object>();
        ServiceRegistration reg = register("ManagedService", props("service.pid", "h1.ms"), calls);
        // No configuration exists yet for h1.ms, so the first delivery is null.
        assertEquals("updated:" + NULL, next(calls));
        Object config = PlatformRunner.call(ca, "getConfiguration", "h1.ms");
        PlatformRunner.call(config, "update", props("Host", "127.0.0.1"));
        String delivered = next(calls);
        // The key arrives as written ("Host"), together with the service.pid that Configuration
        // Admin adds.
        assertTrue(delivered, delivered.contains("Host=127.0.0.1") && delivered.contains("service.pid=h1.ms"));
        // The lookup with lower-case "host" finds the value stored as "Host".
        assertEquals("127.0.0.1", ((Dictionary) PlatformRunner.call(config, "getProperties")).get("host"));
        // With no arguments, call picks the no-argument update, which delivers the stored
        // properties again.
        PlatformRunner.call(config, "update");
        assertTrue(next(calls).contains("Host=127.0.0.1"));
        PlatformRunner.call(config, "delete");
        // Deleting the configuration tells the managed service with updated(null).
        assertEquals("updated:" + NULL, next(calls));
        // After the delete, the same pid gives a fresh configuration that is delivered like the
        // first.
        config = PlatformRunner.call(ca, "getConfiguration", "h1.ms");
        PlatformRunner.call(config, "update", props("Host", "127.0.0.2"));
        delivered = next(calls);
        // String.valueOf keeps the message readable when next() timed out and returned null.
        assertTrue(String.valueOf(delivered), delivered != null && delivered.contains("Host=127.0.0.2"));
        reg.unregister();
    }

    @Test
    public void factoryConfigurationsAreUpdatedListedAndDeleted() throws Exception {
        Object ca = configAdmin();
        BlockingQueue<Object> calls = new LinkedBlockingQueue<Object>();
        ServiceRegistration reg = register("ManagedServiceFactory", props("service.pid", "h1.msf"), calls);
        // A factory configuration gets a generated pid, which the factory's updated call carries
        // as its first argument.
        Object config = PlatformRunner.call(ca, "createFactoryConfiguration", "h1.msf");
        String pid = (String) PlatformRunner.call(config, "getPid");
        PlatformRunner.call(config, "update", props("size", new Integer(3)));
        String delivered = next(calls);
        assertTrue(delivered, delivered.startsWith("updated:" + pid + ":") && delivered.contains("size=3"));
        // size is stored as an Integer, so the filter compares it as a number: 3 passes size>=2.
        // The filter with size>=4 finds nothing and gives null, not an empty array.
        Object[] listed = (Object[]) PlatformRunner.call(ca, "listConfigurations", "(&(service.factoryPid=h1.msf)(size>=2))");
        assertEquals(1, listed.length);
        assertEquals(pid, PlatformRunner.call(listed[0], "getPid"));
        assertNull(PlatformRunner.call(ca, "listConfigurations", "(&(service.factoryPid=h1.msf)(size>=4))"));
        PlatformRunner.call(config, "delete");
        // Deleting a factory configuration calls deleted with its pid.
        assertEquals("deleted:" + pid, next(calls));
        assertNull(PlatformRunner.call(ca, "listConfigurations", "(service.factoryPid=h1.msf)"));
        reg.unregister();
    }

    @Test
    public void pluginsModifyTheDeliveryInRankOrder() throws Exception {
        Object ca = configAdmin();
        BlockingQueue<Object> seen = new LinkedBlockingQueue<Object>();
        List<ServiceRegistration> plugins = new ArrayList<ServiceRegistration>();
        // Registered out of rank order, all aimed at h1.plugged through cm.target.
        for (int rank : new int[] {2000, 20, -5, 10}) {
            plugins.add(register("ConfigurationPlugin", props("service.cmRanking", new Integer(rank), "cm.target", "h1.plugged"), seen));
        }
        BlockingQueue<Object> calls = new LinkedBlockingQueue<Object>();
        ServiceRegistration reg = register("ManagedService", props("service.pid", "h1.plugged"), calls);
        assertEquals("updated:" + NULL, next(calls));
        Object config = PlatformRunner.call(ca, "getConfiguration", "h1.plugged");
        PlatformRunner.call(config, "update", props("trace", "0"));
        // below 0 and above 1000 a plugin sees a copy; from 0 to 1000 it changes what is kept and delivered
        assertTrue(next(calls).contains("trace=0+10+20"));
        // Plugins are called in ascending rank: -5, 10, 20, 2000. -5 sees "0" and changes only a
        // copy. 10 sees "0" and makes "0+10". 20 sees "0+10" and makes "0+10+20". 2000 sees
        // "0+10+20" in a copy. That gives the expected list.
        List<String> traces = new ArrayList<String>();
        for (Object s; (s = seen.poll()) != null;) {
            String call = (String) s;
            // Cuts the trace value out of the recorded dictionary, up to the next comma or closing
            // brace.
            traces.add(call.substring(call.indexOf("trace=") + 6).replaceAll("[,}].*", ""));
        }
        assertEquals("[0, 0, 0+10, 0+10+20]", traces.toString());
        assertEquals("0+10+20", ((Dictionary) PlatformRunner.call(config, "getProperties")).get("trace"));
        // Unregisters the plugins so they do not stay behind in the platform the other tests
        // share.
        for (ServiceRegistration p : plugins) {
            p.unregister();
        }
        reg.unregister();
    }

    @Test
    public void aConfigurationBoundToAnotherBundleIsRefused() throws Exception {
        Object ca = configAdmin();
        // The location argument binds the configuration to a bundle at another location than
        // h1.client's.
        Object config = PlatformRunner.call(ca, "getConfiguration", "h1.bound", "file:/elsewhere.jar");
        PlatformRunner.call(config, "update", props("secret", "s"));
        BlockingQueue<Object> calls = new LinkedBlockingQueue<Object>();
        ServiceRegistration reg = register("ManagedService", props("service.pid", "h1.bound"), calls);
        // h1.client's managed service for that pid gets nothing, not even updated(null), within
        // two seconds.
        assertNull(calls.poll(2, TimeUnit.SECONDS));
        reg.unregister();
    }

    @Test
    public void preferencesAreKeptPerBundleAndOursAnswerFirst() throws Exception {
        ServiceReference ref = client().getServiceReference(PREFS);
        // The client's default reference, which is the highest ranking and then the lowest id,
        // must come from this bundle.
        assertEquals("com.ibm.osg.service.prefs", ref.getBundle().getSymbolicName());
        Object mine = client().getService(ref);
        // Preferences are kept per bundle, so the cm bundle's service shows a separate tree.
        BundleContext other = platform.bundle(CM).getBundleContext();
        Object theirs = service(other, PREFS);

        // An absolute path creates missing ancestors as well; "/net" is checked to exist below.
        Object node = PlatformRunner.call(PlatformRunner.call(mine, "getSystemPreferences"), "node", "/net/proxy");
        PlatformRunner.call(node, "put", "host", "h");
        PlatformRunner.call(node, "putDouble", "ratio", 0.5);
        assertEquals("/net/proxy", PlatformRunner.call(node, "absolutePath"));
        // The boxed Double reaches the primitive double parameter because call does not type-check
        // primitive parameters, and invoke unboxes the value.
        assertEquals(0.5, PlatformRunner.call(node, "getDouble", "ratio", 0.0));
        Object root = PlatformRunner.call(mine, "getSystemPreferences");
        assertEquals(true, PlatformRunner.call(root, "nodeExists", "/net"));
        // The other bundle's system tree has neither the node nor its key.
        assertEquals(false, PlatformRunner.call(PlatformRunner.call(theirs, "getSystemPreferences"), "nodeExists", "/net"));
        assertNull(PlatformRunner.call(PlatformRunner.call(theirs, "getSystemPreferences"), "get", "host", null));

        PlatformRunner.call(node, "removeNode");
        // removeNode removes only this node; its parent "/net" stays.
        assertEquals(false, PlatformRunner.call(root, "nodeExists", "/net/proxy"));
        assertEquals(true, PlatformRunner.call(root, "nodeExists", "/net"));
    }

    @Test
    public void anUninstalledBundleLosesItsPreferences() throws Exception {
        // The same jar is installed twice, so both installs share one location.
        File jar = bundleJar("h1.prefs.owner");

        Bundle owner = platform.context.installBundle(jar.toURI().toString());
        owner.start();
        Object prefs = PlatformRunner.call(service(owner.getBundleContext(), PREFS), "getUserPreferences", "ann");
        PlatformRunner.call(prefs, "put", "k", "v");
        // flush writes the user's node before the bundle goes away.
        PlatformRunner.call(prefs, "flush");
        owner.uninstall();
        // The checks after reinstalling rely on the preferences having been dropped within this
        // pause.
        Thread.sleep(2000);

        owner = platform.context.installBundle(jar.toURI().toString());
        owner.start();
        Object service = service(owner.getBundleContext(), PREFS);
        // The reinstalled bundle starts with no users and no value.
        assertArrayEquals(new String[0], (String[]) PlatformRunner.call(service, "getUsers"));
        assertNull(PlatformRunner.call(PlatformRunner.call(service, "getUserPreferences", "ann"), "get", "k", null));
        owner.uninstall();
    }

    @Test
    public void persistenceNodesAreReadBackAfterTheManagerIsReleased() throws Exception {
        // PersistenceManager is used through its class in the bundle, with static calls.
        Class<?> pmClass = platform.loadClass("com.ibm.pvc.persistence", "com.ibm.pvc.persistence.PersistenceManager");
        String dir = new File(area, "persdata").getPath();
        Object pm = PlatformRunner.call(pmClass, "getPersistenceManager", dir);
        Object n = PlatformRunner.call(PlatformRunner.call(pm, "getUserNode", "u"), "node", "/a/b");
        PlatformRunner.call(n, "putByteArray", "bytes", new byte[] {1, 2});
        // flush goes through a fresh getUserNode lookup for the same user, which must cover the
        // child written above.
        PlatformRunner.call(PlatformRunner.call(pm, "getUserNode", "u"), "flush");
        PlatformRunner.call(pmClass, "releasePersistenceManager", pm);

        // A new manager for the same directory must find the bytes after the first manager was
        // released.
        pm = PlatformRunner.call(pmClass, "getPersistenceManager", dir);
        // The relative "a/b" resolves against the user root to the node written as "/a/b".
        Object back = PlatformRunner.call(PlatformRunner.call(pm, "getUserNode", "u"), "node", "a/b");
        // The null default passes the type check, so getByteArray(String, byte[]) is chosen.
        assertArrayEquals(new byte[] {1, 2}, (byte[]) PlatformRunner.call(back, "getByteArray", "bytes", null));
        PlatformRunner.call(pmClass, "releasePersistenceManager", pm);
    }

    @Test
    public void configurationsAndPreferencesOutliveARestart() throws Exception {
        Object config = PlatformRunner.call(configAdmin(), "getConfiguration", "h1.kept");
        // An Integer and a String[] are stored, to check that both types come back after the
        // restart.
        PlatformRunner.call(config, "update", props("port", new Integer(8111), "names", new String[] {"a", "b"}));
        Object prefs = service(client(), PREFS);
        Object node = PlatformRunner.call(PlatformRunner.call(prefs, "getUserPreferences", "bob"), "node", "ui");
        PlatformRunner.call(node, "putInt", "width", 640);
        // flush before stopping, so the width is written before the framework goes down.
        PlatformRunner.call(node, "flush");

        platform.stop();
        // The new runner uses the same area, so start() keeps the configuration area except for a
        // fresh config.ini, but takes a new port. client() below expects h1.client to be installed
        // again from that area.
        platform = new PlatformRunner(area).start(PlatformRunner.HEADLESS);

        BlockingQueue<Object> calls = new LinkedBlockingQueue<Object>();
        // Registering before asking for Configuration Admin; the first delivery must already carry
        // the kept values.
        ServiceRegistration reg = register("ManagedService", props("service.pid", "h1.kept"), calls);
        Object ca = configAdmin();
        String delivered = next(calls);
        assertTrue(delivered, delivered.contains("port=8111"));
        Object names = ((Dictionary) PlatformRunner.call(PlatformRunner.call(ca, "getConfiguration", "h1.kept"), "getProperties")).get("names");
        assertArrayEquals(new String[] {"a", "b"}, (String[]) names);
        reg.unregister();

        // Service objects from the old framework are not reused; everything is looked up again in
        // the new one.
        prefs = service(client(), PREFS);
        // Only h1.client's own users are listed, here just bob.
        assertArrayEquals(new String[] {"bob"}, (String[]) PlatformRunner.call(prefs, "getUsers"));
        node = PlatformRunner.call(PlatformRunner.call(prefs, "getUserPreferences", "bob"), "node", "ui");
        assertEquals(640, PlatformRunner.call(node, "getInt", "width", 0));
    }
}
