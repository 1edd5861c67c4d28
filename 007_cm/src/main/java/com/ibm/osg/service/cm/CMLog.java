package com.ibm.osg.service.cm;

import com.ibm.osg.util.LogTracker;

import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;

/**
 * Log access help
 */
public class CMLog {
	/**
	 * Logging services
	 */
	protected LogTracker log;

	/**
	 * Create a new log with local output to System.out.
	 * @param context the bundle context used to track the log service.
	 */
	CMLog(BundleContext context) {
		/*
		 * Initialize Logging
		 */
		log = new LogTracker(context, System.out);
	}

	/**
	 *	Write a debug message to the log, if present.
	 *
	 * @param message The log entry.
	 */
	void logDebug(String message) {
		// Output goes to the tracked log service when present, with System.out as the local
		// fallback.
		log.log(LogService.LOG_DEBUG, message);
	}

	/**
	 * Write an info message to the log, if present.
	 *
	 * @param message The log entry.
	 */
	void logInfo(String message) {
		log.log(LogService.LOG_INFO, message);
	}

	/**
	 * Write an warning message to the log, if present.
	 *
	 * @param message The log entry.
	 * @param t A throwable associated with the entry, can be null.
	 */
	void logWarning(String message, Throwable t) {
		// The one-message overload is used for a null throwable so no null is passed on as the
		// exception.
		if (t == null)
			log.log(LogService.LOG_WARNING, message);
		else
			log.log(LogService.LOG_WARNING, message, t);
	}

	/**
	 * Write an error message to the log, if present.
	 *
	 * @param message The log entry.
	 * @param t A throwable associated with the entry, can be null.
	 */
	void logError(String message, Throwable t) {
		if (t == null)
			log.log(LogService.LOG_ERROR, message);
		else
			log.log(LogService.LOG_ERROR, message, t);
	}

	/**
	 * Tell log to close down
	 */
	void close() {
		// Stops tracking the log service; later calls to this instance should not be made.
		log.close();
	}

}
