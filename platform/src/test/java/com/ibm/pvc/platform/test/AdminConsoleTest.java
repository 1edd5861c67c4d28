/*
 * Starts one platform in a fresh temporary area, waits until the console answers, installs and
 * starts a generated bundle carrying metatype, and prepares an uninstalled plain bundle. Each test
 * drives a console page through PlatformRunner's get and request, whose answers begin with the
 * HTTP status, and then reads the effect back from the framework or from services reached through
 * PlatformRunner.call. The static fields are set once in start and shared by every test, together
 * with the cookie-held HTTP session. The bundle-action test uninstalls the plain bundle it
 * installs and puts the initial start level back, so the other tests see the same framework.
 */
package com.ibm.pvc.platform.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.startlevel.FrameworkStartLevel;

/**
 * The web administration console (009) and the configuration preference store (006) on the started
 * platform: pages over HTTP, and each form's action read back from the framework and its services.
 */
public class AdminConsoleTest {
    /**
     * Two object class definitions, each designated to a PID of the same name. The Integer type of
     * port is what makes the console refuse "abc", and the timeout default of 30 is what
     * getDefaultInt reads back in the preference store test.
     */
    private static final String METATYPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<metatype:MetaData xmlns:metatype=\"http://www.osgi.org/xmlns/metatype/v1.0.0\">\n"
            + " <OCD id=\"h2.sample.server\" name=\"Sample server\">\n"
            + "  <AD id=\"host\" name=\"Host\" type=\"String\" default=\"localhost\"/>\n"
            + "  <AD id=\"port\" name=\"Port\" type=\"Integer\" default=\"80\" required=\"true\"/>\n"
            + " </OCD>\n"
            + " <OCD id=\"h2.sample.client\" name=\"Sample client\">\n"
            + "  <AD id=\"timeout\" name=\"Timeout\" type=\"Integer\" default=\"30\"/>\n"
            + " </OCD>\n"
            + " <Designate pid=\"h2.sample.server\"><Object ocdref=\"h2.sample.server\"/></Designate>\n"
            + " <Designate pid=\"h2.sample.client\"><Object ocdref=\"h2.sample.client\"/></Designate>\n"
            + "</metatype:MetaData>\n";

    /**
     * Started once for the class and stopped after the last test; every request and every
     * framework lookup goes through it.
     */
    private static PlatformRunner platform;
    /**
     * Installed and started in start; its location is the one that configuration binds each PID
     * to.
     */
    private static Bundle sample;
    /**
     * Only the file URI of a jar with no metatype; the bundle-action test installs it through the
     * console and uninstalls it again.
     */
    private static String plainLocation;

