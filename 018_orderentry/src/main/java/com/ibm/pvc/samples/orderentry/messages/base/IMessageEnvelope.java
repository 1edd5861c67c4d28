/*
 * Declares a wrapper that pairs a payload message with the names of its target queue manager and
 * queue.
 */
package com.ibm.pvc.samples.orderentry.messages.base;

public interface IMessageEnvelope {
	String getTargetQM();
	void setTargetQM(String targetQM);
	
	String getTargetQueue();
	void setTargetQueue(String targetQueue);	
	
	IMessage getPayloadMsg();
	void setPayloadMsg(IMessage msg);
}
