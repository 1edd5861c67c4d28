/*
 * Looks up UI strings in one resource bundle that is loaded once, at class initialization, and
 * never lets a missing key raise an exception.
 */
package com.ibm.pvc.osgiagent.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    private static final String BUNDLE_NAME = "com.ibm.pvc.osgiagent.ui.osgiprefpage"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * Retrieves the string specified by the key from the resource bundle
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // For an absent key such as "X", returns "!X!" so that the gap shows up in the UI.
            return '!' + key + '!';
        }
    }

}
