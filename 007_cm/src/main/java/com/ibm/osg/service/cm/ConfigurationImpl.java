package com.ibm.osg.service.cm;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationPlugin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;

/**
 * This class represents a Configuration managed by Configuration Admin.
 */
public class ConfigurationImpl implements Configuration {
	/**
	 * Property used to describe the factory PID of this configuration.
	 */
	static final String FACTORY_PID = "service.factoryPid"; //$NON-NLS-1$
	/**
	 * Property used to describe the bundle location of a configuration.
	 */
	static final String BUNDLE_LOCATION = "service.bundleLocation"; //$NON-NLS-1$
	/**
	 * The Ranking system is defined as follows:
	 * -ve values run before 0
	 * 0-1000 normal
	 * >1000 runs after any normal services
	 * Property used to describe the ranking of a Configuration Plugin.
	 */
	static final String CMRANKING = "service.cmRanking"; //$NON-NLS-1$

	/**
	 * Reference to the Managed Service to use for callback.
	 * @see org.osgi.service.cm.ManagedService
	 */
	private ManagedService ms = null;

	/**
	 * Reference to the Managed Service Factory to use for callback.
	 * @see org.osgi.service.cm.ManagedServiceFactory
	 */
	private ManagedServiceFactory msf = null;

	/**
	 * Service Reference of the bound service, passed to the plugins.
	 */
	ServiceReference msRef = null;

	/** 
	 * The Factory PID of this Configuration. 
	 * @see org.osgi.service.cm.ManagedServiceFactory
	 */
	String fPid;

	/**
	 * The PID of this Configuration.
	 */
	String pid;

	/**
	 * The bundle location this Configuration is bound to.
	 */
	String location;

	/**
	 * Marks a configuration that is not yet bound to a bundle id.
	 */
	final static long DONTCAREBOUNDBUNDLEID = -1;
	/**
	 * The bundle to which this Configuration is bound to.
	 */
	long bundleID = DONTCAREBOUNDBUNDLEID;

	/**
	 * The Service Properties for this Configuration.
	 * @see org.osgi.service.cm.ConfigurationPlugin
	 * @see org.osgi.service.cm.ManagedService
	 * @see org.osgi.service.cm.ManagedServiceFactory
	 */
	CMHeaders props;

	/**
	 * Snapshot taken before the plugins run, used to compute deltaProps.
	 */
	CMHeaders originalProps = null;
	/**
	 * Used to track changed properties.
	 */
	CMHeaders deltaProps;

	/**
	 * Used to make sure this is a deleted Configuration in which case no subsequent
	 * operations should occur on it.
	 */
	private boolean deleted;

	/** 
	 * Create a configuration.
	 * @param f_pid a <code>String</code> containing a factory PID, use as
	 * a dictionary entry.
	 * @param pid a <code>String</code> containing a PID, use as
	 * a dictionary entry.
	 * @param loc a <code>String</code> containing location information.
	 * @param bbi a <code>long</code> containing a bound bundle id
	 **/
	public ConfigurationImpl(String f_pid, String pid, String loc, long bbi) {
		fPid = f_pid;
		this.pid = pid;
		location = loc;
		bundleID = bbi;
		this.deleted = false;

		// Checked after the fields are set, but the exception still leaves no usable object.
		if (pid == null || pid.length() == 0) {
			throw new NullPointerException("pid cannot be null or blank");
		}
	}

	/** 
	 * Create a configuration.
	 * @param f_pid a <code>String</code> containing a factory PID, use as
	 * a dictionary entry.
	 * @param pid a <code>String</code> containing a PID, use as
	 * a dictionary entry.
	 * @param loc a <code>String</code> containing location information.
	 **/
	public ConfigurationImpl(String f_pid, String pid, String loc) {
		this(f_pid, pid, loc, DONTCAREBOUNDBUNDLEID);
	}

