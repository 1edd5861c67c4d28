/*
 * Describes a signature: its handler, algorithm, references, signing key and binary security
 * token, plus a signature value that can be set after creation.
 */
package com.ibm.pvcws.wss.param;

import com.ibm.pvcws.wss.WSSKey;
import com.ibm.pvcws.wss.WSSParameter;
import com.ibm.pvcws.wss.dsig.SignatureHandler;

import java.util.Enumeration;

public interface SignatureParameter extends WSSParameter {
    
    public SignatureHandler getHandler();
    
    public String getAlgorithm();

    public Enumeration getReferences();
    
    public WSSKey getSigningKey();

    public BSTParameter getSecToken();

    public byte[] getSigValue();

    public void setSigValue(byte[] sigVal);
}
