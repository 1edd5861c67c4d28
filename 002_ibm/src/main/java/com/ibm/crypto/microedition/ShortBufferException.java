package com.ibm.crypto.microedition;

/**
 * Signals that the application is providing a very small buffer.
 *
 */
public class ShortBufferException extends GeneralSecurityException {

    public ShortBufferException(String msg) {
        super(msg);
    }
}
