package com.ibm.osg.service.cm;

import com.ibm.osg.security.action.GetLocation;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The Service tracker binds the ManagedService and ManagedServiceFactories to
 * their configurations. It looks-up pre-bound configurations, and lazily 
 * triggers their setting when a service is registered.
 */
public class ServiceAgent extends ServiceTracker {
	/**
	 * The bundle context of CM. Used for acquiring callback services (i.e. <code>ManagedService</code>,
	 * <code>ManagedServiceFactory</code> and <code>ConfigurationPlugin</code>)
	 */
	protected static BundleContext bc;

	/**
	 * The implementation of storage for Configurations
	 */
	protected static ConfigurationStorage storage;

	/** Cached class objects used to resolve the class names below */
	static Class managedServiceClass;
	static Class managedServiceFactoryClass;
	static Class configurationPluginClass;

	/** Classname for the Managed Service */
	protected final static String MS_CLASS;
	/** Classname for the Managed Service Factory */
	protected final static String MSF_CLASS;
	/** Classname for the Configuration Plugin */
	protected final static String PLUGIN_CLASS;
	static {
		Class i;
		if ((i = managedServiceClass) == null) {
			try {
				i = Class.forName("org.osgi.service.cm.ManagedService");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			managedServiceClass = i;
		}
		MS_CLASS = i.getName();

		if ((i = managedServiceFactoryClass) == null) {
			try {
				i = Class.forName("org.osgi.service.cm.ManagedServiceFactory");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			managedServiceFactoryClass = i;
		}
		MSF_CLASS = i.getName();

		if ((i = configurationPluginClass) == null) {
			try {
				i = Class.forName("org.osgi.service.cm.ConfigurationPlugin");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			configurationPluginClass = i;
		}
		PLUGIN_CLASS = i.getName();
	}

	/**
	 * Storage of Managed Services tracked. Keys are the PID of the Managed Services.
	 * Data is the ServiceReference to the Managed Service.
	 * @see org.osgi.service.cm.ManagedService
	 * @see org.osgi.framework.ServiceReference
	 */
	private static Hashtable ms = new Hashtable();

	/**
	 * Storage of Managed Service Factories tracked. Keys are the Factory PID of the 
	 * Managed Service Factories.
	 * Data is the ServiceReference to the Managed Service Factory.
	 * @see org.osgi.service.cm.ManagedServiceFactory
	 * @see org.osgi.framework.ServiceReference
	 */
	private static Hashtable msf = new Hashtable();

	/**
	 * Configuration Plugin group 1
	 * @see org.osgi.service.cm.ConfigurationPlugin
	 */
	static Vector pluginGroup1 = new Vector();

	/**
	 * Configuration Plugin group 2
	 * @see org.osgi.service.cm.ConfigurationPlugin
	 */
	static Vector pluginGroup2 = new Vector();

	/**
	 * Configuration Plugin group 3
	 * @see org.osgi.service.cm.ConfigurationPlugin
	 */
	static Vector pluginGroup3 = new Vector();

	/**
	 * A flag to prevent from re-closure.
	 */
	private boolean isClosed;

	/**
	 * Create a Service Agent.
	 * @param bc the bundle context of the calling client.
	 * @param storage an implementation of configuration storage.
	 * @param filter a filter selecting the services to track.
	 */
	ServiceAgent(BundleContext bc, ConfigurationStorage storage, Filter filter) {
		// The tracker has no customizer, so the add and remove callbacks below are used.
		super(bc, filter, null);
		ServiceAgent.bc = bc;
		ServiceAgent.storage = storage;
		this.isClosed = false;

		// The static tables are nulled by close; recreating them here lets the bundle start again
		// after a stop.
		if (ms == null) {
			ms = new Hashtable();
		}
		if (msf == null) {
			msf = new Hashtable();
		}
		if (pluginGroup1 == null) {
			pluginGroup1 = new Vector();
		}
		if (pluginGroup2 == null) {
			pluginGroup2 = new Vector();
		}
		if (pluginGroup3 == null) {
			pluginGroup3 = new Vector();
		}
	}

	/**
	 * Clean-up our common references.
	 */
	public synchronized void close() {
		// Running super.close first lets removedService run for each tracked service while the
		// statics are still set.
		super.close();
		if (!this.isClosed) {
			ServiceAgent.bc = null;
			ServiceAgent.storage = null;
			ServiceAgent.msf = null;
			ServiceAgent.ms = null;
			ServiceAgent.pluginGroup3 = null;
			ServiceAgent.pluginGroup2 = null;
			ServiceAgent.pluginGroup1 = null;
			this.isClosed = true;
		}
	}

	/**
	 * Used only when binding a new pre-existing configuration. Checks the pre-existing services
	 * to determine whether there is a link available. 
	 * @param config the configuration to bind.
	 */
	static protected void searchForService(final ConfigurationImpl config) {
		ServiceReference sRef;
		final Object inst = null;

		if (config.fPid == null) {
			// The reference is kept while the MS is registered, so a later configuration for the
			// same PID can still bind to it.
			sRef = (ServiceReference) ms.get(config.pid);
		} else {
			//Note we don't remove the ref because several configs can be created from a single object
			sRef = (ServiceReference) msf.get(config.fPid);
		}
		boolean updateStorage = false;
		if (sRef != null) {
			// false: the caller is expected to store the configuration itself.
			updateStorage = checkLocation(config, sRef, false);
		}

		if ((sRef != null) && (updateStorage)) {
			final ServiceReference finalSRef = sRef;
			final BundleContext finalBc = bc;

			/*
			 * Grab the Service and hand it to the 
			 * appropriate config.
			 */

			config.setService(AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					return finalBc.getService(finalSRef);
				}
			}), sRef);
		}
	}

