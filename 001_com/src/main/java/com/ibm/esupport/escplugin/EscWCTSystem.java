package com.ibm.esupport.escplugin;

import org.eclipse.core.runtime.Platform;
import org.eclipse.help.internal.base.BaseHelpSystem;
import org.osgi.framework.Bundle;

/**
 * This subclass starts the webapp by activating its OSGi bundle instead of going through
 * WebappManager.
 */
public class EscWCTSystem extends EscSystem {

    //Static singleton
    protected static final EscWCTSystem instance = new EscWCTSystem();

    /**
     * Control access to the constructor
     */
    private EscWCTSystem() {
    }

    /**
     * This method is used to fire up the web application.
     * It makes sure the help webapp is running and then starts
     * the webapp bundle if it is not already active.
     */
    public boolean ensureWebappRunning() {
        if (!webappStarted) {
            //Turn on the flag so we don't do this twice.
            webappStarted = true;
            try {
                BaseHelpSystem.ensureWebappRunning();
                // Platform.getBundle returns null if the bundle is absent; the getState call
                // below then throws, and the catch reports it like a failed start.
                Bundle webapplication = Platform.getBundle(ESC_WEBAPP_PLUGIN_ID);
                //If it's not already started
                if (Bundle.ACTIVE != webapplication.getState()) {
                    //Get started.
                    webapplication.start();
                }
            }
            catch (Exception e) {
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
     * Return the singleton instance.
     */
    public static EscSystem getInstance() {
        // This hides EscSystem.getInstance, so only callers that name EscWCTSystem get this
        // subclass instance; the static EscSystem.getBrowser still uses the base instance.
        return instance;
    }

}
