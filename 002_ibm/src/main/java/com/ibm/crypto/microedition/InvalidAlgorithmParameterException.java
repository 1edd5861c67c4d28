/*
 * Checked exception for bad parameters; extends Exception directly, not GeneralSecurityException.
 */
package com.ibm.crypto.microedition;

public class InvalidAlgorithmParameterException extends Exception
{

    public InvalidAlgorithmParameterException (String msg)
    {
        super (msg);
    }
}
