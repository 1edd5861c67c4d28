/*
 * A read-only view of one decryption step: the algorithms for data and key, how the key is found,
 * which parts it covers, and its owning consumer side.
 */
package com.ibm.pvcws.wss.internal.config;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An encryption to be decrypted.
 */
public interface EncryptionConsumerConfig extends Configuration {
	AlgorithmConfig getDataEncryptionMethod();

	AlgorithmConfig getKeyEncryptionMethod();

	KeyInfoConsumerConfig getEncryptionKeyInfo();

	ReferencePartConfig getReference();

	WSSConsumerConfig getMaster();

	Vector getIdentityList();

	Hashtable getProperties();
}
