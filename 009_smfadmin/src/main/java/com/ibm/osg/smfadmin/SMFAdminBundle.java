package com.ibm.osg.smfadmin;

import com.ibm.osg.service.metatype.MetaTypeService;
import com.ibm.osg.service.metatype.MetaTypeServiceImpl;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.http.HttpService;
import org.osgi.service.log.LogService;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.service.permissionadmin.PermissionAdmin;
import org.osgi.service.startlevel.StartLevel;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.service.wireadmin.WireAdmin;

/** This class registers the SMFAdmin pages
  * with the Http service. It registers the 
  * servlets and resources on every available
  * Http service and listens for service and
  * framework events.
  */

public class SMFAdminBundle implements BundleActivator, ServiceListener, FrameworkListener {


    // Constants for the Service class names
    public static final String HTTP_SERVICE_CLASS = "org.osgi.service.http.HttpService";
    /**
     * Fully qualified class names. They are matched against each entry of a service's OBJECTCLASS
     * property in serviceChanged and also used to look services up.
     */
    public static final String LOG_SERVICE_CLASS = "org.osgi.service.log.LogService";
    public static final String LOG_READER_SERVICE_CLASS = "org.osgi.service.log.LogReaderService";
    public static final String PACKAGE_ADMIN_CLASS = "org.osgi.service.packageadmin.PackageAdmin";
    public static final String PERMISSION_ADMIN_CLASS = "org.osgi.service.permissionadmin.PermissionAdmin";
    public static final String WIRE_ADMIN_CLASS = "org.osgi.service.wireadmin.WireAdmin";
    public static final String USER_ADMIN_CLASS = "org.osgi.service.useradmin.UserAdmin";
    public static final String METATYPE_SERVICE_CLASS = "com.ibm.osg.service.metatype.MetaTypeService";
    public static final String CMADMIN_SERVICE_CLASS = "org.osgi.service.cm.ConfigurationAdmin";
    public static final String START_LEVEL_CLASS = "org.osgi.service.startlevel.StartLevel";

    // Constants for the Servlet URIs
    static final String SMFADMIN_URI = "/smfadmin";
    /**
     * Every alias registered in register must also be released in unregister, so the two lists
     * have to stay in step.
     */
    static final String STATIC_URI = "/staticcontent";
    static final String BUNDLEMAIN_URI = "/bundlemain";
    static final String LEFTFRAME_URI = "/leftframe";
    static final String LOGVIEW_URI = "/logview";
    static final String SERVICEMAIN_URI = "/servicemain";
    static final String USERADMIN_URI = "/useradmin";
    static final String WIREADMIN_URI = "/wireadmin";

    /* References to services we ungetService after */
    static ServiceReference logRef;
    /**
     * References are kept so that stop and the UNREGISTERING events can unget the same reference
     * that was used to get each service.
     */
    static ServiceReference packageAdminRef;
    static ServiceReference permRef;
    static ServiceReference usrAdminRef;
    static ServiceReference wireAdminRef;
    static ServiceReference metaTypeRef;
    static ServiceReference configurationAdminRef;
    static ServiceReference startLevelRef;

    // ServiceReferences of the HttpServices
    static Vector httpRef;

    // ServiceReferences of the LogReaderServices
    static Vector logReaderRef;

    // Actual LogService service Object
    static LogService logService;

    // Service to find/set startlevels
    static StartLevel startLevel;

    // Pending start level entries, one removed per start level change
    static Vector fwActiveSL = new Vector();
    /**
     * fwActiveSL is a queue: frameworkEvent removes the oldest entry, index 0, once per
     * STARTLEVEL_CHANGED event.
     */
    static Hashtable bundleSL = new Hashtable();

    // Bundle context and the services in use
    BundleContext bc;
    PackageAdmin packageAdminService;
    PermissionAdmin permissionAdminService;
    UserAdmin userAdmin;
    WireAdmin wireAdmin;
    MetaTypeService metaType;
    ConfigurationAdmin configurationAdmin;

    /**
     * This one UserAdmn instance is registered as the servlet on every HttpService and also as the
     * UserAdminListener service.
     */
    private UserAdmn userAdmn;

