/*
 * Keeps a property key and a fallback value, then reads the property when run.
 */
package com.ibm.osg.security.action;

import java.security.PrivilegedAction;

/**
 * Reads a system property; run it with AccessController.doPrivileged.
 */
public class GetProperty implements PrivilegedAction {

	private final String key;
	private final String def;

	public GetProperty(String key) {
		// With no default, run returns null when the property is unset.
		this(key, null);
	}

	public GetProperty(String key, String def) {
		this.key = key;
		this.def = def;
	}

	public Object run() {
		return System.getProperty(key, def);
	}
}
