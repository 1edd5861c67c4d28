/*
 * Base security-token parameter with a string id and a used flag.
 */
package com.ibm.pvcws.wss.param;

import com.ibm.pvcws.wss.WSSParameter;

public interface STParameter extends WSSParameter{
	
    public String getId();
    
    public boolean isUsed();
}
