/*
 * Tests how AbstractWebApplicationService maps web-application paths onto bundle entries, using a
 * real temporary directory as the bundle's content. Dynamic proxies implement Bundle and
 * BundleContext, so the service is built without a framework. path turns the URLs it returns back
 * into paths relative to that directory.
 */
package com.ibm.osg.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class AbstractWebApplicationServiceTest {

    /** A web application service over a bundle whose entries are the files under root. */
    static WebApplicationService service(final File root) {
        final Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] {Bundle.class},
                new InvocationHandler() {
                    // Every Bundle method is answered the same way: its first argument is read as
                    // a path under root, giving that file's URL if the file exists and null
                    // otherwise.
                    public Object invoke(Object proxy, Method m, Object[] args) throws Exception {
                        File f = new File(root, (String) args[0]);
                        return f.exists() ? f.toURI().toURL() : null;
                    }
                });
        BundleContext context = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
                new Class<?>[] {BundleContext.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        // Every BundleContext call returns this bundle, whatever method was
                        // called.
                        return bundle;
                    }
                });
        return new AbstractWebApplicationService(context, new Hashtable()) {
        };
    }

    static String path(File root, URL url) {
        // File.toURI ends an existing directory's path with a slash, so cutting one character
        // fewer keeps the leading slash. For example, root /tmp/wab1/ (10 characters) and the
        // entry /tmp/wab1/WEB-INF/web.xml give /WEB-INF/web.xml.
        return url.getPath().substring(root.toURI().getPath().length() - 1);
    }

    @Test
    public void resourcesResolveAsInAWar() throws Exception {
        File root = Files.createTempDirectory("wab").toFile();
        for (String name : new String[] {"WEB-DATA/index.html", "WEB-INF/web.xml", "com/example/Page.class"}) {
            new File(root, name).getParentFile().mkdirs();
            new File(root, name).createNewFile();
        }
        WebApplicationService service = service(root);
        // Expected mapping: paths outside WEB-INF go under WEB-DATA with or without a leading
        // slash, WEB-INF/classes entries go to the bundle root, and an absent file gives null.
        assertEquals("/WEB-DATA/index.html", path(root, service.getResource("/index.html")));
        assertEquals("/WEB-DATA/index.html", path(root, service.getResource("index.html")));
        assertEquals("/WEB-INF/web.xml", path(root, service.getResource("/WEB-INF/web.xml")));
        assertEquals("/com/example/Page.class", path(root, service.getResource("/WEB-INF/classes/com/example/Page.class")));
        assertEquals(null, service.getResource("/missing.html"));
    }

    @Test
    public void resourcePathsComeFromTheResourceList() throws Exception {
        File root = Files.createTempDirectory("wab").toFile();
        // Without WEB-INF/resource.lst, only the root is listed. With it, each line is made
        // absolute in file order and the root comes last.
        assertArrayEquals(new String[] {"/"}, service(root).getResourcePaths());
        new File(root, "WEB-INF").mkdirs();
        Files.write(new File(root, "WEB-INF/resource.lst").toPath(), "index.html\n/images/logo.gif\n".getBytes("UTF-8"));
        assertArrayEquals(new String[] {"/index.html", "/images/logo.gif", "/"}, service(root).getResourcePaths());
    }
}
