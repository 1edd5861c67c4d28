package com.ibm.osg.service.cm;

import com.ibm.osg.security.action.GetLocation;

import java.io.IOException;
import java.security.AccessController;
import java.util.Enumeration;
import java.util.Vector;

import org.osgi.framework.AdminPermission;
import org.osgi.framework.Bundle;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * The Configuration Admin service of one calling bundle.
 */
public class ConfigurationAdminImpl implements ConfigurationAdmin {
	/**
	 * The bundle this service was handed to.
	 */
	private final Bundle bundle;

	ConfigurationAdminImpl(Bundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * Checks AdminPermission when a SecurityManager is installed.
	 */
	static void checkAdminPermission() {
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkPermission(new AdminPermission());
		}
	}

	private String callerLocation() {
		// Privileged, so reading the location does not need the callers on the stack to hold
		// permission.
		return (String) AccessController.doPrivileged(new GetLocation(bundle));
	}

	public Configuration createFactoryConfiguration(String factoryPid) throws IOException {
		// No permission check: the configuration is bound to the calling bundle.
		return newFactoryConfiguration(factoryPid, callerLocation());
	}

	public Configuration createFactoryConfiguration(String factoryPid, String location) throws IOException {
		checkAdminPermission();
		return newFactoryConfiguration(factoryPid, location);
	}

	private Configuration newFactoryConfiguration(String factoryPid, String location) throws IOException {
		ConfigurationStorage storage = ServiceAgent.storage;
		// The lock makes pid generation, add and binding one step for other calls locked on
		// storage.
		synchronized (storage) {
			ConfigurationImpl config = new ConfigurationImpl(factoryPid, storage.nextGeneratedPid(), location);
			storage.add(config);
			bind(storage, config);
			return config;
		}
	}

	/**
	 * Returns the configuration of the pid, a new one bound to the calling bundle if there is none;
	 * an unbound one is bound to the calling bundle.
	 */
	public Configuration getConfiguration(String pid) throws IOException {
		String location = callerLocation();
		ConfigurationStorage storage = ServiceAgent.storage;
		synchronized (storage) {
			ConfigurationImpl config = storage.lookup(pid);
			if (config == null) {
				config = new ConfigurationImpl(null, pid, location);
				storage.add(config);
			} else if (config.location == null) {
				// An unbound configuration is taken by the caller and stored with its new
				// location.
				config.location = location;
				storage.storeConfig(config, false);
			} else if (!config.location.equals(location)) {
				// Another bundle's configuration needs AdminPermission; the SecurityException goes
				// to the caller.
				checkAdminPermission();
			}
			bind(storage, config);
			return config;
		}
	}

	/**
	 * Returns the configuration of the pid, a new one bound to the location if there is none.
	 */
	public Configuration getConfiguration(String pid, String location) throws IOException {
		// Checked before any lookup; an existing configuration keeps its own location.
		checkAdminPermission();
		ConfigurationStorage storage = ServiceAgent.storage;
		synchronized (storage) {
			ConfigurationImpl config = storage.lookup(pid);
			if (config == null) {
				config = new ConfigurationImpl(null, pid, location);
				storage.add(config);
			}
			bind(storage, config);
			return config;
		}
	}

	/**
	 * A configuration without properties takes a service waiting for it; a location set by the
	 * binding is stored.
	 */
	private void bind(ConfigurationStorage storage, ConfigurationImpl config) throws IOException {
		if (config.props == null) {
			// Kept to see whether the search set a location.
			String location = config.location;
			ServiceAgent.searchForService(config);
			if (location == null && config.location != null) {
				storage.storeConfig(config, false);
			}
		}
	}

	/**
	 * Returns the configurations with properties that match the filter (all for a null filter), or
	 * null if none does; without AdminPermission only those bound to the calling bundle.
	 */
	public Configuration[] listConfigurations(String filter) throws IOException, InvalidSyntaxException {
		// The filter is parsed first, so bad syntax throws even without AdminPermission.
		Filter f = filter == null ? null : ServiceAgent.bc.createFilter(filter);
		boolean all = true;
		try {
			checkAdminPermission();
		} catch (SecurityException e) {
			// Missing permission narrows the list rather than failing.
			all = false;
		}
		String location = callerLocation();
		Vector result = new Vector();
		for (Enumeration e = ServiceAgent.storage.getConfigs().elements(); e.hasMoreElements();) {
			ConfigurationImpl config = (ConfigurationImpl) e.nextElement();
			CMHeaders props = config.props;
			// Configurations without properties are never listed.
			if (props != null && (all || location.equals(config.location)) && (f == null || f.match(props))) {
				result.addElement(config);
			}
		}
		if (result.isEmpty()) {
			// No match gives null, not an empty array.
			return null;
		}
		Configuration[] configs = new Configuration[result.size()];
		result.copyInto(configs);
		return configs;
	}
}
