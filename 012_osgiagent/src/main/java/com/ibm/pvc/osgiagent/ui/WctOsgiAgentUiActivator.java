/*
 * Starts the UI bundle. It stores the bundle context in a static field, opens a tracker for the
 * agent service and registers the event receiver singleton as the EventService. When the tracker
 * reports an agent, addingService caches it in a static field and sets the install menu from the
 * agent's polling flag. Other classes read the context, the agent, the symbolic name and a
 * per-bundle sync-success file path through static accessors. The context and agent accessors
 * return null until start has run and an agent has been found.
 */
package com.ibm.pvc.osgiagent.ui;

import com.ibm.pvc.osgiagent.core.EventService;
import com.ibm.pvc.osgiagent.core.OSGiAgentService;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Bundle Activator
 */
public class WctOsgiAgentUiActivator implements BundleActivator, BundleListener, ServiceTrackerCustomizer {
	
	public static String SYNC_SUCCESS_FILENAME = "_OSGisyncSuccessOnce";
	
	public static String SESSION_COMPLETE = "SESSION_COMPLETE";
	
	public static String SESSION_ERROR = "ERROR_";
	
	/**
	 * Resolved during class initialization through _class, so if ConfigurationAdmin cannot be
	 * loaded, loading this class fails with NoClassDefFoundError.
	 */
	private static final String CMADMIN_CLASS = ((WctOsgiAgentUiActivator.cmAdminClassCache != null) ? WctOsgiAgentUiActivator.cmAdminClassCache
            : (cmAdminClassCache = _class("org.osgi.service.cm.ConfigurationAdmin")))
            .getName();
	
	private static String agentClass;
	
	private static BundleContext bc = null;
	
	private static OSGiAgentService agentSvc = null;
	
	ServiceTracker agentTracker = null;
	
	static public String OsgiAgentAccountID = "SampleAccount";
	
	private ServiceRegistration eventServiceRegistration = null;
	
	private static String eventServiceClass;
	
	
	static {
		agentClass = OSGiAgentService.class.getName();
		eventServiceClass = EventService.class.getName();
    }

	public static OSGiAgentService getAgentSvc() { return agentSvc; }
	
	public static BundleContext getBundleContext() { return bc; }
	
	/**
	 * Falls back to the bundle location when the manifest declares no symbolic name, and returns
	 * null before start.
	 */
	public static String getSymbolicName() {
		if (bc != null) {
			 org.osgi.framework.Bundle b = null;
	         String symbolic_name = null;
	         b = bc.getBundle();
	         symbolic_name = b.getSymbolicName();
	         if (symbolic_name != null) {
	            return symbolic_name;
	         }
	         else {
	            return b.getLocation();
	         }
		}
		return null;
	}
	
	public static void logMessage(
		IStatus statusCode
	) {
		Platform.getLog(getBundleContext().getBundle()).log(statusCode);
	}
	
	public void bundleChanged(BundleEvent event) {
	}

	public void start(BundleContext bc) throws Exception {
		WctOsgiAgentUiActivator.bc = bc;
		// Passes this activator as the customizer, so addingService runs for each agent service
		// the tracker sees.
		agentTracker = new ServiceTracker(WctOsgiAgentUiActivator.bc, agentClass, this);
		agentTracker.open();
		// The registration is kept so that stop can unregister the receiver.
		eventServiceRegistration = bc.registerService(
                eventServiceClass, WctOSGiAgentEventReciever.getInstance(), null);
		}

	public void stop(BundleContext bc) throws Exception {
		agentTracker.close();
		if (eventServiceRegistration != null)
			eventServiceRegistration.unregister();
		eventServiceRegistration = null;
	}
	
	public Object addingService(ServiceReference reference) {
        // Returning null tells the tracker not to track the service, so modifiedService and
        // removedService are not called for it, and agentSvc keeps its last value.
        Object addingService = null;   // return null
        // A service may be registered under several class names; the agent is picked up when any
        // of them matches.
        String[] classes = (String[]) reference.getProperty(Constants.OBJECTCLASS);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(agentClass)) {
                agentSvc = (OSGiAgentService) bc.getService(reference);
                
                // polling enabled removes the install menu, disabled adds it back
                WctOSGiAgentEventReciever.disableInstallUpdateMenu(agentSvc
                        .getPollingEnabled());
            }
        }
        return addingService;
    }
	
	public void modifiedService(ServiceReference reference, Object service) {
    }
	
	public void removedService(ServiceReference reference, Object service) {
    }
	
	   
	   static Class cmAdminClassCache;

	   /* Loads a class by name, turning a missing class into NoClassDefFoundError */
	   static private Class _class(String className) {
	      try {
	         return Class.forName(className);
	      } catch (ClassNotFoundException e) {
	         throw new NoClassDefFoundError(e.getMessage());
	      }
	   }
	
	/**
	 * Builds instance area + ".metadata/.plugins/" + symbolic name and drops a leading "file:".
	 * For example, "file:/ws/" gives "/ws/.metadata/.plugins/<name>", and the method returns that
	 * directory's absolute path with "/_OSGisyncSuccessOnce" appended. The instance-area value is
	 * joined without a separator, so it must already end with one.
	 */
	public static String getSyncSuccessFilePath() {
		String syncSuccessFilePath = null;
		
			String osgiInstancePath = System.getProperty("osgi.instance.area");
			syncSuccessFilePath = osgiInstancePath + ".metadata" + File.separator + ".plugins" + File.separator + getSymbolicName();
			if(syncSuccessFilePath.startsWith("file:")){
				syncSuccessFilePath = syncSuccessFilePath.substring(5);
			}
			File tempFile = new File(syncSuccessFilePath);
			// The directory is created if needed; if it still does not exist afterwards, the
			// method returns null instead of a path.
			tempFile.mkdirs();
			if ( tempFile.exists())
		 		syncSuccessFilePath = tempFile.getAbsolutePath() + File.separator + SYNC_SUCCESS_FILENAME;
			else
				syncSuccessFilePath=null;
				
		return syncSuccessFilePath;
	}
	
}
