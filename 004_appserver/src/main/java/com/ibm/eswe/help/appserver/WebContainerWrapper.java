package com.ibm.eswe.help.appserver;

import com.ibm.pvc.webcontainer.listeners.HttpSettingListener;

import java.text.MessageFormat;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.help.internal.appserver.IWebappServer;
import org.osgi.framework.Bundle;

/**
 * Class representing the connection between the web container and the help system.
 */
public class WebContainerWrapper implements IWebappServer, HttpSettingListener {

	private boolean isRunning = false;
	/**
	 * These statics are shared by all instances and are written only by scanSettings.
	 */
	private static boolean validSetting = false;
	private static int portNumber = 0;
	private static String hostName = null;
	private static final String HELP_WEBAPP_NAME = "com.ibm.eswe.help.webapp"; //$NON-NLS-1$
	private static final String WEBCONTAINER_NAME = "com.ibm.pvc.webcontainer"; //$NON-NLS-1$
	private static final String SCHEME_HTTP = "http"; //$NON-NLS-1$
	private static final String PROPERTY_PORT = "http.port"; //$NON-NLS-1$
	private static final String PROPERTY_SCHEME = "http.scheme"; //$NON-NLS-1$
	private static final String PROPERTY_HOSTNAME = "http.address"; //$NON-NLS-1$
	private static final String PROPERTY_HOSTNAME_ALL = "ALL"; //$NON-NLS-1$
	private static final String DEFAULT_HOSTNAME = "localhost"; //$NON-NLS-1$

	/**
	 * This maps each SID to its own map of setting name to value.
	 */
	private static Map settingsMap = new HashMap();

	/**
	 * Constructor for WebContainerWrapper.
	 */
	public WebContainerWrapper() {
		// The WebContainer has not been started yet.
	}

	/*(non-Javadoc)
	 * @see org.eclipse.help.internal.appserver.IWebappServer#start(int, java.lang.String)
	 */
	public void start(int portNumber, String host) throws CoreException {
		// The port and host come from the web container settings; the arguments are ignored.
		start();
	}

	/*(non-Javadoc)
	 * @see org.eclipse.help.internal.appserver.IWebappServer#start(java.lang.String, org.eclipse.core.runtime.IPath, java.lang.ClassLoader)
	 */
	public void start(String context, IPath docroot, ClassLoader loader) throws CoreException {
		// The help webapp already exists and has already specified it's context, docroot, and classloaders in its manifest.
		start();
	}

	/*(non-Javadoc)
	 * @see org.eclipse.help.internal.appserver.IWebappServer#stop()
	 */
	public void stop() throws CoreException {
		// We will no longer fully stop the webcontainer since other services may depend on it.
		// Here we stub a stop -- but we DO stop the help system web AP

		// Stop the help bundle.
		try {
			// Every Throwable is swallowed here, including the NullPointerException thrown when
			// the bundle is absent.
			Platform.getBundle(HELP_WEBAPP_NAME).stop();
		} catch (Throwable t) {
			// Nothing else we can do
		}

		// This is cleared even if stopping the bundle failed.
		isRunning = false;
	}

	/*(non-Javadoc)
	 * @see org.eclipse.help.internal.appserver.IWebappServer#isRunning()
	 */
	public boolean isRunning() {
		return isRunning;
	}

	/*(non-Javadoc)
	 * @see org.eclipse.help.internal.appserver.IWebappServer#stop(java.lang.String)
	 */
	public void stop(String context) throws CoreException {
		stop();
	}

	/*(non-Javadoc)
	 * @see org.eclipse.help.internal.appserver.IWebappServer#getPort()
	 */
	public int getPort() {
		// The result is 0 whenever the help webapp is not marked running, even if a valid port was
		// found.
		return isRunning ? portNumber : 0;

	}

	/*(non-Javadoc)
	 * @see org.eclipse.help.internal.appserver.IWebappServer#getHost()
	 */
	public String getHost() {
		// This logs the error but still returns hostName when running, which may be null.
		if (!validSetting) {
			String message = AppServerBundleActivator.getResourceString("WebContainerWrapper.No_valid_configurations");
			Status status = new Status(
									IStatus.ERROR,
									AppServerBundleActivator.getBundleContext().getBundle().getSymbolicName(),
									0,
									message,
									null);
			Platform.getLog(AppServerBundleActivator.getBundleContext().getBundle()).log(status);
		}
		return isRunning ? hostName : null;

	}

