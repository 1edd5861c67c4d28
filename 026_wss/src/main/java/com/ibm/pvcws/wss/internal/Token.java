package com.ibm.pvcws.wss.internal;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.config.TokenConsumerConfig;
import com.ibm.pvcws.wss.internal.config.TokenGeneratorConfig;

import javax.xml.namespace.QName;

/**
 * A security token generated or consumed while a message is processed.
 */
public interface Token {

	public String getId();

	public Elem getElement();

	public QName getType();

	/**
	 * Returns the error met while the token was consumed, or null.
	 */
	public WSSException getError();

	public String getProperty(String name);

	/**
	 * The consumer configuration that read this token. WSSConsumer compares it by equals with each
	 * required token configuration, and reads getError on a match.
	 */
	public TokenConsumerConfig getUsedTokenConsumer();

	public TokenGeneratorConfig getUsedTokenGenerator();

	public boolean isProcessed();

	public boolean isReferenced();

	public void setReferenced(boolean referenced);
}
