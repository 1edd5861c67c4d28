/*
 * Starts the platform once with its workbench and drives the SWT user interface by reflection,
 * because the widget classes belong to the platform's bundles. Widget access runs inside
 * PlatformRunner.onDisplay on the workbench's display. One test installs an extra bundle and
 * compares the Platform Manager view's table with the framework's bundle list. The other runs menu
 * actions and polls for the dialog shell each one opens. Teardown closes the workbench on the
 * display before stopping the platform.
 */
package com.ibm.pvc.platform.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.pvc.platform.test.PlatformRunner.Task;

/**
 * The workbench start (needs a display, e.g. Xvfb): it opens the Platform Manager perspective, whose
 * view lists the platform's bundles, and the launcher's actions are in the menu.
 */
public class WorkbenchTest {
    private static PlatformRunner platform;
    /**
     * The object returned by platform.workbench(), the root for the window, page, shell and
     * display lookups.
     */
    private static Object workbench;

    @BeforeClass
    public static void start() throws Exception {
        platform = new PlatformRunner(Files.createTempDirectory("workbench").toFile()).start(PlatformRunner.WORKBENCH);
        workbench = platform.workbench();
        // A fixed two-second pause so the window and its active page exist before the tests.
        // Nothing checks that they do.
        Thread.sleep(2000);
    }

    @AfterClass
    public static void stop() throws Exception {
        // The workbench is closed from inside a display task, like every other widget call here.
        onDisplay(new Task() {
            public Object run() throws Exception {
                return PlatformRunner.call(workbench, "close");
            }
        });
        platform.stop();
    }

    static Object onDisplay(Task task) throws Exception {
        return PlatformRunner.onDisplay(workbench, task);
    }

    static Object activePage() throws Exception {
        return PlatformRunner.call(PlatformRunner.call(workbench, "getActiveWorkbenchWindow"), "getActivePage");
    }

    @Test
    public void platformManagerListsTheBundles() throws Exception {
        // Bundle-Name is optional
        Manifest manifest = new Manifest();
        // The manifest has neither Bundle-ManifestVersion nor Bundle-Name. The bundle is installed
        // but never started, so it should show as Installed with an empty name.
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        manifest.getMainAttributes().putValue("Bundle-SymbolicName", "test.unnamed");
        File jar = new File(platform.area, "unnamed.jar");
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        platform.context.installBundle(jar.toURI().toString());
        @SuppressWarnings("unchecked")
        List<String> names = (List<String>) onDisplay(new Task() {
            public Object run() throws Exception {
                Object page = activePage();
                assertEquals("com.ibm.pvc.platform.manager.richapp.PlatformManagerPerspective",
                        PlatformRunner.call(PlatformRunner.call(page, "getPerspective"), "getId"));
                Object view = PlatformRunner.call(page, "findView", "com.ibm.pvc.platform.manager.richapp.PlatformManagerView");
                // opened again, the view knows the new bundle; "Current plug-in configuration" lists them all
                PlatformRunner.call(page, "hideView", view);
                view = PlatformRunner.call(page, "showView", "com.ibm.pvc.platform.manager.richapp.PlatformManagerView");
                // tree and table are read as fields of the view object through
                // PlatformRunner.field.
                Object tree = PlatformRunner.field(view, "tree");
                // Selects the first tree item and sends the tree an event, so the view fills its
                // table for that selection.
                PlatformRunner.call(tree, "select", ((Object[]) PlatformRunner.call(tree, "getItems"))[0]);
                // The Event class is loaded from the SWT bundle, because notifyListeners expects
                // that bundle's Event type.
                PlatformRunner.call(tree, "notifyListeners", 13, platform.loadClass("org.eclipse.swt", "org.eclipse.swt.widgets.Event").newInstance());
                Object table = PlatformRunner.call(PlatformRunner.field(view, "table"), "getTable");
                List<String> rows = new ArrayList<String>();
                for (Object item : (Object[]) PlatformRunner.call(table, "getItems")) {
                    // A row is the text of column 2 and column 3 joined by "|", such as
                    // "Installed|" for the unnamed bundle.
                    rows.add(PlatformRunner.call(item, "getText", 2) + "|" + PlatformRunner.call(item, "getText", 3));
                }
                return rows;
            }
        });
        // One table row per bundle in the framework.
        assertEquals(platform.context.getBundles().length, names.size());
        assertTrue(names.toString(), names.contains("Resolved|Platform Manager") && names.contains("Installed|"));
        for (String row : names) {
            // every state has its text, a lazy bundle's STARTING too
            assertTrue(names.toString(), !row.startsWith("|"));
        }
    }

