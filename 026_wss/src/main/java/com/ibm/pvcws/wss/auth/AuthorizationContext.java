package com.ibm.pvcws.wss.auth;

import com.ibm.pvcws.wss.Configuration;
import com.ibm.pvcws.wss.Context;

import java.util.List;

/**
 * Authorization context.
 * 
 */
public class AuthorizationContext
	extends Context {
	/**
	 * Username
	 */
	private final String _username;

	/**
	 * Role
	 */
	private final List _role;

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
	 * @param role
	 *            Specifies the role.
	 * @param serviceURI
	 *            Specifies the service URI.
	 * @param message
	 *            Specifies the SOAP message.
	 */
	public AuthorizationContext(final Context context,
			final Configuration config, final String username,
			final List role, final String serviceURI, final String message) {
		// The attribute table is shared with the given context, which must not be null. The role
		// list is kept as given, not copied.
		super(context, config);
		_username = username;
		_role = role;
		_serviceURI = serviceURI;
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
	 * Return the role.
	 * 
	 * @return Returns the role.
	 */
	public List getRole() {
		return _role;
	}

	/**
	 * Returns the service URI.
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
