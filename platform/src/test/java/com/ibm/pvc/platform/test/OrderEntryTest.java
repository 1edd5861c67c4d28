/*
 * Starts the order server jar as its own Java process, then the headless platform, both in one
 * temporary area. It waits for OrderEntryService, points it at the server with setConfig, and
 * waits until the service's configuration shows the port. One test drives the service by
 * reflection and follows an order's status from Q through C to S. The others post forms to the
 * servlets over HTTP, with a default cookie manager keeping the servlet session between requests.
 * All tests share one service and its database.
 */
package com.ibm.pvc.platform.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The order entry on the headless start, with the order server stand-in running in a process of
 * its own: the service (020) through the service registry, the web pages (001) over HTTP. Orders
 * go over MQe to the order server, which confirms them and ships them six seconds later (the client
 * fetches its replies every five seconds, so it sees the confirmation first).
 */
public class OrderEntryTest {
    /**
     * The same port is passed to the server process and to the service settings.
     */
    static final int ORDER_SERVER_PORT = 8264;

    private static PlatformRunner platform;
    private static Process orderServer;
    private static Object service;

    @BeforeClass
    public static void start() throws Exception {
        File area = Files.createTempDirectory("orderentry").toFile();
        File server = new File(area, "orderserver");
        server.mkdirs();
        // Runs the JVM this test runs on; the server's output and errors both go to
        // orderserver.log in the area.
        orderServer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar",
                new File(PlatformRunner.target(), "plugins/com.ibm.pvc.orderserver.jar").getPath(),
                Integer.toString(ORDER_SERVER_PORT), server.getPath(), "6")
                .redirectErrorStream(true).redirectOutput(new File(area, "orderserver.log")).start();
        platform = new PlatformRunner(area).start(PlatformRunner.HEADLESS);
        // Later posts such as NewOrder and Refresh name no customer, so the session cookie has to
        // be kept between requests.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        // Waits up to 30000 ms for the service to be registered.
        service = platform.waitForService("com.ibm.pvc.samples.orderentry.service.OrderEntryService", 30000);
        // the settings go through Configuration Admin; the service takes them when it is told
        Hashtable<String, Object> settings = new Hashtable<String, Object>();
        settings.put("oe.svr.addr", "127.0.0.1");
        settings.put("oe.svr.port", Integer.valueOf(ORDER_SERVER_PORT));
        PlatformRunner.call(service, "setConfig", settings);
        // Polls up to about ten seconds, because the setting reaches the service later. config
        // gives the string form, so Integer 8264 compares equal to "8264".
        for (int i = 0; i < 100 && !String.valueOf(ORDER_SERVER_PORT).equals(config("oe.svr.port")); i++) {
            Thread.sleep(100);
        }
        assertEquals(String.valueOf(ORDER_SERVER_PORT), config("oe.svr.port"));
        // the first use makes the database (oe.db.clear is still true): the sample customers
        assertEquals(3, ((List<?>) PlatformRunner.call(service, "getCustomerList")).size());
    }

    @AfterClass
    public static void stop() throws Exception {
        CookieHandler.setDefault(null);
        platform.stop();
        orderServer.destroy();
    }

    /**
     * String.valueOf turns a missing key into "null" rather than throwing.
     */
    static String config(String key) throws Exception {
        return String.valueOf(((java.util.Dictionary<?, ?>) PlatformRunner.call(service, "getConfig")).get(key));
    }

    /** The status of a customer's order, read through the service. */
    static String status(String customer, String orderId) throws Exception {
        // A null orderId returns the first order's status; if nothing matches, the result is null.
        for (Object order : (List<?>) PlatformRunner.call(service, "getCustomerOrders", customer)) {
            if (orderId == null || orderId.equals(PlatformRunner.call(order, "getOrderId"))) {
                return (String) PlatformRunner.call(order, "getStatus");
            }
        }
        return null;
    }

    @Test
    public void orderIsQueuedThenConfirmedThenShipped() throws Exception {
        assertEquals("Marine Mart", PlatformRunner.call(PlatformRunner.call(service, "getCustomer", "100003"), "getName"));
        PlatformRunner.call(service, "submitOrder", "100003", "50", "0");
        List<?> orders = (List<?>) PlatformRunner.call(service, "getCustomerOrders", "100003");
        assertEquals(1, orders.size());
        String id = (String) PlatformRunner.call(orders.get(0), "getOrderId");
        assertEquals("Q", status("100003", id));
        boolean confirmed = false;
        String now = "Q";
        // Up to 300 polls at 100 ms. The assignment in the condition refreshes now on every pass,
        // and confirmed records whether "C" was ever seen before "S".
        for (int i = 0; i < 300 && !"S".equals(now = status("100003", id)); i++) {
            confirmed |= "C".equals(now);
            Thread.sleep(100);
        }
        assertEquals("S", now);
        assertTrue("confirmed before shipped", confirmed);
        // an order of nothing is neither stored nor sent
        PlatformRunner.call(service, "submitOrder", "100003", "0", "0");
        assertEquals(1, ((List<?>) PlatformRunner.call(service, "getCustomerOrders", "100003")).size());
    }

    static String post(String path, String form) throws Exception {
        // Posts a form-encoded body under /orderentry/; like get, the answer starts with the
        // status code.
        return platform.request("POST", "/orderentry/" + path, "application/x-www-form-urlencoded", form);
    }

    @Test
    public void pagesSelectCustomerPlaceOrderAndShowItsStatus() throws Exception {
        String index = platform.get("/orderentry/");
        assertTrue(index, index.startsWith("200\n") && index.contains("<TITLE>Order Entry</TITLE>")
                && index.contains("value=\"SelectCustomer\""));
        assertTrue(platform.get("/orderentry/theme/Master.css").startsWith("200\n"));
        String select = post("OrderEntryServlet", "action=SelectCustomer");
        assertTrue(select, select.contains("Quick Stop") && select.contains("<option value=\"2\">"));
        // Customer 9 is out of range, and the page still renders, showing a customer image.
        String outOfRange = post("OrderEntryServlet", "action=CustomerOrders&Customer=9&Submit=OK");
        assertTrue(outOfRange, outOfRange.contains("images/speedymarket.gif"));
        String orders = post("OrderEntryServlet", "action=CustomerOrders&Customer=2&Submit=OK");
        assertTrue(orders, orders.contains("images/quickstop.gif") && orders.contains("Quick Stop has no orders."));
        String form = post("OrderEntryServlet", "action=NewOrder&Submit1=New+Order");
        assertTrue(form, form.contains("name=\"Cans\"") && form.contains("value=SubmitOrder"));
        String placed = post("OrderEntryServlet", "action=SubmitOrder&newOrder=true&Cans=100&Bottles=250&Submit=Submit");
        assertTrue(placed, placed.contains(">100</td>") && placed.contains(">250</td>") && placed.contains("Queued"));
        String refreshed = placed;
        // Keeps posting Refresh until the placed order shows as Shipped, for at most about 30
        // seconds.
        for (int i = 0; i < 300 && !refreshed.contains("Shipped"); i++) {
            Thread.sleep(100);
            refreshed = post("OrderEntryServlet", "action=CustomerOrders&Submit3=Refresh");
        }
        assertTrue(refreshed, refreshed.contains("bgcolor=GREEN") && refreshed.contains("Shipped"));
        // Cancel on the new order form places nothing
        String cancelled = post("OrderEntryServlet", "action=SubmitOrder&newOrder=true&Cans=50&Bottles=0&CancelOrder=Cancel");
        // Splitting on the marker gives one more piece than there are markers; for example "a
        // GREEN b" splits into 2 pieces, which counts 1 shipped row. So Cancel added no order.
        assertEquals(1, cancelled.split("bgcolor=GREEN").length - 1);
    }

    @Test
    public void configurationPageRefusesBadSettings() throws Exception {
        String page = platform.get("/orderentry/OrderEntryConfig");
        assertTrue(page, page.contains("NAME=port VALUE=" + ORDER_SERVER_PORT));
        // A non-numeric port and an unresolvable host both get the same message, and the
        // configuration stays as it was.
        String badPort = post("OrderEntryConfig", "action=ConfigureSubmit&server=127.0.0.1&port=80x&Submit=Submit");
        assertTrue(badPort, badPort.contains("The server address is not valid or cannot be found."));
        String badHost = post("OrderEntryConfig", "action=ConfigureSubmit&server=no.such.host.invalid&port=8265&Submit=Submit");
        assertTrue(badHost, badHost.contains("The server address is not valid or cannot be found."));
        assertEquals(String.valueOf(ORDER_SERVER_PORT), config("oe.svr.port"));
        assertEquals("127.0.0.1", config("oe.svr.addr"));
        String good = post("OrderEntryConfig", "action=ConfigureSubmit&server=127.0.0.1&port=" + ORDER_SERVER_PORT + "&Submit=Submit");
        assertTrue(good, good.contains("<TITLE>Order Entry</TITLE>"));
        // After a valid submit, oe.db.clear becomes "false"; this polls up to about ten seconds
        // for that.
        for (int i = 0; i < 100 && !"false".equals(config("oe.db.clear")); i++) {
            Thread.sleep(100);
        }
        assertEquals("false", config("oe.db.clear"));
    }
}