    /** Finds a menu item by its label in the menu bar's menus, filling each menu as a click would. */
    static Object menuItem(String label) throws Exception {
        // Called only from inside display tasks, such as openFromMenu's, since it reads widgets.
        Object shell = PlatformRunner.call(PlatformRunner.call(workbench, "getActiveWorkbenchWindow"), "getShell");
        for (Object item : (Object[]) PlatformRunner.call(PlatformRunner.call(shell, "getMenuBar"), "getItems")) {
            Object menu = PlatformRunner.call(item, "getMenu");
            // Each menu is sent an event before its items are read, so menus that fill themselves
            // when shown have their items.
            PlatformRunner.call(menu, "notifyListeners", 22, platform.loadClass("org.eclipse.swt", "org.eclipse.swt.widgets.Event").newInstance());
            for (Object sub : (Object[]) PlatformRunner.call(menu, "getItems")) {
                // Labels are compared exactly, mnemonic ampersand included, as in "&Install...".
                if (label.equals(PlatformRunner.call(sub, "getText"))) {
                    return sub;
                }
            }
        }
        // null when no top-level menu has the label, so openFromMenu's getData call then has
        // nothing to act on.
        return null;
    }

    /** Chooses the menu item and returns the title of the dialog it opens, closing the dialog. */
    static String openFromMenu(final String label) throws Exception {
        final Object display = PlatformRunner.call(workbench, "getDisplay");
        onDisplay(new Task() {
            public Object run() throws Exception {
                // From the menu item's data, getInnerItem leads to the action the item runs.
                final Object action = PlatformRunner.call(PlatformRunner.call(PlatformRunner.call(menuItem(label), "getData"), "getInnerItem"), "getAction");
                // asyncExec lets the display task return at once. The action then runs later on
                // the display thread, even if it stays in its dialog.
                return PlatformRunner.call(display, "asyncExec", new Runnable() {
                    public void run() {
                        try {
                            PlatformRunner.call(action, "run");
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        });
        // Checks for a dialog at most 100 times, 100 ms apart, about ten seconds in all.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            Object title = onDisplay(new Task() {
                public Object run() throws Exception {
                    Object main = PlatformRunner.call(PlatformRunner.call(workbench, "getActiveWorkbenchWindow"), "getShell");
                    for (Object shell : (Object[]) PlatformRunner.call(display, "getShells")) {
                        // Any visible shell other than the main window's counts as the dialog. Its
                        // title is read before it is closed.
                        if (shell != main && (Boolean) PlatformRunner.call(shell, "isVisible")) {
                            String text = (String) PlatformRunner.call(shell, "getText");
                            PlatformRunner.call(shell, "close");
                            return text;
                        }
                    }
                    return null;
                }
            });
            if (title != null) {
                return (String) title;
            }
        }
        // null when no dialog appeared in time, which fails the caller's assertEquals.
        return null;
    }

    @Test
    public void launcherActionsOpenTheUpdateManager() throws Exception {
        // Each label must open a dialog with the given title, and each dialog is closed before the
        // next.
        assertEquals("Install/Update", openFromMenu("&Install..."));
        assertEquals("Product Configuration", openFromMenu("&Manage Applications..."));
    }
}