    // Constructor
    public SMFAdminBundle() {
        // Create Vector pointing to ServiceReference
        // object of Http, used to register Servlets
        httpRef = new Vector(1,1);
        // Initial capacity 1, growing by 1. The constructor runs before start, so both vectors
        // exist before any lookup adds to them.
        logReaderRef = new Vector(1,1);
    }

    /** AddServiceListener and FrameworkListener. Register all
      * servlets with the HttpService
      * @param bc <code>BundleContext</code> class object representing
      * the context of the bundle within the framework. 
      */

    // Called when bundle is started
    public void start(BundleContext bc) throws Exception {

        // Store the context before any helper runs, because every get and unget method reads
        // this.bc.
        this.bc = bc;

        // If HttpService is already registered
        ServiceReference ref[] = bc.getServiceReferences(HTTP_SERVICE_CLASS,null);
        // getServiceReferences returns null rather than an empty array when nothing matches, so
        // the result is checked first.
        if(ref!=null) {
            for(int i=0; i<ref.length; i++) {
                httpRef.add(ref[i]);
            }
        }
        ref = bc.getServiceReferences(LOG_READER_SERVICE_CLASS,null);
        if(ref!=null) {
            for(int i=0; i<ref.length; i++) {
                logReaderRef.add(ref[i]);
            }
        }

        // Initialize the instance of useradmin servlet
        userAdmn = new UserAdmn(this);
        // have UserAdmin and WireAdmin instances
        getUserAdminService();
        // userAdmn is created before registerServlets because register hands this same instance to
        // each HttpService.
        getWireAdminService();

        // register servlets/resources
        registerServlets();

        // Get LogService from the framework
        getLogService();

        // Get PackageAdminService from the framework
        getPackageAdminService();

        // Get PermissionAdminService from the framework
        getPermissionAdminService();
    
        // Offer the MetaTypeService that hands on to the framework's standard MetaType service
        bc.registerService(METATYPE_SERVICE_CLASS, new MetaTypeServiceImpl(bc), null);

        // Get Metatypeservice from the framework
        getMetaTypeService();

        // Get ConfigurationAdmin from the framework
        getConfigurationAdminService();

        // Get StartLevel service
        getStartLevelService();

        // Listen for any system events
        bc.addServiceListener(this);
        // The framework listener drives the fwActiveSL queue through frameworkEvent.
        bc.addFrameworkListener(this);

        // register new instance of UserAdminListener with framework
	    bc.registerService("org.osgi.service.useradmin.UserAdminListener", userAdmn, null);
    }


    /** RemoveServiceListener.
      * Un-register all servlets from the HttpService
      * and unget the services used.
      * @param context <code>BundleContext</code> class object representing
      * the context of the bundle within the framework. 
      */

	// Called when bundle is stopped 
	public void stop(BundleContext context) throws Exception {

        // The listener is removed first, so a REGISTERED event for an HttpService cannot register
        // servlets again while they are being unregistered.
        context.removeServiceListener(this);

        // Un-register from Http service
        unregisterServlets();
        httpRef = null;

        // unget all services used

        ungetLogReaderService();
        logRef = null;

        ungetLogService();

        ungetLogReaderService();

        ungetPackageAdminService();

        ungetPermissionAdminService();

        ungetUserAdminService();

        ungetWireAdminService();

        ungetMetaTypeService();

        ungetConfigurationAdminService();

        ungetStartLevelService();
    }


