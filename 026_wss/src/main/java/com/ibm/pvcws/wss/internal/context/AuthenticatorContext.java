/*
 * A context that carries the user name, password and certificate a caller presented, alongside the
 * parent context.
 */
package com.ibm.pvcws.wss.internal.context;

import com.ibm.pvcws.wss.internal.config.Configuration;

import java.security.cert.X509Certificate;

/**
 * This class represents the context handed to a deprecated
 * com.ibm.pvcws.wss.internal.Authenticator.
 */
public class AuthenticatorContext extends Context {

	private final String _user;
	private final String _password;
	private final X509Certificate _cert;

	public AuthenticatorContext(Context context, String user, String password,
			X509Certificate cert) {
		// Reuses the parent's configuration cast to the internal Configuration type; a
		// configuration of any other type throws ClassCastException, and a null context throws
		// NullPointerException.
		super(context, (Configuration) context.getConfiguration());

		_user = user;
		_password = password;
		_cert = cert;
	}

	public String getUsername() {
		return _user;
	}

	public String getPassword() {
		return _password;
	}

	public X509Certificate getCertificate() {
		return _cert;
	}
}
