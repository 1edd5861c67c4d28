/*
 * Declares a transport that can be started and stopped, sends message envelopes, reports whether
 * it is busy, and registers listeners.
 */
package com.ibm.pvc.samples.orderentry.transport;

import com.ibm.pvc.samples.orderentry.messages.base.IMessageEnvelope;

public interface ITransport {

	/**
	 * Starting may fail with any checked exception, which callers must handle.
	 */
	void start() throws Exception;
	void stop();
	void send(IMessageEnvelope msgEnv);
	void addTransportListener(ITransportListener listener);
	boolean isBusy();

}
