/*
 * Username-token parameter with a username, a password and its QName type, nonce bytes and their
 * QName type, and a creation Calendar.
 */
package com.ibm.pvcws.wss.param;

import java.util.Calendar;

import javax.xml.namespace.QName;

public interface UNTParameter extends STParameter {
    
    public String getUsername();
    
    public QName getPasswordType();
    
    public String getPassword();
    
    public QName getNonceType();
    
    public byte[] getNonce();
    
    public Calendar getCreated();
}
