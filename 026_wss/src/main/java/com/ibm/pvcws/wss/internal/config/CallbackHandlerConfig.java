package com.ibm.pvcws.wss.internal.config;

import java.util.Hashtable;

import com.ibm.pvcws.wss.internal.util.KeyStoreSupport;

import javax.security.auth.callback.CallbackHandler;

/**
 * The callback handler a token generator asks for user name, password or key.
 */
public interface CallbackHandlerConfig extends Configuration, com.ibm.pvcws.wss.auth.CallbackHandlerConfig {
	boolean isCustom();

	String getClassName();

	CallbackHandler getInstance();

	void setInstance(CallbackHandler instance);

	KeyStoreSupport getKeyStore();

	/**
	 * Redeclares the inherited getProperties, so one method with the same signature serves both
	 * interfaces.
	 */
	Hashtable getProperties();
}
