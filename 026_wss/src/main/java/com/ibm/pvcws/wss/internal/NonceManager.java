package com.ibm.pvcws.wss.internal;

import com.ibm.pvcws.wss.WSSException;

/**
 * Makes nonces and detects the ones received twice.
 */
public interface NonceManager {

	/**
	 * Returns a new nonce.
	 */
	public byte[] generate() throws WSSException;

	/**
	 * Checks a received nonce and remembers it.
	 *
	 * @return true if the nonce was not seen before
	 */
	public boolean validate(WSSConstants consts, byte[] nonce) throws WSSException;
}
