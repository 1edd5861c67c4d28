package com.ibm.pvc.samples.orderentry.webapp;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.service.webapplication.WebApplication;
import org.osgi.service.webapplication.WebApplicationActivator;

/**
 * This Presentation Bundle is equivalent to a Web Application.
 * It extends an OSGi web application activator.
 * There is a servlet context attribute "oeb" that allows servlets to
 * access the presentation bundle.
 */
public class OrderEntryPresentationBundle extends WebApplicationActivator {	
    protected BundleContext context;
    private WebApplication webAppService;
    private Hashtable attributes;

    /**
     * Start this Presentation Bundle.
     * This method is run once during the installation/starting
     * process of the bundle.
     * @param context The Bundle Context for this bundle.
     * @see org.osgi.framework.BundleActivator#start(BundleContext).
     */
    public void start(BundleContext context) throws Exception {
        this.context = context;
        attributes = new Hashtable();
        // Servlets fetch this activator through the "oeb" context attribute, so it must be put in
        // place before super.start creates the webapp.
        attributes.put("oeb", this);
        super.start(context);
    }

    /**
     * Stop this Presentation Bundle.
     * This method is run during the close/teardown
     * process of the bundle.
     * @param context The Bundle Context for this bundle.
     * @see org.osgi.framework.BundleActivator#stop(BundleContext).
     */
    public void stop(BundleContext context) throws Exception {
        super.stop(context);
    }

    /**
     * (Inherited from org.osgi.service.webapplication.WebApplicationActivator).
     *  Callback for the WebApplicationActivator createWebApp method.
     * @see org.osgi.service.webapplication.WebApplicationActivator#getWebApplication().
     */
    protected WebApplication getWebApplication() {
        return new WebApplication() {
                public Dictionary getServletContextAttributes() {
                    // Returns the live attributes table that start() filled in, not a copy.
                    return attributes;
                }
                // Deployment failures are ignored here.
                public void deploymentException(Exception e) {
                }
        };
    }

}
