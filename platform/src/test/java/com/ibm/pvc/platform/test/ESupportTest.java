/*
 * Drives the workbench's Help > eSupport action through reflection against a workbench platform
 * started once for the class, whose platform, workbench and display live in static fields. Test a
 * uninstalls the eSupport web application bundle, fires the action and looks for a shell titled
 * "eSupport" whose texts hold the error message. Its finally block installs and resolves the
 * bundle again, and test b depends on that; NAME_ASCENDING ordering is what makes a run before b.
 * Test b puts a recording browser into the client's singleton, fires the action, and checks the
 * URL it receives and the HTTP answers under /eSupport.
 */
package com.ibm.pvc.platform.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.osgi.framework.Bundle;

/**
 * The eSupport action in the workbench's Help menu (needs a display, e.g. Xvfb): it starts the help
 * server and the eSupport web application and shows the eSupport page's URL in a browser; without
 * the web application it shows its error dialog.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ESupportTest {
    private static PlatformRunner platform;
    private static Object workbench;
    private static Object display;

    @BeforeClass
    public static void start() throws Exception {
        // Each run gets a fresh temporary directory, so nothing carries over from an earlier run.
        platform = new PlatformRunner(Files.createTempDirectory("esupport").toFile()).start(PlatformRunner.WORKBENCH);
        workbench = platform.workbench();
        display = PlatformRunner.call(workbench, "getDisplay");
        // A fixed pause before any test touches the workbench's UI.
        Thread.sleep(2000);
    }

    @AfterClass
    public static void stop() throws Exception {
        // The workbench is closed on its display thread before the platform is stopped.
        onDisplay("close", workbench);
        platform.stop();
    }

    /** Calls a method on the display thread and hands back its result. */
    static Object onDisplay(final String method, final Object target, final Object... args) throws Exception {
        // Relies on the static workbench, so it can be used only after start() has run.
        return PlatformRunner.onDisplay(workbench, new PlatformRunner.Task() {
            public Object run() throws Exception {
                return PlatformRunner.call(target, method, args);
            }
        });
    }

    /** Appends the texts of a control and of all controls inside it. */
    static void collectTexts(Object control, StringBuilder texts) throws Exception {
        // Works only by reflection: any public no-argument getText adds that text followed by '|',
        // and any public no-argument getChildren is walked depth-first. A dialog with a label "A"
        // inside a composite gives "A|".
        for (Method m : control.getClass().getMethods()) {
            if (m.getName().equals("getText") && m.getParameterTypes().length == 0) {
                texts.append(onDisplay("getText", control)).append('|');
            }
            if (m.getName().equals("getChildren") && m.getParameterTypes().length == 0) {
                for (Object child : (Object[]) onDisplay("getChildren", control)) {
                    collectTexts(child, texts);
                }
            }
        }
    }

    /** Selects Help > eSupport without waiting for it (it may open a modal dialog). */
    static void runESupportAction() throws Exception {
        // The Event class is loaded through the platform's SWT bundle, because the test cannot
        // name SWT types directly.
        final Object event = platform.loadClass("org.eclipse.swt", "org.eclipse.swt.widgets.Event").newInstance();
        // asyncExec returns at once, so a modal dialog opened by the action cannot block the test
        // thread. Any exception, including the AssertionError, is raised on the display thread and
        // does not reach this caller.
        PlatformRunner.call(display, "asyncExec", new Runnable() {
            public void run() {
                try {
                    Object shell = PlatformRunner.call(PlatformRunner.call(workbench, "getActiveWorkbenchWindow"), "getShell");
                    // Every top-level menu is searched, not only Help; the search stops at the
                    // first matching item.
                    for (Object item : (Object[]) PlatformRunner.call(PlatformRunner.call(shell, "getMenuBar"), "getItems")) {
                        Object menu = PlatformRunner.call(item, "getMenu");
                        PlatformRunner.call(menu, "notifyListeners", 22, event); // SWT.Show fills the menu
                        for (Object sub : (Object[]) PlatformRunner.call(menu, "getItems")) {
                            // The item's text includes the mnemonic ampersand, so the comparison
                            // is against "&eSupport".
                            if ("&eSupport".equals(PlatformRunner.call(sub, "getText"))) {
                                PlatformRunner.call(sub, "notifyListeners", 13, event); // SWT.Selection
                                return;
                            }
                        }
                    }
                    throw new AssertionError("no eSupport item in the menus");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void a_withoutTheWebApplicationAnErrorDialogShows() throws Exception {
        // Removing the web application bundle is what makes the action fail and open its error
        // dialog.
        Bundle webapp = platform.bundle("com.ibm.esupport.client.webapp");
        webapp.uninstall();
        try {
            runESupportAction();
            Object dialog = null;
            // Polls up to 100 times at 100 ms (about ten seconds) for a shell titled "eSupport";
            // if several match, the last one seen is kept.
            for (int i = 0; i < 100 && dialog == null; i++) {
                Thread.sleep(100);
                for (Object shell : (Object[]) onDisplay("getShells", display)) {
                    if ("eSupport".equals(onDisplay("getText", shell))) {
                        dialog = shell;
                    }
                }
            }
            assertNotNull("no error dialog", dialog);
            StringBuilder texts = new StringBuilder();
            collectTexts(dialog, texts);
            // The texts are collected first and the dialog is closed before the assertion, so a
            // failed check does not leave a modal dialog open for the next test.
            onDisplay("close", dialog);
            assertTrue(texts.toString(), texts.toString().contains("eSupport could not be started or shown."));
        } finally {
            // Reinstalls the bundle from the built plugins directory. Without this, test b would
            // find no web application.
            Bundle again = platform.context.installBundle(
                    new File(PlatformRunner.target(), "plugins/com.ibm.pvc.esupport-webapp.jar").toURI().toString());
            Object packages = platform.context.getService(
                    platform.context.getAllServiceReferences("org.osgi.service.packageadmin.PackageAdmin", null)[0]);
            // The Bundle[] is wrapped in an Object[] so that the varargs call passes the whole
            // array as the single argument to resolveBundles.
            PlatformRunner.call(packages, "resolveBundles", new Object[] {new Bundle[] {again}});
        }
    }

    @Test
    public void b_theActionShowsTheESupportPage() throws Exception {
        // displayURL is called on the display thread while the test thread polls the list, so a
        // thread-safe list is used.
        final List<String> shown = new CopyOnWriteArrayList<String>();
        Class<?> browserType = platform.loadClass("org.eclipse.help.appserver", "org.eclipse.help.browser.IBrowser");
        // The proxy is defined in IBrowser's own class loader so the client code can cast it.
        // Methods returning boolean get FALSE, because a proxy that returns null for a primitive
        // result throws a NullPointerException.
        Object browser = Proxy.newProxyInstance(browserType.getClassLoader(), new Class<?>[] {browserType},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("displayURL")) {
                            shown.add((String) args[0]);
                        }
                        return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        // the system browser is outside the test: a recording one stands in for it
        Class<?> system = platform.loadClass("com.ibm.esupport.client", "com.ibm.esupport.escplugin.EscSystem");
        // The static field "instance" holds the singleton, hence get(null); its private "browser"
        // field is replaced with the recording proxy.
        Field instance = system.getDeclaredField("instance");
        Field cached = system.getDeclaredField("browser");
        instance.setAccessible(true);
        cached.setAccessible(true);
        cached.set(instance.get(null), browser);

        runESupportAction();
        // Waits up to about ten seconds for the first URL.
        for (int i = 0; i < 100 && shown.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // The string form of the list checks that exactly one URL was shown, on the platform's
        // HTTP port.
        assertEquals("[http://127.0.0.1:" + platform.port + "/eSupport]", shown.toString());
        assertEquals(Bundle.ACTIVE, platform.bundle("com.ibm.eswe.help.webapp").getState());
        // get returns the status code followed by the body, so the first three characters are the
        // status. Without the trailing slash the answer is a redirect.
        assertEquals("302", platform.get("/eSupport").substring(0, 3));
        String page = platform.get("/eSupport/");
        assertTrue(page, page.startsWith("200\n") && page.contains("<h1>eSupport</h1>"));
    }
}
