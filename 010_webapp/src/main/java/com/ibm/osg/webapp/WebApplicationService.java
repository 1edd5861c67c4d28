package com.ibm.osg.webapp;

import java.net.URL;
import java.util.Dictionary;

import org.osgi.service.webapplication.WebApplication;

/**
 * Service contract for a web application bundle, registered under WEBAPP_SERVICE.
 */
public interface WebApplicationService
	extends WebApplication {
	public static final String API_VERSION = "1.0.0";
	/**
	 * Equals this interface's fully qualified name. The activator uses it as the service
	 * registration name.
	 */
	public static final String WEBAPP_SERVICE = "com.ibm.osg.webapp.WebApplicationService";
	public static final String WEBAPP_CONTEXT = "webapp.context";
	public static final String WEBAPP_EXCLUDE_DEFAULTS = "webapp.exclude.defaults";
	public static final String WEBAPP_TYPE = "webapp.type";
	public static final String WEBAPP_API_VERSION = "webapp.api.version";

	/**
	 * Loads the class by delegating to this bundle's classloader.
	 */
	public Class loadClass (String  name)
		throws ClassNotFoundException;

	/**
	 * Gets a resource that was bundled into the WAR file from OSGi.
     */
	public URL getResource (String  name);

	/**
	 * Gets a list of all resources in the resource.lst file
	 */
	public String[] getResourcePaths ();

	/**
	 * Returns the attributes to set on the servlet context.
	 */
	public Dictionary getServletContextAttributes ();

	/**
	 * Notifies the service that deploying the web application failed.
     */
	public void deploymentException (Exception ex);
}
