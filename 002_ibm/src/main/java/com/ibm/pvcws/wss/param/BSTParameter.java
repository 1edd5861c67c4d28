/*
 * Security-token parameter carrying raw content bytes plus value-type and encoding-type QNames.
 */
package com.ibm.pvcws.wss.param;

import javax.xml.namespace.QName;

public interface BSTParameter extends STParameter {
	
    public byte[] getContent();
    
    public QName getValueType();
    
    public QName getEncoidngType();
}
