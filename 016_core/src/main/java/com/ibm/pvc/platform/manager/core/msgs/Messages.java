/*
 * Looks up localized strings in a single resource bundle that is loaded when the class
 * initializes.
 */
package com.ibm.pvc.platform.manager.core.msgs;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
    private static final String BUNDLE_NAME = "com.ibm.pvc.platform.manager.core.msgs.PlatformManagerCoreMsgs";

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle(BUNDLE_NAME);

    private Messages()
    {
    }

    public static String getString(String key)
    {
        try
        {
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e)
        {
            // A missing key comes back wrapped in exclamation marks instead of throwing, so key
            // Foo gives !Foo!.
            return '!' + key + '!';
        }
    }
}
