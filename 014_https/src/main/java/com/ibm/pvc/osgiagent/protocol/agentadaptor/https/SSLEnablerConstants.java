/*
 * Shared names and defaults for the SSL setup: the keys stored in the managed service's
 * configuration, the accepted mode values, and the trust store file and password used when the
 * configuration has none.
 */
package com.ibm.pvc.osgiagent.protocol.agentadaptor.https;

/**
 * Constants used in the SSLEnabler
 */
public interface SSLEnablerConstants {
	public static final String DEFAULT_TRUST_PASSWORD = "password";
	/**
	 * Looked for first in the user's home directory, then in the working directory.
	 */
	public static final String DEFAULT_TRUST_FILE_NAME = "key.jks";
	public static final String PROJECTNAME = "JSSE SSL Enabler";
	public static final String VENDOR = "IBM";
	public static final String MANAGEDSERVICEPID = "com.ibm.pvc.osgiagent.protocol.agentadaptor.https";
	public static final String CM_TRUST_PATH = "SSLEnabler.trustloc";
	public static final String CM_TRUST_PASSWORD = "SSLEnabler.trustpassword";
	/**
	 * Any value other than the two modes below leaves connections unconfigured.
	 */
	public static final String CM_SSL_MODE = "SSLEnabler.mode";
	public static final String MODE_TRUST_ALL = "trustall";
	public static final String MODE_CERTIFICATES = "certificates";
	public static final String SSL_DEBUG = "sslenabler.debug";
	/**
	 * Read from system properties once, when the interface is initialized.
	 */
	public static final String FILE_SEPARATOR = System.getProperty("file.separator");
	public static final String USER_HOME = System.getProperty("user.home");
	public static final String PROTOCOL_HANDLER_KEY = "java.protocol.handler.pkgs";
	public static final String PROTOCOL_HANDLER_VALUE = "com.ibm.net.ssl.www.protocol";
	public static final String JSSE_PROVIDER = "IBMJSSE";
} // end-class
