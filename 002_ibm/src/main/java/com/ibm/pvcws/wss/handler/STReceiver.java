/*
 * WSSReceiver extension whose getSecToken returns a security-token parameter.
 */
package com.ibm.pvcws.wss.handler;

import com.ibm.pvcws.wss.WSSReceiver;
import com.ibm.pvcws.wss.param.STParameter;

public interface STReceiver extends WSSReceiver {

    public STParameter getSecToken();
}
