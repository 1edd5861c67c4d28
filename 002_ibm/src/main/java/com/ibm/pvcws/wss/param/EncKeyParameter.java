/*
 * Reference-list parameter extended with an encryption handler, an algorithm name and a
 * key-encryption key.
 */
package com.ibm.pvcws.wss.param;

import com.ibm.pvcws.wss.WSSKey;
import com.ibm.pvcws.wss.enc.EncryptionHandler;

public interface EncKeyParameter extends RefListParameter {
	
    public EncryptionHandler getHandler();

    public String getAlgorithm();
    
    public WSSKey getKeyEncKey(); 
}
