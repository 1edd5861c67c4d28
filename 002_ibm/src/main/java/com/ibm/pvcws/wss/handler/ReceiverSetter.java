/*
 * Takes a part-level or a general parameter through two prepend overloads; either may throw
 * WSSException.
 */
package com.ibm.pvcws.wss.handler;

import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSParameter;
import com.ibm.pvcws.wss.param.PartParameter;

public interface ReceiverSetter {
	
	void prepend(PartParameter param) throws WSSException;
	void prepend(WSSParameter param) throws WSSException;
}
