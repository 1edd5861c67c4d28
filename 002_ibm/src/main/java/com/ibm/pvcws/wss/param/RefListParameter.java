/*
 * Parameter giving a data-encryption key and its references as an untyped Enumeration.
 */
package com.ibm.pvcws.wss.param;

import com.ibm.pvcws.wss.WSSKey;
import com.ibm.pvcws.wss.WSSParameter;

import java.util.Enumeration;

public interface RefListParameter extends WSSParameter{

    public WSSKey getDataEncKey();
    
    public Enumeration getReferences();
}
