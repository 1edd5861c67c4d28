package com.ibm.osg.security.action;

import java.security.PrivilegedAction;

import org.osgi.framework.Bundle;

/**
 * Reads a bundle's location; run it with AccessController.doPrivileged.
 */
public class GetLocation implements PrivilegedAction {

	private final Bundle bundle;

	public GetLocation(Bundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * Returns the location as a String; callers cast the Object result.
	 */
	public Object run() {
		return bundle.getLocation();
	}
}
