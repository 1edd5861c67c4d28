package com.ibm.pvcws.wss.internal.config;

import java.util.Hashtable;

/**
 * The timestamp check of an incoming message.
 */
public interface TimestampConsumerConfig extends Configuration {
	String getMyActor();

	int getMaxAge();

	int getClockSkew();

	/**
	 * When set, WSSConsumer looks for the timestamp where this part names it, not in the Security
	 * Header.
	 */
	ReferencePartConfig.PartConfig getPart();

	Hashtable getProperties();
}
