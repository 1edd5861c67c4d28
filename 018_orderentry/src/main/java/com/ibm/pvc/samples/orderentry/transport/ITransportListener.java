/*
 * Declares a callback through which an arrived IMessage is handed to a listener.
 */
package com.ibm.pvc.samples.orderentry.transport;

import com.ibm.pvc.samples.orderentry.messages.base.IMessage;

public interface ITransportListener {
	void messageArrived(IMessage msg);
}