	/**
	 * Check to see whether the service's bundle location matches that of the config
	 * to which is it about to be linked with.
	 * @param config The config to check
	 * @param sRef The service references which is about to be linked with.
	 * @param updateStorage whether to store the config when it gets bound here.
	 * @return a boolean flag value to determine whether to continue bind or not.
	 */
	private static boolean checkLocation(ConfigurationImpl config, ServiceReference sRef, boolean updateStorage) {
		// The bundle is read from the reference, so a service registered with another bundle's PID
		// is bound to its registrant's location.
		Bundle bundle = sRef.getBundle();

		// getLocation is a privileged call as otherwise a security exception could be thrown.

		String location = (String) AccessController.doPrivileged(new GetLocation(bundle));

		// The first service to arrive binds an unbound configuration to its own bundle for good.
		if (config.location == null) {
			//If the configuration is unbound, it now is bound to this location 
			config.location = location;
			config.bundleID = bundle.getBundleId();
			BundleAgent.associateBundle2Config(config);
			if (updateStorage) {
				try {
					storage.storeConfig(config, false);
				} catch (IOException e) {
					// A failed store is not reported; the binding is kept in memory only.
					e.printStackTrace();
				}
			}
			return true;
		} else {
			if (location.equals(config.location)) {
				return true;
			} else {
				//Provide a security log about the sneaky service/bundle
				if (config.fPid != null) {
					CMActivator.log.logError(Text.format(Text.CM_BUNDLE_PID_FORGERY, new Object[] { location, config.fPid }), null);
				} else {
					CMActivator.log.logError(Text.format(Text.CM_BUNDLE_PID_FORGERY, new Object[] { location, config.pid }), null);
				}

			}
			// On a mismatch the service is not bound and the configuration is left unchanged.
			return false;
		}
	}

	/**
	 * Called when a Managed Service or Managed Service Factory is added to inform the config
	 * of a new service object.
	 * @param config the propertied configuration object to which we want to associate the service object and service reference with.
	 * @param sRef the service reference of the new service.
	 * @param service the actual service object.
	 */
	private void processRegister(ConfigurationImpl config, ServiceReference sRef, Object service) {
		if (checkLocation(config, sRef, true)) {
			//Give the config the new data
			config.setService(service, sRef);

			try {
				// Storage is not rewritten because the properties themselves have not changed.
				config.handlePlugins(config.props, false);
			} catch (IOException e1) {
			}
			//This Service must now be invoked lazily if it exists
			config.updateManagedService();
		}
	}

