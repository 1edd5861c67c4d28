package com.ibm.pvcws.wss.internal;

import javax.xml.namespace.QName;

/**
 * Adds no state. Each constructor passes its arguments unchanged to the public WSSException, which
 * handles the fault code and cause.
 */
public class WSSException extends com.ibm.pvcws.wss.WSSException {
    /**
     * Serial ID
     */
    private static final long serialVersionUID = -5161385964264385005L;
    
    /**
     * Zero Context Constructor.
     */
    public WSSException(){
        super();
    }

    /**
     * String Constructor.
     * 
     * @param s Exception message
     */
    public WSSException(String s) {
    	super(s);
    }
    
    /**
     * QName and String Constructor.
     * 
     * @param faultCode QName
     * @param s Exception message
     */
    public WSSException(QName faultCode, String s) {
    	super(faultCode, s);
    }
    
    /**
     * String and Exception Constructor.
     * 
     * @param s Exception message
     * @param ex Exception e
     */
    public WSSException(String s, Exception ex) {
        super(s, ex);
    }    
    
    /**
     * QName, String and Exception Constructor.
     * 
     * @param faultcode QName
     * @param s Exception message
     * @param ex Exception e
     */
    public WSSException(QName faultcode, String s, Exception ex) {
        super(faultcode, s, ex);
    }  

}
