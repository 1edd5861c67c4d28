/*
 * Lists names for the extensions contributed to a web application extension point. The point is
 * looked up once, at construction, and each extension's namespace is converted through
 * Bundles.getPluginName.
 */
package com.ibm.pvc.platform.manager.core.internal;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

public class WebApplications {
	private IExtensionPoint wctWebAppPoint;

	private static final String WEB_APPLICATION_EXTENSION_ID = "com.ibm.eswe.workbench.WctWebApplication";

	private String[] webAppNames;

	public WebApplications() {
		wctWebAppPoint = Platform.getExtensionRegistry().getExtensionPoint(
				WEB_APPLICATION_EXTENSION_ID);
	}

	public String[] getInstalledWebApps() {
		// Null means the extension point is not registered; an empty array means it exists with no
		// extensions.
		if (wctWebAppPoint != null) {
			IExtension[] extensionArray = wctWebAppPoint.getExtensions();
			// One slot per extension, so a plug-in contributing two extensions appears twice.
			webAppNames = new String[extensionArray.length];
			for (int i = 0; i < extensionArray.length; i++) {
				IExtension extension = extensionArray[i];
				String extensionNamespace = extension.getNamespace();
				String extensionName = Bundles.getPluginName(extensionNamespace);
			    webAppNames[i] = extensionName;					
				
			}

		} else {
			return null;
		}
		
	    return webAppNames;
	}
}
