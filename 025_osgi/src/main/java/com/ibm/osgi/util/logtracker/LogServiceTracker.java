/*
 * Tracks registered LogService instances through the OSGi ServiceTracker base class while also
 * acting as a LogService itself. Every overload funnels into the four-argument log, which forwards
 * to the service getService returns, or prints the level and message to System.err when none is
 * tracked.
 */
package com.ibm.osgi.util.logtracker;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Logs to the LogService while one is registered, else to System.err.
 */
public class LogServiceTracker extends ServiceTracker implements LogService {

    public LogServiceTracker(BundleContext context) {
        super(context, LogService.class.getName(), null);
        // The tracker opens itself here, so callers may log straight away; before open, getService
        // would give null and every message would go to System.err.
        open();
    }

    public void log(int level, String message) {
        log(null, level, message, null);
    }

    public void log(int level, String message, Throwable exception) {
        log(null, level, message, exception);
    }

    public void log(ServiceReference sr, int level, String message) {
        log(sr, level, message, null);
    }

    public void log(ServiceReference sr, int level, String message, Throwable exception) {
        LogService log = (LogService) getService();
        if (log != null) {
            log.log(sr, level, message, exception);
            return;
        }
        System.err.println("[" + level + "] " + message);
        if (exception != null)
            exception.printStackTrace();
    }
}