	/*(non-Javadoc)
	 * @see com.ibm.pvc.webcontainer.listeners.HttpSettingListener#settingsAdded(java.lang.String, java.util.Dictionary)
	 */
	public void settingsAdded(String SID, Dictionary payload) {
		Map newSettingsMap = new HashMap();
		Enumeration payloadKeys = payload.keys();

		while (payloadKeys.hasMoreElements()) {
			String key = (String) payloadKeys.nextElement();
			newSettingsMap.put(key, payload.get(key));
		}
		settingsMap.put(SID, newSettingsMap);
		// A setting already chosen is kept when others are added. Only a modify or remove triggers
		// a rescan that can replace it.
		if (!validSetting)
			scanSettings();
	}

	/*(non-Javadoc)
	 * @see com.ibm.pvc.webcontainer.listeners.HttpSettingListener#settingsModified(java.lang.String, java.util.Dictionary)
	 */
	public void settingsModified(String SID, Dictionary changes) {
		// Changes are merged into the existing map, so keys are added or overwritten but never
		// removed. An unknown SID gets a new entry.
		Map newSettingsMap = (Map) settingsMap.get(SID);
		if (newSettingsMap == null)
			newSettingsMap = new HashMap();
		Enumeration payloadKeys = changes.keys();

		while (payloadKeys.hasMoreElements()) {
			String key = (String) payloadKeys.nextElement();
			newSettingsMap.put(key, changes.get(key));
		}
		settingsMap.put(SID, newSettingsMap);
		// This always rescans. HashMap iteration order is unspecified, so the chosen SID may
		// switch when several have scheme http.
		scanSettings();
	}

	/*(non-Javadoc)
	 * @see com.ibm.pvc.webcontainer.listeners.HttpSettingListener#settingsRemoved(java.lang.String)
	 */
	public void settingsRemoved(String SID) {
		settingsMap.remove(SID);
		scanSettings();
	}

	private void scanSettings() {
		Iterator keys = settingsMap.keySet().iterator();
		Map settings = null;
		String key = null;
		boolean found = false;

		//In the scanning we want to find a valid setting.
		//For our purposes, that means we want to find a setting with a valid scheme ("http").
		while (!found && keys.hasNext()) {
			key = (String) keys.next();

			//For now, just pick a key and set the options for that key.
			settings = (Map) settingsMap.get(key);
			// The scheme must equal "http" exactly. Settings with no scheme are skipped.
			if (SCHEME_HTTP.equals((String) settings.get(PROPERTY_SCHEME))) {
				//We found a valid setting, so use the port and set our validSetting flag
				portNumber = ((Integer) settings.get(PROPERTY_PORT)).intValue();
				hostName = (String) settings.get(PROPERTY_HOSTNAME);
				// Only the value "ALL" is replaced with localhost. Any other address, including
				// null, is used as is.
				if (PROPERTY_HOSTNAME_ALL.equals(hostName))
					hostName = DEFAULT_HOSTNAME;
				validSetting = true;
				found = true;
			}
		}
		if (!found) {
			//No valid settings found -- reset settings.
			validSetting = false;
			hostName = null;
			portNumber = 0;
		}
	}

	private void start() {
		String bundleName = null;
		try {
			// Start the web services bundle, which will start using the port/etc. that the 
			// web container provides.

			// Start the web container
			bundleName = WEBCONTAINER_NAME;
			Bundle bundle = Platform.getBundle(bundleName);
			// The web container is started only if it is installed and not yet active. A missing
			// container is skipped silently.
			if (bundle != null && bundle.getState() != Bundle.ACTIVE)
				bundle.start();

			// Get the webapp bundle itself 
			bundleName = HELP_WEBAPP_NAME;

			// If the help webapp is missing, this throws NullPointerException, which the catch
			// logs under this bundle name.
			Platform.getBundle(bundleName).start();
			// Update status.
			isRunning = true;
		} catch (Throwable t) {

			// bundleName records which bundle was being started, so the message's first argument
			// names the one that failed.
			String msg = MessageFormat.format(AppServerBundleActivator.getResourceString("WebContainerWrapper.Start_Failure"), new String[] { bundleName });
			Status status = new Status(
									IStatus.ERROR,
									AppServerBundleActivator.getBundleContext().getBundle().getSymbolicName(),
									0,
									msg,
									t);
			Platform.getLog(AppServerBundleActivator.getBundleContext().getBundle()).log(status);

			// Update status.
			isRunning = false;
		}
	}
}
