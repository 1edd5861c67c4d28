package com.ibm.pvc.wct.mgmtservice.com;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The plugin class to control the Common component bundle.
 */
public class ComPlugin extends Plugin implements BundleListener, ServiceTrackerCustomizer {

    /**
     * Bundle Symbolic Name
     */
    public final static String comPluginSymName = "com.ibm.pvc.wct.mgmtservice.com";

    /**
     * Agent Class name
     */
    protected final static String agentClass = com.ibm.osg.service.osgiagent.OSGiAgentService.class.getName();

    /**
     * Agent ServiceListener
     */
    private ServiceTracker agentTracker = null;

    /**
     * Stopping semaphore handed to the pluginDaemon
     */
    private static StoppingSem stopSem = null;

    /**
     * Common singleton instance.
     */
    private static ComPlugin plugin;

    /**
     * Resource bundle.
     */
    private ResourceBundle resourceBundle = null;

    /**
     * pluginDaemon ref
     */
    private pluginDaemon daemon = null;

    /**
     * This bundles context
     */
    private BundleContext bc = null;
    static {
        // The native methods of StartSem, StoppingSem and StopSem need this library; a load
        // failure is only printed, so the first native call then throws UnsatisfiedLinkError.
        System.out.println("Loading sem library\n");
        try {
            System.loadLibrary("sem");
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }
    /**
     * Creates the Common plugin and caches its default instance.
     */
    public ComPlugin() {
        super();
        // getDefault returns this instance, so getResourceString must not be called before a
        // ComPlugin has been constructed.
        plugin = this;

        try {
            // A missing bundle leaves resourceBundle null, and getResourceString then returns
            // every key unchanged.
            resourceBundle = ResourceBundle.getBundle("com.ibm.pvc.wct.mgmtservice.com.ComPluginResources");
        } catch (MissingResourceException e) {
            resourceBundle = null;
        }
 
    }

    /**
     * This method is called when then bundle is started.
     */
    public void start(BundleContext bc) throws Exception {
        super.start(bc);
        this.bc = bc;
        // The listener waits for this bundle's own STARTED event before tracking the agent
        // service.
        bc.addBundleListener(this);
    }

    /**
     * This method is called when the Common bundle is stopped. If the start
     * semaphore has been signalled, a pluginDaemon is started to report the
     * shutdown progress through the stopping semaphore.
     */
    public void stop(BundleContext context) throws Exception {
        super.stop(context);

        // try out the sems
        try {
            // The stopping daemon runs only if the start semaphore was signalled, which happens
            // once the agent service has been seen; Error is caught too because the native calls
            // can fail to link.
            if ((new StartSem()).getStartSemValue() > 0) {
                stopSem = new StoppingSem();
                daemon = new pluginDaemon(context.getBundle(0).getBundleContext(), stopSem);
            }
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // clean up
        if (bc != null) bc.removeBundleListener(this);
        // The tracker exists only if the STARTED event arrived, so it may still be null here.
        if (agentTracker != null) agentTracker.close();
            
    }

    /**
     * Returns the common singleton instance.
     */
    public static ComPlugin getDefault() {
        return plugin;
    }

    /**
     * Returns the specified string from the plug-in's resource bundle, or 'key' if not
     * found.
     * 
     * @param key
     * @return 
     */
    public static String getResourceString(String key) {
        ResourceBundle bundle = ComPlugin.getDefault().getResourceBundle();
        try {
            return (bundle != null) ? bundle.getString(key) : key;
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * Returns the plugin's resource bundle.
     * 
     * @return 
     */
    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    public void bundleChanged(BundleEvent event) {
		// Events for every bundle arrive here; only this bundle's symbolic name, compared
		// case-insensitively, opens the tracker.
		if(comPluginSymName.equalsIgnoreCase((String)event.getBundle().getHeaders().get("Bundle-SymbolicName"))) {
            switch (event.getType()) {
			case BundleEvent.STARTED:
                agentTracker = new ServiceTracker(bc, agentClass, this);
                agentTracker.open();
				break;
			}
		}
    }

    public Object addingService(ServiceReference reference) {
        Object service = null;
		String[] objectClass = (String[])reference.getProperty(Constants.OBJECTCLASS);

		// A reference without an objectClass property is not tracked.
		if(objectClass == null) return null;

		for (int i = 0; i < objectClass.length; i++) {
			// Only a service registered under the agent class name signals the start semaphore and
			// ends bundle listening.
			if(objectClass[i].equals(agentClass)) {
				service = bc.getService(reference);
                try {
                    StartSem sem = new StartSem();
                    sem.signalStartSem();
                    bc.removeBundleListener(this);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
			}
		}
		// Returning null makes the tracker ignore the reference.
		return service;
    }

    public void modifiedService(ServiceReference reference, Object service) {
    }

    public void removedService(ServiceReference reference, Object service) {
    }
}
