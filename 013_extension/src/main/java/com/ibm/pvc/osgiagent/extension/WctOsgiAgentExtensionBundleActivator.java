/*
 * Bundle activator for the agent extension. On start it registers itself as the agent-extension
 * configuration service and registers a PlatformSpecificService. It also tracks the OSGi agent
 * service and, once that service appears, installs itself as the agent's bundle install locator.
 * It then makes sure a user update site exists and publishes the native-install default as a
 * system property, which locateBundle later reads to decide where incoming bundle files are moved.
 * The bundle context and agent service live in static fields that other classes read.
 */
package com.ibm.pvc.osgiagent.extension;

import com.ibm.osg.service.osgiagent.BundleInstallLocator;
import com.ibm.osg.service.osgiagent.OSGiAgentService;
import com.ibm.pvc.osgiagent.core.PlatformSpecificService;
import com.ibm.tivoli.agentext.CoreTivoli.OSGiAgentExtConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.configuration.IInstallConfiguration;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.standalone.AddSiteCommand;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class WctOsgiAgentExtensionBundleActivator implements OSGiAgentExtConfig, BundleInstallLocator, BundleActivator,BundleListener,ServiceTrackerCustomizer{
	/**
	 * Published in the configuration table as the RegisteredModelExtension value.
	 */
	public static String PROJECT_NAME = "WCT";
	//Relative site
	private String USER_DATA_SITE = "applications/user/eclipse/";
	
	/**
	 * Resolved against the parent of the install location, used only in service or serial
	 * multiuser mode.
	 */
	private String SHARED_DIR = "shared/eclipse/";
	
	private static String agentClass = "com.ibm.osg.service.osgiagent.OSGiAgentService";
	
	/**
	 * Null until start runs; the logging helpers and EclipseSpecificServiceImpl all read it from
	 * here.
	 */
	private static BundleContext bc = null;
	
	// OSGI class identifiers to find the required services
    private static final String OsgiConfigServiceClass = "com.ibm.tivoli.agentext.CoreTivoli.OSGiAgentExtConfig";
     
    /**
     * Filled by addingService when the tracker sees the agent service; a later agent service
     * replaces it.
     */
    private static OSGiAgentService agentSvc = null;
    
    public static String OsgiAgentAccountID = "SampleAccount";

    private boolean logNotifiedOnce=false;

     // OSGi ServiceTracker to track DeviceAgent services in a running OSGi system
    ServiceTracker agentTracker = null;
	
	private ServiceRegistration eclipseSpecificServiceRegistration = null;

	public static final String SERV_CONFIG = "service";

	public static final String USER_CONFIG = "user";

	public static final String SERIAL_CONFIG = "serial.multiuser";

	public static final String INSTALL_CONFIG_PROP = "rcp.install.config";

	public static final String OSGI_INSTALL_AREA = "osgi.install.area";
	
	public static final String OSGI_INSTANCE_AREA = "osgi.instance.area";

	private ServiceRegistration eventServiceRegistration = null;

	public static OSGiAgentService getAgentSvc() {
    	return agentSvc;
	}

	public static BundleContext getBundleContext(){
		return bc;
	}
	
    /**
     * Dereferences the bundle context directly, so it can only be called after start has set it.
     */
    public static ILog getLogHandle() {   
    	 return Platform.getLog(getBundleContext().getBundle());    
    }
    
    /**
     * Falls back to the bundle location when the bundle declares no symbolic name, and gives null
     * before start.
     */
    public static String getSymbolicName() {
		  if(bc!=null){
		  Object symbolicName=null;
		   symbolicName=bc.getBundle().getSymbolicName();
		  if(symbolicName!=null){
			  return (String)symbolicName;
		  }else{
			  return bc.getBundle().getLocation();
		  }
		 }else{
			 return null;
		 }
	}
    
    public static void OSGiAgentExtensionLog(IStatus status) {
		 //get a handle to write messages into the Eclipse log provided by the platform
		 getLogHandle().log(status); 
	}

	/** register this object as the OSGiAgentExtConfig service */
    private ServiceRegistration OsgiConfigServiceRegistration = null;
	private boolean OSGiSessionError=false;
	IInstallConfiguration config;
    private Hashtable OsgiAgentConfig;

    /** constructor just populates the Hashtable with our configuration data */
    public WctOsgiAgentExtensionBundleActivator() {
        // Returned as-is by getAgentExtConfig, so callers receive this same table, not a copy.
        OsgiAgentConfig = new Hashtable();
        OsgiAgentConfig.put("Manufacturer", "IBM");
        OsgiAgentConfig.put("RegisteredModelExtension", PROJECT_NAME);
        OsgiAgentConfig.put("DeviceIDExtension", "");
    }

	public void bundleChanged(BundleEvent event) {

	}

	public Hashtable getAgentExtConfig() throws Exception {
		return OsgiAgentConfig;
	}
	
	
	/**
	 * Parses the manifest as a Properties file, where "Key: value" lines split on the colon.
	 * Returns null when the archive has no manifest entry or cannot be read as a zip.
	 */
	private Properties getManifestFromJarFile(String filepath)
    {
    	Properties manifest = null;
    	try {
	    	ZipFile jarFile = new ZipFile(new File(filepath));
	    	ZipEntry signedArchive = jarFile.getEntry("META-INF/MANIFEST.MF");
	    	if (signedArchive != null) {
	    		InputStream is = jarFile.getInputStream(signedArchive);
	    		manifest = new Properties();
	            manifest.load(is);
	            is.close();
	    	}
	    	jarFile.close();
    	}
    	catch (ZipException ze) {}
    	catch (java.io.IOException ie) {}
    	
    	return manifest;
    }
	
	/**
	 * Copies byte by byte. A read or write error is logged, and after closing, the method
	 * returns false. The "could not move" warning is logged on every successful copy.
	 */
	private boolean copyFile(File fromFile,File toFile){
		FileInputStream from = null;
		FileOutputStream to = null;
		// setup file
		try {
			from = new FileInputStream(fromFile);
			to = new FileOutputStream(toFile);
		} catch (FileNotFoundException e) {
			OSGiAgentExtensionLog(new Status(Status.WARNING,getSymbolicName(),Status.OK, "file not found error: " + e.toString(),null));
			return false;
		}

		try {
			int b;
			// Reads and writes one byte at a time until read returns -1 at end of stream.
			while (((b = from.read()) != -1)) {
				to.write(b);
			}
		} catch (IOException e) {
			OSGiAgentExtensionLog(new Status(Status.WARNING,getSymbolicName(),Status.OK, "io exception" + e.toString(),null));
			try {
				from.close();
				to.close();
			} catch (IOException e1) {
				OSGiAgentExtensionLog(new Status(Status.WARNING,getSymbolicName(),Status.OK, "io exception while closing " + e1.toString(),null));
				return false;
			}
			return false;
		}

		try {
			from.close();
			to.close();
		} catch (IOException e1) {
			OSGiAgentExtensionLog(new Status(Status.WARNING,getSymbolicName(),Status.OK, "io exception while closing " + e1.toString(),null));
			return false;
		}
		OSGiAgentExtensionLog(new Status(Status.WARNING,getSymbolicName(),Status.OK, "Could not move file"
				+ fromFile.getAbsolutePath() + " to " + toFile.getAbsolutePath() + " ."
				+ "Hence the file was copied.",null));
		return true;
	}

	  /**
	   * Reads the property that setNativeInstallDefaultProperty sets. A value that parses as a URL
	   * is reduced to its path plus "/", so "file:/opt/site" becomes "/opt/site/". Any other value
	   * is used as a plain path.
	   */
	  private File getTargetInstallPath() {
	        String defaultInstallPathString =
	        System.getProperty ("com.ibm.osg.service.deviceagent.nativeinstall.default");
	        // If the target install is a URL, get rid of the prefix stuff
	        File targetInstallPath = null;
	        try {
	           URL targetUrl = new URL(defaultInstallPathString);
	           // URL path by definition begins with "/", so there's no need to add
	        	// anything.
	           String pathWithSep = targetUrl.getPath().toString() + "/";
	           targetInstallPath = new File(pathWithSep);
	        } catch (MalformedURLException e) {
		     // This must not be a URL : maybe it's a default path.
	           targetInstallPath = new File(defaultInstallPathString);
	        } 
	        return targetInstallPath;
	    }
	
	/**
	 * Moves the bundle file into the target install directory and returns a "reference:file:"
	 * location for it, or null when the directory cannot be made or the file can be neither
	 * renamed nor copied.
	 */
	public String locateBundle(String bundlePath) {
		
		String modifiedPath=makeItOSIndependent(bundlePath);
		
		File targetInstallPath = getTargetInstallPath();

        String dir = targetInstallPath.toString();
            
        if (!dir.endsWith(File.separator))
            dir = dir + File.separator;
        
		if (targetInstallPath != null && (targetInstallPath.exists() || targetInstallPath.mkdirs())) {

			File fromFile = new File(modifiedPath);

			// Keeps only the text after the last "/", which makeItOSIndependent makes the sole
			// separator: "C:/in/b.jar" yields "b.jar".
			File toFile = new File(dir + modifiedPath.substring(modifiedPath.lastIndexOf("/")+1)
					);

			// Suffixes pile up as names collide. If b.jar exists, the next try is b_0.jar; if that
			// exists too, b_0_1.jar. There are at most 10000 tries.
			for (int i = 0; i < 10000; i++) {
				
				if (toFile.exists()) {
					String name = toFile.getPath();
					int index = name.lastIndexOf(".");
					String beforeIndex = name.substring(0, index);
					String afterIndex = name.substring(index, name.length());
					toFile = new File(beforeIndex + "_" + i + afterIndex);
				}
				else
					break;
			}

			// A rename is tried first; if it fails, the file is copied and the source is left
			// where it was.
			if (!fromFile.renameTo(toFile)) {
				// source file could not be rename copy the file instead. 
				boolean copySuccess = copyFile(fromFile, toFile);

				if (!copySuccess) {
										
					String message = MessageFormat.format(Messages
							.getString("WctOsgi.CouldNotMoveFile"), new Object[] { bundlePath, dir });
					
					OSGiAgentExtensionLog(new Status(Status.WARNING,getSymbolicName(),Status.OK, message,null));

					return null;
				}
			}

			// The reference: prefix asks an Equinox framework to use the file where it lies rather
			// than copy its content into its own storage.
			return (("reference:file:" + toFile.getAbsolutePath()));

		} else {
			String message = MessageFormat.format(Messages
					.getString("WctOsgi.CouldNotMoveFile"), new Object[] { bundlePath, dir });
			
			OSGiAgentExtensionLog(new Status(Status.WARNING,getSymbolicName(),Status.OK, message,null));

			return null;
		}
		
	}
	/**
	 * Drops a leading "file:" and turns backslashes into slashes: "file:C:\in\b.jar" becomes
	 * "C:/in/b.jar".
	 */
	String makeItOSIndependent(String path) {

		if (path.startsWith("file:")) {
			path = path.substring(5);
		}
		path = path.replace('\\', '/');
		return path;
	}
	
	  
	 /**
	  * Called only from addingService, right after agentSvc has been assigned.
	  */
	 private void setBundleLocatorService() {
	        OSGiAgentService agent = getAgentSvc();
	                   
	        agent.setBundleInstallLocator(this);     
	   
	            
	}
	  
	/**
	 * Order matters: bc is assigned before anything else, because the tracker callback and the
	 * EclipseSpecificServiceImpl constructor both read the static context.
	 */
	public void start(BundleContext context) throws Exception {
		bc = context;
		// register our service first.
		// The third parameter in this (and the following) service
		// registration is a Dictionary of service properties.
		// Use null here and in the following registration to register
		// the service with no additional properties
		OsgiConfigServiceRegistration = bc.registerService(
				OsgiConfigServiceClass, this, null);
		 // initialize our service tracker for the DA service
        agentTracker = new ServiceTracker(bc, agentClass, this);
        // Opening the tracker can call addingService at once for an agent service that is already
        // registered.
        agentTracker.open();
	    
        PlatformSpecificService platformSpecificServiceImpl = new EclipseSpecificServiceImpl();
        eclipseSpecificServiceRegistration =
            bc.registerService(
             PlatformSpecificService.class.getName(),
             platformSpecificServiceImpl,
             null);
		
        // Creating user site (just in case it does not exist).
        createUserSite();
        
        //setting as a system property com.ibm.osg.service.deviceagent.nativeinstall.default
        setNativeInstallDefaultProperty();
	}

	/**
	 * Closing the tracker ends the addingService callbacks; only the configuration service is
	 * unregistered here.
	 */
	public void stop(BundleContext arg0) throws Exception {
		agentTracker.close();
		if (OsgiConfigServiceRegistration != null) {
			OsgiConfigServiceRegistration.unregister();
		}
		OsgiConfigServiceRegistration = null;
	}

	/**
	 * Returning null tells ServiceTracker not to track the service, so modifiedService and
	 * removedService are never called for it. The agent is still captured in agentSvc as a side
	 * effect.
	 */
	public Object addingService(ServiceReference reference) {
        Object serviceObj = null;

        String[] objectClasses =(String[]) reference.getProperty(org.osgi.framework.Constants.OBJECTCLASS);

        for (int i = 0; i < objectClasses.length; i ++) {
            if ( objectClasses[i].equals(agentClass) ) {
                agentSvc = (OSGiAgentService) bc.getService(reference);
                setBundleLocatorService();
            }                
            // no other cases available
        }
        return serviceObj;
    }

	public void modifiedService(ServiceReference reference, Object service) {

	}

	public void removedService(ServiceReference reference, Object service) {

	}
	
	/**
	 * Adds the site to the configuration only if it reports an updatable status, and returns null
	 * otherwise or on any CoreException.
	 */
	private IConfiguredSite addConfiguredSite(
			IInstallConfiguration config, File siteDir) {
		try {
			IConfiguredSite site = config.createConfiguredSite(siteDir);
			IStatus status = site.verifyUpdatableStatus();
			if (status.isOK()) {
				config.addConfiguredSite(site);
				return site;
			}
			else
				throw new CoreException(status);
		} catch (CoreException e) {
			return null;
		}
	}
	
	/**
	 * Also sets the config field that getDefaultSite searches. Any exception skips site creation
	 * without a log entry.
	 */
	private void createUserSite(){
		try{
			//getting current install configuration
			config = SiteManager.getLocalSite().getCurrentConfiguration();
			
			//transforming default instance URL into central directory.
			File instancePath = new File(Platform.getInstanceLocation().getURL().getPath());
			File dataDir = new File(instancePath, USER_DATA_SITE);
			if ((dataDir.exists() || dataDir.mkdirs())) {
				// Check if this site is already configured
				Object existingSite = getDefaultSite();
				// In service or serial multiuser mode, getDefaultSite looks for the shared
				// directory rather than dataDir, so dataDir is added only when that shared site is
				// not configured.
				if(existingSite == null){
					//adding user site if it is not already installed
					org.eclipse.update.standalone.AddSiteCommand addSite = new AddSiteCommand(dataDir.toString());
					addSite.run();
				}
			}
			
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * True only when rcp.install.config is exactly "service"; an unset property counts as false.
	 */
	private boolean isService() {
		String config = System.getProperty(INSTALL_CONFIG_PROP);
		if (config == null)
			return false;
		if (config.equals(SERV_CONFIG))
			return true;
		return false;
	}

	/**
	 * True only when rcp.install.config is exactly "serial.multiuser".
	 */
	private boolean isSerialMultiuser() {
		String config = System.getProperty(INSTALL_CONFIG_PROP);
		if (config == null)
			return false;
		if (config.equals(SERIAL_CONFIG))
			return true;
		return false;
	}	
	
	/**
	 * Picks the expected site directory by install mode, then returns the first configured site
	 * whose URL path names the same file. Returns null when none matches or on any exception, such
	 * as config still being null.
	 */
	private IConfiguredSite getDefaultSite() {
		try{
			File dataDir=null;
			if (isService() || isSerialMultiuser()) {
				File installLocation = new File(Platform.getInstallLocation().getURL().getPath());
				dataDir = new File(installLocation.getParentFile(), SHARED_DIR);
			} else{
				File installLocation = new File(Platform.getInstanceLocation().getURL().getPath());
				dataDir = new File(installLocation,USER_DATA_SITE);
			}
			IConfiguredSite[] sites = config.getConfiguredSites();
			for (int i = 0; i < sites.length; i++) {
				IConfiguredSite cs = sites[i];
				ISite site = cs.getSite();
				File check = new File(site.getURL().getPath());
				// File.equals compares path names only, so two spellings of the same directory do
				// not match.
				if (check.equals(dataDir)) 
					return cs;
			}
		}catch(Exception e){
			return null;
		}
		return null;
	}

	/**
	 * In user mode the instance area gets USER_DATA_SITE appended, so "file:/home/u/ws/" becomes
	 * "file:/home/u/ws/applications/user/eclipse/". Otherwise the install area, which must end in
	 * "eclipse/", loses those 8 characters, so "file:/opt/app/eclipse/" becomes
	 * "file:/opt/app/shared/eclipse/".
	 */
	public void setNativeInstallDefaultProperty() {
		Object defaultSite = null;
		File userConfigArea = null;
		String installPath;
		if (!isService() && !isSerialMultiuser()) {
			// using instance area.			
			userConfigArea = new File(Platform.getInstanceLocation().getURL().getPath());
			installPath = System.getProperty(OSGI_INSTANCE_AREA)  + USER_DATA_SITE;			
		}else{
			userConfigArea = new File(Platform.getInstallLocation().getURL().getPath());
			//Using root installation directory.
			installPath = System.getProperty(OSGI_INSTALL_AREA);
			installPath = installPath.substring(0,(installPath.length()-"eclipse/".length())) + SHARED_DIR;
		}
		System.setProperty(
				"com.ibm.osg.service.deviceagent.nativeinstall.default",
				installPath);
	}
}