	/** 
	 * Sets the service object and service reference bound to this configuration.
	 * A null service object clears the bound service.
	 * @param obj Service Object, can be null
	 * @param sref Service Reference, can be null
	 **/
	protected void setService(Object obj, ServiceReference sref) {
		// A factory PID means the service is a ManagedServiceFactory; casting to the wrong type
		// would throw ClassCastException.
		if (obj != null) {
			if (fPid != null) {
				msf = (ManagedServiceFactory) obj;
			} else {
				ms = (ManagedService) obj;
			}
			msRef = sref;
		} else {
			// msRef is kept on clear; processUnRegister compares against it before clearing.
			msf = null;
			ms = null;
		}
	}

	/** 
	 * Deletes this configuration.
	 * @throws java.io.IOException when it can't persist this Configuration on it's storage medium
	 * @see org.osgi.service.cm.Configuration
	 **/
	public synchronized void delete() throws IOException {
		if (deleted) {
			throw new IllegalStateException(Text.format("The Configuration with Factory Pid \"{0}\" and Pid \"{1}\" has already been deleted!", new Object[] { fPid, pid }));
		}
		// Removed from storage first, so when it throws the configuration stays undeleted and can
		// be retried.
		ServiceAgent.storage.deleteConfig(this);

		// The event carries null properties, telling the bound service its configuration is gone.
		if (msf != null || ms != null) {
			/* Update child with changes */
			CMEventManager.addEvent(new CMEvent(pid, ms, msf, null, (byte) 1));
		}
		// Set last so a failed storage delete does not mark the object deleted.
		deleted = true;
	}

	/**
	 * Update the managed service and factories.
	 */
	protected synchronized void updateManagedService() {
		// Nothing is sent if no service is bound yet; binding later calls this again.
		if (msf != null || ms != null) {
			//Send a clone otherwise it can be modified by the child
			CMEventManager.addEvent(new CMEvent(pid, ms, msf, (Dictionary) this.props.clone(), (byte) 0));
		}
	}

	/** 
	 * Updates this configuration with supplied information.
	 * <p>Informs the Service if it is bound to it either via Managed Service/Managed Service Factory.
	 * Runs the Plugins registered.
	 * @throws java.io.IOException when it can't persist this Configuration on it's storage medium
	 * @see org.osgi.service.cm.Configuration
	 **/
	public synchronized void update() throws IOException {
		if (deleted) {
			throw new IllegalStateException(Text.format("The Configuration with Factory Pid \"{0}\" and Pid \"{1}\" has already been deleted!", new Object[] { fPid, pid }));
		}
		//No properties given, so there is nothing to validate; the current ones are delivered again
		handlePlugins(this.props, true);
		updateManagedService();
	}

	/** 
	 * Updates this configuration with supplied information.
	 * <p>Informs the Service if it is bound to it either via Managed Service/Managed Service Factory.
	 * Runs the Plugins registered.
	 * @param props initial property set.
	 * @throws java.io.IOException when it can't persist this Configuration on it's storage medium
	 * @throws java.lang.IllegalArgumentException when their is a violation of the CM defined types
	 * @see org.osgi.service.cm.Configuration
	 * @see com.ibm.osg.service.cm.CMHeaders
	 **/
	public synchronized void update(Dictionary props) throws IOException, IllegalArgumentException {
		if (deleted) {
			throw new IllegalStateException(Text.format("The Configuration with Factory Pid \"{0}\" and Pid \"{1}\" has already been deleted!", new Object[] { fPid, pid }));
		}
		// Validated before plugins or storage see the dictionary, so invalid types never get
		// persisted.
		ConfigurationStorage.validateProps(props);
		handlePlugins(props, true);
		updateManagedService();
	}

