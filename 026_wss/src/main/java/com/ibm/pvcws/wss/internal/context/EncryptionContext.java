package com.ibm.pvcws.wss.internal.context;

import com.ibm.pvcws.wss.internal.config.Configuration;

import java.util.Vector;

/**
 * This class represents the context of one encryption operation, with the
 * elements of the stand-alone security tokens of the message.
 */
public class EncryptionContext extends Context {

	/**
	 * May be null. WSSConsumer always passes null when it decrypts a received message.
	 */
	private final Vector _tokens;

	public EncryptionContext(Context context, Configuration config, Vector standAloneTokens) {
		super(context, config);

		_tokens = standAloneTokens;
	}

	/**
	 * Gets the elements of the stand-alone tokens, or null.
	 */
	public Vector getStandAloneTokens() {
		return _tokens;
	}
}
