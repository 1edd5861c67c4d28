package com.ibm.rcp.internal.util;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;

/**
 * Starts installed bundles by symbolic name.
 */
public class BundleManager {

    /**
     * Starts the installed bundle with the given symbolic name.
     * @throws BundleException when no such bundle is installed or it fails to start
     */
    public static void start(String symbolicName) throws BundleException {
        Bundle self = FrameworkUtil.getBundle(BundleManager.class);
        // getBundle gives null for a class not loaded by a bundle, and a bundle that is not
        // started has no context.
        BundleContext bc = self == null ? null : self.getBundleContext();
        if (bc == null)
            throw new BundleException("No bundle context to start " + symbolicName);
        Bundle[] bundles = bc.getBundles();
        for (int i = 0; i < bundles.length; i++) {
            // symbolicName must not be null. The first bundle found with that name is started,
            // whatever its version; starting an active bundle returns at once.
            if (symbolicName.equals(bundles[i].getSymbolicName())) {
                bundles[i].start();
                return;
            }
        }
        throw new BundleException("Bundle " + symbolicName + " is not installed");
    }
}
