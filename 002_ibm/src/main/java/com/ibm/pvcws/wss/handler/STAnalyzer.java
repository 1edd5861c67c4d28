/*
 * Hands a whole SecurityParameter to an implementation through prepend, which may throw
 * WSSException.
 */
package com.ibm.pvcws.wss.handler;

import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.param.SecurityParameter;

public interface STAnalyzer {
	
	void prepend(SecurityParameter param) throws WSSException;
}
