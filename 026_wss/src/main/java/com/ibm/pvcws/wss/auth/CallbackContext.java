package com.ibm.pvcws.wss.auth;

import com.ibm.pvcws.wss.Configuration;
import com.ibm.pvcws.wss.Context;

/**
 * Provides the context for a callback handler.
 * 
 */
public class CallbackContext
	extends Context {
	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Specifies the WS-Security context.
	 * @param config
	 *            Specifies the configuration.
	 */
	public CallbackContext(final Context context, final Configuration config) {
		// This carries only the shared attribute table and the given configuration. The context
		// must not be null.
		super(context, config);
	}
}
