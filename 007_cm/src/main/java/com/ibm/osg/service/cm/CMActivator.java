package com.ibm.osg.service.cm;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

/**
 * This class implements the Configuration Admin Bundle activator. It mainly
 * registers the one service exported by Configuration Admin, which is
 * Configuration Admin.
 */
public class CMActivator implements BundleActivator {
	/**
	 * For debugging purposes
	 */
	public static final boolean DEBUG = false;

	/**
	 * Provides a logger into the class.
	 */
	static CMLog log = null;

	/**
	 * The storage implementation.
	 */
	private ConfigurationStorage storage;

	/**
	 * A factory to create implementations of Configuration Admin.
	 */
	private CMFactory cmFactory;

	/**
	 * The tracker for Managed Services/ManagedServiceFactories
	 */
	private ServiceAgent sa;

	/**
	 * The registration to Configuration Admin. Unregistered on stopping the service.
	 * @see org.osgi.service.cm.ConfigurationAdmin
	 */
	private ServiceRegistration cmReg;

	/**
	 * The work Q for processing CMEvents.
	 */
	private CMEventManager eventMgr;

	/**
	 * The Bundle Agent.
	 */
	private BundleAgent ba;

	/**
	 * Filter is a OR of objectClass = MS or MSF or Plugin.
	 */
	private final static String FILTER = new StringBuffer("(|(").append(Constants.OBJECTCLASS).append("=").append(ServiceAgent.MS_CLASS).append(")(").append(Constants.OBJECTCLASS).append("=").append(
		ServiceAgent.MSF_CLASS).append(")(").append(Constants.OBJECTCLASS).append("=").append(ServiceAgent.PLUGIN_CLASS).append("))").toString();

	/**
	 * Start the bundle.
	 * 
	 * @param context the context provided to a query events occurring in this 
	 * bundle's context.
	 * @exception BundleException indicating the failure of startup.
	 */
	public void start(BundleContext context) throws BundleException {
		// If any step fails, the steps before it are left running; stop() is what releases them.
		try {
			/* Start Logging */
			log = new CMLog(context);

			/* Setup Storage */
			storage = new ConfigurationStorage(context);

			/* Prepare worker for events */
			this.eventMgr = new CMEventManager();
			// The event worker must be running before the service agent opens, since opening can
			// fire addingService, which queues events at once.
			this.eventMgr.start();

			/* Setup Factory */
			cmFactory = new CMFactory();

			/* Start Bundle Agent */
			ba = new BundleAgent(context);

			/* Start Service Agent */
			this.sa = new ServiceAgent(context, storage, context.createFilter(FILTER));
			// Opening the tracker calls addingService for services already registered, so storage
			// must already be set.
			this.sa.open();

			/* Register CM */
			Hashtable props = new Hashtable(7);
			props.put(Constants.SERVICE_VENDOR, "IBM"); //$NON-NLS-1$
			props.put(Constants.SERVICE_DESCRIPTION, Msg.formatter.getString("OSGi_ConfigurationAdmin_Service_Description")); //$NON-NLS-1$
			props.put(Constants.SERVICE_PID, "org.osgi.service.cm.ConfigurationAdmin"); //$NON-NLS-1$
			// Registered last, so callers never reach Configuration Admin before storage, events
			// and tracking are ready.
			this.cmReg = context.registerService("org.osgi.service.cm.ConfigurationAdmin", cmFactory, props); //$NON-NLS-1$
		} catch (Exception e) {
			// The log can be null only when the CMLog constructor itself failed.
			if (log != null)
				log.logError(Text.CM_ERROR_WHILE_STARTING, e);
			throw new BundleException("Error while trying to start CM Activator!", e);
		}
	}

	/**
	 * Stop the bundle. Note that as this is the root of this bundle it must ensure that
	 * it shuts off all the sub-components.
	 * 
	 * @param context the context provided to a query events occuring in this bundle's
	 * context.
	 * @exception org.osgi.framework.BundleException indicating that the bundle could not
	 * be stopped.
	 */
	public void stop(BundleContext context) throws BundleException {
		// Each sub-component is stopped in its own try so one failure does not leave the rest
		// running; the errors are collected into one exception at the end.
		boolean error = false;
		try {
			/* Stop the event worker */
			try {
				// The event worker is stopped first so no queued callback runs against the tracker
				// or storage after they are cleared.
				this.eventMgr.stopIt();
			} catch (Throwable e) {
				error = true;
				logStopError(e);
			}

			try {
				this.cmReg.unregister();
			} catch (Throwable e) {
				error = true;
				logStopError(e);
			}

			try {
				// Closing the agent nulls its static storage, bundle context and plugin groups, so
				// it must come after the event worker has stopped.
				this.sa.close();
			} catch (Throwable e) {
				error = true;
				logStopError(e);
			}

			try {
				storage.close();
			} catch (Throwable e) {
				error = true;
				logStopError(e);
			}

			if (error) {
				throw new BundleException("Error while trying to stop CM Activator!");
			}
		} finally {
			/* Stop Logging */
			log.close();
			// Cleared so logStopError and others see a null log rather than a closed one.
			log = null;
		}
	}

	/**
	 * Just a wrapper in case the log is null
	 */
	private void logStopError(Throwable e) {
		// log is static and set to null once stop finishes, so calls after that are dropped.
		if (log != null) {
			log.logError(Text.CM_ERROR_WHILE_STOPPING, e);
		}
	}
}
