/*
 * Read-only settings for verifying one signature: the canonicalization and signature algorithms,
 * the signing key source, an array of references, the owning consumer side and identities.
 */
package com.ibm.pvcws.wss.internal.config;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A signature to be verified.
 */
public interface SignatureConsumerConfig extends Configuration {
	AlgorithmConfig getCanonicalizationMethod();

	AlgorithmConfig getSignatureMethod();

	KeyInfoConsumerConfig getSigningKeyInfo();

	SigningReferenceConfig[] getReferences();

	WSSConsumerConfig getMaster();

	Vector getIdentityList();

	Hashtable getProperties();
}
