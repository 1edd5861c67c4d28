package com.ibm.crypto.microedition;

/**
 * This is the generic Signature exception.
 *
 */
public class SignatureException extends GeneralSecurityException {

    public SignatureException(String msg) {
        super(msg);
    }
}
