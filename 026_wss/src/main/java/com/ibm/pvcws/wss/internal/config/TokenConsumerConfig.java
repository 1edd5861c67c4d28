/*
 * Settings for one security token consumer: the component to run and its class name, token type
 * and usage, how certificates are trusted, the caller requirements, and whether the token serves
 * verification or decryption.
 */
package com.ibm.pvcws.wss.internal.config;

import java.util.Hashtable;

import com.ibm.pvcws.wss.internal.TokenConsumerComponent;
import com.ibm.pvcws.wss.internal.util.KeyStoreSupport;

import javax.xml.namespace.QName;

/**
 * A security token consumer.
 */
public interface TokenConsumerConfig extends Configuration {
	TokenConsumerComponent getInstance();

	String getClassname();

	String getUsage();

	QName getType();

	boolean isStandAlone();

	boolean isTrustAnyCertificate();

	KeyStoreSupport getTrustAnchor();

	boolean isCallerRequired();

	Hashtable getCallerProperties();

	WSSConsumerConfig.CallerConfig getCaller();

	boolean isUsedForVerification();

	boolean isUsedForDecryption();

	Hashtable getProperties();
}