	/**
	 * Run the plugins with these new properties.
	 * @param props The properties to run.
	 * @param forceStore whether to store the resulting set or not.
	 * @exception IOException for storage errors.
	 * @see org.osgi.service.cm.ConfigurationPlugin
	 */
	synchronized void handlePlugins(Dictionary props, boolean forceStore) throws IOException {
		// Only a second or later call has a previous set to diff against; on the first call
		// deltaProps stays unset.
		if (this.props != null) {
			this.originalProps = (CMHeaders) this.props.clone();
		}

		if (props == null) {
			this.props = new CMHeaders(1);
		} else {
			this.props = new CMHeaders(props);
		}
		loadServiceProperties();

		/*
		 * Rely on ranking to allow chosen plugins to act 
		 * according to their group positioning.
		 */
		/* NEGATIVE RANKING */
		if (ServiceAgent.pluginGroup1 != null && ServiceAgent.pluginGroup1.size() > 0) {
			//Clone props
			informPlugins(ServiceAgent.pluginGroup1, (CMHeaders) this.props.clone());
		}

		/* ZERO to THOUSAND RANKING */
		if (ServiceAgent.pluginGroup2 != null && ServiceAgent.pluginGroup2.size() > 0) {
			// This group receives the live properties, so its changes are stored; the groups
			// before and after get clones, so their changes are thrown away.
			informPlugins(ServiceAgent.pluginGroup2, this.props);
		}

		//Reset the PID properties in case the plugins changed them.
		loadServiceProperties();
		// processRegister passes false, so rebinding a service runs the plugins but never rewrites
		// storage.
		if (forceStore) {
			/* DETERMINE THE DIFF */
			if (originalProps != null) {
				this.deltaProps = originalProps.diff(this.props);
			}
			/* UPDATE STORAGE */
			ServiceAgent.storage.storeConfig(this, false);
		}

		/* THOUSAND+ RANKING */
		if (ServiceAgent.pluginGroup3 != null && ServiceAgent.pluginGroup3.size() > 0) {
			//Clone props
			informPlugins(ServiceAgent.pluginGroup3, (CMHeaders) this.props.clone());
		}
	}

	/**
	 * Loads up the fixed properties like PID and Factory PID.
	 */
	private void loadServiceProperties() {
		// Re-applied after the plugins so they cannot change the PID or factory PID that get
		// stored and delivered.
		this.props.put(Constants.SERVICE_PID, pid);
		if (fPid != null) {
			this.props.put(FACTORY_PID, fPid);
		}
	}

