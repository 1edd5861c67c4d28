package com.ibm.esupport.escplugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.help.browser.IBrowser;
import org.eclipse.help.internal.appserver.WebappManager;
import org.eclipse.help.internal.base.BaseHelpSystem;
import org.eclipse.help.internal.browser.BrowserManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;

/**
 * This provides a static method for controlling ESC.
 *
 */
public class EscSystem
{

    //The plugin id of the ESC plugin.
    public static final String PLUGIN_ID = "com.ibm.esupport.client"; //$NON-NLS-1$
    // the web application ID
    public static final String ESC_WEBAPP_ID = "eSupport";  //$NON-NLS-1$
    // the plugin which contains the web module
    static final String ESC_WEBAPP_PLUGIN_ID = "com.ibm.esupport.client.webapp"; //$NON-NLS-1$
    //True if the embedded browser is available
    private static boolean embeddedAvailable = false;
    //Static singleton
    protected static final EscSystem instance = new EscSystem();

    //Package-private constructor.
    EscSystem() {
    }

    public static EscSystem getInstance() {
        return instance;
    }

    //Cache the browser we're using.
    private IBrowser browser;

    //Did the web app start at some point?
    boolean webappStarted = false;

    //Is the web app running?
    boolean webappRunning = false;

    //workspace
    private String workspaceDir;

    //Where is the webapp located?
    private String webappPluginDir;

    /**
     * Controls the browsers that should be used for displaying
     * ESC content.  If the embedded browser is available, return an
     * embedded browser, if not return the platform default (external) browser
     */
    public synchronized static IBrowser getBrowser() {
        // The browser is created once and cached, and later calls return the same instance even if
        // availability changes.
        if (getInstance().browser == null) {

            //If the embedded browser is available
            if (isEmbeddedBrowserAvailable()) {
                getInstance().browser = new EscEmbeddedBrowserAdapter();
            } else {
                //Return an external one.
                getInstance().browser = BrowserManager.getInstance().createBrowser();
            }
        }
        return getInstance().browser;
    }

    /**
     * Returns true if the embeddable browser is available
     */
    private static boolean isEmbeddedBrowserAvailable() {
        //if we're not on windows, then no
        if (!"win32".equalsIgnoreCase(Platform.getOS())) {
            // Only win32 is probed for an embedded browser, and every other OS goes straight to
            // the external browser.
            return false;
        }

        //this is a pretty heavy-weight way to find if it's available
        if (!embeddedAvailable) {
            // A throwaway Shell and Browser are built just to test availability, and the shell is
            // disposed below either way.
            Shell shell = new Shell();
            try {
                new Browser(shell, SWT.NONE);
                embeddedAvailable = true;
            }
            catch (SWTError se) {
                // SWT.ERROR_NO_HANDLES means no embedded browser, while any other SWTError is
                // logged and also leaves the flag false.
                if (se.code == SWT.ERROR_NO_HANDLES)
                    embeddedAvailable = false;
                else
                    EscPlugin.logError("ESC005", new Exception(se.getCause())); //$NON-NLS-1$
            }
            if (shell != null && !shell.isDisposed()) {
                shell.dispose();
            }
        }
        // A true result sticks for the whole session, but a false result is probed again on the
        // next call.
        return embeddedAvailable;
    }

    /**
     * This method is used to fire up the web application.
     * It makes sure the help webapp is running and then starts
     * the ESC webapp from its plugin.
     */
    public boolean ensureWebappRunning() {
        // The flag is set before starting, so a second call does not start the webapp again, and
        // it is cleared again on CoreException so a later call can retry.
        if (!webappStarted) {
            //Turn on the flag so we don't do this twice.
            webappStarted = true;
            try {
                BaseHelpSystem.ensureWebappRunning();
                // The help webapp has to be running before the ESC webapp is started inside the
                // same server.
                WebappManager.start(ESC_WEBAPP_ID, ESC_WEBAPP_PLUGIN_ID, Path.EMPTY);
            } catch (CoreException e) {
                EscPlugin.displayError(Resources.getString("ESC003"), e); //$NON-NLS-1$
                webappStarted = false;
                //something went wrong
                return false;
            }
            webappRunning = true;
        }
        //something went as expected
        return webappRunning;
    }

    /**
     * Show ESC in the current application.
     */
    public void displayEsc() {
        displayEscURL(null);
    }

    /**
     * Show ESC in the current application, with a URL
     */
    void displayEscURL(String url) {
        if (!ensureWebappRunning()) {
            return;
        }
        try {
            // A null or empty URL falls back to the webapp root.
            if (url == null || url.length() == 0) {
                url = getBaseURL();
            }
            getBrowser().displayURL(url);
        } catch (Exception e) {
            EscPlugin.displayError(Resources.getString("ESC003"), e); //$NON-NLS-1$
        }
    }

    /**
     * This returns the full url for the ESC webapp.
     * This has the form http://host:port/eSupport
     *
     * @return String the full url of the webapp
     */
    String getBaseURL() {
        StringBuffer baseURL = new StringBuffer("http://"); //$NON-NLS-1$
        // we need the host and port
        StringBuffer endPoint = baseURL.append(WebappManager.getHost());
        baseURL = endPoint.append(":"); //$NON-NLS-1$
        baseURL = baseURL.append(WebappManager.getPort());
        endPoint = baseURL.append("/"); //$NON-NLS-1$
        baseURL = endPoint.append(ESC_WEBAPP_ID);
        return baseURL.toString();
    }

    /**
     * Returns the location in the file system of the http module plug-in.
     * It attempts to find the real location of the plug-in in the file system.
     * If it returns appropriately, getLocation is guaranteed
     * to return a reference pointing to location in the file system where
     * plug-in is installed, otherwise an empty string is returned.
     */
    public static String getWebappPluginLocation() {
        try {
            Bundle bundle = Platform.getBundle(ESC_WEBAPP_PLUGIN_ID);
            URL pluginURL = Platform.find(bundle, Path.EMPTY);
            URL fileURL = Platform.asLocalURL(pluginURL);
            return new File(fileURL.getPath()).getAbsolutePath();
        } catch (IOException e) {
            EscPlugin.logError(Resources.getString("ESC001"), e); //$NON-NLS-1$
        } catch (NullPointerException npe) { // paranoid
            EscPlugin.logError(Resources.getString("ESC001"), npe); //$NON-NLS-1$
        }
        // An empty string means the location is unknown, and getWebappPluginDir caches that empty
        // value.
        return ""; //$NON-NLS-1$
    }

    /**
     * Shutdown ESC
     * Stops the webapp and closes the browser.
     */
    public static void shutdown()
        throws CoreException {
        WebappManager.stop(ESC_WEBAPP_ID);
        //Close the browser only if it supports closing.
        if (getBrowser().isCloseSupported()) {
            getBrowser().close();
        }
    }

    /**
     * Return the webapp plugin directory
     */
    public String getWebappPluginDir() {
        if (webappPluginDir == null) {
            webappPluginDir = EscSystem.getWebappPluginLocation();
        }
        return webappPluginDir;
    }

    /**
     * Return the workspace location
     */
    public String getWorkspaceDir() {
        if (workspaceDir == null) {
            workspaceDir = EscPlugin.getWorkspace().getRoot().getLocation().toOSString();
        }
        return workspaceDir;
    }
}
