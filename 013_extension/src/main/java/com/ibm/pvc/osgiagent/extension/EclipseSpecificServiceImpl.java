/*
 * Finds the fragment bundles attached to a host bundle by asking the framework's PackageAdmin
 * service. The service is looked up through the bundle context that the extension activator holds,
 * then cached in a field. Without a context or a service, getBundleFragments returns null instead
 * of an array.
 */
package com.ibm.pvc.osgiagent.extension;

import com.ibm.pvc.osgiagent.core.PlatformSpecificService;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

public class EclipseSpecificServiceImpl implements PlatformSpecificService {

    private org.osgi.service.packageadmin.PackageAdmin packageAdmin = null;
    private BundleContext bc = null;
    
    public Bundle[] getBundleFragments(Bundle host)
    {
        org.osgi.service.packageadmin.PackageAdmin pa = getPackageAdmin();
        if (pa == null) {
            return null;
        }
        return pa.getFragments(host);
    }
    
    private org.osgi.service.packageadmin.PackageAdmin getPackageAdmin()
    {
        // Once cached, the same PackageAdmin object is returned on every later call, and the
        // registry is not consulted again.
        if (packageAdmin != null)
            return packageAdmin;
        
        if (bc == null)
            return null;
        
        ServiceReference serviceRef = bc.getServiceReference("org.osgi.service.packageadmin.PackageAdmin");
        packageAdmin = (org.osgi.service.packageadmin.PackageAdmin) bc.getService(serviceRef);
        return packageAdmin;
    }
    
      /**
     * Constructor
     */
    public EclipseSpecificServiceImpl()
    {
        // The activator's context is static and is assigned in its start method, so an instance
        // built while it is still null keeps a null context and never finds fragments.
        bc = WctOsgiAgentExtensionBundleActivator.getBundleContext();
        
    }
}
