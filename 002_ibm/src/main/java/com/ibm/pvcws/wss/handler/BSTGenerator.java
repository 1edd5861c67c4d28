/*
 * Generator contract that also reports the QName of its token's value type.
 */
package com.ibm.pvcws.wss.handler;

import com.ibm.pvcws.wss.WSSGenerator;

import javax.xml.namespace.QName;

public interface BSTGenerator extends WSSGenerator{
	
	QName getValueType();
}
