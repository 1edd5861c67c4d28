package com.ibm.pvcws.wss.auth.callback;

import com.ibm.pvcws.wss.auth.CallbackContext;

import javax.security.auth.callback.Callback;

/**
 * Callback that hands the callback context to a callback handler.
 */
public class ContextCallback implements Callback {

	/**
	 * Set once at construction; a null context is kept and handed back unchanged.
	 */
	private final CallbackContext _context;

	public ContextCallback(CallbackContext context) {
		_context = context;
	}

	/**
	 * Returns the callback context.
	 */
	public CallbackContext getContext() {
		return _context;
	}
}
