package com.ibm.pvcws.wss.auth;

import com.ibm.pvcws.wss.Configuration;

import java.util.Hashtable;

/**
 * The configuration a callback handler reads: the configured user, password and properties.
 */
public interface CallbackHandlerConfig extends Configuration {

	public String getUserName();

	public char[] getUserPassword();

	/**
	 * The properties live in a Hashtable, so no key or value can be null.
	 */
	public Hashtable getProperties();
}
