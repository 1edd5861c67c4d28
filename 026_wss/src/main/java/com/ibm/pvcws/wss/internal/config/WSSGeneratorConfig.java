/*
 * The root of the generator side: enable flags for signing, encryption, tokens and timestamps, the
 * parts to protect, and the generators applied to an outgoing message.
 */
package com.ibm.pvcws.wss.internal.config;

import java.util.Hashtable;

import com.ibm.pvcws.wss.internal.NonceManager;
import com.ibm.pvcws.wss.internal.util.WSSFactory;

/**
 * The generator side: what is added to an outgoing message.
 */
public interface WSSGeneratorConfig extends Configuration {
	WSSFactory getFactory();

	NonceManager getNonceManager();

	String getTargetActor();

	boolean isSignatureEnabled();

	boolean isEncryptionEnabled();

	boolean isTokenEnabled();

	boolean isTimestampEnabled();

	ReferencePartConfig[] getIntegralParts();

	ReferencePartConfig[] getConfidentialParts();

	/**
	 * Typed as the base Configuration array, so entries may be of mixed kinds and need a type
	 * check before use.
	 */
	Configuration[] getOperationGenerators();

	TokenGeneratorConfig[] getTokenGenerators();

	TimestampGeneratorConfig getTimestampGenerator();

	Hashtable getProperties();
}
