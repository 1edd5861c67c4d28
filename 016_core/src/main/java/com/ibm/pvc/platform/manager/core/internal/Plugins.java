/*
 * Maps a bundle symbolic name to the Bundle-Name header of the first installed bundle with that
 * name, scanning every bundle known to the core plug-in's context.
 */
package com.ibm.pvc.platform.manager.core.internal;

import com.ibm.pvc.platform.manager.core.CorePlugin;
import com.ibm.pvc.platform.manager.core.msgs.Messages;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class Plugins {
	private BundleContext context = CorePlugin.getBundleContext();

	public static String getPluginName(String pluginName) {
		Bundle[] bundleArray = CorePlugin.getBundleContext().getBundles();
		for (int i = 0; i < bundleArray.length; i++) {
			Bundle b = bundleArray[i];
			if (b.getSymbolicName() != null) {
				String pluginID = b.getSymbolicName();
				if (pluginID.equals(pluginName)) {
					String bundleName = (String) b.getHeaders().get(
							"Bundle-Name");
					return bundleName;
				}
			}
		}
		// Reached only when no bundle matches; a matching bundle that lacks a Bundle-Name header
		// returns null instead.
		return Messages.getString("PlatformManagerCore.UnknownPluginName");
	}
}
