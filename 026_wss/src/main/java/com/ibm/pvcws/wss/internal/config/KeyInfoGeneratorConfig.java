package com.ibm.pvcws.wss.internal.config;

import java.util.Hashtable;

import com.ibm.pvcws.wss.internal.KeyInfoGeneratorComponent;
import com.ibm.pvcws.wss.internal.KeyLocator;

/**
 * The key information written with a signature or an encryption.
 */
public interface KeyInfoGeneratorConfig extends Configuration {
	/**
	 * The component that writes this key information; getClassname gives the name of its class.
	 */
	KeyInfoGeneratorComponent getInstance();

	String getClassname();

	String getKeyInfoType();

	KeyLocator getKeyLocator();

	String getKeyName();

	TokenGeneratorConfig getTokenGenerator();

	Hashtable getProperties();
}
