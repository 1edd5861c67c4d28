/*
 * The root of the consumer side of a loaded configuration. Flags state which protections an
 * incoming message must carry, required parts and tokens say where they apply, and arrays list the
 * signature, encryption, key information and token consumers that check them.
 */
package com.ibm.pvcws.wss.internal.config;

import java.util.Hashtable;

import com.ibm.pvcws.wss.internal.NonceManager;
import com.ibm.pvcws.wss.internal.util.WSSFactory;

import javax.xml.namespace.QName;

/**
 * The consumer side: what an incoming message must carry and how it is checked.
 */
public interface WSSConsumerConfig extends Configuration {
	WSSFactory getFactory();

	NonceManager getNonceManager();

	String getMyActor();

	boolean isUltimateReceiver();

	boolean isVerificationRequired();

	boolean isDecryptionRequired();

	boolean isTokenRequired();

	boolean isLoginRequired();

	boolean isTimestampRequired();

	/**
	 * Required parts are held as ReferencePartConfig arrays, the same type that signature and
	 * encryption entries point to.
	 */
	ReferencePartConfig[] getRequiredIntegralParts();

	ReferencePartConfig[] getRequiredConfidentialParts();

	TokenConsumerConfig[] getRequiredSecurityTokens();

	CallerConfig getCaller();

	SignatureConsumerConfig[] getSignatureConsumers();

	EncryptionConsumerConfig[] getEncryptionConsumers();

	KeyInfoConsumerConfig[] getKeyInfoConsumers();

	TokenConsumerConfig[] getTokenConsumers();

	TimestampConsumerConfig getTimestampConsumer();

	/**
	 * The token that identifies the caller for login.
	 */
	public interface CallerConfig extends Configuration {
		QName getType();

		ReferencePartConfig getPart();

		Hashtable getProperties();
	}

	Hashtable getProperties();
}
