package com.ibm.pvc.samples.orderentry.richapp;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * LogService wrapper built on a ServiceTracker. Messages passed to
 * log(int, String) are forwarded to the tracked LogService, if one is available;
 * the other LogService methods are not supported.
 */
public class LogServiceTracker
	extends ServiceTracker
	implements LogService {
	private static final String logServiceName = "org.osgi.service.log.LogService";

	/**
	 * Opens the tracker and blocks for up to 5 seconds (5 * 1000 ms) waiting for a LogService; any
	 * failure or timeout is swallowed, so construction always completes.
	 */
	public LogServiceTracker(BundleContext context) {
		super(context, logServiceName, null);
		open();
		try {
			waitForService(5 * 1000);
		} catch (Throwable e) {
		}
	}

	/**
	 * Silently drops the message when no LogService is currently tracked.
	 */
	public void log(int level, String message) {
		LogService logger = (LogService) getService();
		if (logger != null) {
			logger.log(level, message);
		}
	}

	/**
	 * Only log(int, String) is forwarded; every other LogService entry point throws.
	 */
	public void log(int level, String message, Throwable exception) {
		throw new UnsupportedOperationException();
	}

	public void log(ServiceReference sr, int level, String message) {
		throw new UnsupportedOperationException();
	}

	public void log(ServiceReference sr, int level, String message, Throwable exception) {
		throw new UnsupportedOperationException();
	}

}