    /** Tracks registration and unregistration of the services used.
      */
    public void serviceChanged(ServiceEvent event)
    {
        // OBJECTCLASS lists every interface the service was registered under. Each case returns,
        // so only the first class this bundle uses is acted on.
        ServiceReference ref = event.getServiceReference();
        String objClass[] = (String[])ref.getProperty(Constants.OBJECTCLASS);

        // loop through items in OBJECTCLASS property 
        for(int i=0; i<objClass.length; i++) {

            // if we find a service class we use,
            // respond depending on event type
            if(objClass[i].equals(LOG_SERVICE_CLASS)) {
                switch (event.getType()) {

                    // getLogService does nothing if a LogService is already held, so a second log
                    // service only replaces the first after that one goes away.
                    case ServiceEvent.REGISTERED:
                        // if service registered, get it
                        getLogService();
                        return;

                    // Whatever LogService is currently held is released, then any LogService still
                    // registered is picked up. If none is left, logService stays null and logError
                    // drops messages.
                    case ServiceEvent.UNREGISTERING:
                        // unget LogService object and look for another one
                        ungetLogService();
                        getLogService();
                        return;
                }
            } else if(objClass[i].equals(LOG_READER_SERVICE_CLASS)) {
                switch (event.getType()) {

                    case ServiceEvent.REGISTERED:
                        // if service registered, store its reference
                        synchronized(this) {
                            // This takes the same lock as the synchronized get and unget methods,
                            // so changes to the list do not interleave with them.
                            logReaderRef.add(ref);
                        }
                        return;

                    case ServiceEvent.UNREGISTERING:
                        // remove LogReaderService reference 
                        synchronized(this) {
                            logReaderRef.remove(ref);
                        }
                        return;
                }

            } else if(objClass[i].equals(HTTP_SERVICE_CLASS)) {
                switch (event.getType()) {

                    case ServiceEvent.REGISTERED:
                        // if service registered, store its
                        // reference and register servlets
                        synchronized(this) {
                            // The reference is stored and the servlets are registered under one
                            // lock, so an UNREGISTERING event on another thread sees both steps or
                            // neither.
                            httpRef.add(ref);
                            register(ref);
                        }
                        return;

                    case ServiceEvent.UNREGISTERING:
                        synchronized(this) {
                            httpRef.remove(ref);
                            // unregister also ungets the HttpService for this reference.
                            unregister(ref);
                        }
                        return;
                }
            } else if(objClass[i].equals(USER_ADMIN_CLASS)) {
                switch (event.getType()) {
                    case ServiceEvent.REGISTERED:
                        getUserAdminService();
                        return;
                    // Ungetting also clears the roles stored in UserAdmn.
                    case ServiceEvent.UNREGISTERING:
                        ungetUserAdminService();
                        return;
                    }
            } else if(objClass[i].equals(WIRE_ADMIN_CLASS)) {
                switch (event.getType()) {
                    case ServiceEvent.REGISTERED:
                        getWireAdminService();
                        return;
                    case ServiceEvent.UNREGISTERING:
                        ungetWireAdminService();
                        return;
                    }
            } else if(objClass[i].equals(METATYPE_SERVICE_CLASS)) {
                switch (event.getType()) {
                    case ServiceEvent.REGISTERED:
                        getMetaTypeService();
                        return;
                    case ServiceEvent.UNREGISTERING:
                        ungetMetaTypeService();
                        return;
                }
            } else if(objClass[i].equals(CMADMIN_SERVICE_CLASS)) {
                switch (event.getType()) {
                    case ServiceEvent.REGISTERED:
                        getConfigurationAdminService();
                        return;
                    case ServiceEvent.UNREGISTERING:
                        ungetConfigurationAdminService();
                        return;
                }
            }
        }
    }


    /** Removes the oldest pending start level entry
      * when the framework start level has changed.
      */
    public void frameworkEvent(FrameworkEvent event) {
        // Other framework event types are ignored. When the queue is empty, nothing happens.
        if(event.getType() == FrameworkEvent.STARTLEVEL_CHANGED) {
            // Set for utilizing SL feature
            if(fwActiveSL.size()>0) {
                fwActiveSL.remove(0);
            }
        }
    }

    /**
     * Repeated calls keep the LogService already held. A new lookup happens only after
     * ungetLogService has set it back to null.
     */
    synchronized void getLogService() {
        if (logService==null) {
            logRef = bc.getServiceReference(LOG_SERVICE_CLASS);
            if(logRef!=null)
                logService = (LogService)bc.getService(logRef);
        }
    } // getLogService

    /**
     * logRef is cleared so that the next getLogService does a fresh lookup.
     */
    synchronized void ungetLogService() {
        if (logService!=null) {
            if(logRef!=null) {
                bc.ungetService(logRef);
                logRef = null;
            }
            logService = null;
        }
    }


    void ungetLogReaderService() {
        // Each unget has its own try, so a failure on one reference does not stop the others from
        // being released. The list is cleared afterwards in every case.
        for(int i=0; i<logReaderRef.size(); i++) {
            try {
                bc.ungetService((ServiceReference)logReaderRef.get(i));
            } catch (Throwable t) {
                // ignore and continue with the next reference
            }
        }
        logReaderRef.clear();
    }

