package com.ibm.pvcws.wss.internal.config;

/**
 * A loaded WS-Security configuration: the consumer and the generator side.
 */
public interface WSSConfig extends Configuration {
	/**
	 * The consumer side, which WSSConsumer reads as the configuration of its WSSContext.
	 */
	WSSConsumerConfig getConsumer();

	WSSGeneratorConfig getGenerator();
}
