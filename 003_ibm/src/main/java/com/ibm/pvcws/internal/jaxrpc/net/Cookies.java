package com.ibm.pvcws.internal.jaxrpc.net;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Session cookies of the client, shared by all operations: kept per host and path from the
 * replies' Set-Cookie headers, and sent back to the same host under that path.
 */
public class Cookies {

    private static class Cookie {
        String host, path, name, value;
        long expires=-1; // -1: until the end of the session
    }

    /**
     * A static list shared by every caller in the JVM. Every access goes through a method
     * synchronized on the class.
     */
    private static final Vector cookies=new Vector();

    /** Removes the expired cookies. */
    public static synchronized void purge() {
        long now=System.currentTimeMillis();
        // Walking backwards keeps removeElementAt from shifting elements not yet visited.
        for (int i=cookies.size()-1; i>=0; --i) {
            Cookie c=(Cookie) cookies.elementAt(i);
            if (c.expires!=-1 && c.expires<=now)
                cookies.removeElementAt(i);
        }
    }

    /** @return the Cookie header value for the URL ("n1=v1; n2=v2"), or null */
    public static synchronized String get(URL url) {
        StringBuffer sb=new StringBuffer();
        for (Enumeration e=cookies.elements(); e.hasMoreElements(); ) {
            Cookie c=(Cookie) e.nextElement();
            // The host must match exactly, ignoring case. The path matches as a prefix of the
            // request path.
            if (c.host.equalsIgnoreCase(url.getHost()) && url.getPath().startsWith(c.path)) {
                if (sb.length()>0)
                    sb.append("; ");
                sb.append(c.name).append('=').append(c.value);
            }
        }
        return (sb.length()==0) ? null : sb.toString();
    }

    /** Stores the cookie of a Set-Cookie header value ("n=v; Path=/p; Max-Age=s") from the URL. */
    public static synchronized void set(URL url, String setCookie) {
        String[] parts=setCookie.split(";");
        int eq=parts[0].indexOf('=');
        // A first part with no '=' or with an empty name is ignored, and nothing is stored.
        if (eq<=0)
            return;
        Cookie c=new Cookie();
        c.host=url.getHost();
        c.path="/";
        c.name=parts[0].substring(0, eq).trim();
        c.value=parts[0].substring(eq+1).trim();
        for (int i=1; i<parts.length; ++i) {
            String p=parts[i].trim();
            int peq=p.indexOf('=');
            String an=(peq<0) ? p : p.substring(0, peq).trim();
            String av=(peq<0) ? "" : p.substring(peq+1).trim();
            // A Path attribute without a value keeps the default "/".
            if (an.equalsIgnoreCase("path") && av.length()>0)
                c.path=av;
            else if (an.equalsIgnoreCase("max-age")) {
                try {
                    // Example: Max-Age=3600 expires 3,600,000 ms from now. Zero or a negative
                    // value gives a time at or before now, so the next purge removes it.
                    c.expires=System.currentTimeMillis()+1000L*Long.parseLong(av);
                } catch (NumberFormatException e) {
                    // kept for the session
                }
            } else if (an.equalsIgnoreCase("expires") && c.expires==-1) {
                try {
                    c.expires=new Date(Date.parse(av)).getTime();
                } catch (IllegalArgumentException e) {
                    // kept for the session
                }
            }
        }
        // A cookie with the same host, path and name is replaced, and the new one goes to the end
        // of the list.
        for (int i=cookies.size()-1; i>=0; --i) {
            Cookie o=(Cookie) cookies.elementAt(i);
            if (o.host.equalsIgnoreCase(c.host) && o.path.equals(c.path) && o.name.equals(c.name))
                cookies.removeElementAt(i);
        }
        cookies.addElement(c);
    }
}
