/*
 * Starts the workbench platform, opens the JNDI Admin perspective once, and keeps its binding list
 * and detail views in static fields. The tests then work those views as a user would, on the
 * display thread: filling private widgets found by field name and firing selection events at
 * buttons and column headers. The first test adds, sorts, edits, checks and removes bindings. The
 * second sets a provider that cannot connect and checks the error label. The helpers touch widgets
 * directly, so they must be called from inside an onDisplay task.
 */
package com.ibm.pvc.platform.test;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.pvc.platform.test.PlatformRunner.Task;

/**
 * The JNDI Admin perspective in the workbench start (needs a display, e.g. Xvfb): the binding list
 * and detail views over the platform's JNDI provider, driven as a user clicks them.
 */
public class JndiAdminTest {
    static PlatformRunner platform;
    static Object workbench;
    static Object list;
    static Object detail;

    static Object onDisplay(Object workbench, Task task) throws Exception {
        return PlatformRunner.onDisplay(workbench, task);
    }

    @BeforeClass
    public static void start() throws Exception {
        platform = new PlatformRunner(Files.createTempDirectory("jndi").toFile()).start(PlatformRunner.WORKBENCH);
        workbench = platform.workbench();
        Thread.sleep(2000);
        // The perspective and view lookups touch the UI, so they run on the display thread; list
        // and detail are set here for every test to use.
        onDisplay(workbench, new Task() {
            public Object run() throws Exception {
                Object page = PlatformRunner.call(workbench, "showPerspective", "com.ibm.pvc.jndi.manager.JNDIAdminPerspective",
                        PlatformRunner.call(workbench, "getActiveWorkbenchWindow"));
                list = PlatformRunner.call(page, "findView", "com.ibm.pvc.jndi.manager.views.BindingListView");
                detail = PlatformRunner.call(page, "findView", "com.ibm.pvc.jndi.manager.views.BindingDetailView");
                return null;
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        // The workbench is closed on the display thread before the platform is stopped.
        onDisplay(workbench, new Task() {
            public Object run() throws Exception {
                return PlatformRunner.call(workbench, "close");
            }
        });
        platform.stop();
    }

    static Object field(Object o, String name) throws Exception {
        return PlatformRunner.field(o, name);
    }

    /** Clicks a button (or a column header) of a view. */
    static void click(Object widget) throws Exception {
        // 13 is SWT.Selection. The Event is built through the platform's SWT class loader.
        PlatformRunner.call(widget, "notifyListeners", 13, platform.loadClass("org.eclipse.swt", "org.eclipse.swt.widgets.Event").newInstance());
    }

    /**
     * Sets a named text field of the detail view, then calls the view's validate, which the OK
     * click that follows relies on.
     */
    static void type(String field, String text) throws Exception {
        PlatformRunner.call(field(detail, field), "setText", text);
        PlatformRunner.call(detail, "validate");
    }

    /** The rows of the bindings table as name=value. */
    static List<String> rows() throws Exception {
        List<String> rows = new ArrayList<String>();
        for (Object item : (Object[]) PlatformRunner.call(field(list, "bindingListTable"), "getItems")) {
            // Column 0 holds the name and column 2 the value, so a row reads like
            // "orders=jdbc:derby:orders".
            rows.add(PlatformRunner.call(item, "getText", 0) + "=" + PlatformRunner.call(item, "getText", 2));
        }
        return rows;
    }

    /**
     * setChecked on a viewer does not fire check-state events. This helper therefore checks each
     * row whose name matches and then calls the view's checkStateChanged itself.
     */
    static void check(String name) throws Exception {
        Object viewer = field(list, "tableViewer");
        for (Object item : (Object[]) PlatformRunner.call(field(list, "bindingListTable"), "getItems")) {
            if (name.equals(PlatformRunner.call(item, "getText", 0))) {
                PlatformRunner.call(viewer, "setChecked", PlatformRunner.call(item, "getData"), true);
            }
        }
        // The cast makes varargs pass one null argument instead of a null argument array.
        PlatformRunner.call(list, "checkStateChanged", (Object) null);
    }

    @Test
    public void bindingsAreAddedEditedSortedAndRemoved() throws Exception {
        onDisplay(workbench, new Task() {
            public Object run() throws Exception {
                PlatformRunner.call(field(list, "lCombo"), "setText", "java:comp/env/jdbc");
                // Each pass opens the detail view with Add, fills in name and value, and confirms
                // with OK.
                for (String name : new String[] {"orders", "audit"}) {
                    click(field(list, "addButton"));
                    type("nameText", name);
                    type("valueText", "jdbc:derby:" + name);
                    click(field(detail, "okButton"));
                }
                // Although orders was added first, the rows list audit first, in ascending order
                // by name.
                assertEquals("[audit=jdbc:derby:audit, orders=jdbc:derby:orders]", rows().toString());
                // Clicking the first column header reverses the order.
                click(((Object[]) PlatformRunner.call(field(list, "bindingListTable"), "getColumns"))[0]);
                assertEquals("[orders=jdbc:derby:orders, audit=jdbc:derby:audit]", rows().toString());

                check("orders");
                click(field(list, "editButton"));
                assertEquals("jdbc:derby:orders", PlatformRunner.call(field(detail, "valueText"), "getText"));
                type("valueText", "jdbc:derby:sales");
                click(field(detail, "okButton"));
                // After the edit the expected rows are back in ascending order, with only orders'
                // value changed.
                assertEquals("[audit=jdbc:derby:audit, orders=jdbc:derby:sales]", rows().toString());

                click(field(list, "selectAllButton"));
                assertEquals(2, ((Object[]) PlatformRunner.call(field(list, "tableViewer"), "getCheckedElements")).length);
                // Clearing every check and then checking audit alone makes Remove delete just that
                // binding.
                click(field(list, "deselectAllButton"));
                check("audit");
                click(field(list, "removeButton"));
                assertEquals("[orders=jdbc:derby:sales]", rows().toString());
                return null;
            }
        });
    }

    @Test
    public void providerThatCannotConnectShowsTheErrorLabel() throws Exception {
        onDisplay(workbench, new Task() {
            public Object run() throws Exception {
                Object provider = field(list, "pCombo");
                String predefined = (String) PlatformRunner.call(provider, "getText");
                // An unknown factory class shows the connect error label and disables the table;
                // putting back the original text hides the label again.
                PlatformRunner.call(provider, "setText", "no.such.InitialContextFactory");
                assertEquals(true, PlatformRunner.call(field(list, "connectErrorLabel"), "getVisible"));
                assertEquals(false, PlatformRunner.call(field(list, "bindingListTable"), "getEnabled"));
                PlatformRunner.call(provider, "setText", predefined);
                assertEquals(false, PlatformRunner.call(field(list, "connectErrorLabel"), "getVisible"));
                return null;
            }
        });
    }
}
