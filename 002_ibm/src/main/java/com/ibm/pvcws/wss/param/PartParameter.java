/*
 * Describes one message part through a type code from the PART_ constants and identifying data: a
 * QName, a number and a URI. It also carries a handler and an algorithm name, plus byte data,
 * inclusive namespaces and an encryption type. Setters can replace the handler, byte data,
 * inclusive namespaces and encryption type after creation.
 */
package com.ibm.pvcws.wss.param;

import com.ibm.pvcws.wss.WSSBasicHandler;

import javax.xml.namespace.QName;

public interface PartParameter {
    /**
     * These are the codes getType returns, numbered 0 to 3 and stored as bytes.
     */
    public final static byte PART_QNAME         = 0;
    public final static byte PART_REFERENCE     = 1;
    public final static byte PART_BODYCONTENT   = 2;
    public final static byte PART_TIMESTAMP     = 3;

    public WSSBasicHandler getHandler();
    
    public String getAlgorithm(); 
    
    public byte getType();
    
    public QName getQname();
    
    public int getNumber();
    
    public String getURI();
    
    public byte[] getByteData();

    public String getInclusiveNamespaces();

    public String getEncryptionType();
    
    public void setHandler(WSSBasicHandler handler);
    public void setByteData(byte[] data);
    public void setInclusiveNamespaces(String namespace);
    public void setEncryptionType(String encType);
}