    void getPackageAdminService() {
        if(packageAdminService==null) {
            packageAdminRef = bc.getServiceReference(PACKAGE_ADMIN_CLASS);
            if(packageAdminRef!=null) {
                packageAdminService = (PackageAdmin)bc.getService(packageAdminRef);
            }
        }
    }

    void ungetPackageAdminService() {
        if(packageAdminService!=null) {
            if(packageAdminRef!=null) {
                bc.ungetService(packageAdminRef);
                packageAdminRef = null;
            }
            packageAdminService = null;
        }
    }

    synchronized void getWireAdminService() {
        if(wireAdmin==null) {
            wireAdminRef = bc.getServiceReference(WIRE_ADMIN_CLASS);
            if(wireAdminRef!=null) {
                wireAdmin = (WireAdmin)bc.getService(wireAdminRef);
            }
        }
    }

    synchronized void ungetWireAdminService() {
        if(wireAdmin!=null) {
            if(wireAdminRef!=null) {
                bc.ungetService(wireAdminRef);
                wireAdminRef = null;
            }
            wireAdmin = null;
        }
    }

    /** Gets the UserAdmin service and collects the
      * names of its users and groups.
      */
    void getUserAdminService() {
        // Role names are collected only when the service is first acquired. A later call while it
        // is held does nothing.
        if(userAdmin==null) {
            usrAdminRef = bc.getServiceReference(USER_ADMIN_CLASS);
            if(usrAdminRef!=null) {
                userAdmin = (UserAdmin)bc.getService(usrAdminRef);
            }
            // If no UserAdmin is registered, userAdmin is still null here. The getRoles call then
            // throws, and the exception is caught and logged below.
            try {
                    try{
                        // doPrivileged makes permission checks stop at this bundle's protection
                        // domain instead of requiring the calling code to hold the permission. A
                        // null filter asks for every role.
                        AccessController.doPrivileged(new PrivilegedExceptionAction(){ 
                        public Object run() throws Exception {
                            Role roleList[] = userAdmin.getRoles(null);
                            for(int i=0; i<roleList.length; i++) {
                                // store user and group names
                                // to display them
                                int type = (roleList[i].getType());
                                if(type == Role.USER) {
                                    UserAdmn.userSSC.add(roleList[i].getName());
                                } else if(type == Role.GROUP) {
                                    UserAdmn.groupSSC.add(roleList[i].getName());
                                }
                            }
                            return null;
                        }
                    });
                    } catch(PrivilegedActionException e) {
                        // The wrapped cause is unwrapped so that the real exception is the one
                        // passed to logError.
                        throw e.getException();
                    }
                } catch (Throwable t) {
                    logError("Exception in SMFAdmin Activator",t);
                }
        }
    }

    void ungetUserAdminService() {
        if(userAdmin!=null) {
            if(usrAdminRef!=null) {
                bc.ungetService(usrAdminRef);
                usrAdminRef = null;
            }
            userAdmin = null;
            // Clear stored roles in UserAdmn
            UserAdmn.groupRole.clear();
            UserAdmn.userRole.clear();
        }
    }

    void getPermissionAdminService() {
        if(permissionAdminService==null) {
            permRef = bc.getServiceReference(PERMISSION_ADMIN_CLASS);
            if(permRef!=null) {
                permissionAdminService = (PermissionAdmin)bc.getService(permRef);
            }
        }
    }

    void ungetPermissionAdminService() {
        if(permissionAdminService!=null) {
            if(permRef!=null) {
                bc.ungetService(permRef);
                permRef = null;
            }
            permissionAdminService = null;
        }
    }

    // Register servlets
    void registerServlets() {
        // Null entries are skipped. Each HttpService gets its own set of servlet instances through
        // register.
        for(int i=0;i<httpRef.size(); i++) {
            ServiceReference ref = (ServiceReference)httpRef.get(i);
            if(ref!=null)
                register(ref);
        }
    }

