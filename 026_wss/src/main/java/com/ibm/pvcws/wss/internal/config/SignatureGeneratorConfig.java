/*
 * Mirrors SignatureConsumerConfig for signing, pointing to a key information generator and the
 * generator side, with no identity list.
 */
package com.ibm.pvcws.wss.internal.config;

import java.util.Hashtable;

/**
 * A signature to be made.
 */
public interface SignatureGeneratorConfig extends Configuration {
	AlgorithmConfig getCanonicalizationMethod();

	AlgorithmConfig getSignatureMethod();

	KeyInfoGeneratorConfig getSigningKeyInfo();

	SigningReferenceConfig[] getReferences();

	WSSGeneratorConfig getMaster();

	Hashtable getProperties();
}
