/*
 * Settings for one security token generator: its component and class name, usage, token type,
 * whether it stands alone, and the callback handler asked for credentials.
 */
package com.ibm.pvcws.wss.internal.config;

import java.util.Hashtable;

import com.ibm.pvcws.wss.internal.TokenGeneratorComponent;

import javax.xml.namespace.QName;

/**
 * A security token generator.
 */
public interface TokenGeneratorConfig extends Configuration {
	TokenGeneratorComponent getInstance();

	String getClassname();

	String getUsage();

	QName getType();

	boolean isStandAlone();

	CallbackHandlerConfig getCallbackHandler();

	Hashtable getProperties();
}
