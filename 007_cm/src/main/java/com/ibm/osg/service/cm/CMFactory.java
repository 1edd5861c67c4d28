package com.ibm.osg.service.cm;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * Hands each bundle its own ConfigurationAdmin, which knows the bundle's location.
 */
public class CMFactory implements ServiceFactory {

	public Object getService(Bundle bundle, ServiceRegistration registration) {
		// The framework caches the returned object per bundle, so this runs once for each bundle
		// using the service.
		return new ConfigurationAdminImpl(bundle);
	}

	public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
		// nothing held per bundle
	}
}
