package com.ibm.pvcws.wss.internal.tracker;

import com.ibm.pvcws.wss.auth.Authorizer;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Factory to support tracking the Authorizer services
 */
public class AuthorizerFactory
{

	// the instance for this class
	private static AuthorizerFactory authorizerFactory = null;

	// the service tracker used to track the authorizer services
	private ServiceTracker tracker = null;

	/*-------------------------------------------------------------------------
	 * private constructor of the AuthorizerFactory.
	 * @param context the BundleContext used to open the service tracker.
	 ------------------------------------------------------------------------*/
	private AuthorizerFactory(BundleContext context)
	{
		// The tracker is only assigned once the Authorizer class has been resolved.
		tracker = null;
		if (authorizerClass == null) {
		 	try {
				authorizerClass =
				 	Class.forName("com.ibm.pvcws.wss.auth.Authorizer");
		 	}
		 	catch(ClassNotFoundException ce) {
				throw new NoClassDefFoundError(ce.getMessage());
		 	}
		}
		// Only services registered under exactly the Authorizer interface name are tracked.
		tracker = new ServiceTracker(context, authorizerClass.getName(), null);
		tracker.open();
	}

	/*-------------------------------------------------------------------------
	 * This method creates an instance of this class if one does not already exists
	 * @param context the BundleContext used to open the service tracker.
	 +-------------------------------------------------------------------------*/
	public static void instantiate(BundleContext context)
	{
		// This check is not synchronized, and only the first context passed in is used.
		if(authorizerFactory == null)
			authorizerFactory = new AuthorizerFactory(context);
		return;
	}

	/**
	 * This method returns the only instance of this class.
	 * @return the AuthorizerFactory of this class
	 */
	public static AuthorizerFactory getInstance()
	{
		// Returns null before instantiate has been called.
		return authorizerFactory;
	}

	/**
	 * This method returns an instance of our SPI Authorizer for the given authorizer.
	 * @param authClassName the name of the authorizer to return
	 * @return the authorizer instance, or null if it's not found
	 */
	public Authorizer getAuthorizer(String authClassName)
	{
		Authorizer auth = null;
		Object[] availableSvcs = tracker.getServices();

		if (availableSvcs != null) {
			for (int i = 0; i<availableSvcs.length; i++) {
				String className = availableSvcs[i].getClass().getName();
				// Matching is on the implementation class name, ignoring case; the first match
				// wins, and null is returned when nothing matches.
				if (className.equalsIgnoreCase(authClassName)) {
					auth = (Authorizer)availableSvcs[i];
					break;
				}
			}
		}
		return auth;
	}

	static Class authorizerClass = null;
}
