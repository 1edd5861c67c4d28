package com.ibm.eswe.installupdate.launcher;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The Launch plugin class
 */

public class LaunchPlugin extends AbstractUIPlugin {

	
	//The shared instance.
	private static LaunchPlugin plugin;
	//Resource bundle.
	private ResourceBundle resourceBundle;
	
	private final static String BUNDLE_NAME =
		"com.ibm.eswe.installupdate.launcher.LaunchPluginResources";
	
	/**
	 * The constructor.
	 */
	public LaunchPlugin() {
		super();
        // The instance is published before the bundle lookup, so getDefault() returns this object
        // even if loading resources fails.
        plugin=this;
		try {
			resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);
		} catch (MissingResourceException x) {
			// A missing bundle is kept as null so the plugin still starts; getResourceString()
			// then falls back to the marked key.
			resourceBundle = null;
		}
	}

	/**
	 * Returns the shared instance.
	 */
	public static LaunchPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the resource string for the key, or the key wrapped in '!' if it is not found.
	 */
	 public static String getResourceString(String key)
	 {
		 // Assumes the plugin has been constructed; before that getDefault() returns null and this
		 // call fails.
		 LaunchPlugin aPlugIn = LaunchPlugin.getDefault();
		 ResourceBundle bundle = aPlugIn.getResourceBundle();
		 try {
			// Unknown keys come back wrapped in '!', e.g. key "title" gives "!title!", so
			// untranslated text stands out instead of failing.
			return (bundle != null) ? bundle.getString(key) : new StringBuffer(String.valueOf('!')).append(key).append('!').toString();
		 } catch (MissingResourceException _ex) {
			return new StringBuffer(String.valueOf('!')).append(key).append('!').toString();
		 }
	 }

	/**
	 * Returns the plugin's resource bundle,
	 */
	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}
}
