package com.ibm.pvc.osgiagent.core;

import org.osgi.framework.Bundle;

/**
 * What the agent asks of the platform it runs on.
 */
public interface PlatformSpecificService {
    /** The fragments attached to a host bundle, or null. */
    Bundle[] getBundleFragments(Bundle host);
}