	/**
	 * Called from removedService to clear up references to the service and sref from the configuration.
	 * @param config the config needing alterations.
	 * @param sRef the service reference that is being removed from the configuration.
	 */
	private void processUnRegister(ConfigurationImpl config, ServiceReference sRef) {
		if (config != null) {
			if (sRef.equals(config.msRef)) {
				config.setService(null, sRef);
			}
		}
	}

	/**
	 * Called when a Service is registered that matches on this tracker's filter.
	 * @param sRef the service reference of the matching service.
	 * @see org.osgi.util.tracker.ServiceTracker
	 */
	public Object addingService(ServiceReference sRef) {
		// A service may register under several interfaces; each is handled, and the last matched
		// object is the one tracked.
		String[] interfaces = (String[]) sRef.getProperty(Constants.OBJECTCLASS);

		Object service = null;

		for (int j = 0; j < interfaces.length; j++) {
			if (interfaces[j].equals(MS_CLASS)) {
				service = addMS(sRef);
			} else if (interfaces[j].equals(MSF_CLASS)) {
				service = addMSF(sRef);
			} else if (interfaces[j].equals(PLUGIN_CLASS)) {
				addPlugin(sRef);
				// The plugin is also got here so the tracker holds it; informPlugins gets it again
				// for each call.
				service = bc.getService(sRef);
			}
		}
		return service;
	}

	/**
	 * @param sRef the service reference of the added Managed Service.
	 * @return the service object, or null if the service has no PID.
	 */
	private Object addMS(ServiceReference sRef) {
		String serviceName = (String) sRef.getProperty(Constants.SERVICE_PID);

		// Returning null makes ServiceTracker stop tracking a MS that has no PID.
		if (serviceName == null) {
			return null;
		}
		ConfigurationImpl config;
		Object service = bc.getService(sRef);
		// If the user registers a MS with a pid in the generated range
		// we generate an error.
		if (serviceName.startsWith("CM_GENERATED_PID_") && (ConfigurationStorage.generatedPIDS.contains(serviceName))) {
			CMActivator.log.logError(Text.format(Text.CM_MS_CANT_REGISTER_WITH_MSF_PID, new Object[] { serviceName }), null);
			// The service stays tracked but is given no configuration.
			return service;
		}

		config = storage.getConfig(serviceName);
		ms.put(serviceName, sRef);
		if (config == null) {
			//Inform the service that there is no configuration
			CMEventManager.addEvent(new CMEvent(serviceName, (ManagedService) service, null, null, (byte) 0));
		} else {
			this.processRegister(config, sRef, service);
		}
		return service;
	}

	/**
	 * @param sRef the service reference of the added Managed Service Factory.
	 * @return the service object, or null if the service has no PID.
	 */
	private Object addMSF(ServiceReference sRef) {
		String fPid = (String) sRef.getProperty(Constants.SERVICE_PID);
		if (fPid == null) {
			return null;
		}
		Object service = bc.getService(sRef);
		//Check for available configs
		Vector fConfig = storage.getFConfig(fPid);
		if (fConfig != null) {
			//Found one or more preloaded configs for this PID, so register directly
			Enumeration list = fConfig.elements();
			while (list.hasMoreElements()) {
				this.processRegister((ConfigurationImpl) list.nextElement(), sRef, service);
			}
		}
		//Save in case any new ones pop-up
		msf.put(fPid, sRef);
		return service;
	}

	/**
	 * @param sRef the service reference of the added Configuration Plugin.
	 */
	private void addPlugin(ServiceReference sRef) {
		//Grab ranking on Catagory
		Object category = sRef.getProperty(ConfigurationImpl.CMRANKING);
		int categoryInt;
		// Plugins with no ranking count as 0, in the normal group.
		if (category == null) {
			categoryInt = 0;
		} else {
			// A ranking that is not an Integer throws ClassCastException here.
			categoryInt = ((Integer) category).intValue();
		}
		if (categoryInt < 0) {
			insertPlugin(pluginGroup1, sRef, categoryInt);
		} else if (categoryInt >= 0 && categoryInt <= 1000) {
			insertPlugin(pluginGroup2, sRef, categoryInt);
		} else {
			insertPlugin(pluginGroup3, sRef, categoryInt);
		}
	}

