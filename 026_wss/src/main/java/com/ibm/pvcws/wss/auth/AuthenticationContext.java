package com.ibm.pvcws.wss.auth;

import com.ibm.pvcws.wss.Configuration;
import com.ibm.pvcws.wss.Context;

/**
 * Authentication context holding the user ID, the password, the service URI
 * and the SOAP message.
 * 
 */
public class AuthenticationContext
	extends Context {
	/**
	 * Username
	 */
	private final String _username;

	/**
	 * Password
	 */
	private final String _password;

	/**
	 * Service URI
	 */
	private final String _serviceURI;

	/**
	 * SOAP message
	 */
	private final String _message;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Specifies the WS-Security context.
	 * @param config
	 *            Specifies the configuration.
	 * @param username
	 *            Specifies the username.
	 * @param password
	 *            Specifies the password.
	 * @param serviceURI
	 *            Specifies the service URI.
	 * @param message
	 *            Specifies the SOAP message.
	 */
	public AuthenticationContext(final Context context,
			final Configuration config, final String username,
			final String password, final String serviceURI, final String message) {
		// The attribute table is shared with the given context, which must not be null, and the
		// configuration is replaced by config.
		super(context, config);
		_username = username;
		_password = password;
		_serviceURI = serviceURI;
		// The password is kept as a plain String for the life of this object and is handed out
		// unchanged by getPassword().
		_message = message;
	}

	/**
	 * Returns the username.
	 * 
	 * @return Returns the username.
	 */
	public String getUsername() {
		return _username;
	}

	/**
	 * Returns the password.
	 * 
	 * @return Returns the password.
	 */
	public String getPassword() {
		return _password;
	}

	/**
	 * Returns the service URI
	 * 
	 * @return Returns the service URI.
	 */
	public String getServiceURI() {
		return _serviceURI;
	}

	/**
	 * Returns the SOAP message.
	 * 
	 * @return Returns the SOAP message.
	 */
	public String getMessage() {
		return _message;
	}
}
