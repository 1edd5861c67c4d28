package com.ibm.osg.service.osgiagent;

/**
 * The agent service under its older name; the agent registers under both names.
 */
public interface OSGiAgentService extends com.ibm.pvc.osgiagent.core.OSGiAgentService {
    /** Asks the locator where each downloaded bundle is installed from. */
    void setBundleInstallLocator(BundleInstallLocator locator);
}