    // Register
    void register(ServiceReference ref) {
        HttpService service = (HttpService)bc.getService(ref);
        if(service!=null) {
            try {
                // A new servlet object is created for each HttpService, except userAdmn, which is
                // shared. If one registration throws, the remaining aliases on that service are
                // not registered and the exception is only logged.
                service.registerServlet(SMFADMIN_URI,new SMFAdmin(this),null,null);
                service.registerServlet(BUNDLEMAIN_URI,new BundleMain(this),null,null);
                service.registerServlet(LEFTFRAME_URI,new LeftFrame(this),null,null);
                service.registerServlet(LOGVIEW_URI,new LogView(this),null,null);
                service.registerServlet(SERVICEMAIN_URI,new ServiceMain(this),null,null);
                service.registerServlet(USERADMIN_URI,userAdmn,null,null);
                service.registerServlet(WIREADMIN_URI,new WireAdmn(this),null,null);
                // Serves the bundle's /images resources under /staticcontent. A null context means
                // the HttpService's default HttpContext is used.
                service.registerResources(STATIC_URI,"/images",null);
            } catch (Throwable t) {
                logError("Exception while registering Servlets",t);
            }
        }
    }

    // Un-register servlets
    void unregisterServlets() {
        for(int i=0;i<httpRef.size(); i++) {
            ServiceReference serviceRef = (ServiceReference)httpRef.get(i);
            if(serviceRef!=null)
                unregister(serviceRef);
        }
        // After this, the list is empty, so registerServlets would do nothing until references are
        // added again.
        httpRef.clear();
    }

    // Un-register
    void unregister(ServiceReference ref) {
        // If the service is no longer available, getService returns null and nothing is
        // unregistered.
        HttpService service = (HttpService)(bc.getService(ref));
        if(service!=null) {
            service.unregister(SMFADMIN_URI);
            service.unregister(BUNDLEMAIN_URI);
            service.unregister(LEFTFRAME_URI);
            service.unregister(LOGVIEW_URI);
            service.unregister(SERVICEMAIN_URI);
            service.unregister(USERADMIN_URI);
            service.unregister(WIREADMIN_URI);
            service.unregister(STATIC_URI);
            // release the Http service
            if(ref!=null) {
                bc.ungetService(ref);
            }
        }
    }

    synchronized void getMetaTypeService() {
        if(metaType==null) {
            metaTypeRef = bc.getServiceReference(METATYPE_SERVICE_CLASS);
            if(metaTypeRef!=null) {
                metaType = (MetaTypeService)bc.getService(metaTypeRef);
            }
        }
    }

    synchronized void ungetMetaTypeService() {
        if(metaType!=null) {
            if(metaTypeRef!=null) {
                bc.ungetService(metaTypeRef);
                metaTypeRef = null;
            }
            metaType = null;
        }
    }

    synchronized void getConfigurationAdminService() {
        if(configurationAdmin==null) {
            configurationAdminRef = bc.getServiceReference(CMADMIN_SERVICE_CLASS);
            if(configurationAdminRef!=null) {
                configurationAdmin = (ConfigurationAdmin)bc.getService(configurationAdminRef);
            }
        }
    }

    synchronized void ungetConfigurationAdminService() {
        if(configurationAdmin!=null) {
            if(configurationAdminRef!=null) {
                bc.ungetService(configurationAdminRef);
                configurationAdminRef = null;
            }
            configurationAdmin = null;
        }
    }

    /**
     * startLevel is static, so other classes in the package read it through the class rather than
     * an instance.
     */
    void getStartLevelService() {
        if(startLevel==null) {
            startLevelRef = bc.getServiceReference(START_LEVEL_CLASS);
            if(startLevelRef!=null) {
                startLevel = (StartLevel)bc.getService(startLevelRef);
            }
        }
    }

    void ungetStartLevelService() {
        if(startLevel!=null) {
            if(startLevelRef!=null) {
                bc.ungetService(startLevelRef);
                startLevelRef = null;
            }
            startLevel = null;
        }
    }

    /** This is called to log error messages. If LogService
      * is available, send data to the Log Service. Else the
      * message is dropped.
      * @param str Message to be written to the Log Service
      * @param t Throwable containing details about the exception
      */
    public static void logError(String str,Throwable t) {
        // When no LogService is held, the message and exception are silently dropped.
        if(logService!=null) {
            logService.log(LogService.LOG_ERROR,str,t);
        }
    }

}
