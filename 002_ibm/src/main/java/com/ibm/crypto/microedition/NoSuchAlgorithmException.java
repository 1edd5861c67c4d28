/*
 * Thrown when a requested algorithm name is unsupported; a GeneralSecurityException subtype.
 */
package com.ibm.crypto.microedition;

public class NoSuchAlgorithmException extends GeneralSecurityException
{

    public NoSuchAlgorithmException(String msg)
    {
        super(msg);
    }
}
