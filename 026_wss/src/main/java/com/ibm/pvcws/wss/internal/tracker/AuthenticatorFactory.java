package com.ibm.pvcws.wss.internal.tracker;

import com.ibm.pvcws.wss.auth.Authenticator;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Factory to support tracking the Authenticator services
 */
public class AuthenticatorFactory
{
	// the instance for this class
	private static AuthenticatorFactory authenticatorFactory = null;

	// the service tracker used to track the authenticator services
	private ServiceTracker tracker = null;

	// the service tracker used to track the deprecated authenticator services
	private ServiceTracker oldTracker = null;

	/*-------------------------------------------------------------------------
	 * private constructor of the AuthenticatorFactory.
	 * @param context the BundleContext used to open the service trackers.
	 ------------------------------------------------------------------------*/
	private AuthenticatorFactory(BundleContext context)
	{
		// Both trackers start out null and are only set once the matching class has been resolved,
		// so a failed lookup leaves no half-open tracker behind.
		tracker = null;
		oldTracker = null;
		// The class is looked up by name once and cached in a static field, so every later
		// construction reuses the cached value.
		if (authenticatorClass == null) {
			try {
				authenticatorClass =
					Class.forName("com.ibm.pvcws.wss.auth.Authenticator");
			}
			catch(ClassNotFoundException ce) {
				// A missing interface is reported as a NoClassDefFoundError, an Error, so callers
				// that catch only checked exceptions will not absorb it.
				throw new NoClassDefFoundError(ce.getMessage());
			}
		}
		// The tracker filters on the interface name, so only services registered under exactly
		// this name are seen; no customizer is given.
		tracker = new ServiceTracker(context, authenticatorClass.getName(),
			null);
		tracker.open();

		if (deprecatedAuthenticatorClass == null) {
			try {
				deprecatedAuthenticatorClass =
					Class.forName("com.ibm.pvcws.wss.internal.Authenticator");
			}
			catch(ClassNotFoundException ce) {
				throw new NoClassDefFoundError(ce.getMessage());
			}
		}
		// Providers still registered under the old internal interface are tracked separately, so
		// both kinds can be served side by side.
		oldTracker = new ServiceTracker(context,
			deprecatedAuthenticatorClass.getName(), null);
		oldTracker.open();
	}

	/*-------------------------------------------------------------------------
	 * This method creates an instance of this class if one does not already exists
	 * @param context the BundleContext used to open the service trackers.
	 +-------------------------------------------------------------------------*/
	public static void instantiate(BundleContext context)
	{
		// This check is not synchronized, so two concurrent first calls could each build a factory
		// and open their own trackers; the context from later calls is ignored.
		if(authenticatorFactory == null)
			authenticatorFactory = new AuthenticatorFactory(context);
		return;
	}

	/**
	 * This method returns the only instance of this class.
	 * @return the AuthenticatorFactory of this class
	 */
	public static AuthenticatorFactory getInstance()
	{
		// Returns null until instantiate has been called.
		return authenticatorFactory;
	}

	/**
	 * This method returns an instance of our SPI Authenticator for the given authenticator.
	 * @param authClassName the name of the authenticator to return
	 * @return the authenticator instance, or null if it's not found
	 */
	public Authenticator getAuthenticator(String authClassName)
	{
		Authenticator auth = null;
		// getServices returns null rather than an empty array when nothing is tracked, hence the
		// null check below.
		Object[] availableSvcs = tracker.getServices();

		if (availableSvcs != null) {
			for (int i = 0; i<availableSvcs.length; i++) {
				String className = availableSvcs[i].getClass().getName();
				// Matching is on the implementation's runtime class name, ignoring case, not on
				// any service property; the first match in tracker order wins, and a null name
				// never matches.
				if (className.equalsIgnoreCase(authClassName)) {
					auth = (Authenticator)availableSvcs[i];
					break;
				}
			}
		}
		return auth;
	}

	/**
	 * This method returns an instance of an older SPI Authenticator for the given authenticator.
	 * NOTE: This is to support the deprecated internal Authenticator
	 * @param authClassName the name of the authenticator to return
	 * @return the authenticator instance, or null if it's not found
	 */
	public com.ibm.pvcws.wss.internal.Authenticator getDeprecatedAuthenticator(
		String authClassName)
	{
		com.ibm.pvcws.wss.internal.Authenticator auth = null;
		// This uses the same lookup rules as getAuthenticator, applied to the tracker for the old
		// interface.
		Object[] availableSvcs = oldTracker.getServices();

		if (availableSvcs != null) {
			for (int i = 0; i<availableSvcs.length; i++) {
				String className = availableSvcs[i].getClass().getName();
				if (className.equalsIgnoreCase(authClassName)) {
					auth =
						(com.ibm.pvcws.wss.internal.Authenticator)availableSvcs[i];
					break;
				}
			}
		}
		return auth;
	}

	static Class authenticatorClass = null;
	static Class deprecatedAuthenticatorClass = null;
}
