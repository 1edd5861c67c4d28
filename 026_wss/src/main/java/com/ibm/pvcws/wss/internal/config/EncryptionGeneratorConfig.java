/*
 * The outgoing counterpart of EncryptionConsumerConfig, with the key information generated rather
 * than consumed and no identity list.
 */
package com.ibm.pvcws.wss.internal.config;

import java.util.Hashtable;

/**
 * An encryption to be made.
 */
public interface EncryptionGeneratorConfig extends Configuration {
	AlgorithmConfig getDataEncryptionMethod();

	AlgorithmConfig getKeyEncryptionMethod();

	KeyInfoGeneratorConfig getEncryptionKeyInfo();

	ReferencePartConfig getReference();

	WSSGeneratorConfig getMaster();

	Hashtable getProperties();
}
