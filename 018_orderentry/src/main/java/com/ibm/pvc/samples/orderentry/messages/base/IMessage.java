/*
 * Declares a message that carries an ID, a short reason code and reply-to queue manager and queue
 * names, and can produce a copy of itself.
 */
package com.ibm.pvc.samples.orderentry.messages.base;

public interface IMessage {	
	IMessage createCopy();
	String getMessageID();
	void setMessageID(String messageID);
	short getMessageReasonCode();
	void setMessageReasonCode(short messageReasonCode);
	String getReplyToQueueManagerName();
	void setReplyToQueueManagerName(String replyToQueueManagerName);
	String getReplyToQueueName();
	void setReplyToQueueName(String replyToQueueName);	
	String getDisplayString();		
}
