/*
 * Holds a target queue manager name, a target queue name and a payload message in three fields
 * that the constructor fills through the setters and the accessors read or replace.
 */
package com.ibm.pvc.samples.orderentry.messages.base.impl;

import com.ibm.pvc.samples.orderentry.messages.base.IMessage;
import com.ibm.pvc.samples.orderentry.messages.base.IMessageEnvelope;

public class BaseMessageEnvelope implements IMessageEnvelope {
	
	private String qm = null;
	private String q = null;
	private IMessage payload = null;
	
	/**
	 * Routes each argument through its setter rather than assigning fields directly, so the fields
	 * hold exactly the values given, null included.
	 */
	public BaseMessageEnvelope(String targetQM, String targetQueue, IMessage payloadMsg) {
		setTargetQM(targetQM);
		setTargetQueue(targetQueue);
		setPayloadMsg(payloadMsg);
	}
	
	public String getTargetQM() {
		return qm;
	}

	public void setTargetQM(String qm) {
		this.qm = qm;
	}

	public String getTargetQueue() {
		return q;
	}

	public void setTargetQueue(String q) {
		this.q = q;
	}

	public IMessage getPayloadMsg() {
		return payload;
	}

	public void setPayloadMsg(IMessage payload) {
		this.payload = payload;
	}

}
