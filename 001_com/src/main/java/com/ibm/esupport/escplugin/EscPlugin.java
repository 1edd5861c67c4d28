package com.ibm.esupport.escplugin;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;


/**
 * The main plugin class to be used in the desktop.
 */
public class EscPlugin extends AbstractUIPlugin {

    /**
     * Must match the plugin ID declared for this bundle, because every Status built here is tagged
     * with it.
     */
    public static final String PLUGIN_ID = "com.ibm.esupport.client"; //$NON-NLS-1$

    //The shared instance.
    private static EscPlugin plugin;
    //Resource bundle.
    private ResourceBundle resourceBundle;

    /**
     *
     * The constructor.
     */
    public EscPlugin() {
        super();
        // getDefault() returns this field, so logging and resource lookups work only after the
        // platform has constructed this plugin.
        plugin = this;
        try {
            resourceBundle = ResourceBundle.getBundle("com.ibm.esupport.escplugin.EscPlugin");
        } catch (MissingResourceException x) {
            // A missing bundle is tolerated, and getResourceString then falls back to returning
            // the key itself.
            resourceBundle = null;
        }
    }

    /**
     * Returns the shared instance.
     */
    public static EscPlugin getDefault() {
        return plugin;
    }

    /**
     * Returns the workspace instance.
     */
    public static IWorkspace getWorkspace() {
        return ResourcesPlugin.getWorkspace();
    }

    /**
     * Show error dialog which is understandable by users.
     * The error is also written to the error log.
     * Message string is a short explanation about the error and Exception string
     * provides technically detailed error information.
     * The main string of the MultiStatus object is taken from the exception message,
     * or from "ESC004" if the exception has none.
     * If the exception has a message, a child status with severity ERROR is added,
     * whose string is taken from "ESC005" with the exception class name.
     * Otherwise the child status with severity ERROR carries the main string.
     * @param message The short message
     * @param e The original exception that caused the error
     */
    public static synchronized void displayError(String message, Exception e) {
        if (message == null) {
            message = "";
        }
        String exceptionMessage = null;
        if(e != null) {
            exceptionMessage = e.getMessage();
        }
        if (exceptionMessage == null) {
            exceptionMessage = Resources.getString("ESC004");
        }
        // The exception message becomes the dialog's detail text, and "ESC004" is used only when
        // there is no exception or it has no message.
        MultiStatus mStatus = new MultiStatus(PLUGIN_ID, IStatus.OK, exceptionMessage, e);
        IStatus childStatus2 = null;
        // Only an exception with a non-empty message gets the per-class detail line; otherwise the
        // child repeats the main string, so the status still has severity ERROR.
        if (e != null && e.getMessage() != null && e.getMessage().length() != 0) {
            String str2 = Resources.getString("ESC005", e.getClass().getName());
            childStatus2 = new Status(IStatus.ERROR, PLUGIN_ID, IStatus.OK, str2, e);
            mStatus.add(childStatus2);
        } else {
            mStatus.add(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.OK, exceptionMessage, e));
        }
        IWorkbenchWindow ww = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // When no workbench window is active (for example during shutdown), a new top-level Shell
        // parents the dialog.
        Shell shell = ww != null ? ww.getShell() : new Shell();
        String title = Resources.getString("error_dialog_title");
        ErrorDialog.openError(shell, title, message, mStatus);
        // Logging happens after openError returns, so the log entry is written once the user has
        // closed the dialog.
        logError(mStatus);
    }

    /**
     * Log errors
     * An Exception should be passed to this method.
     * If more information is needed to distinguish the
     * exception or to locate the source of the exception,
     * this info can then be added to the Exception message.
     * @param message The message to log
     * @param e The exception that caused the error.
     */
    public static synchronized void logError(
        String message,
        Exception e) {
        if (message == null) {
            message = "";
        }
        Status lStatus = new Status(IStatus.ERROR, PLUGIN_ID, IStatus.OK, message, e);
        logError(lStatus);
    }

    /**
     * Logs messages to the error log
     * @param lStatus the status to write to the error log.
     */
    private static void logError(Status lStatus) {
        // Throws NullPointerException if the plugin has not been constructed yet, because
        // getDefault() is then null.
        getDefault().getLog().log(lStatus);
    }

    /**
     * This method is called upon plug-in activation
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
    }

    /**
     * This method is called when the plug-in is stopped
     */
    public void stop(BundleContext context) throws Exception {
        super.stop(context);
        // Shutdown runs after super.stop, so the webapp is stopped and the cached browser closed
        // last.
        EscSystem.shutdown();
    }

    /**
     * Returns the string from the plugin's resource bundle,
     * or 'key' if not found.
     */
    public static String getResourceString(String key) {
        ResourceBundle bundle = EscPlugin.getDefault().getResourceBundle();
        try {
            // A null bundle and a missing key both yield the key itself, so callers never get null
            // from this method.
            return (bundle != null) ? bundle.getString(key) : key;
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * Returns the plugin's resource bundle,
     */
    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }
}
