package com.ibm.osg.service.cm;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * Remembers the configurations bound dynamically to a bundle and unbinds them when that bundle is
 * uninstalled.
 */
public class BundleAgent implements BundleListener {
	/**
	 * Dynamically bound configurations: bundle id (Long) -> Vector of ConfigurationImpl.
	 */
	static final Hashtable bundles = new Hashtable();

	BundleAgent(BundleContext context) {
		// Only UNINSTALLED events are acted on.
		context.addBundleListener(this);
	}

	static void associateBundle2Config(ConfigurationImpl config) {
		// The lock makes get-then-put atomic; without it two first bindings could each create a
		// Vector and one would be lost.
		synchronized (bundles) {
			Long id = new Long(config.bundleID);
			Vector configs = (Vector) bundles.get(id);
			if (configs == null) {
				configs = new Vector();
				bundles.put(id, configs);
			}
			configs.addElement(config);
		}
	}

	public void bundleChanged(BundleEvent event) {
		if (event.getType() != BundleEvent.UNINSTALLED) {
			return;
		}
		long id = event.getBundle().getBundleId();
		// Removed before the storage check, so entries for an uninstalled bundle never linger.
		Vector configs = (Vector) bundles.remove(new Long(id));
		ConfigurationStorage storage = ServiceAgent.storage;
		if (configs == null || storage == null) {
			return;
		}
		// A configuration listed twice is unbound only once, because the bundleID check fails
		// after the first pass.
		for (Enumeration e = configs.elements(); e.hasMoreElements();) {
			ConfigurationImpl config = (ConfigurationImpl) e.nextElement();
			synchronized (config) {
				// Only a configuration still bound to this bundle and not deleted since.
				if (config.bundleID == id && storage.lookup(config.pid) == config) {
					config.location = null;
					// Unbound this way, the configuration is taken by the next bundle that asks
					// for its pid.
					config.bundleID = ConfigurationImpl.DONTCAREBOUNDBUNDLEID;
					try {
						storage.storeConfig(config, false);
					} catch (IOException ioe) {
						// A failed store is logged; the unbinding in memory stays.
						CMActivator.log.logError(Text.CM_IOEXCEPTION_WHILE_SETTING_BUNDLE_LOCATION, ioe);
					}
				}
			}
		}
	}
}
