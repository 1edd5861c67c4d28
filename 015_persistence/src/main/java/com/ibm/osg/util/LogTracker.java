/*
 * Tracks the LogService and hands each entry to it. When none is tracked, or the call throws a
 * RuntimeException, the entry is printed to the stream given at construction with a timestamp and
 * a level name. If that stream is null, the entry is dropped.
 */
package com.ibm.osg.util;

import java.io.PrintStream;
import java.util.Date;

import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Logs to the LogService while one is registered, else prints the entry to the given stream.
 */
public class LogTracker extends ServiceTracker {

	private final PrintStream out;

	public LogTracker(BundleContext context, PrintStream out) {
		super(context, LogService.class.getName(), null);
		this.out = out;
		// Opening the tracker in the constructor lets the first log call already find a registered
		// service.
		open();
	}

	public void log(int level, String message) {
		log(level, message, null);
	}

	public void log(int level, String message, Throwable exception) {
		LogService service = (LogService) getService();
		if (service != null) {
			try {
				service.log(level, message, exception);
				return;
			} catch (RuntimeException e) {
				// the service went away; print instead
			}
		}
		if (out != null) {
			// Locking the stream keeps a message and its stack trace together when several threads
			// log at once.
			synchronized (out) {
				out.println(new Date() + " " + levelName(level) + " " + message);
				if (exception != null) {
					exception.printStackTrace(out);
				}
			}
		}
	}

	private static String levelName(int level) {
		switch (level) {
			case LogService.LOG_ERROR :
				return "ERROR";
			case LogService.LOG_WARNING :
				return "WARNING";
			case LogService.LOG_INFO :
				return "INFO";
			case LogService.LOG_DEBUG :
				return "DEBUG";
			default :
				// Levels outside the four known ones print as the number in brackets; for example,
				// level 7 gives [7].
				return "[" + level + "]";
		}
	}
}
