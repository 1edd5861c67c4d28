package com.ibm.pvcws.wss.internal.token;

import com.ibm.pvcws.wss.internal.Result;
import com.ibm.pvcws.wss.internal.Token;
import com.ibm.pvcws.wss.internal.config.WSSConsumerConfig;

/**
 * The token found in a verified or decrypted caller part, kept in the ObjectPool for the
 * LoginProcessor.
 */
public class AuthResult implements Result {

	/**
	 * The caller configuration the token was found for.
	 */
	final WSSConsumerConfig.CallerConfig _config;

	/**
	 * Kept as given; neither argument is checked for null.
	 */
	private final Token _token;

	public AuthResult(Token token, WSSConsumerConfig.CallerConfig config) {
		_token = token;
		_config = config;
	}

	public Token getToken() {
		return _token;
	}
}
