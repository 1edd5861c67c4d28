package com.ibm.pvc.platform.manager.core.internal;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

/**
 *    Class for retrieving installed applications on a workbench client
 */

public class Applications
{
	private IExtensionPoint wctAppPoint = null;
	
	private static final String WORKBENCH_APPLICATION_EXTENSION_ID="com.ibm.eswe.workbench.WctApplication";
	
	private String[] appNames;
	
	
//	Constructor
	public Applications()
	{
		// The extension point is looked up once, so applications contributed later are still
		// listed but a missing point stays null for this instance.
		wctAppPoint = Platform.getExtensionRegistry().getExtensionPoint( WORKBENCH_APPLICATION_EXTENSION_ID);
	}
	
//  Return a list of all installed applications on the workbench client
	public String[] getInstalledApps()
	{
		if( wctAppPoint != null)
		{
			// One name per extension, in registry order; an extension point with no extensions
			// yields an empty array, not null.
			IExtension[] ext = wctAppPoint.getExtensions();
			appNames = new String[ext.length];
	
			for( int i = 0; i < ext.length; i++)
			{
				String appName = ext[i].getNamespace();
				// getPluginName returns the unknown-name message when no bundle has this symbolic
				// name.
				appNames[i] = Bundles.getPluginName( appName);
			}
			return appNames;
		}
		else
		{
			// Null means the extension point is not registered, which callers must tell apart from
			// an empty list.
			return null;
		}
	}
}
