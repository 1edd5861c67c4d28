package com.ibm.pvcws.wss.internal.config;

import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.WSSConstants;

/**
 * A configuration element of the WS-Security runtime, checked once after it is loaded.
 */
public interface Configuration extends com.ibm.pvcws.wss.Configuration {

	/**
	 * Checks the configuration against the given constants.
	 *
	 * @param constants the constants of the WS-Security version in use, may be null
	 * @throws WSSException if the configuration is not valid
	 */
	void validate(WSSConstants constants) throws WSSException;
}
