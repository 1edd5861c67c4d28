package com.ibm.pvcws.internal.trace;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts of the web-services runtime, read from
 * <code>com/ibm/pvcws/internal/trace/messages.properties</code>. A key without a text comes back
 * as the key itself, and no lookup throws.
 */
public class Messages {

    public static final String SERVICE_VENDOR="Example Vendor";

    private static final String BUNDLE_NAME="com.ibm.pvcws.internal.trace.messages";

    private static ResourceBundle bundle=null;

    static {
        try {
            // If the bundle is not found, bundle stays null and every lookup returns its key.
            bundle=ResourceBundle.getBundle(BUNDLE_NAME);
        } catch (MissingResourceException e) {
            // every key then comes back as itself
        }
    }

    public static String getString(String key) {
        // A null key gives null, not the key.
        if (key==null)
            return null;
        if (bundle!=null) {
            try {
                return bundle.getString(key);
            } catch (MissingResourceException e) {
                // fall through
            }
        }
        return key;
    }

    public static String getString(String key, Object arg) {
        // The single argument is wrapped in an array, so it fills {0}.
        return getString(key, new Object[] {arg});
    }

    public static String getString(String key, Object[] args) {
        String text=getString(key);
        // Without arguments the text is not passed through MessageFormat, so quotes and braces
        // stay as written.
        if (text==null || args==null)
            return text;
        try {
            return MessageFormat.format(text, args);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
