package com.ibm.pvcws.wss.util;

import com.ibm.pvcws.wss.WSSConstants;

import javax.xml.namespace.QName;

/**
 * Parameter for X509v3 tokens; it only fixes the element name and value type on top of
 * BSTParamImpl.
 */
public class X509BSTParamImpl extends BSTParamImpl {
    public X509BSTParamImpl(WSSConstants constants) {
        super(constants);
    }
    
    /**
     * returns the QName of the binary security token element
     * @return the QName of the binary security token element
     */    
    public QName getBaseQName() {
        return _constants.QNAME_BST;
    }

    /**
     * returns the X509v3 value type of this parameter
     * @return the X509v3 value type of this parameter
     */
    public QName getValueType() {
        // Always X509v3, whatever the content holds.
        return _constants.VALUE_X509V3;
    }
}
