/*
 * Declares how a configuration reports its server type and builds security parameters.
 */
package com.ibm.pvcws.wss;

import com.ibm.pvcws.wss.param.SecurityParameter;
import com.ibm.pvcws.wss.util.WSSFactory;

public interface WSSConfig{

    public String getServerType();

    public SecurityParameter getConfiguration( WSSFactory factory ) throws WSSException;

}
