package com.ibm.eswe.help.appserver;

import com.ibm.pvc.webcontainer.listeners.HttpSettingListener;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Activator class.
 */

public class AppServerBundleActivator implements BundleActivator {

	private static AppServerBundleActivator instance = null;
	private ResourceBundle resourceBundle;
	private ServiceRegistration listenerServiceRegistration = null;
	private HttpSettingListener listener = null;
	private static BundleContext bundleContext = null;

	/**
	 * Constructor for AppServerBundleActivator
	 */
	public AppServerBundleActivator() {

		try {
			// If the resource bundle is missing, resourceBundle stays null and getResourceString
			// returns every key untranslated.
			resourceBundle = ResourceBundle.getBundle("com.ibm.eswe.help.appserver.AppServerBundleActivatorResources");
		} catch (MissingResourceException x) {
			resourceBundle = null;
		}
	}

	/**
	 * start method: create the listener and register it as an HttpSettingListener service.
	 */
	public void start(BundleContext context) throws Exception {
		instance = this;
		listener = new WebContainerWrapper();
		listenerServiceRegistration = context.registerService(HttpSettingListener.class.getName(), listener, null);
		// This stays null until start finishes and is cleared in stop. WebContainerWrapper logs
		// through it.
		bundleContext = context;
	}

	/**
	 * stop method: Unregister the listening service.
	 */
	public void stop(BundleContext context) throws Exception {
		// This assumes start completed. Otherwise the registration is null and this line throws.
		listenerServiceRegistration.unregister();
		listener = null;
		bundleContext = null;
		instance = null;
	}

	/**
	 * getBundleContext method gets the saved BundleContext object.
	 */
	public static BundleContext getBundleContext() {
		return bundleContext;
	}

	/**
	 * getResourceString method. Returns the key itself when no translation is available.
	 */

	public static String getResourceString(String key) {
		// getInstance() is null before start and after stop, so calling this outside that window
		// throws NullPointerException.
		ResourceBundle bundle = AppServerBundleActivator.getInstance().getResourceBundle();
		try {
			return (bundle != null) ? bundle.getString(key) : key;
		} catch (MissingResourceException x) {
			return key;
		}
	}

	public static AppServerBundleActivator getInstance() {
		return instance;
	}

	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}
}
