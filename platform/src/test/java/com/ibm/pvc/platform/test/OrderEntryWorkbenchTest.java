/*
 * Starts the order server jar as its own process and the workbench platform in one temporary area,
 * then points OrderEntryService at the server and waits until its configuration shows the port.
 * The test opens the Order Entry perspective, submits an order from the New Order view, and reads
 * the Order Status view's tabs as strings built by statusTabs. It waits through the service until
 * the order is shipped, presses Refresh, then clears the database through setConfig and refreshes
 * again. Every widget access runs inside onDisplay; views found in one task are handed to the next
 * through a shared array.
 */
package com.ibm.pvc.platform.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The order entry rich client on the workbench start (needs a display, e.g. Xvfb), with the order
 * server stand-in in a process of its own: the Order Entry perspective shows the New Order and
 * Order Status views; an order submitted in New Order shows in the customer's tab (its table
 * drawn at once), and Refresh shows its new status, or none once the database is cleared.
 */
public class OrderEntryWorkbenchTest {
    /**
     * The same port is passed to the server process and to the service settings.
     */
    static final int ORDER_SERVER_PORT = 8265;

    private static PlatformRunner platform;
    private static Process orderServer;
    private static Object workbench;
    private static Object service;

    @BeforeClass
    public static void start() throws Exception {
        File area = Files.createTempDirectory("orderentry-workbench").toFile();
        File server = new File(area, "orderserver");
        server.mkdirs();
        // Uses the running JVM and logs the server's merged output to orderserver.log in the area.
        orderServer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar",
                new File(PlatformRunner.target(), "plugins/com.ibm.pvc.orderserver.jar").getPath(),
                Integer.toString(ORDER_SERVER_PORT), server.getPath(), "1")
                .redirectErrorStream(true).redirectOutput(new File(area, "orderserver.log")).start();
        platform = new PlatformRunner(area).start(PlatformRunner.WORKBENCH);
        workbench = platform.workbench();
        service = platform.waitForService("com.ibm.pvc.samples.orderentry.service.OrderEntryService", 30000);
        Hashtable<String, Object> settings = new Hashtable<String, Object>();
        settings.put("oe.svr.addr", "127.0.0.1");
        settings.put("oe.svr.port", Integer.valueOf(ORDER_SERVER_PORT));
        PlatformRunner.call(service, "setConfig", settings);
        // Compares the port's string form with the service's configuration value, polling up to
        // about ten seconds.
        for (int i = 0; i < 100 && !settings.get("oe.svr.port").toString().equals(
                String.valueOf(((java.util.Dictionary<?, ?>) PlatformRunner.call(service, "getConfig")).get("oe.svr.port"))); i++) {
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        // The workbench is closed on the display thread first, then the platform is stopped and
        // the server process ended.
        onDisplay(new PlatformRunner.Task() {
            public Object run() throws Exception {
                return PlatformRunner.call(workbench, "close");
            }
        });
        platform.stop();
        orderServer.destroy();
    }

    /** Runs a task on the workbench's display thread and hands back its result. */
    static Object onDisplay(PlatformRunner.Task task) throws Exception {
        return PlatformRunner.onDisplay(workbench, task);
    }

    static Object field(Object o, String name) throws Exception {
        return PlatformRunner.field(o, name);
    }

    /** Presses a button (or anything that has selection listeners). */
    static void select(Object widget) throws Exception {
        // 13 is SWT.Selection. The Event class comes from the platform's SWT bundle.
        PlatformRunner.call(widget, "notifyListeners", 13, platform.loadClass("org.eclipse.swt", "org.eclipse.swt.widgets.Event").newInstance());
    }

    /** The tabs of the Order Status view: name, then the rows of its table as "order cans bottles status". */
    static List<String> statusTabs(Object statusView) throws Exception {
        List<String> tabs = new ArrayList<String>();
        // Each tab's control holds one container, and any Table among that container's children
        // adds its rows. A tab therefore reads like "Quick Stop: 7 100 50 Queued", each row being
        // ':' and then four space-led cells.
        for (Object tab : (Object[]) PlatformRunner.call(field(statusView, "folder"), "getItems")) {
            StringBuilder sb = new StringBuilder((String) PlatformRunner.call(tab, "getText"));
            Object container = ((Object[]) PlatformRunner.call(PlatformRunner.call(tab, "getControl"), "getChildren"))[0];
            for (Object control : (Object[]) PlatformRunner.call(container, "getChildren")) {
                // The table is recognised by class-name suffix, because SWT types are loaded
                // inside the platform and cannot be named here.
                if (control.getClass().getName().endsWith(".Table")) {
                    for (Object item : (Object[]) PlatformRunner.call(control, "getItems")) {
                        sb.append(':');
                        for (int c = 0; c < 4; c++) {
                            sb.append(' ').append(PlatformRunner.call(item, "getText", c));
                        }
                    }
                }
            }
            tabs.add(sb.toString());
        }
        return tabs;
    }

