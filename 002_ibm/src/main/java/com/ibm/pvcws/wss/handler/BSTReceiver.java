/*
 * Security-token receiver that additionally exposes the QName of its value type.
 */
package com.ibm.pvcws.wss.handler;

import javax.xml.namespace.QName;

public interface BSTReceiver extends STReceiver{
	
	QName getValueType();
}
