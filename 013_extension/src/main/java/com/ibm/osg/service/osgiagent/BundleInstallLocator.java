package com.ibm.osg.service.osgiagent;

/**
 * Places a bundle the agent downloaded.
 */
public interface BundleInstallLocator {
    /**
     * @param bundlePath the downloaded bundle file
     * @return the location to install the bundle from, or null to refuse it
     */
    String locateBundle(String bundlePath);
}
