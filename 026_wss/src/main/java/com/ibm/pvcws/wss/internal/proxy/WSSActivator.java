package com.ibm.pvcws.wss.internal.proxy;

import com.ibm.pvcws.wss.internal.tracker.AuthenticatorFactory;
import com.ibm.pvcws.wss.internal.tracker.AuthorizerFactory;
import com.ibm.pvcws.wss.internal.tracker.CallbackHandlerFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator of the WS-Security bundle: keeps the bundle context and starts the
 * trackers of the authenticator, authorizer and callback handler services.
 */
public class WSSActivator implements BundleActivator {

	/**
	 * Static, so getBundleContext works without a reference to the activator instance. It is null
	 * before start and after stop.
	 */
	private static BundleContext _bc;

	public void start(BundleContext context) throws Exception {
		// Set first, so getBundleContext already returns the context while the factories are
		// instantiated.
		_bc = context;
		AuthenticatorFactory.instantiate(context);
		AuthorizerFactory.instantiate(context);
		CallbackHandlerFactory.instantiate(context);
	}

	public void stop(BundleContext context) throws Exception {
		// Clears the context, so getBundleContext returns null after the bundle stops.
		_bc = null;
	}

	/**
	 * Returns the context of the started bundle, or null.
	 */
	public static BundleContext getBundleContext() {
		return _bc;
	}
}
