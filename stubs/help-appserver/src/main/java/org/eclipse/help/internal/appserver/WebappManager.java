/*
 * Stand-in for the Eclipse help application server plug-in (org.eclipse.help.appserver), which no
 * registry serves: runs web applications on the server contributed to the extension point
 * org.eclipse.help.appserver.server (the first one not marked default="true", else the default one).
 */
package org.eclipse.help.internal.appserver;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

public class WebappManager {

	static final String PLUGIN_ID = "org.eclipse.help.appserver"; //$NON-NLS-1$
	static final String SERVER_EXTENSION_ID = PLUGIN_ID + ".server"; //$NON-NLS-1$

	private static IWebappServer server;

	private WebappManager() {
	}

	/**
	 * Starts the server if needed, then the web application held by plug-in pluginId at path.
	 */
	public static synchronized void start(String webappName, String pluginId, IPath path) throws CoreException {
		final Bundle bundle = Platform.getBundle(pluginId);
		if (bundle == null)
			throw new CoreException(error("Plug-in " + pluginId + " not found", null)); //$NON-NLS-1$ //$NON-NLS-2$
		IPath webappPath;
		try {
			URL url = FileLocator.find(bundle, path, null);
			webappPath = url == null ? path : new Path(FileLocator.toFileURL(url).getFile());
		} catch (IOException e) {
			throw new CoreException(error("Web application " + webappName + " not found in " + pluginId, e)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		ClassLoader loader = new ClassLoader(null) {
			protected Class findClass(String name) throws ClassNotFoundException {
				return bundle.loadClass(name);
			}

			protected URL findResource(String name) {
				return bundle.getResource(name);
			}
		};
		IWebappServer webappServer = getServer();
		if (!webappServer.isRunning())
			webappServer.start(0, null);
		webappServer.start(webappName, webappPath, loader);
	}

	public static synchronized void stop(String webappName) throws CoreException {
		if (server != null && server.isRunning())
			server.stop(webappName);
	}

	public static synchronized int getPort() {
		try {
			return getServer().getPort();
		} catch (CoreException e) {
			return 0;
		}
	}

	public static synchronized String getHost() {
		try {
			return getServer().getHost();
		} catch (CoreException e) {
			return null;
		}
	}

	private static IWebappServer getServer() throws CoreException {
		if (server == null) {
			IConfigurationElement chosen = null;
			IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(SERVER_EXTENSION_ID);
			for (int i = 0; i < elements.length; i++) {
				if (chosen == null || ("true".equals(chosen.getAttribute("default")) //$NON-NLS-1$ //$NON-NLS-2$
						&& !"true".equals(elements[i].getAttribute("default")))) //$NON-NLS-1$ //$NON-NLS-2$
					chosen = elements[i];
			}
			if (chosen == null)
				throw new CoreException(error("No server contributed to " + SERVER_EXTENSION_ID, null)); //$NON-NLS-1$
			server = (IWebappServer) chosen.createExecutableExtension("class"); //$NON-NLS-1$
		}
		return server;
	}

	private static IStatus error(String message, Throwable t) {
		return new Status(IStatus.ERROR, PLUGIN_ID, 0, message, t);
	}
}
