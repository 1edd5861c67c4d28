/*
 * Plugin activator that keeps the OSGi BundleContext from start in a static field, so other
 * classes can reach it through getContext; the field is null before start.
 */
package com.ibm.pvc.jndi.manager;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class JNDIAdminPlugin extends Plugin {
	
	static BundleContext context = null;
	
	public JNDIAdminPlugin() {
		super();
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		JNDIAdminPlugin.context = context;
	}

	public void stop(BundleContext context) throws Exception {
		super.stop(context);
	}

	public static BundleContext getContext() {
		return context;
	}
}
