package com.ibm.osg.webapp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Dictionary;
import java.util.Vector;

import org.osgi.framework.BundleContext;

/**
 * This service object can be used to abstract the resource lookup in a web applicaiton.  
 * It also gives access to current servlet context attributes and the classLoader
 * See getResource
 */
public abstract class AbstractWebApplicationService
	implements WebApplicationService {

	public AbstractWebApplicationService (BundleContext context,
											 Dictionary    attributes) {
		this.context = context;
		this.attributes = attributes;
		this.resources = null;
	}

	// Loads the class through the class loader of this object's class.
	public Class loadClass (final String  name)
		throws ClassNotFoundException {
		// getClass() is the runtime subclass, so classes resolve through the loader of the bundle
		// that defines it. The privileged block lets the lookup pass a security manager check.
		final Class  self        = getClass ();
		ClassLoader  classLoader = (ClassLoader)
			AccessController.doPrivileged (new PrivilegedAction () {

				public Object run () {
					return self.getClassLoader ();
				}
			});


		return Class.forName (name, true, classLoader);
	}

	/**
	 * This adds WEB-DATA, if necessary, to the front of the requested resource
      * path, or strips a leading /WEB-INF/classes so that class files resolve
      * from the bundle root, so that it can be used to look up any resource
      * bundled in the webapp.
      * So \/jsp\/index.jsp will be translated to \/WEB-DATA\/jsp\/index.jsp
      * and then delegated to the backing bundle context's getResource method
     */
	public URL getResource (String  name) {
		String resource = name;

		if (resource==null) return null;
		// Worked cases: "jsp/index.jsp" becomes "/WEB-DATA/jsp/index.jsp", "/META-INF/x" is
		// unchanged, and "/WEB-INF/classes/a/B.class" becomes "/a/B.class". The /WEB-INF test
		// keeps the classes path from being prefixed before it is stripped.
		if (!resource.startsWith ("/")) resource = "/" + resource;
		if (!resource.startsWith ("/WEB-INF") &&
			!resource.startsWith ("/META-INF"))
			resource = "/WEB-DATA" + resource;
		if (resource.startsWith ("/WEB-INF/classes")) {
			resource = resource.substring ("/WEB-INF/classes".length ());
		}

		// Add a fast Security Manager check !
		// internal variable used to move resource to a 'final' field
		if (System.getSecurityManager () != null) {
			// The anonymous action can only capture a final local, so the mapped path is copied
			// here.
			final String prev_resource = resource;
			try {
				// The bundle lookup runs with this class's permissions instead of those of the
				// code that called it.
				return (URL) AccessController.doPrivileged (
					new PrivilegedExceptionAction () {
						public Object run () {
							return context.getBundle ().getResource
								(prev_resource);
						}
					});
			} catch (PrivilegedActionException e) {
				return null;
			}
		}
		return context.getBundle ().getResource (resource);
	}

	/**
	 * Reads WEB-INF/resource.lst, one path per line, prefixing '/' to each
	 * line that lacks it, and always includes the root path '/'.  The list
	 * is cached and a copy is returned; null is returned if the file cannot
	 * be read.
	 */
	public String[] getResourcePaths () {
		// The list is built on the first successful call and reused after that.
		if (resources==null) {
			Vector         _resources = new Vector ();
			URL            url        = context.getBundle ().getResource
				("/WEB-INF/resource.lst");

			if (url!=null) {
				try {
					BufferedReader br = new BufferedReader (
						new InputStreamReader
						(url.openStream ()));
					String         line;

					while ((line=br.readLine ())!=null) {
						if (!line.startsWith ("/")) line = "/" + line;
						_resources.addElement (line);
					}
				} catch (IOException e) {
					// A read failure returns null without caching anything, so the next call reads
					// the file again.
					return null;
				}
			}

			// "/" is added only when it is not already listed, so it appears once. With no
			// resource.lst the result is {"/"}.
			if (!_resources.contains ("/")) _resources.addElement ("/");

			resources = new String[_resources.size ()];
			_resources.toArray (resources);
		}

		// A copy is returned so that callers cannot change the cached list.
		return (String[]) resources.clone ();
	}

	/**
	 * Returns the servlet context attributes given at construction.
	 **/
	public Dictionary getServletContextAttributes () {
		return attributes;
	}


	/**
	 * Does nothing by default; subclasses may override it to react to a
	 * failed deployment.
     */
	public void deploymentException (Exception ex) {
	}


	private BundleContext context = null;
	private String[]      resources;
	private Dictionary    attributes;
}