    @BeforeClass
    public static void start() throws Exception {
        // The framework's area lives under this directory, beside the two generated jars.
        File dir = Files.createTempDirectory("console").toFile();
        // the pages keep their state in the HTTP session
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        // PlatformRunner.HEADLESS is passed to start as the platform's start mode.
        platform = new PlatformRunner(new File(dir, "area")).start(PlatformRunner.HEADLESS);
        // Polls every 200 ms for at most 60 s until the frameset page answers with status 200, so
        // that no test reaches the console before it serves pages. After the deadline the loop
        // ends without failing, and the tests that follow report the problem instead.
        long end = System.currentTimeMillis() + 60000;
        while (!platform.get("/smfadmin").startsWith("200") && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        // The bundle is installed from its file URI; starting it lets the metatype service read
        // the definitions for the configuration form.
        sample = platform.context.installBundle(jar(new File(dir, "sample.jar"), "h2.sample", METATYPE).toURI().toString());
        sample.start();
        plainLocation = jar(new File(dir, "plain.jar"), "h2.plain", null).toURI().toString();
    }

    @AfterClass
    public static void stop() throws Exception {
        platform.stop();
    }

    /**
     * Writes a minimal R4 bundle manifest with both the symbolic name and the bundle name set to
     * name, and version 1.0.0. When metatype is not null it is stored at
     * OSGI-INF/metatype/metatype.xml, the location the OSGi metatype service reads. With no
     * entries the jar holds the manifest alone.
     */
    private static File jar(File file, String name, String metatype) throws Exception {
        Manifest m = new Manifest();
        m.getMainAttributes().putValue("Manifest-Version", "1.0");
        m.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        m.getMainAttributes().putValue("Bundle-SymbolicName", name);
        m.getMainAttributes().putValue("Bundle-Version", "1.0.0");
        m.getMainAttributes().putValue("Bundle-Name", name);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), m)) {
            if (metatype != null) {
                out.putNextEntry(new ZipEntry("OSGI-INF/metatype/metatype.xml"));
                out.write(metatype.getBytes("UTF-8"));
            }
        }
        return file;
    }

    private static String get(String path) throws Exception {
        return platform.get(path);
    }

    /**
     * The body must already be URL-encoded; the returned string starts with the status, such as
     * "302" after an accepted form.
     */
    private static String post(String path, String form) throws Exception {
        return platform.request("POST", path, "application/x-www-form-urlencoded", form);
    }

    /** POSTs a form and gives the page the answer redirects to. */
    private static String redirect(String path, String form) throws Exception {
        // Redirects are not followed, so the 302 and its Location header can be checked instead of
        // the page the redirect leads to. This connection sends the cookies of the default
        // CookieHandler set in start, which keeps it in the same session.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + platform.port + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /**
     * Fails the test when nothing is registered under the class name. Otherwise it returns the
     * service of the first reference, and callers use that object only through
     * PlatformRunner.call.
     */
    private static Object service(String className) throws Exception {
        // the test's own class space holds no service packages: look at every registration
        ServiceReference[] refs = platform.context.getAllServiceReferences(className, null);
        assertNotNull(className, refs);
        return platform.context.getService(refs[0]);
    }

    /**
     * Asks ConfigurationAdmin for the configuration bound to the sample bundle's location and
     * returns its properties. The tests compare these values with Integer objects, so they check
     * the stored type as well as the number.
     */
    private static Dictionary configuration(String pid) throws Exception {
        Object ca = service("org.osgi.service.cm.ConfigurationAdmin");
        return (Dictionary) PlatformRunner.call(PlatformRunner.call(ca, "getConfiguration", pid, sample.getLocation()), "getProperties");
    }

    /**
     * Returns null once no installed bundle has that location, which is how the uninstall is
     * confirmed.
     */
    private static Bundle bundle(String location) {
        for (Bundle b : platform.context.getBundles()) {
            if (b.getLocation().equals(location)) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void framesetMenuAndBundleTableShowThePlatform() throws Exception {
        String frames = get("/smfadmin");
        assertTrue(frames, frames.contains("<FRAME src=\"/leftframe\"") && frames.contains("<FRAME src=\"/bundlemain"));
        String menu = get("/leftframe");
        assertTrue(menu, menu.contains("/useradmin/\"") && menu.contains("/logview/\""));
        String table = get("/bundlemain");
        Bundle console = platform.bundle("com.ibm.osg.smfadmin");
        // Expects the console's own row: the Active icon, a detail link carrying its bundle id,
        // and its name followed by its version.
        assertTrue(table, table.contains("running.gif\" alt=\"Active\"> <A href=\"/bundlemain?bundledetail=&bundleid="
                + console.getBundleId() + "\">Web administration console(1.0.0) </A>"));
        assertTrue(table, table.contains(console.getLocation()));
        // The status line comes before the body, so a served GIF reads "200", a newline, then the
        // GIF89a signature.
        assertTrue(get("/staticcontent/ibm_logo.gif").startsWith("200\nGIF89a"));
    }

    @Test
    public void bundleActionsAndStartLevelsChangeTheFramework() throws Exception {
        // The file URI contains ':' and '/', so it is encoded before going into the query string.
        String url = URLEncoder.encode(plainLocation, "UTF-8");
        assertTrue(get("/smfadmin?action=installstart&url=" + url).contains("Started " + plainLocation));
        Bundle b = bundle(plainLocation);
        assertEquals(Bundle.ACTIVE, b.getState());
        get("/smfadmin?action=stop&url=" + url);
        assertEquals(Bundle.RESOLVED, b.getState());
        // The bundle form acts on each bundle whose checkbox is "check" plus its id, and it
        // answers with a redirect.
        assertTrue(post("/bundlemain/", "start=Start&check" + b.getBundleId() + "=on").startsWith("302"));
        assertEquals(Bundle.ACTIVE, b.getState());
        assertTrue(get("/smfadmin?action=setbsl&value=5&url=" + url).contains("has been changed"));
        assertEquals(5, b.adapt(BundleStartLevel.class).getStartLevel());
        // A start level change names the bundle by id and takes the new level from the "bundlesl"
        // field for that id.
        post("/bundlemain/", "change=Change&id=" + b.getBundleId() + "&bundlesl" + b.getBundleId() + "=3");
        assertEquals(3, b.adapt(BundleStartLevel.class).getStartLevel());
        FrameworkStartLevel fw = platform.context.getBundle(0).adapt(FrameworkStartLevel.class);
        int initial = fw.getInitialBundleStartLevel();
        get("/smfadmin?action=setibsl&value=" + (initial + 1));
        assertEquals(initial + 1, fw.getInitialBundleStartLevel());
        // Set back through the framework, so that bundles installed later by other tests get the
        // original initial start level.
        fw.setInitialBundleStartLevel(initial);
        assertTrue(get("/smfadmin?action=uninstall&url=" + url).contains("Uninstalled"));
        assertNull(bundle(plainLocation));
    }

    @Test
    public void wrongInputsAnswerWithTheConsolesOwnMessages() throws Exception {
        // A refusal still comes with status 200; only the text tells that the system bundle was
        // not stopped.
        assertEquals("200\nThe action is not allowed on bundle System Bundle.", get("/smfadmin?action=stop&url=System%20Bundle"));
        assertEquals(Bundle.ACTIVE, platform.context.getBundle(0).getState());
        assertTrue(get("/smfadmin?action=install&url=file:/no/such.jar").contains("Could not install file:/no/such.jar"));
        assertTrue(get("/smfadmin?action=start&url=file:/no/such.jar").contains("no bundle is installed from this location"));
        int level = platform.context.getBundle(0).adapt(FrameworkStartLevel.class).getStartLevel();
        // The console refuses this level, and the assertion after it checks that the framework's
        // level stayed the same.
        assertTrue(get("/smfadmin?action=setfwsl&value=1").contains("was not changed"));
        assertEquals(level, platform.context.getBundle(0).adapt(FrameworkStartLevel.class).getStartLevel());
        // the same refusal from the bundle form is written to the message area
        post("/bundlemain/", "stop=Stop&check0=on");
        // The form posted just before is not checked directly; its refusal shows on the next
        // bundle table.
        assertTrue(get("/bundlemain").contains(": The action is not allowed on bundle System Bundle."));
    }

    @Test
    public void detailPageShowsServicesPackagesAndConfigurationForm() throws Exception {
        Bundle console = platform.bundle("com.ibm.osg.smfadmin");
        String detail = get("/bundlemain?bundledetail=&bundleid=" + console.getBundleId());
        assertTrue(detail, detail.contains("org.osgi.service.useradmin.UserAdminListener"));
        // exported packages: imported by the preference store, and one nobody imports
        assertTrue(detail, detail.contains("com.ibm.osg.service.metatype") && detail.contains("com.ibm.osg.smfadmin.nls"));
        assertTrue(detail, detail.contains("This bundle has no configuration."));
        detail = get("/bundlemain?bundledetail=&bundleid=" + sample.getBundleId());
        // The form field names join "txt", the attribute id and the PID; for example, port of
        // h2.sample.server becomes txtporth2.sample.server.
        assertTrue(detail, detail.contains("<H3>Sample server</H3>") && detail.contains("name=\"txtporth2.sample.server\""));
        // An id that is not a number yields a message instead of a detail page.
        assertTrue(get("/bundlemain?bundledetail=&bundleid=x9").contains("Invalid bundle ID: x9"));
    }

    @Test
    public void configurationFormUpdatesConfigurationAdmin() throws Exception {
        // Port comes last so that each post only appends its value. With "8125" the text is stored
        // as the Integer 8125, and the client's "20" becomes 20.
        String form = "configure=Configure&bundleID=" + sample.getBundleId() + "&txthosth2.sample.server=localhost"
                + "&txttimeouth2.sample.client=20&txtporth2.sample.server=";
        assertTrue(post("/bundlemain/", form + "8125").startsWith("302"));
        assertEquals(8125, configuration("h2.sample.server").get("port"));
        assertEquals(20, configuration("h2.sample.client").get("timeout"));
        // "abc" is not an Integer, so the update is refused and the stored port stays 8125. The
        // console then reports "Port: invalid value" on the sample's detail page.
        post("/bundlemain/", form + "abc");
        get("/smfadmin");
        assertTrue(get("/bundlemain?bundledetail=&bundleid=" + sample.getBundleId()).contains("Port: invalid value"));
        assertEquals(8125, configuration("h2.sample.server").get("port"));
    }

    @Test
    public void preferenceStoreReadsAndWritesTheConfiguration() throws Exception {
        Object ca = service("org.osgi.service.cm.ConfigurationAdmin");
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put("timeout", 45);
        // Stores 45 directly, so the store must read the value ConfigurationAdmin holds and not
        // just the metatype default.
        PlatformRunner.call(PlatformRunner.call(ca, "getConfiguration", "h2.sample.client", sample.getLocation()), "update", props);
        Class<?> c = platform.loadClass("com.ibm.eswe.preference", "com.ibm.eswe.preference.ConfigAdminPreferenceStore");
        Object store = PlatformRunner.call(c, "getConfigAdminPreferenceStore", "h2.sample", "h2.sample.client");
        assertEquals(45, PlatformRunner.call(store, "getInt", "timeout"));
        assertEquals(30, PlatformRunner.call(store, "getDefaultInt", "timeout"));
        // a text from a field editor is stored in the attribute's type
        c.getMethod("setValue", String.class, String.class).invoke(store, "timeout", "50");
        PlatformRunner.call(store, "save");
        assertEquals(50, configuration("h2.sample.client").get("timeout"));
        // A PID with no configuration yields a store that contains no key.
        Object unknown = PlatformRunner.call(c, "getConfigAdminPreferenceStore", "h2.sample", "h2.no.such.pid");
        assertFalse((Boolean) PlatformRunner.call(unknown, "contains", "timeout"));
    }

    @Test
    public void servicesPageListsSortsAndDetailsServices() throws Exception {
        String asc = get("/servicemain");
        String desc = get("/servicemain?sort=desc");
        String a = "com.ibm.osg.service.metatype.MetaTypeService";
        String z = "org.osgi.service.wireadmin.WireAdmin";
        // Both class names must appear, the metatype service before the wire admin in the
        // ascending list and the other way round when sorted descending.
        assertTrue(asc.indexOf(a) > 0 && asc.indexOf(a) < asc.indexOf(z));
        assertTrue(desc.indexOf(z) > 0 && desc.indexOf(z) < desc.indexOf(a));
        // The service.id of a ConfigurationAdmin registration selects the detail page, which links
        // back to the registering bundle.
        Object id = platform.context.getAllServiceReferences("org.osgi.service.cm.ConfigurationAdmin", null)[0].getProperty("service.id");
        String detail = get("/servicemain?servicedetail&id=" + id);
        assertTrue(detail, detail.contains("Registered by <A href=\"/bundlemain?bundledetail=&bundleid="));
        assertTrue(detail, detail.contains("com.ibm.pvc.007_cm"));
    }

    @Test
    public void logViewShowsThePlatformsLog() throws Exception {
        Object log = service("org.osgi.service.log.LogService");
        // Level 3 is LOG_INFO in the OSGi LogService, which the page shows as "Info". The pattern
        // allows any text in the cell between the level and the message.
        PlatformRunner.call(log, "log", 3, "console test marker");
        String page = get("/logview");
        assertTrue(page, page.matches("(?s).*>Info</TD><TD[^>]*>[^<]*</TD><TD[^>]*>console test marker</TD>.*"));
    }

    @Test
    public void userAdminPagesCreateChangeAndDeleteRoles() throws Exception {
        Object ua = service("org.osgi.service.useradmin.UserAdmin");
        get("/useradmin?createuser=true");
        // The property is added to the pending user form held in the session and is only applied
        // when the next post creates the role.
        post("/useradmin/", "createuser=1&txtusername=alice&txtname=mail&txtvalue=alice%40localhost&addprop=Add");
        assertTrue(post("/useradmin/", "createuser=1&txtusername=alice&create=Create").startsWith("302"));
        Object alice = PlatformRunner.call(ua, "getRole", "alice");
        assertNotNull(alice);
        assertEquals("alice@localhost", ((Dictionary) PlatformRunner.call(alice, "getProperties")).get("mail"));
        // Creating an existing role is refused with a redirect whose Location carries the
        // URL-encoded message.
        String again = redirect("/useradmin/", "createuser=1&txtusername=alice&create=Create");
        assertTrue(again, again.endsWith("msg=The%20role%20alice%20already%20exists."));
        get("/useradmin?creategroup=true");
        // The existing role is first added as a basic member of the pending group, and the next
        // post creates the group with that member.
        post("/useradmin/", "creategroup=1&txtusername=staff&ExistingRole=alice&Basic=Add");
        post("/useradmin/", "creategroup=1&txtusername=staff&create=Create");
        Object[] members = (Object[]) PlatformRunner.call(PlatformRunner.call(ua, "getRole", "staff"), "getMembers");
        assertEquals("alice", PlatformRunner.call(members[0], "getName"));
        // the page's role list follows UserAdmin's events, which come asynchronously
        String list = get("/useradmin");
        // Retries for at most 50 × 100 ms before the final assertion reports the list.
        for (int i = 0; i < 50 && !list.contains("staff"); i++) {
            Thread.sleep(100);
            list = get("/useradmin");
        }
        assertTrue(list, list.contains("staff"));
        // a non-ASCII name comes out as typed
        get("/useradmin?createuser=true");
        // The name is sent as percent-encoded UTF-8, and the role is looked up by the same Unicode
        // text.
        post("/useradmin/", "createuser=1&txtusername=J%C3%BCrgen&create=Create");
        assertNotNull(PlatformRunner.call(ua, "getRole", "J\u00fcrgen"));
        // Every role checked as "check" plus its name is deleted, except the predefined
        // user.anyone, which remains.
        post("/useradmin/", "checkalice=on&checkJ%C3%BCrgen=on&checkuser.anyone=on");
        assertNull(PlatformRunner.call(ua, "getRole", "alice"));
        assertNull(PlatformRunner.call(ua, "getRole", "J\u00fcrgen"));
        assertNotNull(PlatformRunner.call(ua, "getRole", "user.anyone"));
    }

    @Test
    public void wireAdminPageListsTheWires() throws Exception {
        assertTrue(get("/wireadmin").contains("No wires are defined."));
        Object wa = service("org.osgi.service.wireadmin.WireAdmin");
        // No service is registered under either PID, so the page lists the new wire's
        // wireadmin.pid together with "No producer".
        Object wire = PlatformRunner.call(wa, "createWire", "h2.producer", "h2.consumer", new Hashtable<String, Object>());
        String pid = (String) ((Dictionary) PlatformRunner.call(wire, "getProperties")).get("wireadmin.pid");
        String page = get("/wireadmin");
        assertTrue(page, page.contains(pid) && page.contains("No producer"));
    }
}
