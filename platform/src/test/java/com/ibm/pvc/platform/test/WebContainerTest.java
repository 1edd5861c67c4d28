/*
 * Starts one headless platform for the class in a fresh temporary area and waits up to twenty
 * seconds for an HttpService before the tests run. The tests send HTTP requests to the runner's
 * port, through the runner's get or the local get that also sends a User-Agent. Help classes are
 * reached with help(), which loads a class from org.eclipse.help.appserver and calls a static
 * method with no arguments. One test deploys an example web application bundle; one moves the help
 * server between listeners and restores it; one checks the help pages, including how a search word
 * is escaped.
 */
package com.ibm.pvc.platform.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

/**
 * The web container (com.ibm.pvc.webcontainer) on the headless start: it deploys a web application
 * bundle built on 010, runs the help application server of 004 for the help system, and the help
 * web application serves 001's help pages.
 */
public class WebContainerTest {
    private static PlatformRunner platform;

    @BeforeClass
    public static void start() throws Exception {
        platform = new PlatformRunner(Files.createTempDirectory("webcontainer").toFile()).start(PlatformRunner.HEADLESS);
        // getAllServiceReferences gives null while there is none; after 200 tries of 100 ms the
        // tests go ahead anyway.
        for (int i = 0; i < 200 && platform.context.getAllServiceReferences("org.osgi.service.http.HttpService", null) == null; i++) {
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        platform.stop();
    }

    /** GETs a path with a User-Agent header; "CODE\n" followed by the body. */
    static String get(String path, String userAgent) throws Exception {
        // No request method is set, so this is a GET.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + platform.port + path).openConnection();
        // Redirects come back as their own status code instead of being followed.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("User-Agent", userAgent);
        int code = c.getResponseCode();
        // For 400 and above the body is in the error stream, which can be null; then the body
        // stays empty.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int n; in != null && (n = in.read()) >= 0;) {
            out.write(n);
        }
        return code + "\n" + out.toString("UTF-8");
    }

    static Object help(String className, String method) throws Exception {
        // Passing the Class makes call invoke the method statically.
        return PlatformRunner.call(platform.loadClass("org.eclipse.help.appserver", className), method);
    }

    @Test
    public void webApplicationBundleIsDeployedAtItsContext() throws Exception {
        // The class sits inside a jar, so the URL path reads "file:/…/x.jar!/com/…"; the part
        // before "!/" is the jar's file URL, which installBundle can open.
        String example = WebContainerTest.class.getClassLoader()
                .getResource("com/ibm/osg/webapp/example/ExampleActivator.class").getPath();
        Bundle bundle = platform.context.installBundle(example.substring(0, example.indexOf("!/")));
        bundle.start();
        try {
            // Exactly one web application service is registered for the /example context.
            assertEquals(1, platform.context.getAllServiceReferences("com.ibm.osg.webapp.WebApplicationService",
                    "(webapp.context=/example)").length);
            String page = platform.get("/example/");
            assertTrue(page, page.startsWith("200\n") && page.contains("<form action=\"greeting\">"));
            // times=2 writes the greeting twice; a value that is not a number gives 500.
            assertEquals("200\nHello, Ann\nHello, Ann\n", platform.get("/example/greeting?name=Ann&times=2"));
            assertTrue(platform.get("/example/greeting?times=two").startsWith("500\n"));
        } finally {
            // Stopped in finally, so a failed check does not leave the application deployed.
            bundle.stop();
        }
        // Once the bundle is stopped, its context no longer answers.
        assertTrue(platform.get("/example/index.html").startsWith("404\n"));
        bundle.uninstall();
    }

    @Test
    public void helpServerRunsTheHelpWebApplicationOnTheContainer() throws Exception {
        assertEquals(Boolean.TRUE, help("org.eclipse.help.internal.base.BaseHelpSystem", "ensureWebappRunning"));
        assertEquals(Bundle.ACTIVE, platform.bundle("com.ibm.pvc.webcontainer").getState());
        assertEquals(Bundle.ACTIVE, platform.bundle("com.ibm.eswe.help.webapp").getState());
        String manager = "org.eclipse.help.internal.appserver.WebappManager";
        // The help server uses the container's port on 127.0.0.1.
        assertEquals(platform.port, help(manager, "getPort"));
        assertEquals("127.0.0.1", help(manager, "getHost"));

        // another listener is kept in reserve; it is taken when the container's stops being http, then none is left
        ServiceReference http = platform.context.getAllServiceReferences("org.osgi.service.http.HttpService", null)[0];
        // The listener knows the container's own setting by "http." plus the HttpService's
        // service.id.
        String sid = "http." + http.getProperty("service.id");
        Object listener = platform.context.getService(
                platform.context.getAllServiceReferences("com.ibm.pvc.webcontainer.listeners.HttpSettingListener", null)[0]);
        Dictionary<String, Object> setting = new Hashtable<String, Object>();
        setting.put("http.scheme", "http");
        setting.put("http.port", 8171);
        setting.put("http.address", "ALL");
        // The added setting, named "other", listens on 8171 on all addresses; adding it leaves the
        // help server where it was.
        PlatformRunner.call(listener, "settingsAdded", "other", setting);
        assertEquals(platform.port, help(manager, "getPort"));
        Dictionary<String, Object> change = new Hashtable<String, Object>();
        change.put("http.scheme", "https");
        try {
            // Turning the container's setting to https moves help to the reserve: port 8171, host
            // localhost.
            PlatformRunner.call(listener, "settingsModified", sid, change);
            assertEquals(8171, help(manager, "getPort"));
            assertEquals("localhost", help(manager, "getHost"));
            PlatformRunner.call(listener, "settingsRemoved", "other");
            // Once the reserve is removed as well, no listener is left and the port reads 0.
            assertEquals(0, help(manager, "getPort"));
        } finally {
            change.put("http.scheme", "http");
            // Restoring http in finally gives the container back to the other tests; the port
            // check after it confirms this.
            PlatformRunner.call(listener, "settingsModified", sid, change);
        }
        assertEquals(platform.port, help(manager, "getPort"));
    }

    @Test
    public void helpPagesAnswer() throws Exception {
        help("org.eclipse.help.internal.base.BaseHelpSystem", "ensureWebappRunning");
        // A crawler's User-Agent gets a page whose body follows the head directly; a Firefox one
        // gets a page that refers to advanced/advanced.jsp.
        String bot = get("/help/index.jsp", "Mozilla/5.0 (compatible; Googlebot/2.1)");
        assertTrue(bot, bot.startsWith("200\n") && bot.contains("<title>Help</title>\n</head>\n<body>\n"));
        String browser = get("/help/index.jsp", "Mozilla/5.0 (X11; Linux x86_64; rv:115.0) Gecko/20100101 Firefox/115.0");
        assertTrue(browser, browser.startsWith("200\n") && browser.contains("advanced/advanced.jsp"));
        assertTrue(get("/help/index.jsp?noscript=1", "Lynx/2.8").startsWith("200\n"));

        // The search word is the URL-encoded a"<b. It must come back escaped in the form's value
        // attribute and never appear raw.
        String advanced = get("/help/advanced/advanced.jsp?searchWord=a%22%3Cb", "Mozilla/5.0 Gecko/20100101 Firefox/115.0");
        assertTrue(advanced, advanced.startsWith("200\n") && advanced.contains("<form name=\"searchForm\""));
        assertTrue(advanced, advanced.contains("value=\"a&quot;&lt;b\"") && advanced.contains("<body dir=\"ltr\""));
        assertFalse(advanced, advanced.contains("a\"<b"));
    }
}
