package com.ibm.pvc.osgiagent.extension;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
/** The name of the bundle where the resource bundle is located */
   private static final String BUNDLE_NAME = "com.ibm.pvc.osgiagent.extension.osgiagentext";
	
/** The resource bundle with translatable messages */
   private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {}
	
/**
 * Returns a translatable string from the resource bundle that matches the 
 * supplied key.
 * 
 * @param key - The key to look for in the strings file
 * @return The translatable string associated with the key
 */
	public static String getString(String key) {
		// A missing key never throws; it comes back wrapped in exclamation marks, so "Foo" yields
		// "!Foo!".
		try  {
		     return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e) {
		     return '!' + key + '!';
		}
	}
}
