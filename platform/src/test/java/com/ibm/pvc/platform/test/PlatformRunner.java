package com.ibm.pvc.platform.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Starts the platform in this JVM as platform/start.sh does: the framework from target/plugins, the
 * bundle list of target/configuration/config.ini, and an application run on its own thread. The
 * configuration and workspace live in an area of the test's own, so a second start on the same area
 * sees what the first one kept. The test classpath holds the bundles' jars too: reach bundle classes
 * through {@link #loadClass} and {@link #call}, never directly.
 */
public class PlatformRunner {
    /**
     * The application ids accepted by start; a WORKBENCH start also gets the plugin customization
     * file.
     */
    public static final String HEADLESS = "com.ibm.pvc.wct.application.simple.SimpleApplication";
    public static final String WORKBENCH = "org.eclipse.ui.ide.workbench";

    public final File area;
    public final int port;
    public BundleContext context;
    private Thread application;
    private volatile Throwable applicationFailure;

    public PlatformRunner(File area) throws IOException {
        this.area = area;
        // The HTTP port is chosen once per runner, so a new runner on the same area gets a new
        // port.
        this.port = freePort();
    }

    public static File target() {
        return new File(System.getProperty("platform.target", "target")).getAbsoluteFile();
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket is closed on return, so the port is
        // only free, not held.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts the framework and runs the application (HEADLESS or WORKBENCH) on a daemon thread. */
    public PlatformRunner start(String applicationId, String... properties) throws Exception {
        File configuration = new File(area, "configuration");
        configuration.mkdirs();
        // REPLACE_EXISTING lets a second start on the same area overwrite config.ini, while the
        // rest of the configuration area is kept.
        Files.copy(new File(target(), "configuration/config.ini").toPath(), new File(configuration, "config.ini").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Map<String, String> p = new HashMap<String, String>();
        File plugins = new File(target(), "plugins");
        p.put("osgi.install.area", target().toURI().toString());
        p.put("osgi.syspath", plugins.getPath());
        p.put("osgi.framework", new File(plugins, "org.eclipse.platform.org.eclipse.osgi.jar").toURI().toString());
        p.put("osgi.configuration.area", configuration.toURI().toString());
        p.put("osgi.instance.area", new File(area, "workspace").toURI().toString());
        // The framework keeps running after the application returns, until stop shuts it down.
        p.put("osgi.noShutdown", "true");
        p.put("eclipse.consoleLog", "true");
        p.put("eclipse.application", applicationId);
        p.put("org.osgi.service.http.port", Integer.toString(port));
        p.put("provisioning.configFile", new File(area, "install.properties").getPath());
        if (WORKBENCH.equals(applicationId)) {
            p.put("eclipse.pluginCustomization", new File(target(), "plugin_customization.ini").getPath());
        }
        // The extra properties come as key/value pairs and override the defaults above; an odd
        // last key is ignored.
        for (int i = 0; i + 1 < properties.length; i += 2) {
            p.put(properties[i], properties[i + 1]);
        }
        // The initial properties must be set before startup reads them.
        EclipseStarter.setInitialProperties(p);
        context = EclipseStarter.startup(new String[] {"-data", new File(area, "workspace").getPath()}, null);
        // EclipseStarter.run blocks for as long as the application runs, hence a thread of its
        // own. It is a daemon thread, so it does not keep the JVM alive. A failure is kept for
        // applicationRunning.
        application = new Thread("application") {
            public void run() {
                try {
                    EclipseStarter.run(null);
                } catch (Throwable t) {
                    applicationFailure = t;
                }
            }
        };
        application.setDaemon(true);
        application.start();
        return this;
    }

    /** The application thread is still running (the headless application never returns). */
    public boolean applicationRunning() {
        return application.isAlive() && applicationFailure == null;
    }

    public void stop() throws Exception {
        // This waits up to 20 s when the eclipse.application system property names the workbench,
        // otherwise 1 ms.
        application.join(WORKBENCH.equals(System.getProperty("eclipse.application")) ? 20000 : 1);
        if (application.isAlive()) {
            // The headless application never returns: don't let the shutdown wait a minute for it.
            Thread.currentThread().interrupt();
        }
        EclipseStarter.shutdown();
        // This clears the interrupt set above, so the calling thread is not left interrupted.
        Thread.interrupted();
    }

    /**
     * This gives null when no bundle has the name; loadClass then fails on it.
     */
    public Bundle bundle(String symbolicName) {
        for (Bundle b : context.getBundles()) {
            if (symbolicName.equals(b.getSymbolicName())) {
                return b;
            }
        }
        return null;
    }

    public Class<?> loadClass(String symbolicName, String className) throws ClassNotFoundException {
        return bundle(symbolicName).loadClass(className);
    }

    /**
     * Calls a public method by name and argument count on a bundle object (or on a Class, statically); of
     * overloads with that count, the first whose object parameters take the arguments.
     */
    public static Object call(Object target, String name, Object... args) throws Exception {
        // A Class target is called statically, with a null receiver. Primitive parameters and null
        // arguments match anything, so the overload taken follows getMethods order, which the JDK
        // leaves unspecified.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        methods: for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                for (int i = 0; i < args.length; i++) {
                    Class<?> type = m.getParameterTypes()[i];
                    if (!type.isPrimitive() && args[i] != null && !type.isInstance(args[i])) {
                        continue methods;
                    }
                }
                // Without this, a public method of a non-public implementation class cannot be
                // invoked reflectively.
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name);
    }

    /** Waits (up to a minute) until the workbench of a WORKBENCH start runs, and gives it. */
    public Object workbench() throws Exception {
        Class<?> ui = null;
        // This polls up to 600 × 100 ms = 60 s: first until the org.eclipse.ui.workbench bundle is
        // present, then until the workbench runs. If ui is still null, getWorkbench fails.
        for (int i = 0; i < 600 && (ui == null || !(Boolean) call(ui, "isWorkbenchRunning")); i++) {
            Thread.sleep(100);
            if (ui == null && bundle("org.eclipse.ui.workbench") != null) {
                ui = loadClass("org.eclipse.ui.workbench", "org.eclipse.ui.PlatformUI");
            }
        }
        return call(ui, "getWorkbench");
    }

    /** Work for the workbench's display thread. */
    public interface Task {
        Object run() throws Exception;
    }

    /** Runs a task on the workbench's display thread and hands back its result. */
    public static Object onDisplay(Object workbench, final Task task) throws Exception {
        // Slot 0 holds the result and slot 1 what the task threw. syncExec blocks until the
        // runnable has run, so both are set when it returns.
        final Object[] result = new Object[2];
        call(call(workbench, "getDisplay"), "syncExec", new Runnable() {
            public void run() {
                try {
                    result[0] = task.run();
                } catch (Throwable t) {
                    result[1] = t;
                }
            }
        });
        if (result[1] != null) {
            // Anything the task threw, assertion failures included, fails the caller.
            throw new AssertionError(result[1]);
        }
        return result[0];
    }

    /** Reads a field of a bundle object, declared in its class or a superclass. */
    public static Object field(Object o, String name) throws Exception {
        // The search starts at the object's own class, so a field shadows one of the same name in
        // a superclass.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Waits up to the timeout for a service of the named interface; null if none came. */
    public Object waitForService(String className, long millis) throws Exception {
        // The registry is checked at least once, even with a timeout of zero.
        long end = System.currentTimeMillis() + millis;
        do {
            // all references: the test classpath holds its own copies of some service interfaces
            org.osgi.framework.ServiceReference[] refs = context.getAllServiceReferences(className, null);
            if (refs != null) {
                // Of several services, the one behind the first reference is given.
                return context.getService(refs[0]);
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** GETs a path from the platform's HttpService; returns "CODE\n" followed by the body. */
    public String get(String path) throws IOException {
        return request("GET", path, null, null);
    }

    public String request(String method, String path, String contentType, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        // Redirects are not followed, so a 3xx code comes back as it is.
        c.setInstanceFollowRedirects(false);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        int code = c.getResponseCode();
        // A code of 400 or more is read from the error stream, which may be null; the body is then
        // empty.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
        }
        // e.g. "404\n" followed by the error body.
        return code + "\n" + out.toString("UTF-8");
    }
}