    @Test
    public void orderFromTheNewOrderViewShowsInOrderStatus() throws Exception {
        // The first task stores the views here so that the second task can reach them.
        final Object[] views = new Object[2];
        @SuppressWarnings("unchecked")
        List<String> before = (List<String>) onDisplay(new PlatformRunner.Task() {
            public Object run() throws Exception {
                Object window = PlatformRunner.call(workbench, "getActiveWorkbenchWindow");
                Object page = PlatformRunner.call(workbench, "showPerspective", "com.ibm.pvc.samples.orderentry.richapp.OrderEntryPerspective", window);
                views[0] = PlatformRunner.call(page, "findView", "com.ibm.pvc.samples.orderentry.richapp.views.NewOrderView");
                views[1] = PlatformRunner.call(page, "findView", "com.ibm.pvc.samples.orderentry.richapp.views.OrderStatusView");
                return statusTabs(views[1]);
            }
        });
        // Before any order there is a single welcome tab with no table rows.
        assertEquals("[Welcome to Order Entry]", before.toString());
        @SuppressWarnings("unchecked")
        List<String> after = (List<String>) onDisplay(new PlatformRunner.Task() {
            public Object run() throws Exception {
                Object customers = field(views[0], "customerNames");
                assertEquals("Quick Stop", ((String[]) PlatformRunner.call(customers, "getItems"))[1]);
                // Chooses the second customer and entries in the cans and bottles lists; the
                // expected row below shows 100 cans and 50 bottles.
                PlatformRunner.call(customers, "select", 1);
                PlatformRunner.call(field(views[0], "noOfCans"), "select", 2);
                PlatformRunner.call(field(views[0], "noOfBottles"), "select", 1);
                select(field(views[0], "submit"));
                // the new tab shows its table at once, not only after the view is resized
                Object scroller = PlatformRunner.call(((Object[]) PlatformRunner.call(field(views[1], "folder"), "getItems"))[0], "getControl");
                for (Object control : (Object[]) PlatformRunner.call(((Object[]) PlatformRunner.call(scroller, "getChildren"))[0], "getChildren")) {
                    if (control.getClass().getName().endsWith(".Table")) {
                        Object shown = PlatformRunner.call(PlatformRunner.call(scroller, "getClientArea"), "intersection", PlatformRunner.call(control, "getBounds"));
                        assertTrue("table shown: " + shown, !(Boolean) PlatformRunner.call(shown, "isEmpty"));
                    }
                }
                return statusTabs(views[1]);
            }
        });
        assertEquals(1, after.size());
        assertTrue(after.toString(), after.get(0).startsWith("Quick Stop: ") && after.get(0).endsWith(" 100 50 Queued"));
        // Splitting "Quick Stop: 7 100 50 Queued" on spaces gives "Quick", "Stop:", "7", and so
        // on, so index 2 is the order id. This holds because the customer's name has one space.
        String orderId = after.get(0).split(" ")[2];
        // Polls customer 111112's first order through the service for up to about 30 seconds until
        // its status is "S"; the assertion after the loop reports any timeout.
        for (int i = 0; i < 300; i++) {
            Object order = ((List<?>) PlatformRunner.call(service, "getCustomerOrders", "111112")).get(0);
            if ("S".equals(PlatformRunner.call(order, "getStatus"))) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals("[Quick Stop: " + orderId + " 100 50 Shipped]", refresh(views[1]).toString());
        // the service starts again with a cleared database: Refresh empties the tab
        Hashtable<String, Object> settings = new Hashtable<String, Object>();
        // Per the comment above, this setting restarts the service with an empty database; the
        // loop waits until the customer has no orders.
        settings.put("oe.db.clear", "true");
        PlatformRunner.call(service, "setConfig", settings);
        for (int i = 0; i < 100 && !((List<?>) PlatformRunner.call(service, "getCustomerOrders", "111112")).isEmpty(); i++) {
            Thread.sleep(100);
        }
        // The customer's tab remains, but it has no rows.
        assertEquals("[Quick Stop]", refresh(views[1]).toString());
    }

    /** Presses Refresh in the first tab of the Order Status view and gives its tabs. */
    @SuppressWarnings("unchecked")
    static List<String> refresh(final Object statusView) throws Exception {
        // Fires Selection at the control whose data is "Refresh" in the first tab, then reads the
        // tabs in the same display task so the result reflects the refresh.
        return (List<String>) onDisplay(new PlatformRunner.Task() {
            public Object run() throws Exception {
                Object tab = ((Object[]) PlatformRunner.call(field(statusView, "folder"), "getItems"))[0];
                Object container = ((Object[]) PlatformRunner.call(PlatformRunner.call(tab, "getControl"), "getChildren"))[0];
                for (Object control : (Object[]) PlatformRunner.call(container, "getChildren")) {
                    if ("Refresh".equals(PlatformRunner.call(control, "getData"))) {
                        select(control);
                    }
                }
                return statusTabs(statusView);
            }
        });
    }
}
