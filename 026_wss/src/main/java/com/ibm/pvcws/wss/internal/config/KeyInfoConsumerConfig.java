package com.ibm.pvcws.wss.internal.config;

import java.util.Hashtable;

import com.ibm.pvcws.wss.internal.KeyInfoConsumerComponent;
import com.ibm.pvcws.wss.internal.KeyLocator;

/**
 * The key information read from a signature or an encryption.
 */
public interface KeyInfoConsumerConfig extends Configuration {
	/**
	 * WSSConsumer.invokeKIC fails with ERROR_FAILED_CHECK when this returns null, and names
	 * getClassname in the message.
	 */
	KeyInfoConsumerComponent getInstance();

	String getClassname();

	String getKeyInfoType();

	KeyLocator getKeyLocator();

	TokenConsumerConfig getTokenConsumer();

	Hashtable getProperties();
}