	/**
	 * Inserts plugins according to their respective ordered positions within a group.
	 * @param pluginsAtThisPos vector of plugins to be inserted into.
	 * @param plugin ServiceReference that is a plugin to be added.
	 * @param ITintegerCategory a catagory that describes where in the container this object
	 * should end up. Bigger is more to the right.
	 */
	private void insertPlugin(Vector pluginsAtThisPos, ServiceReference plugin, int ITintegerCategory) {
		// Taken outside the lock; another thread changing the group before the lock is held can
		// break the walk.
		Enumeration relativePositions = pluginsAtThisPos.elements();
		int count = 0;
		boolean addedPLugin = false;

		//Since there can be more than one plugin in a group, ordering matters.
		synchronized (pluginsAtThisPos) {

			if (pluginsAtThisPos.isEmpty()) {
				pluginsAtThisPos.addElement(plugin);
			} else {
				while (relativePositions.hasMoreElements() && !addedPLugin) {
					ServiceReference current = (ServiceReference) relativePositions.nextElement();
					//Check to see whether to want to place this object before the current one.
					Object oldCategory = current.getProperty(ConfigurationImpl.CMRANKING);
					int oldCategoryInt = oldCategory == null ? 0 : ((Integer) oldCategory).intValue();
					// Strictly less, so equal rankings keep registration order. Example: rankings
					// 5,10,10 with a new 10 give 5,10,10,10.
					if (ITintegerCategory < oldCategoryInt) {
						pluginsAtThisPos.insertElementAt(plugin, count);
						addedPLugin = true;
					} else {
						count++;
					}
				}
				//We are the highest or equal value in ranking, so add to the end of the vector
				if (!addedPLugin) {
					pluginsAtThisPos.addElement(plugin);
				}
			}
		}
	}

	/**
	 * @param sRef the references to service being removed.
	 * @param serv the service object being removed.
	 * @see org.osgi.util.tracker.ServiceTracker
	 */
	public void removedService(ServiceReference sRef, Object serv) {
		String[] interfaces = (String[]) sRef.getProperty(Constants.OBJECTCLASS);

		for (int j = 0; j < interfaces.length; j++) {
			if (interfaces[j].equals(MS_CLASS)) {
				removeMS(sRef);
			} else if (interfaces[j].equals(MSF_CLASS)) {
				removeMSF(sRef);
			} else if (interfaces[j].equals(PLUGIN_CLASS)) {
				removePlugin(sRef);
			}
		}
	}

	/**
	 * @param sRef the service reference of the removed Managed Service.
	 */
	private void removeMS(ServiceReference sRef) {
		// A MS with no PID is never added, but still reaches here when removed.
		String serviceName = (String) sRef.getProperty(Constants.SERVICE_PID);
		ConfigurationImpl config = storage.getConfig(serviceName);
		// Removed even when bound, so a later configuration does not bind to a service that is
		// gone.
		ms.remove(serviceName);
		if (config != null) {
			this.processUnRegister(config, sRef);
		}
		bc.ungetService(sRef);
	}

	/**
	 * @param sRef the service reference of the removed Managed Service Factory.
	 */
	private void removeMSF(ServiceReference sRef) {
		String fPid = (String) sRef.getProperty(Constants.SERVICE_PID);
		Vector fConfig = storage.getFConfig(fPid);
		if (fConfig != null) {
			Enumeration list = fConfig.elements();
			while (list.hasMoreElements()) {
				ConfigurationImpl config = (ConfigurationImpl) list.nextElement();
				this.processUnRegister(config, sRef);
			}
		}
		// Done after unbinding, so new factory configs stop finding this factory.
		msf.remove(fPid);
		bc.ungetService(sRef);
	}

	/**
	 * @param sRef the service reference of the removed Configuration Plugin.
	 */
	private void removePlugin(ServiceReference sRef) {
		boolean removed = false;
		// The group is not known here, so the most common group is tried first and then the
		// others.
		removed = pluginGroup2.removeElement(sRef);
		if (!removed) {
			removed = pluginGroup1.removeElement(sRef);
		}
		if (!removed) {
			pluginGroup3.removeElement(sRef);
		}
		bc.ungetService(sRef);
	}
}
