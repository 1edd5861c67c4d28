package com.ibm.pvcws.wss.internal;

import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.config.KeyLocatorConfig;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.util.WSSKey;

import org.osgi.framework.Bundle;

/**
 * Finds the keys used to sign, verify, encrypt and decrypt.
 */
public interface KeyLocator {

	/**
	 * Initializes the locator from its configuration.
	 *
	 * @param bundle the bundle that holds the configuration
	 * @param config the key locator configuration
	 * @param consts the constants of the WS-Security version in use
	 * @throws WSSException if the key store cannot be read
	 */
	public void init(Bundle bundle, KeyLocatorConfig config, WSSConstants consts) throws WSSException;

	/**
	 * Returns the key the context asks for.
	 *
	 * @throws WSSException if no key is found
	 */
	public WSSKey getKey(Context context) throws WSSException;
}