	/**
	 * Cycle through each plugin in the group. If the registered service property matches the 
	 * PID of this config, then invoke modifyConfiguration.
	 * @param pluginsAtThisPos the group of plugins to inform. 
	 * @param prop The properties of this configuration
	 * @see org.osgi.service.cm.ConfigurationPlugin
	 */
	private void informPlugins(Vector pluginsAtThisPos, Dictionary prop) {
		// The groups are nulled when the agent closes, so a null group is skipped.
		if (pluginsAtThisPos != null) {
			synchronized (pluginsAtThisPos) {
				Enumeration pList = pluginsAtThisPos.elements();
				while (pList.hasMoreElements()) {
					try {
						ServiceReference tempRef = (ServiceReference) pList.nextElement();
						ConfigurationPlugin plugin = (ConfigurationPlugin) ServiceAgent.bc.getService(tempRef);
						// Read again for each plugin because a plugin in group 2 may have changed
						// the live dictionary.
						String targetID = (String) prop.get(Constants.SERVICE_PID);
						//Matches plugins targeting this PID and plugins without any target
						String filter = new StringBuffer("(|(").append(ConfigurationPlugin.CM_TARGET).append("=").append(escapeFilterValue(targetID)).append(")(!(").append(ConfigurationPlugin.CM_TARGET).append("=*)))").toString();
						Filter targetFilter = ServiceAgent.bc.createFilter(filter);

						if (targetFilter.match(tempRef)) {
							plugin.modifyConfiguration(msRef, prop);
						}
						// Released whether or not the plugin matched; when an exception occurs
						// first, ungetService is skipped.
						ServiceAgent.bc.ungetService(tempRef);
					} catch (Throwable t) {
						CMActivator.log.logError(Text.CM_ERROR_MODIFYING_CONFIG, t);
						t.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Escapes the characters that have a special meaning in a filter value.
	 * @param value the raw value, can be null.
	 * @return the escaped value.
	 */
	private static String escapeFilterValue(String value) {
		// A null PID is passed on as null and gives an invalid filter; the exception that follows
		// is caught per plugin.
		if (value == null) {
			return null;
		}
		StringBuffer escaped = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Example: "x*y" becomes "x\*y", so the value is matched literally instead of as a
			// wildcard.
			if (c == '\\' || c == '*' || c == '(' || c == ')') {
				escaped.append('\\');
			}
			escaped.append(c);
		}
		return escaped.toString();
	}

	/** 
	 * Returns the Dictionary object of this Configuration. 
	 * @throws java.lang.IllegalStateException if this configuration has been deleted.
	 * @return <code>Dictionary</code> object of this Configuration
	 * @see org.osgi.service.cm.Configuration
	 **/
	public Dictionary getProperties() {
		if (deleted) {
			throw new IllegalStateException(Text.format("The Configuration with Factory Pid \"{0}\" and Pid \"{1}\" has already been deleted!", new Object[] { fPid, pid }));
		}
		if (this.props == null) {
			return null;
		} else {
			// A clone, so callers cannot change the stored properties without calling update.
			return (CMHeaders) this.props.clone();
		}
	}

	/** 
	 * Returns the PID of this Configuration. 
	 * @exception java.lang.IllegalStateException if this configuration has been deleted.
	 * @return <code>String<code> 
	 * @see org.osgi.service.cm.Configuration
	 **/
	public String getPid() {
		if (deleted) {
			throw new IllegalStateException(Text.format("The Configuration with Factory Pid \"{0}\" and Pid \"{1}\" has already been deleted!", new Object[] { fPid, pid }));
		}
		return this.pid;
	}

	/** 
	 * Returns the Factory PID of this Configuration. 
	 * @exception java.lang.IllegalStateException if this configuration has been deleted.
	 * @return <code>String<code> 
	 * @see org.osgi.service.cm.Configuration
	 * @see org.osgi.service.cm.ManagedServiceFactory
	 **/
	public String getFactoryPid() {
		if (deleted) {
			throw new IllegalStateException(Text.format("The Configuration with Factory Pid \"{0}\" and Pid \"{1}\" has already been deleted!", new Object[] { fPid, pid }));
		}
		return this.fPid;
	}

	/** 
	 * Sets the location of this Configuration and stores it.
	 * @exception java.lang.IllegalStateException if this configuration has been deleted.
	 * @param loc a <code>String</code> containing location information.
	 * @see org.osgi.service.cm.Configuration
	 **/
	public void setBundleLocation(String loc) {
		ConfigurationAdminImpl.checkAdminPermission();
		if (deleted) {
			throw new IllegalStateException(Text.format("The Configuration with Factory Pid \"{0}\" and Pid \"{1}\" has already been deleted!", new Object[] { fPid, pid }));
		}
		this.location = loc;
		try {
			// A storage failure is only logged; the new location stays in memory.
			ServiceAgent.storage.storeConfig(this, false);
		} catch (IOException e) {
			CMActivator.log.logError(Text.CM_IOEXCEPTION_WHILE_SETTING_BUNDLE_LOCATION, e);
		}

	}

	/**
	 * Returns the Location information of this Configuration's associated bundle.
	 * @exception java.lang.IllegalStateException if this configuration has been deleted.
	 * @return <code>String</code> location information.
	 * @see org.osgi.service.cm.Configuration
	 **/
	public String getBundleLocation() {
		ConfigurationAdminImpl.checkAdminPermission();
		if (deleted) {
			throw new IllegalStateException(Text.format("The Configuration with Factory Pid \"{0}\" and Pid \"{1}\" has already been deleted!", new Object[] { fPid, pid }));
		}
		return this.location;
	}

	/**
	 * Checks equality based on PID
	 * @param obj an <code>Object</code> to compare.
	 * @return <code>boolean</code> defining equality.
	 */
	public boolean equals(Object obj) {
		// Any Configuration with the same PID is equal, whatever its factory PID or location.
		if ((obj != null) && (obj instanceof Configuration)) {
			String objPID = ((Configuration) obj).getPid();
			return objPID.equals(this.pid);
		} else {
			return false;
		}
	}

	/**
	 * hashcode of PID String.
	 * @return <code>int</code> describing the hash code.
	 */
	public int hashCode() {
		return this.pid.hashCode();
	}
}
