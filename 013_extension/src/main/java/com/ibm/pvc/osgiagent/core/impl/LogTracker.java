package com.ibm.pvc.osgiagent.core.impl;

import java.io.PrintStream;

import org.osgi.framework.BundleContext;

/**
 * The agent's log: the shared log tracker with the level names the agent code uses.
 */
public class LogTracker extends com.ibm.osg.util.LogTracker {
    /** LogService.LOG_DEBUG */
    public static final int DEBUG = 4;

    /**
     * The superclass opens the tracker, so logging works at once.
     */
    public LogTracker(BundleContext context, PrintStream out) {
        super(context, out);
    }
}
