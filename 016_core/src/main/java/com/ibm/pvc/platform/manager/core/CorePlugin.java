package com.ibm.pvc.platform.manager.core;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * 
 * This Plug-in class controls the core platform manager Plug-in's lifecycle.
 * 
 */

public class CorePlugin extends Plugin {
	
	
	
	

	//The bundle context of this plug-in. 
        private static BundleContext bundleContext ;
		
	
	/**
	 * Starts up this plug-in in the given bundle context.  
	 */
	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		// The static field is set only after the superclass start returns, so callers see null
		// until this plug-in is started and again after stop.
		bundleContext = context;
	}
	
	/**
	 * Shuts down this plug-in and clears the stored bundle context. 
	 */
	public void stop(BundleContext context) throws Exception
	{
		super.stop(context);
		// Cleared after the superclass stop so that getBundleContext returns null once the plug-in
		// is stopped.
		bundleContext = null;
	}

	/**
	 * Returns the bundle context of this plug-in.
	 */
	
	public static BundleContext getBundleContext() 
	{
		return bundleContext;
	}
	
	

}
