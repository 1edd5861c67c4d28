package com.ibm.pvc.internal.osgiagent.core.impl;

import com.ibm.pvc.osgiagent.core.impl.LogTracker;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The agent core's activator. It opens the agent's log, which the protocol adaptors read when their
 * classes load, so the agent starts before it uses them.
 */
public class OSGiAgentBundleActivator implements BundleActivator {
    /**
     * Static so protocol adaptors can read it as their classes load; null until start has run.
     */
    public static LogTracker log = null;

    public void start(BundleContext context) throws Exception {
        log = new LogTracker(context, System.out);
    }

    public void stop(BundleContext context) throws Exception {
        log.close();
    }
}
