/*
 * Bundle activator for the rich client that keeps the bundle context, an order entry service
 * tracker and a log tracker in static fields, set in start and cleared in stop. Other classes
 * reach them only through the static getters, so those return usable values only while the bundle
 * is started.
 */
package com.ibm.pvc.samples.orderentry.richapp;

import com.ibm.pvc.samples.orderentry.common.OrderEntryServiceTracker;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * OrderEntry Plugin class. 
 */

public class OrderEntryPlugin extends AbstractUIPlugin {
	private static OrderEntryServiceTracker serviceTracker;
	private static LogServiceTracker logger;
	private static BundleContext bundleContext = null;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		bundleContext = context;
		serviceTracker = new OrderEntryServiceTracker(context);
		serviceTracker.open();

		logger = new LogServiceTracker(context);
		logger.open();
	}

	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		serviceTracker.close();
		serviceTracker = null;
		logger.close();
		logger = null;
		bundleContext = null;
	}

	public static OrderEntryServiceTracker getServiceTracker() {
		return serviceTracker;
	}

	public static BundleContext getBundleContext() {
		return bundleContext;
	}

	/**
	 * Only usable between start and stop; at other times bundleContext is null and this call
	 * throws a NullPointerException.
	 */
	public static String getBundleSymbolicName() {
		return bundleContext.getBundle().getSymbolicName();
	}

	public static LogServiceTracker getLogger() {
		return logger;
	}
}
