/*
 * Tests JspRuntime's bean property setting and getting against the Order bean, using requests
 * built by request. It covers property "*" filling every property a parameter names, and a single
 * property set from a named parameter or a given string. It also covers conversion to int, boolean
 * and int[], and the exceptions raised for values that cannot be converted and for unknown
 * properties.
 */
package com.ibm.osg.webapp.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.junit.Test;

public class JspRuntimeTest {

    /**
     * The fields cover each conversion tested: a String with a non-null default, an int, a boolean
     * with an is getter, and an int array.
     */
    public static class Order {
        private String customer = "none";
        private int cans;
        private boolean rush;
        private int[] sizes;

        public String getCustomer() { return customer; }
        public void setCustomer(String customer) { this.customer = customer; }
        public int getCans() { return cans; }
        public void setCans(int cans) { this.cans = cans; }
        public boolean isRush() { return rush; }
        public void setRush(boolean rush) { this.rush = rush; }
        public int[] getSizes() { return sizes; }
        public void setSizes(int[] sizes) { this.sizes = sizes; }
    }

    /** A request with these parameters (name, value, name, value...); a name given twice has two values. */
    static HttpServletRequest request(String... parameters) {
        // A LinkedHashMap keeps parameter names in the order given, and a repeated name grows its
        // array by one, so request("a", "1", "a", "2") holds a = {1, 2}.
        final Map<String, String[]> map = new LinkedHashMap<String, String[]>();
        for (int i = 0; i < parameters.length; i += 2) {
            String[] old = map.get(parameters[i]);
            String[] values = old == null ? new String[1] : java.util.Arrays.copyOf(old, old.length + 1);
            values[values.length - 1] = parameters[i + 1];
            map.put(parameters[i], values);
        }
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, new InvocationHandler() {
                    // getParameterNames lists the keys and getParameterValues returns the whole
                    // array. Any other method is answered with the first value of the parameter
                    // named by its first argument.
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("getParameterNames")) {
                            return Collections.enumeration(map.keySet());
                        }
                        String[] values = map.get(args[0]);
                        if (m.getName().equals("getParameterValues")) {
                            return values;
                        }
                        return values == null ? null : values[0];
                    }
                });
    }

    @Test
    public void starSetsEveryPropertyARequestParameterNames() throws Exception {
        Order order = new Order();
        JspRuntime.jspBeanSetProperty(request("customer", "Quick Stop", "cans", "50", "rush", "on", "sizes", "1",
                "sizes", "2", "unknown", "x", "action", ""), order, "*", null, null);
        assertEquals("Quick Stop", JspRuntime.jspBeanGetProperty(order, "customer"));
        assertEquals(50, JspRuntime.jspBeanGetProperty(order, "cans"));
        // The value on is expected to set the boolean to true, and the two sizes values to fill
        // the array {1, 2}.
        assertEquals(Boolean.TRUE, JspRuntime.jspBeanGetProperty(order, "rush"));
        assertEquals(2, order.getSizes()[1]);
    }

    @Test
    public void aPropertyIsSetFromItsParameterOrFromTheGivenValue() throws Exception {
        Order order = new Order();
        // The parameter who is used for customer even though a parameter named customer also
        // exists.
        JspRuntime.jspBeanSetProperty(request("who", "Marine Mart", "customer", "other"), order, "customer", "who", null);
        assertEquals("Marine Mart", order.getCustomer());
        JspRuntime.jspBeanSetProperty(request(), order, "cans", null, "100");
        assertEquals(100, order.getCans());
        // With neither a parameter name nor a value, the property is expected to keep its earlier
        // 100.
        JspRuntime.jspBeanSetProperty(request(), order, "cans", null, null);
        assertEquals(100, order.getCans());
        JspRuntime.jspBeanSetProperty(request("size", "3", "size", "4"), order, "sizes", "size", null);
        assertEquals(4, order.getSizes()[1]);
    }

    @Test
    public void aValueOfTheWrongTypeIsAJspException() throws Exception {
        try {
            // The text many cannot be converted to an int, so a JspException is expected.
            JspRuntime.jspBeanSetProperty(request("cans", "many"), new Order(), "*", null, null);
            fail();
        } catch (JspException expected) {
        }
        try {
            // Order has no price property, so the lookup is expected to end in
            // NoSuchMethodException.
            JspRuntime.jspBeanGetProperty(new Order(), "price");
            fail();
        } catch (NoSuchMethodException expected) {
        }
    }
}
