/*
 * Registers a web application service with the OSGi framework while the bundle runs. On start the
 * activator keeps the bundle context and registers the subclass-supplied service under
 * WEBAPP_SERVICE, with properties read from /WEB-INF/wab.properties in the bundle. On stop it
 * unregisters that service and clears the context. start must run before stop, because stop uses
 * the registration that start saved.
 */
package com.ibm.osg.webapp;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Dictionary;
import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.webapplication.WebApplication;
import org.osgi.service.webapplication.WebApplicationActivator;

public abstract class AbstractWebApplicationActivator
	extends WebApplicationActivator
	implements BundleActivator {

	protected BundleContext context;
	protected ServiceRegistration registration;

	public void start (BundleContext context) throws Exception {
		this.context = context;
		// The context must be set first, because registerWebApplicationService and
		// getWebApplicationProperties both read the context field.
		this.registration = registerWebApplicationService();
	}

	public void stop (BundleContext context) throws Exception {
		unregisterWebApplicationService();
		this.context = null;
	}

	protected ServiceRegistration registerWebApplicationService () throws
		Exception {
		return context.registerService
			(WebApplicationService.WEBAPP_SERVICE, getWebApplicationService (),
			 getWebApplicationProperties ());
	}

	protected void unregisterWebApplicationService () {
		registration.unregister ();
	}

	protected WebApplication getWebApplication () {
		return getWebApplicationService ();
	}

	protected abstract WebApplicationService getWebApplicationService ();

	protected Dictionary getWebApplicationProperties () throws Exception {
		InputStream            is = null;
		Properties             p  = new Properties ();

		try {
			URL properties = context.getBundle ().getResource
				("/WEB-INF/wab.properties");

			// A missing file leaves the Properties empty, so the service is still registered, with
			// no properties.
			if (properties==null) {
				// do nothing - the WAB is not configured.
			} else {
				is=new BufferedInputStream (properties.openStream ());
				p.load (is);
			}
		} finally {
			// Close errors are swallowed, so they cannot replace an exception already thrown by
			// load.
			try {
				if (is!=null) is.close ();
			} catch (IOException e) {}
		}

		return p;
	}
}
